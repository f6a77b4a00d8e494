package kd.epm.eb.business.adjust;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.adjust.AdjustBill;

/**
 * Turns a saved adjustment bill into the AdjustBill the adjust services read.
 */
public class AdjustBillConvertor {
    private static final List<String> HEAD_FIELDS = Arrays.asList("year", "datatype", "changetype", "version", "currency");
    private static final List<String> ROW_FIELDS = Arrays.asList("period", "budgetperiod", "entity", "account", "metric",
            "internalcompany", "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6");

    /**
     * Each member field (of the head, then of the row) gives the member of its member's own dimension; the rows
     * are read when withRows is true.
     */
    public static AdjustBill dynamic2AdjustBill(DynamicObject bill, boolean withRows) {
        AdjustBill adjustBill = new AdjustBill(bill.getLong("model.id"), bill.getString("billtype"));
        if (!withRows) {
            return adjustBill;
        }
        int index = 0;
        for (DynamicObject entry : bill.getDynamicObjectCollection("adjdetailentity")) {
            AdjustBill.Row row = new AdjustBill.Row(index++, entry.getBigDecimal("adjustdata"));
            putMembers(row, bill, HEAD_FIELDS);
            putMembers(row, entry, ROW_FIELDS);
            adjustBill.getRows().add(row);
        }
        return adjustBill;
    }

    private static void putMembers(AdjustBill.Row row, DynamicObject obj, List<String> fields) {
        for (String field : fields) {
            DynamicObject member = obj.getDynamicObject(field);
            if (member != null) {
                row.getMembers().put(member.getString("dimension.number"), member.getString("number"));
            }
        }
    }
}
