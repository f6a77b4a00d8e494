package kd.epm.eb.control.impl.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * A control setting (eb_bgcontrolsetting) of a model and business model, for an org (an Entity member and the
 * members below it) or for every org: the period type it is controlled by, whether a bill may go past the
 * balance, whether the org's subtree shares one budget (centralized), and whether adjustment bills are checked.
 */
public class ControlSetting {
    private String org;
    private BgControlSettingTypeEnum type;
    private boolean beyond;
    private boolean centralized;
    private boolean adjustCheck;

    public static List<ControlSetting> load(Long modelId, Long bizModelId) {
        QFBuilder filter = new QFBuilder("model", "=", modelId).add("bizmodel", "=", bizModelId);
        List<ControlSetting> settings = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_bgcontrolsetting",
                "org,controltype,canbeyond,centralized,adjustcheck", filter.toArray())) {
            ControlSetting s = new ControlSetting();
            s.org = row.getString("org");
            s.type = BgControlSettingTypeEnum.getByNumber(row.getString("controltype"));
            s.beyond = row.getBoolean("canbeyond");
            s.centralized = row.getBoolean("centralized");
            s.adjustCheck = row.getBoolean("adjustcheck");
            settings.add(s);
        }
        return settings;
    }

    /** The setting of the org or its nearest parent that has one, else the one for every org; null when none. */
    public static ControlSetting match(List<ControlSetting> settings, Member org) {
        for (Member m = org; m != null; m = m.getParent()) {
            for (ControlSetting s : settings) {
                if (m.getNumber().equals(s.org)) {
                    return s;
                }
            }
        }
        return settings.stream().filter(s -> StringUtils.isEmpty(s.org)).findFirst().orElse(null);
    }

    public String getOrg() {
        return org;
    }

    public BgControlSettingTypeEnum getType() {
        return type;
    }

    /** True when a bill may go past the balance. */
    public boolean isBeyond() {
        return beyond;
    }

    public boolean isCentralized() {
        return centralized;
    }

    public boolean isAdjustCheck() {
        return adjustCheck;
    }
}
