/*
 * Callback that receives the running total transferred so far.
 */
package app.backup;

public interface ProgressListener {
    void onProgress(long totalTransferred);
}
