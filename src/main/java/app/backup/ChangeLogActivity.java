/*
 * Shows a change log that is downloaded in the background. onCreate wires the two buttons and
 * picks the version limit and scroll row, then startLoading hides the list, shows the progress bar
 * and starts a ChangeLogFetcher thread. The fetcher reads versionLimit from this activity and
 * posts its entries back with runOnUiThread. Across a configuration change,
 * onRetainNonConfigurationInstance packs the limit and first visible row into a SavedState, and
 * the next onCreate reads it back. The nested types hold the entry kinds, that saved state and
 * each parsed line.
 */
package app.backup;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pridatia.TitaniumBackup.MainActivity;

public final class ChangeLogActivity extends Activity {
    static final String TAG = ChangeLogActivity.class.getName();
    /**
     * Number of versions the fetcher lists before it adds a limit notice. It is 4 on a fresh
     * start.
     */
    int versionLimit;
    ListView listView;

    /**
     * Needs the layout from setContentView. It assigns listView before the fetch so that
     * onRetainNonConfigurationInstance can read it, and passes i, the row to restore, through to
     * the fetcher.
     */
    void startLoading(int i) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.listView = (ListView) findViewById(R.id.list);
        this.listView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        new ChangeLogFetcher(this, progressBar, i).start();
    }

    public static void setupActivity(Activity activity) {
        MainActivity.prepare(activity);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        int i;
        super.onCreate(bundle);
        // Non-null only when this instance is rebuilt after a configuration change, and then it
        // holds what onRetainNonConfigurationInstance returned.
        SavedState savedState = (SavedState) getLastNonConfigurationInstance();
        setContentView(R.layout.activity_changelog);
        Button button = (Button) findViewById(R.id.button_close);
        Button button2 = (Button) findViewById(R.id.button_gototitaniumbackup);
        // button_close gets text formatted with the string from AppContext.getAppIconRes() and
        // opens MainActivity on click, while button_gototitaniumbackup finishes this activity.
        button.setText(getString(R.string.changelog_button_gototitaniumbackup, new Object[]{getString(AppContext.getAppIconRes())}));
        button.setOnClickListener(new ActivityActionClickListener(this));
        button2.setOnClickListener(new CloseClickListener(this));
        // A first launch shows four versions from the top; a rebuilt instance restores the saved
        // limit and scroll row.
        if (savedState == null) {
            this.versionLimit = 4;
            i = 0;
        } else {
            this.versionLimit = savedState.versionLimit;
            i = savedState.firstVisiblePosition;
        }
        startLoading(i);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        ThemeUtils.enableHomeButton(this);
        // Returning false keeps the options menu from being shown; the home button is still
        // handled in onOptionsItemSelected.
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the home button is handled: it closes this screen and restarts the main activity.
        // Other items return false so the default handling runs.
        if (menuItem.getItemId() != ThemeUtils.homeButtonId) {
            return false;
        }
        finish();
        ActivityNavigator.restartMainActivity(this);
        return true;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // listView is set in onCreate through startLoading, so it exists by the time this is
        // called.
        return new SavedState(this.versionLimit, this.listView.getFirstVisiblePosition());
    }

    // Kinds of ChangeLogEntry, as int constants.
    static final class EntryType {
        public static final int VERSION = 1;
        public static final int BULLET = 2;
        public static final int LIMIT = 3;
        public static final int ERROR = 4;
        private static final int[] VALUES = new int[]{1, 2, 3, 4};

        /**
         * Returns a copy so callers cannot change the shared VALUES array.
         */
        public static int[] values() {
            return (int[]) VALUES.clone();
        }

        protected EntryType() {
        }
    }

    static final class SavedState {
        public final int firstVisiblePosition;
        public final int versionLimit;

        /**
         * The limit comes first here, although the fields are declared in the other order.
         */
        public SavedState(int i, int i2) {
            this.versionLimit = i;
            this.firstVisiblePosition = i2;
        }
    }

    /**
     * One parsed change-log line. type is one of the EntryType constants, and text has its line
     * prefix removed.
     */
    static final class ChangeLogEntry {
        public final String text;
        public final int type;

        public ChangeLogEntry(int i, String str) {
            this.type = i;
            this.text = str;
        }
    }
}
