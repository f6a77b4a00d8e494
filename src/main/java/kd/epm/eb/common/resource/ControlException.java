package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Business errors of budget control.
 */
public class ControlException {

    /** The bill's registration lacks its default business fields (org, business date, amount). */
    public static void notDefaultBizProp(String entityNumber) {
        throw new KDBizException(ResManager.loadKDString("业务单元%s没有设置默认业务属性。", "ControlException_0", "epm-eb-common", entityNumber));
    }
}
