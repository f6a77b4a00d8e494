/*
 * A cell to save, built only through of, which keeps the caller's member-number array as given, so
 * later edits to that array show through getMemberNumbers.
 */
package kd.epm.eb.olap.impl.metadata;

import java.math.BigDecimal;

import kd.epm.eb.olap.api.metadata.IKDCell;

public class KDCell implements IKDCell {
    private final String[] memberNumbers;
    private final BigDecimal value;

    private KDCell(String[] memberNumbers, BigDecimal value) {
        this.memberNumbers = memberNumbers;
        this.value = value;
    }

    public static IKDCell of(String[] memberNumbers, BigDecimal value) {
        return new KDCell(memberNumbers, value);
    }

    @Override
    public String[] getMemberNumbers() {
        return memberNumbers;
    }

    /**
     * The value is stored as a BigDecimal but returned as Object, so callers must cast it to do
     * arithmetic.
     */
    @Override
    public Object getValue() {
        return value;
    }
}
