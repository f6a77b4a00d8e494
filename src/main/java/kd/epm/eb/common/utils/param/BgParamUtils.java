package kd.epm.eb.common.utils.param;

import kd.epm.eb.common.params.ParamQueryServiceHelper;

/**
 * System parameters: the parameters kept for no model (model 0).
 */
public class BgParamUtils {

    /** True when the system parameter is set to "1" or "true". */
    public static boolean loadBooleanParam(String key) {
        return ParamQueryServiceHelper.isTrue(ParamQueryServiceHelper.getString(0L, key));
    }
}
