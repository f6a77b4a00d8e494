package kd.epm.eb.common.enums;

/**
 * The operations of a project-approval bill that move budget to its project member; Auditee is the un-audit and
 * Closeable the re-opening.
 */
public enum ProjectOperationEnum {
    QueryBalance("0"),
    Submit("1"),
    Audit("2"),
    Auditee("3"),
    Close("4"),
    Closeable("5");

    private final String index;

    ProjectOperationEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
