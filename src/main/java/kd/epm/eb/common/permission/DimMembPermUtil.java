package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * The dimensions under member permission control (t_eb_permctrldim: one dimension, or a combined-control group
 * of several), and the keys that records store. Dimensions of a key or a row go in the model's order.
 */
public class DimMembPermUtil {

    /** The dimension set of a main record: short numbers (numbers when isNumber) joined by ",". */
    public static String getDimShortNumsStr(IModelCacheHelper modelCache, List<String> dimNumbers, boolean isNumber) {
        return sorted(modelCache, dimNumbers).stream().map(d -> isNumber ? d.getNumber() : d.getShortNumber())
                .collect(Collectors.joining(","));
    }

    /** A detail row: the member ids of the dimensions, each followed by ",". */
    public static String getMembIdsStr(IModelCacheHelper modelCache, Map<String, Long> dimMemberIds) {
        StringBuilder row = new StringBuilder();
        sorted(modelCache, dimMemberIds.keySet()).forEach(d -> row.append(dimMemberIds.get(d.getNumber())).append(','));
        return row.toString();
    }

    /** The combined-control groups of the model and business model (or of the whole model). */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<PermDimGroup> groups = new ArrayList<>();
        for (List<String> dims : readCtrlDims(modelId, bizModelId)) {
            if (dims.size() > 1) {
                groups.add(new PermDimGroup(sorted(modelCache, dims).stream().map(Dimension::getNumber)
                        .collect(Collectors.toList())));
            }
        }
        return groups;
    }

    /** Every dimension of the model under permission control, alone or in a group. */
    public static List<Dimension> getPermControlDim(Long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> dims = new LinkedHashSet<>();
        readCtrlDims(modelId, null).forEach(dims::addAll);
        return sorted(modelCache, dims);
    }

    /** The permission-control groups of the model and business model (or whole model): one dimension, or several. */
    public static List<List<String>> readCtrlDims(Long modelId, Long bizModelId) {
        String sql = "select fdimnums from t_eb_permctrldim where fmodelid = ?"
                + (bizModelId == null ? "" : " and fbizmodelid in (0, ?)");
        Object[] params = bizModelId == null ? new Object[]{modelId} : new Object[]{modelId, bizModelId};
        List<List<String>> result = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("readPermCtrlDims", MembPermRecordUtil.ROUTE, sql, params)) {
            for (Row row : rows) {
                result.add(Arrays.asList(row.getString("fdimnums").split(",")));
            }
        }
        return result;
    }

    private static List<Dimension> sorted(IModelCacheHelper modelCache, java.util.Collection<String> dimNumbers) {
        return dimNumbers.stream().map(modelCache::getDimension).sorted(Comparator.comparingInt(Dimension::getSeq))
                .collect(Collectors.toList());
    }
}
