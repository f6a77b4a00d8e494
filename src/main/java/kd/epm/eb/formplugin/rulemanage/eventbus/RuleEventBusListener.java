package kd.epm.eb.formplugin.rulemanage.eventbus;

/**
 * Listens on the product's event bus (EventBusUtil) for rule management.
 */
public class RuleEventBusListener {
    private static final RuleEventBusListener INSTANCE = new RuleEventBusListener();

    private RuleEventBusListener() {
    }

    public static RuleEventBusListener getInstance() {
        return INSTANCE;
    }
}
