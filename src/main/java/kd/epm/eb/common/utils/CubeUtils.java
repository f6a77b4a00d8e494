package kd.epm.eb.common.utils;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgFormConstant;

/**
 * Versions of a model's cube structure.
 */
public class CubeUtils {

    /** Bumps the version of the dimension, after its members changed. */
    public static void updateDimensionVersion(Long modelId, Long dimensionId) {
        DB.execute(BgFormConstant.DBROUTE, "update t_eb_dimension set fversion = fversion + 1 where fmodelid = ? and fid = ?",
                modelId, dimensionId);
    }
}
