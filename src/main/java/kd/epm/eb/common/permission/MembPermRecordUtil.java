package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.policyUtils.MainRecord4MapHandler;

/**
 * Reads, saves and deletes member permission records; saves copies of records into the backup tables too
 * (t_eb_membpermmain_bak, t_eb_membpermdetail_bak).
 */
public class MembPermRecordUtil {
    public static final DBRoute ROUTE = DBRoute.of("epm");

    public static void readPermRecord(MainRecordSqlBuilder builder, Consumer<Row> handler) {
        try (DataSet rows = DB.queryDataSet("readMainPermRecord", ROUTE, builder.getSql())) {
            rows.forEach(handler);
        }
    }

    /** The ids of the user's main records of the model, business model (null: none), group and dimension set. */
    public static Set<Long> readMainIds(Long modelId, Long bizModelId, Long userId, PermGroupEnum group, String dimShortNumsStr) {
        MainRecordSqlBuilder main = new MainRecordSqlBuilder();
        main.setModelFilter(modelId);
        main.setBCRFilter(bizModelId);
        main.setUsersFilter(Collections.singleton(userId));
        main.setPermGroupFilter(group);
        main.setDimShortNumFilter(dimShortNumsStr);
        MainRecord4MapHandler<Long> mains = new MainRecord4MapHandler<>("fuid");
        readPermRecord(main, mains);
        return mains.getResult().keySet();
    }

    public static void readPermRecord(DetailPermSqlBuilder builder, Consumer<Row> handler) {
        try (DataSet rows = DB.queryDataSet("readDetailPermRecord", ROUTE, builder.getSql())) {
            for (Row row : rows) {
                if (builder.accept(row)) {
                    handler.accept(row);
                }
            }
        }
    }

    /** Deletes the detail rows of the main records that name one of the members. */
    public static void delDetailRecordByMemberIds(boolean openNewTx, Set<Long> mainIds, Set<Long> memberIds) {
        DetailPermSqlBuilder builder = new DetailPermSqlBuilder();
        builder.setMainIdsFilter(mainIds);
        builder.setMembIdsFilter(memberIds);
        List<Long> entryIds = new ArrayList<>();
        readPermRecord(builder, row -> entryIds.add(row.getLong("fentryid")));
        delDetailRecordByEntryIds(openNewTx, entryIds);
    }

    /** Deletes detail rows, in a transaction of their own when openNewTx, else in the current one. */
    public static void delDetailRecordByEntryIds(boolean openNewTx, List<Long> entryIds) {
        if (entryIds.isEmpty()) {
            return;
        }
        try (TXHandle tx = openNewTx ? TX.requiresNew("delDetailPermRecord") : TX.required("delDetailPermRecord")) {
            SqlBuilder sql = new SqlBuilder().append("delete from t_eb_membpermdetail where ")
                    .appendIn("fentryid", entryIds.toArray());
            DB.execute(ROUTE, sql.getSql(), sql.getParams());
        }
    }

    /** Every main record, by id. */
    public static Map<Long, DimMembPermRecord> readAllMainRecord() {
        Map<Long, DimMembPermRecord> records = new LinkedHashMap<>();
        try (DataSet rows = DB.queryDataSet("readAllMainRecord", ROUTE, "select fid, fmodelid, fbizctrlrangeid, fuid,"
                + " fpermgroup, fdimnums from t_eb_membpermmain order by fid", null)) {
            for (Row row : rows) {
                records.put(row.getLong("fid"), new DimMembPermRecord(row.getLong("fid"), row.getLong("fmodelid"),
                        row.getLong("fbizctrlrangeid"), row.getLong("fuid"),
                        PermGroupEnum.getPermGroupByValStr(row.getString("fpermgroup")), row.getString("fdimnums")));
            }
        }
        return records;
    }

    /** Of two records of the same key, the one written last: ids grow with time. */
    public static DimMembPermRecord getNewRecord(DimMembPermRecord a, DimMembPermRecord b) {
        return a.getId() >= b.getId() ? a : b;
    }

    /** Adds to each record its detail rows. */
    public static void fillDetailRecord(Map<Long, DimMembPermRecord> records) {
        DetailPermSqlBuilder builder = new DetailPermSqlBuilder();
        builder.setMainIdsFilter(records.keySet());
        readPermRecord(builder, row -> records.get(row.getLong("fid")).getDetails().add(
                new Object[]{row.getLong("fentryid"), row.getString("fmemberids"), row.getString("fpermtype")}));
    }

    /** Writes the main records, into the backup table when backup. */
    public static void batchSaveMainRecord(List<DimMembPermRecord> records, boolean backup) {
        List<Object[]> params = new ArrayList<>();
        records.forEach(r -> params.add(new Object[]{r.getId(), r.getModelId(), r.getBizCtrlRangeId(), r.getUid(),
                r.getPermGrop().getValue(), r.getDimNumsStr()}));
        DB.executeBatch(ROUTE, "insert into t_eb_membpermmain" + (backup ? "_bak" : "") + " (fid, fmodelid,"
                + " fbizctrlrangeid, fuid, fpermgroup, fdimnums) values (?, ?, ?, ?, ?, ?)", params);
    }

    /** Writes the records' detail rows, into the backup table when backup; in a transaction of their own when openNewTx. */
    public static void saveDetailRecord(List<DimMembPermRecord> records, boolean openNewTx, boolean backup) {
        List<Object[]> params = new ArrayList<>();
        records.forEach(r -> r.getDetails().forEach(d -> params.add(new Object[]{d[0], r.getId(), d[1], d[2]})));
        try (TXHandle tx = openNewTx ? TX.requiresNew("saveDetailPermRecord") : TX.required("saveDetailPermRecord")) {
            DB.executeBatch(ROUTE, "insert into t_eb_membpermdetail" + (backup ? "_bak" : "") + " (fentryid, fid,"
                    + " fmemberids, fpermtype) values (?, ?, ?, ?)", params);
        }
    }

    /** Deletes the main records and their detail rows, of the model only when one is given. */
    public static void delPermRecord(Long modelId, Set<Long> mainIds) {
        SqlBuilder main = new SqlBuilder().append("select fid from t_eb_membpermmain where ").appendIn("fid", mainIds.toArray());
        if (modelId != null) {
            main.append(" and fmodelid = ?", modelId);
        }
        for (String table : new String[]{"t_eb_membpermdetail", "t_eb_membpermmain"}) {
            DB.execute(ROUTE, "delete from " + table + " where fid in (" + main.getSql() + ")", main.getParams());
        }
    }
}
