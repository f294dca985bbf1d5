/*
 * Shows the fetched changelog list. It builds a ChangeLogAdapter with 10dp and 14dp sizes
 * converted to pixels, and sets that adapter and an item click listener on the activity's list
 * view. It then hides the progress bar, shows the list and posts a SelectionRestorer to the UI
 * thread.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;

final class ShowListRunnable implements Runnable {
    final ChangeLogFetcher parent;
    private ArrayList items;

    ShowListRunnable(ChangeLogFetcher changeLogFetcher, ArrayList arrayList) {
        this.parent = changeLogFetcher;
        this.items = arrayList;
    }

    @Override
    public final void run() {
        ChangeLogAdapter listAdapter = new ChangeLogAdapter(this, this.parent.activity, 2130903058, this.items, (int) DensityUtils.dpToPx(10.0f, this.parent.activity), (int) DensityUtils.dpToPx(14.0f, this.parent.activity));
        MainActivity.onListUpdate();
        this.parent.activity.listView.setAdapter(listAdapter);
        this.parent.activity.listView.setOnItemClickListener(new ListItemClickListener(this, 0, listAdapter));
        // 8 is View.GONE and 0 is View.VISIBLE, so the list replaces the progress bar.
        this.parent.progressBar.setVisibility(8);
        this.parent.activity.listView.setVisibility(0);
        this.parent.activity.runOnUiThread(new SelectionRestorer(this));
    }
}
