package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The backup row's share is licensed only, like the actions list's, and behind the check shares the backup's files; shown screens carry no placeholder words. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class ScreenWordsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theFreeVersionCannotShareThroughTheBackupRow() throws Exception {
        MainActivity activity = StartExample.launch(app);
        ListView rows = (ListView) StartExample.openApp(activity).findViewById(R.id.BackupsList);
        rows.getChildAt(1).performClick();
        AlertDialog row = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.share_via), row.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        row.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.feature_needs_license), ShadowToast.getTextOfLatestToast());
        // No share choice was offered.
        assertSame(row, ShadowDialog.getLatestDialog());
    }

    @Test
    public void behindTheCheckTheOwnFilesChoiceSharesEachFileOfTheBackup() throws Exception {
        MainActivity activity = StartExample.launch(app);
        BackupActionDialog.showSizeDialog(new AppEntry("org.example.notes", false, app.getPackageManager()),
            ArchiveCache.getArchives("org.example.notes").get(1704447000000L), activity);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        assertTrue(choices.getAdapter().getItem(1).toString().contains(app.getString(R.string.file_tar_gz)));
        choices.performItemClick(null, 1, 1);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File backups = new File(Environment.getExternalStorageDirectory(), "AppBackups");
        assertEquals(Arrays.asList(Uri.fromFile(new File(backups, "org.example.notes-20240105-093000.properties")),
            Uri.fromFile(new File(backups, "org.example.notes-20240105-093000.tar.gz"))), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shownScreensCarryNoPlaceholderWords() throws Exception {
        MainActivity activity = StartExample.launchWithOwnBusybox(app);
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        for (int i = 0; i < 3; i++) {
            tabs.setCurrentTab(i);
            StartExample.settle(activity);
            checkWords(tabs.getCurrentView());
        }
        Dialog appDialog = StartExample.openApp(activity);
        checkWords(appDialog.getWindow().getDecorView());
        ListView rows = (ListView) appDialog.findViewById(R.id.BackupsList);
        rows.getChildAt(1).performClick();
        checkWords(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().dismiss();
        // The header row opens the actions list.
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        checkWords(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** A shown text that only repeats its view's id ("Backup Button" on BackupButton) is a placeholder. */
    private void checkWords(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) checkWords(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof TextView && v.getId() != View.NO_ID && app.getPackageName().equals(app.getResources().getResourcePackageName(v.getId()))) {
            String id = app.getResources().getResourceEntryName(v.getId()).replaceAll("([a-z])([A-Z])", "$1 $2").replace('_', ' ');
            assertFalse(id, ((TextView) v).getText().toString().trim().equalsIgnoreCase(id));
        }
    }
}
