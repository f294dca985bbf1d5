/*
 * Click handler that empties the EditText it was built with whenever its view is clicked.
 */
package app.backup;

import android.view.View;
import android.widget.EditText;

final class ClearTextListener implements View.OnClickListener {
    private EditText textField;
    private InputDialog holder;

    ClearTextListener(InputDialog holder, EditText textField) {
        this.holder = holder;
        this.textField = textField;
    }

    @Override
    public final void onClick(View view) {
        this.textField.setText("");
    }
}
