package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;

/**
 * The start-up screen's status line: each step of the start-up checks is shown there, under the
 * title that the licence state picks, on the handler's thread.
 */
public final class TextUpdater implements ResultCallback<String> {
    final Activity activity;
    final TextView statusView;
    private final Handler handler;

    public TextUpdater(Activity activity, TextView statusView, Handler handler) {
        this.activity = activity;
        this.statusView = statusView;
        this.handler = handler;
    }

    @Override
    public final void onResult(String message) {
        handler.post(new SetTitleAndTextTask(this, message));
    }
}
