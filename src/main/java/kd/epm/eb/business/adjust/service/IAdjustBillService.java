package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.model.Pair;

/**
 * What an adjustment bill reads from and writes to the cubes.
 */
public interface IAdjustBillService {

    /** Per member combination of the rows: each row's 0-based position and the budget the cube holds for it. */
    Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill bill);

    /** Adds the rows' adjustments to the budget (isAudit), or takes them back. */
    void saveBudgetData2Olap(AdjustBill bill, boolean isAudit);

    /** Occupies what the reducing rows take from the budget (isSubmit), or gives it back. */
    void saveOccupyData2Olap(AdjustBill bill, boolean isSubmit);
}
