/*
 * Every take of a bill goes through take, which reads the bill's control flags, sets the bill's
 * existing records aside for the current request, reads the rows' balances in billBalances and
 * writes new records tagged with the request's trace id. The request id column carries a record's
 * state: a single space marks a final record, the trace id a pending one, and a minus sign before
 * the trace id a record that pending request replaced. requestSuccess and budgetRollBack settle a
 * request by dropping one of these two sets and clearing the id of the other. The only writes to
 * the record table are in updateRecords and insertRecords, which find the table from the bill's
 * registration.
 */
package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlParam;
import kd.epm.eb.control.impl.model.ControlResult;
import kd.epm.eb.control.impl.model.ResultCause;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * The budget-control engine. A registered bill maps to member rows, one per entry (or one for a bill of header
 * fields): each registered dimension takes its member from a bill field or a fixed member; the rows' balances
 * come from QueryBalanceImpl. What a bill takes is kept as control records, one per row, in the record table of
 * the registration's model and business model; a record counts against balances until it is given back, closed,
 * or set aside by a later request of the bill.
 */
public class BgControlCallerImpl implements IBgControlCaller {

    @Override
    public IControlResult requestBudget(String entityNumber, String bizId, String operationKey) {
        // Loads the bill first, so a missing id throws before any control flag is read.
        return requestBudget(load(entityNumber, bizId), operationKey);
    }

    @Override
    public IControlResult requestBudget(DynamicObject bizObj, String operationKey) {
        return requestBudget(bizObj, operationKey, null);
    }

    @Override
    public IControlResult requestBudget(DynamicObject bizObj, String operationKey, String upstreamId) {
        // Check and record with positive amounts; upstreamId is stored as the records' referred
        // bill id, a single space when empty.
        return take(bizObj, operationKey, upstreamId, true, true, BigDecimal.ONE);
    }

    @Override
    public IControlResult specialBudget(DynamicObject bizObj, String operation) {
        // Records without comparing against balances, so rows past their balance are taken as they
        // are.
        return take(bizObj, operation, null, false, true, BigDecimal.ONE);
    }

    @Override
    public IControlResult negativeBudget(DynamicObject bizObj, String operation) {
        // No check, and every amount is multiplied by minus one before it is written, so these
        // records count against balances with the opposite sign.
        return take(bizObj, operation, null, false, true, BigDecimal.ONE.negate());
    }

    @Override
    public IControlResult negativeBudget(String entityNumber, String bizId, String operation) {
        return negativeBudget(load(entityNumber, bizId), operation);
    }

    @Override
    public IControlResult isBeyond(DynamicObject bizObj, String operationKey) {
        // Check only: take runs this in a new transaction and rolls it back, so neither the
        // set-aside of the bill's records nor any insert persists.
        return take(bizObj, operationKey, null, true, false, BigDecimal.ONE);
    }

    @Override
    public List<Map<String, Object>> preDeductBudget(DynamicObject bizObj, String operationKey) {
        // Reads the rows and their balances without touching any record; each balance is turned
        // into its map form.
        return queryBalance(bizObj).stream().map(IControlParam::toMap).collect(Collectors.toList());
    }

    @Override
    public void returnBudget(String entityNumber, String bizId, String operationKey) {
        // Deletes every record of the bill, whatever its request id or status.
        updateRecords("delete from %s", entityNumber, Collections.singleton(bizId), "");
    }

    @Override
    public void closeBudget(String entityNumber, String bizId, String operationKey) {
        // Status '0' closes the records and reopenBudget sets '1' back; the rows themselves are
        // kept in both cases.
        updateRecords("update %s set fstatus = '0'", entityNumber, Collections.singleton(bizId), "");
    }

    @Override
    public void reopenBudget(String entityNumber, String bizId, String operation) {
        updateRecords("update %s set fstatus = '1'", entityNumber, Collections.singleton(bizId), "");
    }

    @Override
    public void releaseEntryBudget(String entityNumber, String bizId, String entryId) {
        // Only the records of that entry id go; a bill of header fields records its entry id as 0.
        updateRecords("delete from %s", entityNumber, Collections.singleton(bizId), " and fentryid = ?", entryId);
    }

