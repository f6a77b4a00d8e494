/*
 * Runs the control-rule number upgrade once, after the upgrade SQL, and guards it with the update
 * record marker "controlruleaddnumber".
 */
package kd.epm.eb.service.control;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.formplugin.control.ControlRuleHelper;

public class ControlRuleUpImpl implements IUpgradeService {

    private static String controlUpgradSigne = "controlruleaddnumber";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            if (!UpdateRecordHelper.isUpdated(controlUpgradSigne)) {
                ControlRuleHelper.ruleNumberUpgrade(null);
                // The marker is written only after ruleNumberUpgrade returns without throwing, so
                // a failed run is attempted again next time.
                UpdateRecordHelper.addRecord(controlUpgradSigne, null, null, true);
            }
            result.setSuccess(true);
        } catch (Exception e) {
            // On failure the exception message becomes the log, and the full stack trace becomes
            // the error info.
            result.setSuccess(false);
            result.setLog(e.getMessage());
            result.setErrorInfo(CommonServiceHelper.getStackTraceStr(e));
        }
        return result;
    }
}
