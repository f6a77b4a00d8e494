package kd.epm.eb.common.permission.pojo;

/**
 * One permission record of a user on a member: the member, the permission and whether the asking user may give it.
 */
public class MemberPermDetailRecord {
    private final String number;
    private final String name;
    private final String permType;
    private final boolean canGive;

    public MemberPermDetailRecord(String number, String name, String permType, boolean canGive) {
        this.number = number;
        this.name = name;
        this.permType = permType;
        this.canGive = canGive;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getPermType() {
        return permType;
    }

    public boolean isCanGive() {
        return canGive;
    }
}