    /**
     * Removes the records of the request and gives back the records it replaced; with no request id, those of every
     * request not yet made final.
     */
    @Override
    public void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId) {
        // Without a request id, every pending record (request id set and not a replaced one) is
        // deleted, then every replaced record is made final again.
        if (requestId == null) {
            updateRecords("delete from %s", entityNumber, bizIds, " and frequestid <> ' ' and " + BgControlUtils.NOT_REPLACED);
            updateRecords("update %s set frequestid = ' '", entityNumber, bizIds, " and not " + BgControlUtils.NOT_REPLACED);
        } else {
            // Drops the request's new records, then turns the ones it marked replaced (minus sign
            // before its id) back into final records.
            updateRecords("delete from %s", entityNumber, bizIds, " and frequestid = ?", requestId);
            updateRecords("update %s set frequestid = ' '", entityNumber, bizIds, " and frequestid = ?", "-" + requestId);
        }
    }

    /** Makes the records of the request (of every request when requestId is null) final and drops those it replaced. */
    @Override
    public void requestSuccess(String entityNumber, Set<String> bizIds, String requestId) {
        if (requestId == null) {
            // The replaced records must go before the update below clears every request id, after
            // which they could no longer be told apart from the rest.
            updateRecords("delete from %s", entityNumber, bizIds, " and not " + BgControlUtils.NOT_REPLACED);
            updateRecords("update %s set frequestid = ' '", entityNumber, bizIds, "");
        } else {
            // Drops what the request replaced, then makes its own records final.
            updateRecords("delete from %s", entityNumber, bizIds, " and frequestid = ?", "-" + requestId);
            updateRecords("update %s set frequestid = ' '", entityNumber, bizIds, " and frequestid = ?", requestId);
        }
    }

    /** Each map holds a bill's field values, its entries as lists of maps, and its entity under "entityNumber". */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps) {
        List<IBudgetBalance> balances = new ArrayList<>();
        for (Map<String, Object> map : bizObjMaps) {
            // Each map must name its entity; a missing registration throws before any field is
            // set.
            String entityNumber = (String) map.get("entityNumber");
            String dateField = BgRegisterUtils.getRegisterOrThrow(entityNumber).getString("datefield");
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            map.forEach((key, value) -> {
                // A list value is taken as an entry: each of its maps becomes a new row of that
                // collection, field by field.
                if (value instanceof List) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection(key);
                    for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                        row.forEach(entries.addNew()::set);
                    }
                } else if (!"entityNumber".equals(key)) {
                    // The registration's date field is cast to a Date so that memberNumber can
                    // turn it into a period; other values are set as given.
                    bill.set(key, key.equals(dateField) ? TypeUtils.castToDate(value) : value);
                }
            });
            // The balances of all bills are joined in the order of the maps.
            balances.addAll(queryBalance(bill));
        }
        return balances;
    }

    @Override
    public Collection<IBudgetBalance> queryBalance(DynamicObject bizObj) {
        return new ArrayList<>(billBalances(bizObj, Collections.emptySet()));
    }

    @Override
    public Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId) {
        return queryBalance(load(entityNumber, bizId));
    }

    /** The bill of that id; throws when there is none. */
    private static DynamicObject load(String entityNumber, String bizId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bizId, entityNumber);
        if (bill == null) {
            throw new KDBizException(ResManager.loadKDString("单据%s不存在：%s。", "BgControlCallerImpl_0", "epm-eb-control", entityNumber, bizId));
        }
        return bill;
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule) {
        return queryBalance(modelId, members, types, hasQuerySetRule, null);
    }

    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types,
            boolean hasQuerySetRule, Long bizModelId) {
        return queryBalance(modelId, members, types, hasQuerySetRule, false, bizModelId);
    }

    @Override
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types,
            boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId) {
        CalcMemberParameter calc = new CalcMemberParameter(modelId, members, types, hasQuerySetRule);
        calc.setHasActControlRule(hasQueryActControlRule);
        calc.setBizModelId(businessModelId);
        ControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(calc);
        return new QueryBalanceImpl(parameter).queryMemberBalance();
    }

    /**
     * The balances of the member rows that an adjustment bill takes below zero: each balance with the bill's adjusted
     * amounts that fall at or below its members added, and its submitted amounts (already occupied) given back.
     * The maps' keys are the adjusted rows' members ("Dimension=Member" joined by ';').
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types,
            boolean hasQuerySetRule, Long bizModelId, Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        List<IBudgetBalance> beyond = new ArrayList<>();
        // Example: balance 50, adjusted amounts below it summing to -80, submitted ones to -20:
        // left = 50 - 80 + 20 = -10, so the balance is returned; with a balance of 70, left is 10
        // and it is dropped.
        for (IBudgetBalance balance : queryBalance(modelId, members, types, hasQuerySetRule, bizModelId)) {
            BigDecimal left = balance.getBalance().add(sumBelow(cache, balance, adjustValueMap))
                    .subtract(sumBelow(cache, balance, submitValueMap));
            if (left.signum() < 0) {
                beyond.add(balance);
            }
        }
        return beyond;
    }

    /**
     * Sums the values whose keys lie, dimension by dimension, at or below the balance's members;
     * an empty map gives zero.
     */
    private static BigDecimal sumBelow(IModelCacheHelper cache, IBudgetBalance balance, Map<String, BigDecimal> values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
            boolean below = true;
            for (String pair : entry.getKey().split(";")) {
                // The limit of 2 keeps a member number that contains '=' whole.
                String[] dimMember = pair.split("=", 2);
                kd.epm.eb.common.model.Member top = balance.getMember(true, dimMember[0]);
                // A dimension the balance has no member for does not exclude the entry; the key's
                // member is looked up by its dimension and number in the model cache.
                if (top != null && !BgControlUtils.isAtOrBelow(cache.getMember(dimMember[0], 0L, dimMember[1]), top.getNumber())) {
                    below = false;
                    break;
                }
            }
            // An entry counts only when every one of its pairs passed.
            sum = below ? sum.add(entry.getValue()) : sum;
        }
        return sum;
    }

    /** The bill's rows with their balances, by the bill's registration. */
    public Collection<IControlParam> queryDimensionMember(DynamicObject bill) {
        return new ArrayList<>(billBalances(bill, Collections.emptySet()));
    }

    /** As queryDimensionMember, the values of the given amount fields kept in each row's property values. */
    public Collection<IControlParam> queryDimensionMemberBySetFiled(DynamicObject bill, Set<String> amountFields) {
        return new ArrayList<>(billBalances(bill, amountFields));
    }

    private List<BudgetBalance> billBalances(DynamicObject bill, Set<String> extraFields) {
        // The registration holds the model, business model, entry name, amount field and one row
        // per dimension giving either a bill field or a fixed member.
        DynamicObject register = BgRegisterUtils.getRegisterOrThrow(EntityUtils.getEntityNumber(bill));
        String entry = register.getString("billentry");
        // No preset members and the month setting type; the rows are passed one at a time to
        // queryRowBalance below.
        CalcMemberParameter calc = new CalcMemberParameter(register.getLong("model"), Collections.emptyList(),
                Collections.singletonList(BgControlSettingTypeEnum.MONTH.getNumber()), true);
        calc.setBizModelId(register.getLong("bizmodel"));
        ControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(calc);
        QueryBalanceImpl query = new QueryBalanceImpl(parameter);
        // With no entry registered the bill itself is the single line, and its entry id is
        // recorded as 0.
        List<DynamicObject> lines = StringUtils.isEmpty(entry) ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entry);
        List<BudgetBalance> balances = new ArrayList<>();
        for (DynamicObject line : lines) {
            Map<String, String> row = new LinkedHashMap<>();
            for (DynamicObject dim : register.getDynamicObjectCollection("entryentity")) {
                String field = dim.getString("field");
                // The fixed member is used only when no field is set; a field's value is turned
                // into a member number, null when the field is empty.
                row.put(dim.getString("dimension"), StringUtils.isEmpty(field) ? dim.getString("member")
                        : memberNumber(dim.getString("dimension"), value(bill, line, entry, field)));
            }
            // The amount field may also be an entry path; a null amount counts as zero.
            Object amount = value(bill, line, entry, register.getString("amountfield"));
            // A row may yield several balances; each gets the line's amount and entry id, so one
            // amount can be checked against more than one balance.
            for (BudgetBalance balance : query.queryRowBalance(row)) {
                // Going through toString accepts whatever numeric type the field holds.
                balance.put(ControlParam.AMOUNT, amount == null ? BigDecimal.ZERO : BgControlUtils.plain(new BigDecimal(amount.toString())));
                balance.put(ControlParam.ENTRY_ID, line == bill ? 0L : line.getPkValue());
                for (String field : extraFields) {
                    balance.getPropValueMap().put(field, value(bill, line, entry, field));
                }
                balances.add(balance);
            }
        }
        return balances;
    }

    /** A field of the entry line (a path beginning with the entry's name) or of the bill. */
    private static Object value(DynamicObject bill, DynamicObject line, String entry, String field) {
        // Example: with entry 'billentry', field 'billentry.qty' reads qty from the line and field
        // 'org' reads from the bill; without an entry every field is read from the bill.
        return StringUtils.isNotEmpty(entry) && field.startsWith(entry + ".") ? line.get(field.substring(entry.length() + 1)) : bill.get(field);
    }

    /** The member number a field value gives: a referred row's number, a date's period, or the value itself. */
    private static String memberNumber(String dimNumber, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        if (value instanceof Date) {
            // Year gives FY with the four-digit year, Period gives M_M with the two-digit month,
            // and any other dimension both, joined as FY<year>.M<month>.
            String format = "Year".equals(dimNumber) ? "FY%1$tY" : "Period".equals(dimNumber) ? "M_M%1$tm" : "FY%1$tY.M%1$tm";
            return String.format(format, value);
        }
        return value == null ? null : value.toString();
    }

    /**
     * Checks (check) and records (record) what the bill takes, its amounts times sign. A request replaces the
     * bill's records: those of other requests are set aside until it is made final or rolled back. Rows past their balance give a
     * BEYOND result: refused, nothing recorded, unless their setting lets bills go past it. A check alone
     * changes nothing.
     */
    private IControlResult take(DynamicObject bill, String operation, String upstreamId, boolean check, boolean record, BigDecimal sign) {
        String entityNumber = EntityUtils.getEntityNumber(bill);
        DynamicObject register = BgRegisterUtils.getRegisterOrThrow(entityNumber);
        // The flags are read for the org in the bill's registered org field, falling back to org 0
        // and then to all false.
        boolean[] params = BgContParamUtils.getManagerParam(entityNumber, bill.getLong(register.getString("orgfield")));
        ControlResult result = new ControlResult(BgContParamUtils.isShowBeyondMessage(params));
        // An uncontrolled bill returns before any transaction is opened, so no record is changed.
        if (!BgContParamUtils.isControl(params)) {
            result.setResult(ControlResultEnum.NOCONTROL);
            return result;
        }
        result.setResult(ControlResultEnum.SUCCESS);
        // Recording joins the caller's transaction; a check alone runs in its own, so its rollback
        // leaves the caller's work alone.
        try (TXHandle tx = record ? TX.required("requestBudget") : TX.requiresNew("isBeyond")) {
            Set<String> bizIds = Collections.singleton(String.valueOf(bill.getPkValue()));
            // Records of this request are deleted first, so calling again within one request
            // replaces its own earlier take instead of adding to it.
            updateRecords("delete from %s", entityNumber, bizIds, " and frequestid = ?", requestId());
            // The bill's remaining live records are then marked with a minus sign before this
            // request's id, before balances are read; requestSuccess later drops them and
            // budgetRollBack restores them.
            updateRecords("update %s set frequestid = ?", entityNumber, bizIds, " and " + BgControlUtils.NOT_REPLACED, "-" + requestId());
            List<BudgetBalance> rows = billBalances(bill, Collections.emptySet());
            for (BudgetBalance row : rows) {
                // The sign is applied before the check, so negative and zero rows never count as
                // beyond.
                row.put(ControlParam.AMOUNT, row.getAmount().multiply(sign));
                // Example: amount 120 against balance 100 is beyond; amount 100 is not, as the
                // comparison is strict.
                if (check && row.getAmount().signum() > 0 && row.getAmount().compareTo(row.getBalance()) > 0) {
                    result.getCause().add(ResultCause.createFromControlParam(row, row.getSetting() != null && row.getSetting().isBeyond()));
                    result.setResult(ControlResultEnum.BEYOND);
                }
            }
            // Only BYOND causes stop the write: a BEYOND result whose causes are all PERMIT is
            // still recorded. Rolling back also undoes the set-aside above, leaving the bill's
            // earlier records live.
            if (!record || result.getCause().stream().map(IResultCause::getCause).anyMatch(c -> c == ControlCauseEnum.BYOND)) {
                tx.markRollback();
                return result;
            }
            insertRecords(register, bill, operation, upstreamId, rows);
        }
        return result;
    }

    private static void insertRecords(DynamicObject register, DynamicObject bill, String operation, String upstreamId, List<BudgetBalance> rows) {
        Long modelId = register.getLong("model");
        // The table depends on the model and business model, and its columns are read so that the
        // insert names only those it has.
        String table = BgControlUtils.getBgControlRecordTable(modelId, register.getLong("bizmodel"));
        List<String> columns = DB.getColumnNames(BgBaseConstant.epm, table);
        Map<String, String> dimColumns = BgControlUtils.getRecordColumns(modelId);
        // Read once so every record of this call carries the same request id.
        String requestId = requestId();
        for (BudgetBalance row : rows) {
            // Insertion order keeps the column list and the value array of the statement aligned.
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("fid", DBServiceHelper.genGlobalLongId());
            values.put("fmodelid", modelId);
            values.put("fentitynumber", EntityUtils.getEntityNumber(bill));
            values.put("fbizid", String.valueOf(bill.getPkValue()));
            // Empty texts here and in the operation and referred id are stored as a single space.
            values.put("fbiznumber", bill.getString("billno") == null ? " " : bill.getString("billno"));
            values.put("foperation", StringUtils.isEmpty(operation) ? " " : operation);
            values.put("famount", row.getAmount());
            values.put("fcreatetime", new java.sql.Timestamp(System.currentTimeMillis()));
            values.put("fcreatorid", UserUtils.getUserId());
            values.put("frefbizid", StringUtils.isEmpty(upstreamId) ? " " : upstreamId);
            values.put("fentryid", row.get(ControlParam.ENTRY_ID));
            values.put("frequestid", requestId);
            // A dimension with no record column puts a null key, which is removed below together
            // with the columns the table lacks.
            row.getMembers(false).forEach((dim, member) -> values.put(dimColumns.get(dim), member.getId()));
            values.put("freqorgunitid", row.getOrgUnit(false) == null ? 0L : row.getOrgUnit(false).getId());
            values.put("freqaccountid", row.getAccount(false) == null ? 0L : row.getAccount(false).getId());
            // Removing through the key set also removes the values, so the placeholders below
            // still match them.
            values.keySet().removeIf(column -> column == null || !columns.contains(column));
            DB.execute(BgBaseConstant.epm, "insert into " + table + " (" + String.join(",", values.keySet()) + ") values ("
                    + String.join(",", Collections.nCopies(values.size(), "?")) + ")", values.values().toArray());
        }
    }

    /** The request's trace id; the records it writes carry it until it is made final. */
    private static String requestId() {
        // Without a request context or trace id this is a single space, the mark final records
        // carry, so such records are final as soon as they are written.
        return RequestContext.get() == null || RequestContext.get().getTraceId() == null ? " " : RequestContext.get().getTraceId();
    }

    /**
     * Runs the statement on the records of the bills (their table by the registration), with one more condition;
     * the values are those of the statement's parameters, then the condition's.
     */
    private static void updateRecords(String statement, String entityNumber, Set<String> bizIds, String condition, Object... values) {
        // Nothing to do for null or empty ids; this also keeps the IN list from being empty.
        if (bizIds == null || bizIds.isEmpty()) {
            return;
        }
        DynamicObject register = BgRegisterUtils.getRegisterOrThrow(entityNumber);
        String table = BgControlUtils.getBgControlRecordTable(register.getLong("model"), register.getLong("bizmodel"));
        // Counts the statement's own '?' placeholders: the first that many values bind to it, the
        // rest to the condition. Example: 'update %s set frequestid = ?' with one value gives own
        // 1 and no values for the condition; 'delete from %s' with one value gives own 0 and that
        // value to the condition.
        int own = statement.length() - statement.replace("?", "").length();
        // The condition must begin with ' and' or be empty, since it follows the IN list directly.
        SqlBuilder sql = new SqlBuilder().append(String.format(statement, table), Arrays.copyOf(values, own))
                .append(" where fentitynumber = ? and ", entityNumber).appendIn("fbizid", bizIds.toArray())
                .append(condition, Arrays.copyOfRange(values, own, values.length));
        DB.execute(BgBaseConstant.epm, sql.getSql(), sql.getParams());
    }
}
