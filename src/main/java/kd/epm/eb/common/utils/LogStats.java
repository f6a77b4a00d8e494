package kd.epm.eb.common.utils;

/**
 * Collects the steps of one request with the time each was reached, to be logged once at the end.
 */
public class LogStats {
    private final StringBuilder text;
    private final long start = System.currentTimeMillis();

    public LogStats(String title) {
        this.text = new StringBuilder(title);
    }

    /** A step, with the milliseconds since the start. */
    public void addInfo(String info) {
        text.append(' ').append(info).append('(').append(System.currentTimeMillis() - start).append("ms);");
    }

    public void add(String msg) {
        text.append(' ').append(msg).append(';');
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
