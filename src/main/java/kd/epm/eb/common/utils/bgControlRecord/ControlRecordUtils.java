package kd.epm.eb.common.utils.bgControlRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * The control-record query: the SQL on a model's record table from the query's conditions and paging, and a
 * record row as a result map. A condition is a record field (FIELDS) or a dimension number, each with one value
 * or a list; a member stands for itself and its descendants.
 */
public class ControlRecordUtils {
    private static final String APP = "epm-eb-common";
    /** Query keys of the record's own columns. */
    private static final Map<String, String> FIELDS = new LinkedHashMap<>();

    static {
        FIELDS.put("entityNumber", "fentitynumber");
        FIELDS.put("bizId", "fbizid");
        FIELDS.put("bizNumber", "fbiznumber");
        FIELDS.put("operation", "foperation");
        FIELDS.put("refBizId", "frefbizid");
        FIELDS.put("entryId", "fentryid");
    }

    /** The model the query names by its show number (modelNumber); null when it names none or no such model. */
    public static IModelCacheHelper getModelCache(Map<String, Object> valueMap) {
        Object number = valueMap.get("modelNumber");
        return number == null ? null : ModelCacheContext.getOrCreate(ModelServiceHelper.getModelIdByShowNumber(number.toString()));
    }

    /** The business model of the model that the query names (businessModelNumber); 0 when none. */
    public static long getBusinessModelId(Map<String, Object> valueMap, IModelCacheHelper cache) {
        Object number = valueMap.get("businessModelNumber");
        Long id = number == null ? null : CommonServiceHelper.getBusModelIdByNumber(cache.getModelobj().getId(), number.toString());
        return id == null ? 0L : id;
    }

    /**
     * The query on the record table of the model and business model, ordered by time; with paging (pageSize, and
     * pageNum from 1) one page. Conditions on the user-defined dimensions are taken only for those of byModel.
     * A wrong condition or paging is written into message.
     */
    public static SqlBuilder getSqlAppend(Map<String, Object> valueMap, IModelCacheHelper cache, Map<String, String> byModel,
            StringBuilder message, Long businessModelId, Object pageNum, Object pageSize) {
        Long modelId = cache.getModelobj().getId();
        SqlBuilder sql = new SqlBuilder();
        if (!cache.getModelobj().isModelByEB() && (businessModelId == null || businessModelId == 0L)) {
            message.append(ResManager.loadKDString("业务模型为空,请检查。", "ControlRecordUtils_0", APP));
            return sql;
        }
        sql.append("select * from " + BgControlUtils.getBgControlRecordTable(modelId, businessModelId) + " where fmodelid = ?", modelId);
        Map<String, String> columns = userDimColumns(modelId, byModel);
        for (Map.Entry<String, Object> condition : valueMap.entrySet()) {
            String key = condition.getKey();
            List<Object> values = new ArrayList<>();
            if (condition.getValue() instanceof Collection) {
                ((Collection<?>) condition.getValue()).forEach(v -> values.add(String.valueOf(v)));
            } else if (condition.getValue() != null) {
                values.add(String.valueOf(condition.getValue()));
            }
            if ("modelNumber".equals(key) || "businessModelNumber".equals(key) || values.isEmpty()) {
                continue;
            }
            String column = FIELDS.get(key);
            if (column == null && cache.getDimension(key) != null) {
                column = columns.getOrDefault(key, BgControlUtils.getRecordColumn(key, null));
                List<Object> numbers = new ArrayList<>(values);
                values.clear();
                for (Object number : numbers) {
                    List<Member> members = cache.getMember(key, 0L, (String) number, RangeEnum.INCLUDE_ALL_CHILDREN.getIndex());
                    if (members.isEmpty()) {
                        message.append(ResManager.loadKDString("维度%1$s的成员%2$s不存在。", "ControlRecordUtils_2", APP, key, number));
                    }
                    members.forEach(m -> values.add(m.getId()));
                }
            }
            if (column == null) {
                message.append(ResManager.loadKDString("无效的查询条件：%s。", "ControlRecordUtils_1", APP, key));
            } else if (!values.isEmpty()) {
                sql.append(" and ").appendIn(column, values.toArray());
            }
        }
        sql.append(" order by fcreatetime, fid");
        if (pageNum != null || pageSize != null) {
            Integer num = positive(pageNum == null ? 1 : pageNum);
            Integer size = positive(pageSize);
            if (num == null || size == null) {
                message.append(ResManager.loadKDString("分页参数错误：页码和每页条数须为正整数。", "ControlRecordUtils_3", APP));
            } else {
                sql.append(" limit ? offset ?", size, (num - 1) * size);
            }
        }
        return sql;
    }

    /** Adds a record row as a map: its fields, amount, time, the creator's name and each dimension's member number. */
    public static void returnDataDimList(IModelCacheHelper cache, Long businessModelId, Map<String, String> byModel,
            List<Map<String, Object>> recordList, Row row, Map<Long, String> userNames) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("id", row.getLong("fid"));
        FIELDS.forEach((key, column) -> record.put(key, row.getString(column)));
        record.put("amount", row.getBigDecimal("famount"));
        record.put("createTime", row.getDate("fcreatetime"));
        record.put("creator", userNames.computeIfAbsent(row.getLong("fcreatorid"), id -> {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", id).toArray());
            return user == null ? "" : user.getString("name");
        }));
        Map<String, String> columns = userDimColumns(cache.getModelobj().getId(), byModel);
        for (Dimension dim : cache.getDimensionList()) {
            String column = dim.isPreset() ? BgControlUtils.getRecordColumn(dim.getNumber(), null) : columns.get(dim.getNumber());
            Member member = column == null ? null : cache.getMember(dim.getNumber(), 0L, row.getLong(column));
            if (member != null) {
                record.put(dim.getNumber(), member.getNumber());
            }
        }
        recordList.add(record);
    }

    /** The record column of each user-defined dimension of byModel: its mapped field. */
    private static Map<String, String> userDimColumns(Long modelId, Map<String, String> byModel) {
        Map<String, String> columns = BgControlUtils.getRecordColumns(modelId);
        columns.keySet().retainAll(byModel.keySet());
        return columns;
    }

    private static Integer positive(Object value) {
        try {
            int i = Integer.parseInt(String.valueOf(value).trim());
            return i > 0 ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
