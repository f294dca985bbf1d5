package app.backup;

/**
 * Base of the helpers that wrap platform APIs of one Android level (only loaded on that level).
 */
public abstract class BaseMaintenance {
}
