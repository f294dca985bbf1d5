/*
 * Asks for a new data profile name. Its OK button gets the listener that creates the profile, and
 * its Cancel button gets the one that just closes the dialog.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

final class NewProfileDialog extends Dialog {

    final ProfileManager manager; 
    final Runnable onChanged;
    final Context context;
    
    /**
     * The first context builds the dialog window. The second context is kept and used later for
     * preferences, strings and the adapter refresh. The manager and onChanged are passed on to
     * refreshAdapter after a profile is created.
     */
    NewProfileDialog(ProfileManager manager, Context context, Context context1, Runnable onChanged) {
        super(context);
        this.manager = manager; 
        this.context = context1;
        this.onChanged = onChanged;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_profile_new);
        setTitle(R.string.data_profiles_new);
        Button buttonOK = (Button)findViewById(R.id.ok);
        Button buttonCancel = (Button)findViewById(R.id.cancel);
        EditText profileName = (EditText)findViewById(R.id.name);
        buttonOK.setOnClickListener(new CreateProfileClickListener(this, profileName));
        buttonCancel.setOnClickListener(new CancelDialogClickListener(this));
    }
}
