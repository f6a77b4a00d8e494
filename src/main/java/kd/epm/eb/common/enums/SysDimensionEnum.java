package kd.epm.eb.common.enums;

/**
 * The system dimensions of a model: the dimension number and the entity that holds its member tree.
 */
public enum SysDimensionEnum {
    Entity("Entity", "epm_entitymembertree"),
    Account("Account", "epm_accountmembertree"),
    Period("Period", "epm_periodmembertree"),
    BudgetPeriod("BudgetPeriod", "epm_budgetperiodmembertree"),
    Year("Year", "epm_yearmembertree"),
    Version("Version", "epm_versionmembertree"),
    DataType("DataType", "epm_datatypemembertree"),
    AuditTrail("AuditTrail", "epm_audittrailmembertree"),
    ChangeType("ChangeType", "epm_changetypemembertree"),
    Currency("Currency", "epm_currencymembertree"),
    Metric("Metric", "epm_metricmembertree"),
    InternalCompany("InternalCompany", "epm_icmembertree"),
    Scenario("Scenario", "epm_scenariomembertree");

    private final String number;
    private final String memberTreemodel;

    SysDimensionEnum(String number, String memberTreemodel) {
        this.number = number;
        this.memberTreemodel = memberTreemodel;
    }

    public String getNumber() {
        return number;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    /** The system dimension of that number, or null for a user-defined one. */
    public static SysDimensionEnum getEnumByNumberNew(String number) {
        for (SysDimensionEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
