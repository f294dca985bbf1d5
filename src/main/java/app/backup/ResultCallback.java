/*
 * Callback through which a single value of type T is handed back.
 */
package app.backup;

public interface ResultCallback<T> {
    void onResult(T t);
}
