package app.backup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen from the schedules tab: a change is stored and read back, a licensed one is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsStoreAChangeAndKeepLicensedOnesLocked() throws Exception {
        MainActivity activity = StartExample.launch(app);
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        StartExample.settle(activity);
        activity.findViewById(R.id.schedules_settings_button).performClick();
        PrefUtils settings = Robolectric.buildActivity(PrefUtils.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();

        pick(settings, "preferredCodec", 2);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(ArchiveCache.Compression.GZIP, PrefUtils.getPreferredCodec(prefs));
        assertEquals("\u2605\u2009Compression", settings.findPreference("preferredCodec").getTitle().toString());
        // The free version keeps one backup per app: the change is refused.
        pick(settings, "maxBackupsPerApp", 4);
        assertEquals(1, PrefUtils.getMaxBackupsPerApp(prefs));
        settings.finish();
        // Nothing needs a restart of the app.
        assertEquals(4, shadowOf(settings).getResultCode());
    }

    /** Taps the list preference, then its entry. */
    private static void pick(PrefUtils settings, String key, int entry) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        ShadowLooper.idleMainLooper();
    }
}
