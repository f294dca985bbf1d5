/*
 * Dropdown adapter for sort-order choices that renders the currently selected order in bold and
 * every other row in the default typeface.
 */
package app.backup;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class TypefaceArrayAdapter extends ArrayAdapter<MainActivity.ListItem> {
  private ArrayList items;
  private AppEntry.SortOrder selected;
  private MainActivity activity;

  public TypefaceArrayAdapter(MainActivity activity, Context context, int viewResourceId, int textViewResourceId,
                              List objects, ArrayList items, AppEntry.SortOrder selected) {
    // Passes the fixed simple_dropdown_item_1line layout and text1 id to super, not the
    // viewResourceId and textViewResourceId arguments.
    super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, objects);
    
    this.activity = activity;
    this.items = items;
    this.selected = selected;
  }
  
  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // Use super class to create the View
    View v = super.getView(position, convertView, parent);
    // text1 is the id given to super, so this lookup finds the row's label.
    TextView tv = (TextView) v.findViewById(android.R.id.text1);
    // items is indexed by the same position as the adapter's objects, so both lists must stay in
    // the same order; a sort order equal to selected gets DEFAULT_BOLD.
    tv.setTypeface(((MainActivity.ListItem) items.get(position)).sortOrder == selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);        
    return v;
  }
}
