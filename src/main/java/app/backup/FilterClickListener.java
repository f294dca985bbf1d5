/*
 * Turns a click into a selection callback: it first runs the optional apply action, then reads the
 * panel's items, selection, search text and checkboxes plus both radio groups, and hands the
 * derived options to the panel's callback.
 */
package app.backup;

import android.view.View;

import java.util.ArrayList;

/**
 * Click listener that passes the selection and options of {@link AppSelectionDialog2} to its callback.
 */
final class FilterClickListener implements View.OnClickListener {
    private BackupPanel filterState;

    private Runnable onApply;

    private RadioGroupView groupChoice, sortChoice;

    FilterClickListener(BackupPanel filter, Runnable runnable,
            RadioGroupView groupChoice, RadioGroupView sortChoice) {
        this.filterState = filter;
        this.onApply = runnable;
        this.groupChoice = groupChoice;
        this.sortChoice = sortChoice;
    }

    @Override
    public final void onClick(View v) {
        if (onApply != null)
            onApply.run();

        // Keeps the order of filterState.items, not the order of selection; selected entries that
        // are absent from items are dropped.
        ArrayList<AppEntry> selectedItems = new ArrayList<AppEntry>();
        for (AppEntry item : filterState.items)
            if (filterState.selected.contains(item))
                selectedItems.add(item);

        // group_on sets both flags; each of the other two group ids sets only one of them.
        boolean shouldGroup = (groupChoice.checkedId == R.id.group_on
                || groupChoice.checkedId == R.id.group_off_installed_separated);
        boolean shouldSort = (groupChoice.checkedId == R.id.group_on
                || groupChoice.checkedId == R.id.group_off_name_sorted);
        // Null means no name filter because the search row is hidden; a visible but blank field
        // yields an empty string instead.
        String nameContains = filterState.showSearchRow ? filterState.searchEditText.getText()
                .toString().trim() : null;
        boolean hideSystemApps = (filterState.showExtraCheckBox && filterState.extraCheckBox
                .isChecked());
        boolean includeSlowBackups = (filterState.showFilterCheckBox && filterState.filterCheckBox
                .isChecked());
        final int killPolicy;
        switch (sortChoice.checkedId) {
            case R.id.sort_kill:
                killPolicy = ProcessManager.KillPolicy.KILL;
                break;

            case R.id.sort_skip:
                killPolicy = ProcessManager.KillPolicy.SKIP;
                break;

            // Any other id, including no checked button, aborts the click before the callback
            // runs, although onApply has already run.
            default:
                throw new RuntimeException();
        }

        filterState.callback.onSelectionChanged(selectedItems, shouldGroup, shouldSort, killPolicy,
                includeSlowBackups, nameContains, hideSystemApps);
    }
}
