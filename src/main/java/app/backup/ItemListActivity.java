/*
 * List screen for an EntryList handed over through the static pendingItems field, which must be
 * filled before the activity starts. onCreate takes the list once and clears the field. It
 * finishes at once if there is nothing to show or MainActivity is not initialized. Tapping a row
 * that has both an app and archive details asks for confirmation before RemoveLabelItemsListener
 * acts on it.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.MainActivity;

public class ItemListActivity extends ListActivity {
    public static EntryList pendingItems = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The field is cleared after use, so a recreated instance finds null here and closes.
        if (!MainActivity.isInitialized() || pendingItems == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_itemlist);
        EntryList entryList = pendingItems;
        // Cleared right after reading, so one hand-off feeds only one screen.
        pendingItems = null;
        setListAdapter(new ItemRowAdapter(this, this, R.layout.row_item, entryList.entries));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppEntry.isHoneycombOrLater()) {
            ActionBarCompat.setDisplayHomeAsUpEnabled(true, this);
        }
        // Returning false shows no options menu; the up arrow set above is handled in
        // onOptionsItemSelected.
        return false;
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int i, long j) {
        InflatingArrayAdapter inflatingArrayAdapter = (InflatingArrayAdapter) getListAdapter();
        AppEntry2 appEntry2 = (AppEntry2) inflatingArrayAdapter.getItem(i);
        boolean z = true;
        // A row missing either the app or its archive details ignores the tap.
        if (appEntry2.app == null || appEntry2.details == null) {
            z = false;
        }
        if (z) {
            AppEntry appInfo = appEntry2.app;
            ArchiveCache.ArchiveEntry backupRecord = appEntry2.details;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_removeitems_title);
            builder.setMessage(R.string.dialog_removeitems_message);
            // The listener receives the app, its archive entry and the adapter. Cancel has no
            // listener, so it only dismisses the dialog.
            builder.setPositiveButton(R.string.dialog_removeitems_button_deleteitems, new RemoveLabelItemsListener(this, appInfo, backupRecord, inflatingArrayAdapter));
            builder.setNegativeButton(R.string.dialog_removeitems_button_cancel, null);
            builder.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != ThemeUtils.homeButtonId) {
            return false;
        }
        finish();
        ActivityNavigator.restartMainActivity(this);
        return true;
    }
}
