package kd.epm.eb.common.enums;

/**
 * The applications a model belongs to; the index is the model's report type (epm_model.reporttype), the app
 * number names the application (as in the app metadata).
 */
public enum ApplicationTypeEnum {
    EB("1", "eb"),
    BG("2", "bg"),
    BGM("3", "bgm"),
    BGBD("4", "bgbd"),
    BGMD("7", "bgmd");

    private final String index;
    private final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    /** The application of that app number, or null. */
    public static ApplicationTypeEnum getEnumByNumber(String number) {
        for (ApplicationTypeEnum app : values()) {
            if (app.appnum.equals(number)) {
                return app;
            }
        }
        return null;
    }
}
