package h4;

/**
 * The accessibility detector's callback (AutomationDetector.callback): screen holds the settings screen
 * that its warnings and status refreshes are posted to.
 */
public final class DetectorCallback {
    public Object screen;
}
