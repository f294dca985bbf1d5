package app.backup;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

/** Hides the keyboard once a search suggestion is picked. */
final class SuggestionClickListener implements AdapterView.OnItemClickListener {
    private final FilterDialog dialog;
    private final AutoCompleteTextView text;

    SuggestionClickListener(FilterDialog dialog, AutoCompleteTextView text) {
        this.dialog = dialog;
        this.text = text;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.getWindowToken(), 0);
    }
}
