package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.TestPlatform;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The rules every job rests on: ORM and SQL see the same rows, transactions commit or roll back as a whole. */
class DataLayerTest {
    private static final DBRoute EPM = DBRoute.of("epm");

    @BeforeEach
    void start() {
        TestPlatform.start();
        DB.execute(EPM, "create table t_test_bill (fid bigint primary key, fbillno varchar(50), fcreatorid bigint)");
        DB.execute(EPM, "comment on column t_test_bill.fcreatorid is 'creator->bos_user'");
        DB.execute(EPM, "create table t_test_billentry (fid bigint, fentryid bigint primary key, fseq int, famount decimal(19,2))");
        DB.execute(EPM, "comment on table t_test_billentry is 'test_bill.entryentity'");
        EntityMetadataCache.clear();
    }

    private static long saveBill(String billNo, long creatorId, String... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_bill");
        bill.set("billno", billNo);
        bill.set("creator", creatorId);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (String amount : amounts) {
            entries.addNew().set("amount", new BigDecimal(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill.getLong("id");
    }

    @Test
    void savedEntityIsReadBackBySqlAndByFilters() {
        long id = saveBill("B-1", 102L, "10.50", "4");
        saveBill("B-2", 101L);
        try (DataSet ds = DB.queryDataSet("t", EPM, "select e.famount, e.fseq, b.fcreatorid from t_test_bill b"
                + " join t_test_billentry e on e.fid = b.fid where b.fbillno = ? order by e.fseq", new Object[]{"B-1"})) {
            Row first = ds.next();
            assertEquals(new BigDecimal("10.50"), first.getBigDecimal("famount"));
            assertEquals(102L, first.getLong("fcreatorid"));
            assertEquals(2, ds.next().getInteger("fseq"));
        }
        // a reference field resolves to the referred row, in a filter and on a loaded object
        DynamicObjectCollection rows = QueryServiceHelper.query("test_bill", "billno, creator.number creator,"
                + " entryentity.amount", new QFilter[]{new QFilter("creator.number", "=", "planner")}, "entryentity.amount desc");
        assertEquals(2, rows.size());
        assertEquals("planner", rows.get(0).getString("creator"));
        assertEquals(new BigDecimal("10.50"), rows.get(0).getBigDecimal("entryentity.amount"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "test_bill");
        assertEquals("planner", bill.getString("creator.number"));
        assertEquals(2, bill.getDynamicObjectCollection("entryentity").size());
        // an entry filter keeps the bill when any entry row matches
        assertTrue(QueryServiceHelper.exists("test_bill", new QFilter("entryentity.amount", ">", 10).toArray()));
        assertNull(QueryServiceHelper.queryOne("test_bill", "id", new QFilter("billno", "in", new String[]{"B-3"}).toArray()));

        bill.getDynamicObjectCollection("entryentity").remove(0);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        assertEquals(1, BusinessDataServiceHelper.loadSingle(id, "test_bill").getDynamicObjectCollection("entryentity").size());
        assertEquals(1, DeleteServiceHelper.delete("test_bill", new QFilter("id", "=", id).toArray()));
        try (DataSet ds = DB.queryDataSet("t", EPM, "select count(*) c from t_test_billentry", null)) {
            assertEquals(0, ds.next().getInteger("c"));
        }
    }

    @Test
    void transactionThatThrowsRollsBackAndRequiresNewCommitsOnItsOwn() {
        assertThrows(IllegalStateException.class, () -> {
            try (TXHandle tx = TX.required("outer")) {
                try {
                    saveBill("kept-by-inner", 101L);
                    try (TXHandle inner = TX.requiresNew("inner")) {
                        saveBill("inner", 101L);
                    }
                    throw new IllegalStateException("fails after the inner transaction");
                } catch (IllegalStateException e) {
                    tx.markRollback();
                    throw e;
                }
            }
        });
        assertFalse(QueryServiceHelper.exists("test_bill", new QFilter("billno", "=", "kept-by-inner").toArray()));
        assertTrue(QueryServiceHelper.exists("test_bill", new QFilter("billno", "=", "inner").toArray()));
    }
}
