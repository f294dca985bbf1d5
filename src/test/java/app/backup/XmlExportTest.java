package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Export of the call log to XML from the main menu (Share via), and its import back from the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class XmlExportTest {
    /** Android's part: the device's call log, which the app reaches through its add-on's provider (the target in the "uri" parameter). */
    public static class CallLogProvider extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, numberlabel TEXT, numbertype INTEGER, date INTEGER, duration INTEGER,"
                + " new INTEGER, number TEXT, type INTEGER, is_read INTEGER, countryiso TEXT, geocoded_location TEXT, voicemail_uri TEXT)");
            return true;
        }
        private static void check(Uri uri) {
            assertEquals("content://call_log/calls", uri.getQueryParameter("uri"));
        }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            check(uri);
            return db.query("calls", columns, where, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            check(uri);
            return Uri.withAppendedPath(uri, Long.toString(db.insert("calls", null, values)));
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            check(uri);
            return db.delete("calls", where, args);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void callLogExportsToXmlAndImportsBack() throws Exception {
        CallLogProvider calls = Robolectric.setupContentProvider(CallLogProvider.class, "com.example.backupaddon.CP");
        calls.db.execSQL("INSERT INTO calls (name, numbertype, date, duration, new, number, type, is_read) VALUES ('Ann <&\"''> Lee', 2, 1704447000000, 65, 1, '+15550100', 2, 1)");
        String exported = rows(calls);
        MainActivity activity = StartExample.launch(app);

        // Menu > Export data to XML > Share via > Call log, then the user picks the app to send it to.
        StartExample.openMenuItem(activity, R.string.menu_export_xml);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        StartExample.settle(activity);
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartExample.lines(types.getWindow().getDecorView()).get(1).startsWith("- Call log | "));
        shadowOf(types).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setClassName("org.example.mail", "org.example.mail.Compose"));
        runTask(activity);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("org.example.mail", send.getComponent().getPackageName());
        File xml = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><calls count=\"1\" xmlns=\"http://www.backup.example/ns/backup/calls\">"
            + "<call cachedName='Ann &lt;&amp;\"&apos;&gt; Lee' cachedNumberType=\"mobile\" date=\"20240105-093000\" duration=\"65\" isNew=\"true\""
            + " number=\"+15550100\" type=\"outgoing\" isRead=\"true\" /></calls>", new String(Files.readAllBytes(xml.toPath()), "UTF-8"));

        // Menu > Import data > Call log, then the user picks the file: it replaces the log as it is now.
        calls.db.execSQL("UPDATE calls SET name = 'Bob', type = 3");
        calls.db.execSQL("INSERT INTO calls (date, duration, new, number, type) VALUES (1, 0, 0, '+15550199', 1)");
        StartExample.openMenuItem(activity, R.string.menu_import_data);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xml)));
        runTask(activity);
        assertEquals(exported, rows(calls));
    }

    private static String rows(CallLogProvider calls) {
        return DatabaseUtils.stringForQuery(calls.db, "SELECT group_concat(quote(name) || quote(numberlabel) || quote(numbertype) || quote(date) || quote(duration)"
            + " || quote(new) || quote(number) || quote(type) || quote(is_read), ' ') FROM calls", null);
    }

    /** Runs the background task, then lets the screen settle. */
    private void runTask(MainActivity activity) throws Exception {
        StartExample.runBackgroundTask(app);
        StartExample.settle(activity);
    }
}
