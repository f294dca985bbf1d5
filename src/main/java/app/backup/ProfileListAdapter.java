/*
 * Adapter for the profile chooser. It binds each row as the refresh action, the new-profile action
 * or a named profile, and it wires the row's click and delete listeners back to the shared
 * ProfileManager.
 */
package app.backup;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class ProfileListAdapter extends InflatingArrayAdapter<Object> {
    
    /**
     * The row and delete listeners created in bindView read these fields directly.
     */
    final ProfileManager manager;
    private ArrayList items;
    final Context context;
    final Runnable refreshCallback;
    
    /**
     * The super call gets the first context and namesList. bindView looks rows up in the separate
     * items list, and the listeners use context1.
     */
    public ProfileListAdapter(ProfileManager manager, Context context, int rowId, List<Object> namesList, ArrayList items, Context context1, Runnable refreshCallback) {
        super(context, R.layout.data_profile_item, namesList);
        this.manager = manager;
        this.items = items;
        this.context = context1;
        this.refreshCallback = refreshCallback;
    }

    @Override
    public final void bindView(int position, View row, ViewGroup parent, boolean isDropDownView) {
        // Defaults for the two marker rows are a hidden delete button and plain text; only named
        // profile rows change both.
        int iconVisibility = View.GONE;
        boolean isBold = false;
        Object item = items.get(position);
        ImageView imageView = (ImageView)row.findViewById(R.id.image);
        TextView textView = (TextView)row.findViewById(R.id.text);
        ImageButton deleteButton = (ImageButton)row.findViewById(R.id.delete);
        textView.setTextColor(ThemeUtils.getDropdownTextColors(context));
        String string;
        if (item == manager.newProfileMarker) {
            imageView.setImageResource(R.drawable.data_profile_new);
            string = context.getString(R.string.data_profiles_new);
        } else if (item == manager.refreshMarker) {
            imageView.setImageResource(R.drawable.data_profile_refresh);
            string = context.getString(R.string.data_profiles_refresh);
        } else if (item instanceof String) {
            imageView.setImageResource(R.drawable.data_profile);
            String profileName = (String)item;
            string = context.getString(R.string.data_profile_name, profileName);
            isBold = true;
            iconVisibility = View.VISIBLE;
            // A new listener is bound each time so that it carries this row's profile name.
            deleteButton.setOnClickListener(new ProfileDeleteClickListener(this, profileName));
        } else {
            // Any item that is not one of the two markers and not a String fails fast.
            throw new RuntimeException();
        }

        deleteButton.setVisibility(iconVisibility);
        textView.setText(string);
        textView.setTypeface(isBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textView.setOnClickListener(new ProfileItemClickListener(this, item));
    }
}
