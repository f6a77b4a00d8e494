package kd.epm.eb.business.analysiscanvas;

/**
 * Listens on the product's event bus (EventBusUtil) for the analysis canvas.
 */
public class AnalysisEventListener {
    private static final AnalysisEventListener INSTANCE = new AnalysisEventListener();

    private AnalysisEventListener() {
    }

    public static AnalysisEventListener getInstance() {
        return INSTANCE;
    }
}
