package com.pridatia.TitaniumBackup.apiBackupRestore;

import android.content.Intent;
import android.os.IBinder;

public final class DummyService extends android.app.Service {
    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service, which otherwise does no work.
        return null;
    }
}
