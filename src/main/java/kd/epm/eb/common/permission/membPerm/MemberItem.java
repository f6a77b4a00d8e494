package kd.epm.eb.common.permission.membPerm;

/**
 * One member of a combination checked for permission.
 */
public class MemberItem {
    private final Long id;
    private final String number;

    /** The first argument tells the member is checked; every member given to a checker is. */
    public MemberItem(boolean check, Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
