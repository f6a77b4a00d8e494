package kd.epm.eb.business.erp.enums;

/**
 * The objects a group distributes to its members' models, by the entity that holds them.
 */
public enum BizEntityLoadProperty {
    DIM_RELATION_SCHEME("epm_dimensionrelation");

    private final String entityNumber;

    BizEntityLoadProperty(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
