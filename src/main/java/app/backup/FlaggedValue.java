/*
 * Immutable holder that bundles a label, an integer priority and an enabled flag, all set once by
 * the constructor.
 */
package app.backup;

public final class FlaggedValue {
    public final String label;
    public final int priority;
    public final boolean enabled;
    
    public FlaggedValue(String label, int priority, boolean enabled) {
        this.label = label;
        this.priority = priority;
        this.enabled = enabled;
    }
}
