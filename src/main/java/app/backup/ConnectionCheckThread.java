/*
 * Off the UI thread, asks for the export passphrase and then loads the key pair from the
 * listener's settings with it. It checks the key pair through CryptoUtils and posts the boolean
 * result to the handler, where ShowToastTask2 reports it.
 */
package app.backup;

import android.os.Handler;

import java.security.KeyPair;

final class ConnectionCheckThread extends Thread {

    private ExportClickListener listener;
    private Handler handler;

    ConnectionCheckThread(final ExportClickListener listener, final Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public final void run() {
        final String passphrase = PassphraseActivity.promptPassphrase(
                R.string.export_activity_title, listener.host.getContext().getString(R.string.export_passphrase),
                null, 1, listener.host.getContext());
        boolean connected = false;

        // Any Throwable while loading or verifying only prints a trace and leaves connected false,
        // so the result is always posted.
        try {
            final KeyPair keyPair = CryptoUtils.loadKeyPair(listener.settings, passphrase);
            connected = CryptoUtils.verifyKeyPair(keyPair);
        } catch (final Throwable e) {
            e.printStackTrace();
        }

        this.handler.post(new ShowToastTask2(this, connected));
    }
}
