/*
 * Reacts to taps on the change-log list. A negative position reruns
 * ChangeLogActivity.setupActivity on the parent activity. A tap on a LIMIT or ERROR entry hides
 * the list and restarts loading from the current first visible row, and a LIMIT entry also resets
 * versionLimit. Taps on other entry types do nothing.
 */
package app.backup;

import android.view.View;
import android.widget.AdapterView;

final class ListItemClickListener implements AdapterView.OnItemClickListener {
    private InflatingArrayAdapter adapter;
    private int position;

    private ShowListRunnable owner;

    ListItemClickListener(ShowListRunnable owner, int position, InflatingArrayAdapter adapter) {
        this.owner = owner;

        this.position = 0;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (position < 0) {
            ChangeLogActivity.setupActivity(owner.parent.activity);
            return;
        }

        // The tapped entry is read from the adapter given at construction, and its type decides
        // the action.
        int type = ((ChangeLogActivity.ChangeLogEntry) adapter.getItem(position)).type;
        if (type == ChangeLogActivity.EntryType.LIMIT || type == ChangeLogActivity.EntryType.ERROR) {
            // The first visible row is read before the list is hidden, so loading can resume at
            // the same scroll position.
            int firstVisibleItem = owner.parent.activity.listView.getFirstVisiblePosition();
            owner.parent.activity.listView.setVisibility(View.GONE);

            if (type == ChangeLogActivity.EntryType.LIMIT) {
                // Only a LIMIT entry resets versionLimit to 0 before reloading; an ERROR entry
                // keeps its current value.
                owner.parent.activity.versionLimit = 0;
            }

            owner.parent.activity.startLoading(firstVisibleItem);
        }
    }
}
