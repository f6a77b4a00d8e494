package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Views of dimensions (eb_dimensionview).
 */
public class DimensionViewServiceHelper {
    private static final DimensionViewServiceHelper INSTANCE = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return INSTANCE;
    }

    /** Whether members of the dimension may be arranged in views: Entity, Account and user-defined dimensions. */
    public static boolean hasView(String dimensionNumber) {
        SysDimensionEnum sysDim = SysDimensionEnum.getEnumByNumberNew(dimensionNumber);
        return sysDim == null || sysDim == SysDimensionEnum.Entity || sysDim == SysDimensionEnum.Account;
    }

    /** View number to id, of those numbers that the dimension has views of. */
    public Map<String, Long> getViewIdByNumber(Long modelId, Long dimensionId, List<String> viewNumbers) {
        Map<String, Long> ids = new HashMap<>(viewNumbers.size());
        for (DynamicObject view : QueryServiceHelper.query("eb_dimensionview", "id,number", new QFilter("model", "=", modelId)
                .and("dimension", "=", dimensionId).and("number", "in", viewNumbers).toArray())) {
            ids.put(view.getString("number"), view.getLong("id"));
        }
        return ids;
    }
}
