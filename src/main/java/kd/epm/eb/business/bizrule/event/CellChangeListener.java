package kd.epm.eb.business.bizrule.event;

/**
 * Listens on the product's event bus (EventBusUtil) for changes of cell data.
 */
public class CellChangeListener {
    private static final CellChangeListener INSTANCE = new CellChangeListener();

    private CellChangeListener() {
    }

    public static CellChangeListener getInstance() {
        return INSTANCE;
    }
}
