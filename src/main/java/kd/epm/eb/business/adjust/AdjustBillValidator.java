/*
 * Checks a bill before an operation: it must have detail rows, and a bill not of the adjust type
 * is converted to rows so that each transfer group (groupnum) can be summed and searched for
 * repeated member combinations. The balance and repeat problems are collected and thrown together
 * in one exception, so the caller sees every failing group at once.
 */
package kd.epm.eb.business.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;

/**
 * The checks a bill passes before an operation: it has rows; in a transfer bill each group nets to zero and, unless
 * the bill type allows repeated combinations, no group holds one member combination twice.
 */
public class AdjustBillValidator {

    public static void singleValidate(DynamicObject bill, String operation) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("adjdetailentity");
        if (entries.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("调整分录不能为空。", "AdjustBillValidator_1", "epm-eb-business"));
        }
        String billType = bill.getString("billtype");
        if (EbAdjBillTypeEnum.adjust.getNumber().equals(billType)) {
            return;
        }
        // The rows are built from the same detail collection in the same order, so rows.get(i)
        // belongs to entries.get(i).
        List<AdjustBill.Row> rows = AdjustBillConvertor.dynamic2AdjustBill(bill, true).getRows();
        boolean allowSameDim = AdjustHelper.isAllowSameDim(bill.getLong("model.id"), billType);
        Map<String, BigDecimal> groupSums = new HashMap<>(16);
        Set<String> combinations = new HashSet<>(16);
        Set<String> errorGroups = new LinkedHashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            String group = entries.get(i).getString("groupnum");
            // Sums per group: group 1 with +100 and -100 nets to 0 and passes, while +100 with -60
            // leaves 40 and fails.
            groupSums.merge(group, rows.get(i).getAdjustData(), BigDecimal::add);
            // The key joins the group number with the row's member map, so one combination
            // appearing in two different groups is not a repeat.
            if (!allowSameDim && !combinations.add(group + rows.get(i).getMembers())) {
                errorGroups.add(group);
            }
        }
        List<String> errors = new ArrayList<>();
        groupSums.forEach((group, sum) -> {
            if (sum.signum() != 0) {
                errors.add(ResManager.loadResFormat("%1组的调整数据不平衡", "AdjustBillApi_44", "epm-eb-formplugin", group));
            }
        });
        if (!errorGroups.isEmpty()) {
            errors.add(ResManager.loadKDString("调剂组号：", "AdjustBillValidator_10", "epm-eb-business") + String.join("、", errorGroups)
                    + "，" + ResManager.loadKDString("存在相同的维度组合。", "AdjustBillValidator_9", "epm-eb-business"));
        }
        // The messages are joined with ";" in one exception.
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join(";", errors));
        }
    }
}
