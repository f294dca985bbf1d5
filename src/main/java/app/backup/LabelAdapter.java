package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

/** The label rows of the filter dialog: colour, check box and, for own labels, an edit button. */
final class LabelAdapter extends InflatingArrayAdapter<BackupItem> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private final FilterDialog dialog;

    LabelAdapter(FilterDialog dialog, Context context, int layout, List<BackupItem> labels) {
        super(context, layout, labels);
        this.dialog = dialog;
    }

    @Override
    public final void bindView(int position, View view, ViewGroup parent, boolean inflated) {
        BackupItem bi = getItem(position);
        boolean own = bi.type == BackupItem.BackupKind.TITANIUM_BACKUP;
        // Own labels keep their RGB colour in position; organizer labels have none.
        ((ColorView) view.findViewById(android.R.id.icon)).setColor(own ? bi.position | 0xff000000 : 0);
        CheckBox box = (CheckBox) view.findViewById(android.R.id.checkbox);
        box.setOnCheckedChangeListener(null);
        box.setText(bi.name);
        box.setChecked(bi.selected);
        box.setTag(bi);
        box.setOnCheckedChangeListener(this);
        View edit = view.findViewById(android.R.id.edit);
        edit.setVisibility(own ? View.VISIBLE : View.GONE);
        edit.setTag(bi);
        edit.setOnClickListener(this);
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        ((BackupItem) button.getTag()).selected = checked;
    }

    @Override
    public final void onClick(View v) {
        FilterDialog.showEditLabelDialog(this, (BackupItem) v.getTag(), true, false, dialog.getContext());
    }
}
