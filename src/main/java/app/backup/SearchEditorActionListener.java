/*
 * Applies the search box text to the current filter when the editor's done action fires, then
 * saves that filter asynchronously.
 */
package app.backup;

import android.view.KeyEvent;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    private MainActivity activity;

    public SearchEditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // 6 is IME_ACTION_DONE; other actions are returned unhandled so the default editor
        // handling still applies.
        if (actionId != 6) {
            return false;
        }
        if (MainActivity.getCurrentFilter() == null) {
            // With no current filter the action is still consumed, but nothing is saved.
            return true;
        }
        // The text is trimmed and lowercased before it is stored, so " Foo " is saved as "foo".
        MainActivity.currentFilter.searchText = view.getText().toString().trim().toLowerCase();
        FilterDialog.saveFilterAsync(MainActivity.currentFilter, MainActivity.currentFilter, null, activity);
        return true;
    }
}
