/*
 * Gates dimension-relation and dimension-member open-API calls on the caller's function
 * permission. Each method reads its own boolean switch parameter. Only when the switch is on does
 * it check the current user's permission item on a fixed form of the bgmd app within the given
 * model, throwing a KDBizException when denied. When the switch is off or the check passes it
 * returns normally, so callers run it before the guarded work.
 */
package kd.epm.eb.service.openapi.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

public class PermCheckUtils {

    public static void checkPermissionForDimRelationApi(Long modelId, String permItemId) {
        boolean isCheckPerm=BgParamUtils.loadBooleanParam("DIM_RELATION_API_PERM");
        if(isCheckPerm){
            AppInfo app = AppMetadataCache.getAppInfo("bgmd");
            int resultCode =FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), modelId, app.getAppId(), "epm_dimensionrelationlist", permItemId);
            // Only a result of 0 counts as denied; any other code lets the call through.
            if (resultCode == 0) {
                throw new KDBizException(ResManager.loadKDString("当前用户没有操作的权限。","CubeExportApi_0","epm-eb-common"));
            }
        }
    }

    public static void checkPermissionForDimMemberApi(Long modelId, String permItemId) {
        boolean isCheckPerm=BgParamUtils.loadBooleanParam("DIM_MEMBER_API_PERM");
        if(isCheckPerm){
            AppInfo app = AppMetadataCache.getAppInfo("bgmd");
            int resultCode =FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), modelId, app.getAppId(), "epm_dimensionmanager", permItemId);
            if (resultCode == 0) {
                throw new KDBizException(ResManager.loadKDString("当前用户没有操作的权限。","CubeExportApi_0","epm-eb-common"));
            }
        }

    }
}
