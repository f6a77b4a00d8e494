/*
 * Holds three values of independent types in public final fields, each set once by the
 * constructor.
 */
package kd.epm.eb.common.ebcommon.common;

/**
 * A plain triple of values.
 */
public class Tuple<A, B, C> {
    public final A p1;
    public final B p2;
    public final C p3;

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }
}
