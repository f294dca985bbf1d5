package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's data, recorded on one device, started on another: the notice, its licensed option refused, then ignored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class DeviceNoticeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anotherDeviceGetsTheNoticeUntilItIsRecorded() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("customerName", "Ann Lee").putString("customerEmail", "ann@example.org").commit();
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "R58M1");
        assertEquals(null, notice(StartExample.launch(app)));
        assertEquals("R58M1|Ann Lee|ann@example.org", record());

        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "CB5A2");
        Dialog notice = notice(StartExample.launch(app));
        String info = ((TextView) notice.findViewById(R.id.info)).getText().toString();
        assertTrue(info, info.contains(app.getString(R.string.old_account, "Ann Lee") + "\n" + app.getString(R.string.old_email, "ann@example.org")));

        // Marking the data as available needs a licence: refused, the notice stays.
        ((RadioButton) notice.findViewById(R.id.mark_availability)).setChecked(true);
        notice.findViewById(R.id.ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.feature_unavailable_without_license2), ShadowToast.getTextOfLatestToast());
        assertEquals("R58M1|Ann Lee|ann@example.org", record());

        ((RadioButton) notice.findViewById(R.id.ignore_unavailability)).setChecked(true);
        notice.findViewById(R.id.ok_button).performClick();
        assertFalse(notice.isShowing());
        assertEquals("CB5A2|Ann Lee|ann@example.org", record());
        assertEquals(null, notice(StartExample.launch(app)));
    }

    private static Dialog notice(MainActivity activity) {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ClearDataDialog && d.isShowing()) return d;
        return null;
    }

    private String record() {
        SQLiteDatabase db = new DatabaseOpener(app).getReadableDatabase();
        try {
            return DatabaseUtils.stringForQuery(db, "SELECT deviceId || '|' || accountName || '|' || email FROM device", null);
        } finally {
            db.close();
        }
    }
}
