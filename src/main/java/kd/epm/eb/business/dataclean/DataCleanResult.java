package kd.epm.eb.business.dataclean;

/**
 * The outcome of a data clean: done, or the reason it was not.
 */
public class DataCleanResult {
    private final boolean suss;
    private final String errorMessage;

    public DataCleanResult(boolean suss, String errorMessage) {
        this.suss = suss;
        this.errorMessage = errorMessage;
    }

    public boolean isSuss() {
        return suss;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
