/*
 * A broadcast receiver whose onReceive ignores its context and intent, so any broadcast it
 * receives has no effect.
 */
package com.pridatia.TitaniumBackup.apiBackupRestore;

import android.content.Context;
import android.content.Intent;

public final class DummyReceiver extends android.content.BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent i) {
    }
}
