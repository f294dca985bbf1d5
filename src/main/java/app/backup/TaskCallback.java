/*
 * Callback that takes an AppFiles result and may throw ErrorException.
 */
package app.backup;

public interface TaskCallback {
    void invoke(AppFiles result) throws ErrorException;
}
