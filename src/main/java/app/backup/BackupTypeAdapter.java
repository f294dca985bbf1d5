/*
 * Binds one row of a dropdown of ExtraInfo data types: it applies themed text colours to three
 * TextViews, sets the type's label as the title, and fills the other two views with resource
 * strings chosen per type by switch statements. Each switch throws RuntimeException for any type
 * other than WIFI_NETWORKS, MESSAGES, BOOKMARKS and CALL_LOG, so a new DataType needs a case in
 * both. The constructor ignores textViewResourceId and always passes its own layout resource to
 * InflatingArrayAdapter, while the MainActivity is kept for resolving strings.
 */
package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.List;

public final class BackupTypeAdapter extends InflatingArrayAdapter 
{
    private MainActivity activity;

    public BackupTypeAdapter(MainActivity activity, Context context, int textViewResourceId, List list)
    {
        super(context, 2130903131, list);   
        this.activity = activity;
    }

    @Override
    public final void bindView(int i, View view, ViewGroup viewgroup, boolean flag)
    {
        ExtraInfo.DataType dataType = (ExtraInfo.DataType)getItem(i);
        TextView textViewTitle = (TextView)view.findViewById(2131296591);
        TextView textViewDescription = (TextView)view.findViewById(2131296592);
        TextView textViewStats = (TextView)view.findViewById(2131296593);
        textViewTitle.setTextColor(ThemeUtils.getDropdownTextColors(getContext()));
        textViewDescription.setTextColor(ThemeUtils.getDropdownTextColors(getContext()));
        // The stats view uses the same dropdown colours at alpha 128, about half of full opacity
        // (255).
        textViewStats.setTextColor(ThemeUtils.getDropdownTextColors(getContext()).withAlpha(128));
        textViewTitle.setText(dataType.getLabel(activity));
        int dataTypeAsStringRes;
        // The string picked here is formatted into a template, and the result goes to
        // textViewStats.
        switch(dataType)
        {
            default:
                throw new RuntimeException();

            case WIFI_NETWORKS:
                dataTypeAsStringRes = 2131166367;
                break;
            case MESSAGES:
                dataTypeAsStringRes = 2131166367;
                break;
            case BOOKMARKS:
                dataTypeAsStringRes = 2131166366;
                break;
            case CALL_LOG:
                dataTypeAsStringRes = 2131166367;
                break;
        }             
        
        String dataTypeAsString = activity.getString(dataTypeAsStringRes);
        String description = activity.getString(2131166368, dataTypeAsString);
        textViewStats.setText(description);
        
        int totalItemRes;
        int selectedItemRes;
        // The second switch picks two strings per type, one for the total and one for the selected
        // part of the text built below.
        switch(dataType) {
            default:
                throw new RuntimeException();

            case WIFI_NETWORKS:
                totalItemRes = 2131166379;
                selectedItemRes = 2131166377;
                break;
            
            case MESSAGES:
                totalItemRes = 2131166377;
                selectedItemRes = 2131166378;
                break;

            case BOOKMARKS:
                totalItemRes = 2131166377;
                selectedItemRes = 2131166377;
                break;
            
            case CALL_LOG:
                totalItemRes = 2131166377;
                selectedItemRes = 2131166377;
                break;
        }
        Context context = activity;
        // Four strings are joined as A B / C D, where B and D come from the second switch, and the
        // result is set on textViewDescription.
        String stats = (new StringBuilder()).append(context.getString(2131165828)).append(" ").
        append(context.getString(totalItemRes)).append(" / ").
        append(context.getString(2131165829)).append(" ").
        append(context.getString(selectedItemRes)).toString();
        textViewDescription.setText(stats);
    }
}
