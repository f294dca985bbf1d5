/*
 * Adapter for the profile names in BackupPickerActivity, where each row is a TextView set to the
 * string at its position. The constructor ignores textViewResourceId and passes a fixed layout,
 * which must inflate to a TextView because bindView casts the row view directly.
 */
package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

final class StringListAdapter extends InflatingArrayAdapter
{
    private BackupPickerActivity activity;

    StringListAdapter(BackupPickerActivity activity, Context context, int textViewResourceId, List listOfProfiles)
    {
        super(context, 2130903102, listOfProfiles);
        this.activity = activity;
    }

    @Override
    public final void bindView(int i, View view, ViewGroup viewgroup, boolean flag)
    {
        TextView itemTextView = (TextView)view;
        String item = (String)getItem(i);
        itemTextView.setText(item);
    }
}
