/*
 * Runs once as a pre-SQL upgrade step. If no update record named by LICENSE_FLAG exists yet, it
 * parses the gray license control file, marks the result successful and writes that record so
 * later runs skip the parse. Any exception is logged and turned into a failed result that carries
 * the exception message.
 */
package kd.epm.eb.service.license;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.epm.eb.common.utils.UpdateRecordHelper;

public class GrayLicenseUpgradeServiceImpl implements IUpgradeService {
    private final static Log log = LogFactory.getLog(GrayLicenseUpgradeServiceImpl.class);
    private final static String LICENSE_FLAG = "LicenseUpgrade";
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            if(!UpdateRecordHelper.isUpdated(LICENSE_FLAG)){
                LicenseGrayServiceHelper.parseLicenseGrayControlFile("/grayConfig/licenseGrayControl_constellation_kdce.config");
                log.info("parseLicenseGrayControlFile finished");
                result.setSuccess(true);
                // The record is written only after the parse has finished, so a failed parse
                // leaves the flag unset and the next run tries again.
                UpdateRecordHelper.addRecord(LICENSE_FLAG,null, null, true);
            }
        } catch (Exception ex) {
            log.error("parseLicenseGrayControlFile error: " + ex);
            result.setErrorInfo(ex.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
