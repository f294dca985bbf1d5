/*
 * Collects a single result from a bound remote backup service and then unbinds. On connection the
 * binder is wrapped as a RemoteBackupService and getResult is called once. A scheduled-import
 * toast is then shown and the value goes to the ServiceListener.
 */
package app.backup;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.MainActivity;

public final class BackupServiceConnection implements ServiceConnection {
    public BackupServiceConnection(MainActivity.ServiceListener serviceListener, Context context) {
        this.listener = serviceListener;
        this.context = context;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder serviceInterface) {
        Log.i(MainActivity.getTag(), "onServiceConnected()");
        RemoteBackupService remoteService = RemoteBackupService.Stub.asInterface(serviceInterface);
        try {
            long result = remoteService.getResult();
            ToastHelper.showToast(ToastHelper.appContext.getString(R.string.import_scheduled), Toast.LENGTH_SHORT);
            listener.onResult(result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Runs after success or a RemoteException alike, so each bind delivers at most one result.
        context.unbindService(this);
    }

    @Override public void onServiceDisconnected(ComponentName componentName) {}

    private Context context;
    private MainActivity.ServiceListener listener;
}
