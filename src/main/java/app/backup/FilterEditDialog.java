package app.backup;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

/** Saves the filter under a name, as a new filter or over a saved one; also opens the delete list. */
final class FilterEditDialog extends Dialog implements View.OnClickListener {
    final BaseFilterDialog editor;

    FilterEditDialog(BaseFilterDialog editor) {
        super(editor.host.filterDialog.getContext());
        this.editor = editor;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.filter_save_title);
        ArrayList<ListItem> targets = new ArrayList<ListItem>();
        targets.add(new HeaderItem(getContext().getString(R.string.filter_new)));
        targets.addAll(BaseFilterDialog.savedFilters(getContext()));
        Spinner target = new Spinner(getContext());
        ArrayAdapter<ListItem> adapter = new ArrayAdapter<ListItem>(getContext(), android.R.layout.simple_spinner_item, targets);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        target.setAdapter(adapter);
        EditText name = new EditText(getContext());
        FilterDialog.FilterSettings original = editor.host.original;
        // A saved filter in force is offered for overwriting under its own name.
        if (original != null && original.sortKey != null) {
            name.setText(original.filterType);
            for (int i = 1; i < targets.size(); i++) {
                if (targets.get(i).getSize() == original.sortKey) target.setSelection(i);
            }
        }
        Button save = new Button(getContext());
        save.setText(R.string.view_save);
        save.setOnClickListener(new FilterSaveClickListener(this, target, name));
        Button delete = new Button(getContext());
        delete.setText(R.string.delete_title);
        delete.setOnClickListener(this);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(name);
        layout.addView(target);
        layout.addView(save);
        layout.addView(delete);
        setContentView(layout);
    }

    @Override
    public final void onClick(View v) {
        dismiss();
        editor.show();
    }
}
