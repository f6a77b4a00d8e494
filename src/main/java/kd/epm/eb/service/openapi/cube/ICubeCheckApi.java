/*
 * Provides a default check that resolves a model from the "modelNumber" request parameter and
 * confirms the current user holds a given permission on it within the "bgmd" application. The
 * steps run in order, and the first failure throws a KDBizException with a localized message.
 * Implementers inherit the method and receive the loaded model when every step passes.
 */
package kd.epm.eb.service.openapi.cube;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public interface ICubeCheckApi {

    /**
     * 参数检查
     * @param params 参数
     * @param entityNumber 实体编码
     * @param permissionCode 权限编码
     * @return DynamicObject 模型对象
     */
    default DynamicObject check(@NotNull Map<String, Object> params,
                                @NotNull String entityNumber, @NotNull String permissionCode) {
        Object modelNum = params.get("modelNumber");
        // The instanceof test rejects a missing key (null) as well as a value of any non-String
        // type.
        if (!(modelNum instanceof String)) {
            throw new KDBizException(ResManager.loadKDString("体系编码为空或者数据格式有误。", "CommonApi_3", "epm-eb-mservice"));
        }
        // Only id and shownumber are loaded from the cache, so the returned model carries just
        // those two fields.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("epm_model",
                "id, shownumber", new QFilter[]{new QFilter("shownumber", "=", modelNum)});
        if (model == null) {
            throw new KDBizException(ResManager.loadResFormat("体系“%1”不存在。", "CommonApi_5", "epm-eb-mservice", modelNum));
        }
        Long modelId = model.getLong("id");
        AppInfo app = AppMetadataCache.getAppInfo("bgmd");
        if (app == null) {
            throw new KDBizException(ResManager.loadResFormat("暂无“%1”的应用操作权限。", "EBPermission_2", "epm-eb-common", "bgmd"));
        }
        // The permission is checked against the epm_model entity for this model id, using the
        // "bgmd" app id together with the caller's entity number and permission code.
        int re = PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "epm_model",
                modelId, app.getAppId(), entityNumber, permissionCode);
        // A result of 0 means the permission is denied; any other value lets the check pass.
        if (re == 0) {
            throw new KDBizException(ResManager.loadKDString("当前用户没有操作的权限。", "CubeExportApi_0", "epm-eb-common"));
        }
        return model;
    }

}
