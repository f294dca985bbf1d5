/*
 * Holds the state of an app-selection screen and wires a supplied root view to it; that state is
 * the entries, which of them are selected or excluded, and the sort order. bindView creates
 * adapter and observer, so selectPackage and sortItems depend on it having run. bindView installs
 * listeners built with this panel for the selection buttons, sorting and submitting, and may show
 * a dialog listing app groups. For each row, isItemEnabled decides from the excluded set, the
 * items selector and mode whether the entry can be toggled.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackupPanel {
    private final boolean showActions;
    final boolean showSearchRow;
    final boolean showFilterCheckBox;
    private CheckBox sortCheckBox;
    private final boolean sortable;
    final boolean showExtraCheckBox;
    private final boolean showGroups;
    /**
     * Optional text per entry, shown in brackets after its name. When the map is null, the label
     * view is hidden on every row.
     */
    final Map<AppEntry, String> labels;
    /**
     * One of the SelectionMode constants. ALWAYS hides the items selector, and the value also
     * selects the rule used in isItemEnabled.
     */
    final int mode;
    private final boolean showSecondaryList;
    final ArrayList<AppEntry> items;
    private final String confirmLabel;
    /**
     * Entries that isItemEnabled reports as disabled whatever the selector says; the set starts
     * empty.
     */
    final HashSet excluded;
    /**
     * The caller's own set is kept, so selections made here are visible through the set it passed
     * in.
     */
    final Set<AppEntry> selected;
    ViewTaskRunner observer;
    AppEntry.SortOrder sortOrder;
    AppListAdapter adapter;
    /**
     * Maps each entry to its position in items, as filled by buildIndex.
     */
    HashMap indexMap;
    final SelectionCallback callback;
    EditText searchEditText;
    CheckBox filterCheckBox;
    CheckBox extraCheckBox;

    public BackupPanel(ArrayList<AppEntry> apps, Map<AppEntry, String> labels, Set<AppEntry> selected,
            String confirmLabel, int mode, boolean showSecondaryList, boolean showActions,
            boolean sortable, boolean showGroups, boolean showSearchRow,
            boolean showExtraCheckBox, boolean showFilterCheckBox, SelectionCallback callback) {
        this.callback = callback;
        this.items = apps;
        this.labels = labels;
        this.confirmLabel = confirmLabel;
        this.mode = mode;
        this.showSecondaryList = showSecondaryList;
        this.showActions = showActions;
        this.sortable = sortable;
        this.showGroups = showGroups;
        this.showSearchRow = showSearchRow;
        this.showExtraCheckBox = showExtraCheckBox;
        this.showFilterCheckBox = showFilterCheckBox;
        this.selected = selected;
        this.excluded = new HashSet();
        buildIndex();
    }

    // Adds the package to the list if it is missing and marks it as selected.
    static void selectPackage(BackupPanel panel, String packageName, Context context) {
        // Finds the entry by a linear search on package name. A missing package gets a placeholder
        // entry, named and labelled with the package name itself, inserted at the top. Notifying
        // adapter requires bindView to have run.
        AppEntry app = null;
        for (AppEntry candidate : panel.items) {
            if (packageName.equals(candidate.packageName)) {
                app = candidate;
                break;
            }
        }
        if (app == null) {
            app = new AppEntry(packageName, false, context.getPackageManager());
            app.name = packageName;
            app.label = packageName;
            panel.items.add(0, app);
        }
        panel.selected.add(app);
        panel.adapter.notifyDataSetChanged();
    }

    /**
     * Returns false for excluded items. Otherwise only the data-only choice restricts items,
     * according to mode; any other choice enables everything.
     */
    static boolean isItemEnabled(BackupPanel panel, AppEntry item, RadioGroupView toggle) {
        if (panel.excluded.contains(item)) {
            return false;
        }
        // Only the group_off_name_sorted choice consults mode, through EnumOrdinalMap.ordinalMap
        // at index mode - 1. A result of 1 enables the entry, 2 enables entries that have
        // packageInfo or are restorable, 3 disables it, and any other result throws.
        switch (toggle.checkedId) {
            case R.id.group_off_name_sorted:
                switch (EnumOrdinalMap.ordinalMap[panel.mode - 1]) {
                    case 1:
                        return true;
                    case 2:
                        return item.packageInfo != null || item.isRestorable();
                    case 3:
                        return false;
                    default:
                        throw new RuntimeException();
                }
            default:
                return true;
        }
    }

    /**
     * Records each entry's position: for example, [A, B, C] gives {A=0, B=1, C=2}. An entry
     * present twice keeps its last index. Because the constructor calls this, the map reflects the
     * order items had at that time.
     */
    final void buildIndex() {
        indexMap = new HashMap();
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            final AppEntry item = items.get(i);
            indexMap.put(item, i);
        }
    }

    public interface SelectionCallback {
        void onSelectionChanged(ArrayList<AppEntry> selectedApps, boolean includeUserApps,
                boolean includeSystemApps, int systemAppFilter, boolean includeUpdatedApps,
                String searchTerm, boolean filterNonMatching);
    }

    public final void bindView(View rootView, final Runnable submitAction, Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final RadioButton rb = (RadioButton) rootView.findViewById(R.id.radio_process_control);
        rb.setText(PrefUtils.getBackupUseProcessControl(prefs) ?
                R.string.backup_radio_stop : R.string.backup_radio_ask);
        final RadioGroupView radioGroup = (RadioGroupView) rootView.findViewById(R.id.items_selector);
        // The runner and the adapter are created here rather than in the constructor, so neither
        // exists before this call.
        observer = new ViewTaskRunner(new Handler());
        adapter = new AppListAdapter(this, context, R.layout.backup_list_item, items, context,
                radioGroup);
        if (mode == SelectionMode.ALWAYS) {
            radioGroup.setVisibility(View.GONE);
        }
        radioGroup.setOnCheckedChangeListener(new DeleteDoneListener(this));
        RadioGroupView secondRadioGroup = (RadioGroupView) rootView.findViewById(R.id.ordering_selector);
        if (!showSecondaryList) {
            secondRadioGroup.setVisibility(View.GONE);
        }
        ((ListView) rootView.findViewById(R.id.items)).setAdapter(adapter);
        final Button doneButton = (Button) rootView.findViewById(R.id.done);
        doneButton.setVisibility(AppEntry.isHoneycombOrLater() ? View.GONE : View.VISIBLE);
        doneButton.setText(confirmLabel);
        doneButton.setOnClickListener(new FilterClickListener(this, submitAction, radioGroup,
                secondRadioGroup));
        ((Button) rootView.findViewById(R.id.all))
                .setOnClickListener(new SelectEnabledListener(this, radioGroup));
        ((Button) rootView.findViewById(R.id.none)).setOnClickListener(new DeselectAllListener(null, selected, adapter));
        ((Button) rootView.findViewById(R.id.invert))
                .setOnClickListener(new SelectionToggleListener(this, radioGroup));
        final Button exclude = (Button) rootView.findViewById(R.id.exclude);
        if (!showActions) {
            exclude.setVisibility(View.GONE);
        }
        exclude.setOnClickListener(new AddAllItemsListener(this));
        final Button offload = (Button) rootView.findViewById(R.id.offload);
        final Button load = (Button) rootView.findViewById(R.id.load);
        if (!showActions) {
            offload.setVisibility(View.GONE);
            load.setVisibility(View.GONE);
        }
        offload.setOnClickListener(new ContextDialogListener(this, context));
        load.setOnClickListener(new ConfirmDialogListener(this, context));
        sortCheckBox = (CheckBox) rootView.findViewById(R.id.sort_in_inverse_order);
        sortCheckBox.setVisibility(sortable ? View.VISIBLE : View.GONE);
        sortCheckBox.setOnCheckedChangeListener(new SortCheckedListener(this));
        final Spinner sortOrderSpinner = (Spinner) rootView.findViewById(R.id.ordering);
        // sortOrder has to equal one of the SortOrder values. Otherwise sortOrderPosition stays
        // null, and unboxing it for setSelection throws.
        sortOrder = PrefUtils.getAppListSorting(prefs);
        List<MainActivity.ListItem> sortOrders = new ArrayList<MainActivity.ListItem>();
        Integer sortOrderPosition = null;
        int index = 0;
        for (AppEntry.SortOrder o : AppEntry.SortOrder.values()) {
            sortOrders.add(new MainActivity.ListItem(o, context));
            if (o == sortOrder) {
                sortOrderPosition = index;
            }
            ++index;
        }
        ArrayAdapter<MainActivity.ListItem> modesAdapter = new SortOrderAdapter(this, context, android.R.layout.simple_spinner_item, sortOrders, sortOrders);
        modesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortOrderSpinner.setAdapter(modesAdapter);
        sortOrderSpinner.setSelection(sortOrderPosition);
        sortOrderSpinner.setOnItemSelectedListener(new SortSelectedListener(this, sortOrders, context));
        // Builds a group for each entry whose extra info lists packages present in items. If an
        // entry lists p1 and p2 but only p1 is in the list, its group holds just p1. An entry
        // whose listed packages are all absent gets no group.
        if (showGroups) {
            final Map<String, AppEntry> map = new HashMap<String, AppEntry>();
            for (final AppEntry app : items) {
                map.put(app.packageName, app);
            }
            final ArrayList<AppGroup> groups = new ArrayList<AppGroup>();
            for (final AppEntry app : items) {
                final ExtraInfo.DataType extraInfo = app.getExtraInfo();
                if (extraInfo == null) {
                    continue;
                }
                final String[] packageList = extraInfo.getPackages();
                final ArrayList<AppEntry> members = new ArrayList<AppEntry>();
                for (final String packageName : packageList) {
                    final AppEntry member = map.get(packageName);
                    if (member != null) {
                        members.add(member);
                    }
                }
                if (!members.isEmpty()) {
                    groups.add(new AppGroup(app, members));
                }
            }
            // The dialog lists each group's key entry by its extra-info label. The positive and
            // negative buttons share one listener that receives the groups, and the neutral button
            // only closes the dialog.
            if (!groups.isEmpty()) {
                final AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setTitle(R.string.groups_title);
                final StringBuilder groupsList = new StringBuilder();
                groupsList.append(context.getString(R.string.groups_info)).append("\n\n");
                for (final AppGroup group : groups) {
                    groupsList.append(" \u2022 ")
                            .append(group.key.getExtraInfo().getLabel(context))
                            .append("\n");
                }
                groupsList.append("\n").append(context.getString(R.string.groups_info_footer));
                adb.setMessage(groupsList);
                adb.setNeutralButton(R.string.groups_quit, null);
                final RemoveItemsClickListener listener = new RemoveItemsClickListener(this, groups);
                adb.setPositiveButton(R.string.groups_remove, listener);
                adb.setNegativeButton(R.string.groups_remove_and_stop, listener);
                adb.show();
            }
        }
        filterCheckBox = (CheckBox) rootView.findViewById(R.id.filter);
        filterCheckBox.setVisibility(showFilterCheckBox ? View.VISIBLE : View.GONE);
        searchEditText = (EditText) rootView.findViewById(R.id.search);
        rootView.findViewById(R.id.search_row).setVisibility(
                showSearchRow ? View.VISIBLE : View.GONE);
        extraCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_extra);
        extraCheckBox.setVisibility(showExtraCheckBox ? View.VISIBLE : View.GONE);
    }

    /**
     * Sorts through the adapter, so bindView must have run first; the method returns at once when
     * sortable is false.
     */
    final void sortItems() {
        if (!sortable) {
            return;
        }
        adapter.sort(sortCheckBox.isChecked()
                ? new BackupDateComparator(this)
                : new IndexComparator(this));
    }

    /**
     * Pairs an entry with those entries, named in its extra info, that are also in the panel's
     * list.
     */
    static final class AppGroup {
        public final AppEntry key;
        public final List<AppEntry> members;

        public AppGroup(AppEntry key, List<AppEntry> members) {
            this.key = key;
            this.members = members;
        }
    }

    /**
     * Cached child views of one row, stored in the row's tag by AppListAdapter.
     */
    static final class AppViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView label;
        public String packageName;
    }

    /**
     * Integer constants for mode; VALUES lists them in ascending order.
     */
    public static final class SelectionMode {
        public static final int ALWAYS = 1;
        public static final int CONDITIONAL = 2;
        public static final int NEVER = 3;

        protected SelectionMode() {
        }

        private static final int[] VALUES = new int[] {
                ALWAYS, CONDITIONAL, NEVER,
        };

        /**
         * Returns a new array on each call, so callers cannot alter VALUES.
         */
        public static int[] copyValues() {
            return VALUES.clone();
        }
    }
}
