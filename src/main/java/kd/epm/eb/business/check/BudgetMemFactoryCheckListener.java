package kd.epm.eb.business.check;

/**
 * Listens on the product's event bus (EventBusUtil) for checks of budget members.
 */
public class BudgetMemFactoryCheckListener {
    private static final BudgetMemFactoryCheckListener INSTANCE = new BudgetMemFactoryCheckListener();

    private BudgetMemFactoryCheckListener() {
    }

    public static BudgetMemFactoryCheckListener getInstance() {
        return INSTANCE;
    }
}
