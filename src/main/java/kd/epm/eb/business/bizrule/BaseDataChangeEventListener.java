package kd.epm.eb.business.bizrule;

/**
 * Listens on the product's event bus (EventBusUtil) for changes of base data.
 */
public class BaseDataChangeEventListener {
    private static final BaseDataChangeEventListener INSTANCE = new BaseDataChangeEventListener();

    private BaseDataChangeEventListener() {
    }

    public static BaseDataChangeEventListener getInstance() {
        return INSTANCE;
    }
}
