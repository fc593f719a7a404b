package h4;

/**
 * The accessibility detector's callback (AutomationDetector.callback): b holds the settings screen
 * that its warnings and status refreshes are posted to.
 */
public final class c_2 {
    public Object b;
}
