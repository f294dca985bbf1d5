/*
 * A dialog that, when created, sets its title and layout from resource ids and attaches a
 * NameInputClickListener, given the dialog and its EditText, to a button. owner is kept in a
 * package-visible field.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

final class InputDialog2 extends Dialog {
    final ContextDialogListener owner;

    InputDialog2(ContextDialogListener owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        setTitle(2131165613);
        setContentView(2130903074);
        EditText editText = (EditText) findViewById(2131296393);
        ((Button) findViewById(2131296394)).setOnClickListener(new NameInputClickListener(this, editText));
    }
}
