package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Reads and deletes member permission records.
 */
public class MembPermRecordUtil {
    public static final DBRoute ROUTE = DBRoute.of("epm");

    public static void readPermRecord(MainRecordSqlBuilder builder, Consumer<Row> handler) {
        try (DataSet rows = DB.queryDataSet("readMainPermRecord", ROUTE, builder.getSql())) {
            rows.forEach(handler);
        }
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
}
