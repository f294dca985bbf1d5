package app.backup;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

/** The filter dialog's save button: opens the save dialog for the filter shown in the views. */
final class SaveClickListener implements View.OnClickListener {
    final FilterDialog filterDialog;
    final AutoCompleteTextView view;
    final ArrayList<BackupItem> list;
    final FilterDialog.FilterSettings original;
    final SharedPreferences preferences;

    SaveClickListener(FilterDialog filterDialog, AutoCompleteTextView view, ArrayList<BackupItem> list, FilterDialog.FilterSettings original,
            SharedPreferences preferences, LabelAdapter adapter) {
        this.filterDialog = filterDialog;
        this.view = view;
        this.list = list;
        this.original = original;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(View v) {
        new FilterEditDialog(new BaseFilterDialog(this)).show();
    }
}
