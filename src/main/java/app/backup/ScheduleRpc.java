package app.backup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The schedule service's binder interface (the service runs in the app's process). */
interface ScheduleRpc extends IInterface {
    /** Re-arms the next wake-up and returns its time, or -1. */
    long reloadSchedules2() throws RemoteException;

    /** The time of the armed wake-up, or -1. */
    long getNextScheduleTime2() throws RemoteException;

    abstract class Stub extends Binder implements ScheduleRpc {
        private static final String DESCRIPTOR = ScheduleRpc.class.getName();

        Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        static ScheduleRpc asInterface(IBinder binder) {
            return (ScheduleRpc) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
