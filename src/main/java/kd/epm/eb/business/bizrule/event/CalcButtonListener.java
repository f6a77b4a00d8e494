package kd.epm.eb.business.bizrule.event;

/**
 * Listens on the product's event bus (EventBusUtil) for the calculate button.
 */
public class CalcButtonListener {
    private static final CalcButtonListener INSTANCE = new CalcButtonListener();

    private CalcButtonListener() {
    }

    public static CalcButtonListener getInstance() {
        return INSTANCE;
    }
}
