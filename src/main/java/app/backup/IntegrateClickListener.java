/*
 * Dialog button handler that starts a background task through BackgroundTaskService. If
 * LicenseChecker is not initialized, it refuses with a short vibration and a toast instead.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.R;

import java.util.Map;

final class IntegrateClickListener implements android.content.DialogInterface.OnClickListener {
    final Context context;
    final Map extras;

    IntegrateClickListener(Context context, Map extras) {
        this.context = context;
        this.extras = extras;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int whichButton) {
        // When not initialized, it vibrates for 50 ms, shows the martian_exception message and
        // starts nothing.
        if (!LicenseChecker.isInitialized()) {
            final Vibrator vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
            ToastHelper.showToast(ToastHelper.appContext
                    .getString(R.string.martian_exception), Toast.LENGTH_SHORT);
            return;
        }

        // Handler() binds to the looper of the thread running onClick, so work posted to it
        // returns there.
        Handler handler = new Handler();

        DialogProgressDisplay progressDisplay = new DialogProgressDisplay(context);

        ProgressController controller = new ProgressController(handler, context);

        // The ProgressController supplies the handler, context and cancelable flag passed to
        // start.
        boolean submitted = BackgroundTaskService.start(
                new ResultCallback2(this),
                controller,
                controller.handler,
                controller.context,
                controller.cancelable);

        // When start returns false, a toast with the oom_app_missing_dialog text is posted through
        // the progress display's handler.
        if (!submitted) {
            final String errorMsg = context.getString(R.string.oom_app_missing_dialog);
            progressDisplay.handler
                    .post(new ShowToastTask(progressDisplay, errorMsg));
        }
    }
}
