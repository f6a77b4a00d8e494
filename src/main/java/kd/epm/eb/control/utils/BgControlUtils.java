package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.model.ControlParam;

/**
 * The control-record tables and columns, and the control messages.
 */
public class BgControlUtils {
    /** A record replaced by a request not yet made final has its request id prefixed with '-'. */
    public static final String NOT_REPLACED = "frequestid not like '-%'";
    /** The record column of each system dimension's member id; a user-defined dimension's is its mapped field. */
    private static final Map<String, String> RECORD_COLUMNS = new HashMap<>();

    static {
        RECORD_COLUMNS.put("Entity", "forgunitid");
        RECORD_COLUMNS.put("Account", "faccountid");
        RECORD_COLUMNS.put("BudgetPeriod", "fbgperiodid");
        RECORD_COLUMNS.put("Currency", "fcurrencyid");
        RECORD_COLUMNS.put("Version", "fversionid");
        RECORD_COLUMNS.put("AuditTrail", "fatid");
        RECORD_COLUMNS.put("ChangeType", "fctid");
        RECORD_COLUMNS.put("DataType", "fdtid");
        RECORD_COLUMNS.put("Metric", "fmetricid");
    }

    /** The record table: one for the EB models (with or without a business model), one per business model otherwise. */
    public static String getBgControlRecordTable(Long modelId, Long bizModelId) {
        BizModel model = bizModelId == null || bizModelId == 0L ? null : ModelUtils.getBizModel(modelId);
        return bizModelId == null || bizModelId == 0L || model != null && model.isEBByModel() ? "t_eb_bgcontrolrecord" : "t_eb_cr" + bizModelId;
    }

    public static String getBgControlRecordIndexNew(Long bizModelId) {
        return "idx_eb_cr_bizid_" + bizModelId;
    }

    public static String getBgControlRecordEntityIndexNew(Long bizModelId) {
        return "idx_eb_cr_entity_" + bizModelId;
    }

    public static String getBgControlRecordOrgAccIndexNew(Long bizModelId) {
        return "idx_eb_cr_orgacc_" + bizModelId;
    }

    /** The control dimensions of the model's business model (eb_bgmcontroldimension), a row each. */
    public static DynamicObjectCollection queryControlDimension(Long modelId, Long bizModelId) {
        return QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimension",
                new QFilter("model", "=", modelId).and(new QFilter("basedatafield", "=", bizModelId)).toArray());
    }

    /** The ids of the dimensions of those rows. */
    public static Set<Long> getControlDimension(DynamicObjectCollection rows) {
        Set<Long> ids = new HashSet<>();
        rows.forEach(row -> ids.add(row.getLong("entryentity.dimension")));
        return ids;
    }

    /** The record column that holds the dimension's member id; null when records do not hold it. */
    public static String getRecordColumn(String dimNumber, String fieldMapped) {
        String column = RECORD_COLUMNS.get(dimNumber);
        return column != null ? column : StringUtils.isEmpty(fieldMapped) ? null : fieldMapped.toLowerCase();
    }

    /** The record column of each dimension of the model, by dimension number (null where records do not hold it). */
    public static Map<String, String> getRecordColumns(Long modelId) {
        Map<String, String> columns = new HashMap<>();
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "number,fieldmapped", new QFilter("model", "=", modelId).toArray())) {
            columns.put(dim.getString("number"), getRecordColumn(dim.getString("number"), dim.getString("fieldmapped")));
        }
        return columns;
    }

    /** The amount without trailing zeros (200, not 200.000000). */
    public static BigDecimal plain(BigDecimal amount) {
        return amount.setScale(Math.max(0, amount.stripTrailingZeros().scale()));
    }

    /** True when the member is the one of that number or lies below it. */
    public static boolean isAtOrBelow(kd.epm.eb.common.cache.impl.Member member, String topNumber) {
        for (kd.epm.eb.common.cache.impl.Member m = member; m != null; m = m.getParent()) {
            if (m.getNumber().equals(topNumber)) {
                return true;
            }
        }
        return false;
    }

    /** A member of the model cache as budget control hands it on. */
    public static Member toMember(IModelCacheHelper cache, String dimNumber, kd.epm.eb.common.cache.impl.Member m) {
        Member member = new Member(m.getId(), m.getName(), m.getNumber());
        member.setLeaf(m.isLeaf());
        Dimension dim = cache.getDimension(dimNumber);
        member.setDimension(new kd.epm.eb.common.model.Dimension(dim.getId(), dim.getNumber(), dim.getShortNumber()));
        return member;
    }

    /**
     * The message for rows past their balance: each row's members, balance and the amount asked; with
     * showBeyondMessage, headed by the bill.
     */
    public static String getControlMessage(List<IResultCause> causes, String entityNumber, Boolean showBeyondMessage, String typeNumber) {
        StringBuilder message = new StringBuilder();
        if (Boolean.TRUE.equals(showBeyondMessage)) {
            message.append(ResManager.loadKDString("单据%s预算不足：", "BgControlUtils_0", "epm-eb-control", entityNumber));
        }
        for (IResultCause cause : causes) {
            ControlParam param = (ControlParam) cause.getParam();
            StringBuilder members = new StringBuilder();
            param.getMembers(true).values().forEach(m -> members.append(members.length() == 0 ? "" : ",").append(m.getNumber()));
            String balance = param instanceof IBudgetBalance ? ((IBudgetBalance) param).getBalance().toPlainString() : "";
            message.append(ResManager.loadKDString("[%s]余额%s，申请%s。", "BgControlUtils_1", "epm-eb-control",
                    members, balance, param.getAmount() == null ? "" : param.getAmount().toPlainString()));
        }
        return message.toString();
    }
}
