package app.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** While the start-up checks run, the screen's status line shows the current step under the app's name. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class StartupStatusTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void statusLineShowsTheCurrentStartupStep() throws Exception {
        MainActivity first = StartExample.launch(app);
        // The first start's checks end with its tabs; then the app starts over.
        waitForTabs(first);
        MainActivity.restartApp(false, true, app);
        MainActivity activity;
        TextView status;
        // The checks stop at the licence check while it is held: the first step stays shown.
        synchronized (LicenseChecker.class) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            status = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            for (int i = 0; i < 100 && status.getText().length() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(activity.getString(R.string.initializing), status.getText().toString());
            assertEquals(activity.getString(R.string.app_label_free), activity.getTitle().toString());
        }
        waitForTabs(activity);
    }

    private static void waitForTabs(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 600 && activity.findViewById(android.R.id.tabhost) == null; i++) {
            StartExample.settle(activity);
            Thread.sleep(50);
        }
    }
}
