package kd.epm.eb.common.olapdao;

/**
 * How a cube read is made: at most top rows (0 for all).
 */
public class OlapReadOption {
    private int top;

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
