/*
 * Thread whose run calls doWork and prints, instead of propagating, any Throwable.
 */
package app.backup;

public abstract class SafeThread extends Thread {
    public abstract void doWork();

    @Override
    public final void run() {
        try {
            doWork();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
