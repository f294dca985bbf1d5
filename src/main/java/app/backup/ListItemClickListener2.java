/*
 * Dialog list callback that turns the tapped row into a sort order and applies it to the main
 * activity.
 */
package app.backup;

import android.content.DialogInterface;
import android.os.Handler;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;

public final class ListItemClickListener2 implements DialogInterface.OnClickListener {
  private MainActivity activity;
  private ArrayList items;
  
  public ListItemClickListener2(MainActivity activity, ArrayList items) {
    this.activity = activity;
    this.items = items;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // which indexes items directly, so items must match the dialog's rows in the same order.
    AppEntry.SortOrder sortOrder = ((MainActivity.ListItem) items.get(which)).sortOrder;
    Handler handler = new Handler();
    MainActivity.applySortOrder(activity, sortOrder, handler);
  }
}
