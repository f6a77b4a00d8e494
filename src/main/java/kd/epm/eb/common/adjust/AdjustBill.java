package kd.epm.eb.common.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An adjustment bill as the adjust services read it: its model and rows, each row with its members (dimension
 * number to member number, AuditTrail aside) and the amount it adjusts.
 */
public class AdjustBill {
    private final Long modelId;
    private final String billType;
    private final List<Row> rows = new ArrayList<>();

    public AdjustBill(Long modelId, String billType) {
        this.modelId = modelId;
        this.billType = billType;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getBillType() {
        return billType;
    }

    public List<Row> getRows() {
        return rows;
    }

    public static class Row {
        private final int index;
        private final Map<String, String> members = new LinkedHashMap<>();
        private final BigDecimal adjustData;

        /** The row at that 0-based position of the bill's entries. */
        public Row(int index, BigDecimal adjustData) {
            this.index = index;
            this.adjustData = adjustData;
        }

        public int getIndex() {
            return index;
        }

        public Map<String, String> getMembers() {
            return members;
        }

        public BigDecimal getAdjustData() {
            return adjustData;
        }
    }
}
