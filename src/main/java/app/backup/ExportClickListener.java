/*
 * Handles the export button by starting a ConnectionCheckThread, which runs the passphrase and key
 * check without blocking the click thread.
 */
package app.backup;

import android.os.Handler;
import android.view.View;

import java.util.Properties;

final class ExportClickListener implements View.OnClickListener {

    final BackupHost host;

    final Properties settings;

    ExportClickListener(final BackupHost host,
            final Properties settings) {
        this.host = host;
        this.settings = settings;
    }

    @Override
    public final void onClick(final View v) {
        // new Handler() binds to the looper of the thread that runs onClick, so the thread's
        // result is posted back there.
        final Handler handler = new Handler();
        new ConnectionCheckThread(ExportClickListener.this, handler).start();
    }
}
