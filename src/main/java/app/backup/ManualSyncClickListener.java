/*
 * Starts a one-off cloud sync when a sync row's open button is clicked. The CloudSync backend is
 * chosen from the row's SyncType. If Wi-Fi is connected, a Wi-Fi lock is acquired before runSync
 * is called and released as soon as it returns.
 */
package app.backup;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

final class ManualSyncClickListener implements View.OnClickListener {
    private MainActivity.SyncType syncType;
    private SyncItemAdapter adapter;

    ManualSyncClickListener(SyncItemAdapter argAdapter,
            MainActivity.SyncType argSyncType) {
        adapter = argAdapter;
        syncType = argSyncType;
    }

    @Override public final void onClick(View v) {
        CloudSync sync;
        switch (syncType) {
            case DROPBOX_SYNC:
                // Each backend gets the application context rather than the activity. The activity
                // itself is passed separately to runSync.
                sync = new DropboxBackend(adapter.tabFactory.activity.getApplicationContext());
                break;
            case BOX_SYNC:
                sync = new BoxProvider(adapter.tabFactory.activity.getApplicationContext(), null);
                break;
            case GDRIVE_SYNC:
                sync = new GoogleDriveStorage(adapter.tabFactory.activity.getApplicationContext());
                break;
            default:
                // SyncItemAdapter creates this listener only for the three cloud types. Any other
                // value, including SCHEDULE, throws.
                throw new RuntimeException();
        }
        WifiManager wm = (WifiManager)adapter.tabFactory.activity.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(HttpServerService.getWifiLockType(), "MyManualSyncWifiLock");
        // Wi-Fi locks are reference-counted by default, and releasing one that was never acquired
        // throws. The release below is therefore tied to this flag.
        boolean needToReleaseWifiLock = false;
        if (SyncConditions.isWifiConnected()) {
            needToReleaseWifiLock = true;
            wifiLock.acquire();
        }
        sync.runSync(null, adapter.handler, adapter.tabFactory.activity);
        if (needToReleaseWifiLock) {
            wifiLock.release();
        }
    }
}
