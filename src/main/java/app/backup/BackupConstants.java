package app.backup;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chooses the backups a cloud sync covers. The value is "all", the id of a saved filter, or the
 * chosen label ids each followed by a comma ("3,7,").
 */
public final class BackupConstants extends DialogPreference {
    /** A choice of the type spinner. */
    static final class Entry {
        enum Kind { ALL, FILTER, SHOWN }

        final Kind kind;
        final long id;
        private final String text;

        Entry(Kind kind, long id, String text) {
            this.kind = kind;
            this.id = id;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private Spinner typeSpinner;
    private ListView labelList;
    private List<BackupItem> labels;

    public BackupConstants(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The label ids of a label-list value; empty for "all" or a filter id. */
    static Set<Long> parseLabelIds(String value) {
        Set<Long> ids = new HashSet<Long>();
        if (!value.equals("all") && ChannelMap.parseIdOrNull(value) == null) {
            for (String s : value.split(",")) {
                if (s.length() != 0) ids.add(Long.parseLong(s));
            }
        }
        return ids;
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (!restoreValue) persistString((String) defaultValue);
    }

    @Override
    protected final View onCreateDialogView() {
        Context c = getContext();
        String value = getPersistedString("all");
        Long filterId = ChannelMap.parseIdOrNull(value);
        ArrayList<Entry> types = new ArrayList<Entry>();
        types.add(new Entry(Entry.Kind.ALL, 0, c.getResources().getStringArray(R.array.backup_labels_names)[0]));
        int selected = value.equals("all") ? 0 : -1;
        for (Map.Entry<Long, String> e : ChannelMap.getChannelMap(c).entrySet()) {
            if (e.getKey().equals(filterId)) selected = types.size();
            types.add(new Entry(Entry.Kind.FILTER, e.getKey(), e.getValue()));
        }
        if (selected == -1) selected = types.size();
        types.add(new Entry(Entry.Kind.SHOWN, 0, c.getString(R.string.menu_labels)));
        ArrayAdapter<Entry> typeAdapter = new ArrayAdapter<Entry>(c, android.R.layout.simple_spinner_item, types);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner = new Spinner(c);
        typeSpinner.setAdapter(typeAdapter);
        labelList = new ListView(c);
        labelList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        labels = LabelStore.getAllLabels(c);
        labelList.setAdapter(new ArrayAdapter<BackupItem>(c, android.R.layout.simple_list_item_multiple_choice, labels));
        Set<Long> chosen = parseLabelIds(value);
        for (int i = 0; i < labels.size(); i++) labelList.setItemChecked(i, chosen.contains(labels.get(i).size));
        typeSpinner.setOnItemSelectedListener(new FilterTypeSelectionListener(this, typeAdapter, labelList));
        typeSpinner.setSelection(selected);
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(typeSpinner);
        layout.addView(labelList);
        return layout;
    }

    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult) return;
        Entry type = (Entry) typeSpinner.getSelectedItem();
        String value = "all";
        if (type.kind == Entry.Kind.FILTER) {
            value = Long.toString(type.id);
        } else if (type.kind == Entry.Kind.SHOWN) {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < labels.size(); i++) {
                if (labelList.isItemChecked(i)) ids.append(labels.get(i).size).append(',');
            }
            value = ids.toString();
        }
        if (callChangeListener(value)) persistString(value);
    }
}
