/*
 * Binds each menu row as either a section header or an action item, reusing views through a holder
 * stored as the row's tag. Action items get their checked flag recomputed from the filter on every
 * bind, which sets their text color. Collapsible sections show an arrow and an expand or collapse
 * label matching their state.
 */
package app.backup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.backup.ListMenu.ActionItem;
import app.backup.ListMenu.ItemViewHolder;
import app.backup.ListMenu.MenuItem2;
import app.backup.ListMenu.SectionItem;

/**
 * List adapter showing section headers and action items.
 */

final class GroupedListAdapter extends InflatingArrayAdapter<ListMenu.MenuItem2>
{
  private ListMenu.MenuItem2.ItemFilter resolver;

  private Context appContext;

  GroupedListAdapter(Context context, int textViewResourceId, List objects,
      ListMenu.MenuItem2.ItemFilter toggledResolver, Context appContext)
  {
    // The textViewResourceId argument is ignored; every row uses list_item2.
    super(context, R.layout.list_item2, objects);

    this.resolver = toggledResolver;
    this.appContext = appContext;
  }

  @Override
  public final void bindView(int position, View row, ViewGroup parent, boolean isInit)
  {
    ListMenu.ItemViewHolder holder;
    if (isInit) { // Newly created row: look up its views once.
      holder = new ListMenu.ItemViewHolder();
      row.setTag(holder); // Save view pointers in row.
      holder.root = row.findViewById(R.id.list_item_header);
      holder.title = (TextView) row.findViewById(R.id.list_item_title);
      holder.summary = (TextView) row.findViewById(R.id.list_item_summary);
      holder.detail = (TextView) row.findViewById(R.id.list_item_detail);
    } else {
      // A recycled row already carries the holder set when it was first created.
      holder = (ListMenu.ItemViewHolder) row.getTag();
    }

    ListMenu.MenuItem2 item = this.getItem(position);

    // Refresh the checked state of action items through the resolver.
    if (!item.isSection()) {
      ListMenu.ActionItem action = (ListMenu.ActionItem) item;
      // Recomputed on every bind so the color follows the filter's current answer for the item's
      // flags.
      action.checked = resolver.isEnabled(action.flags);
    }

    // Add the item's properties to the view.
    if (item.isSection()) {
      holder.title.setText(item.title.toUpperCase());

      // Write the current state to the view for collapsible groups.
      String groupStateText = null;
      if (item.isCollapsible()) {
        String arrow;
        String action;

        if (((ListMenu.SectionItem) item).expanded) {
          arrow = "\u2191";
          action = this.appContext.getString(R.string.collapse).toUpperCase();
        } else {
          arrow = "\u2193";
          action = this.appContext.getString(R.string.expand).toUpperCase();
        }

        // For an expanded section whose collapse string is "Collapse", this gives "↑ COLLAPSE ↑".
        groupStateText = arrow + ' ' + action + ' ' + arrow;
      }

      // Non-collapsible sections pass null here, clearing text a recycled row may still show.
      holder.summary.setText(groupStateText);
      // Both kinds of item share one layout and a recycled row may have been the other kind, so
      // each branch hides the other kind's views.
      holder.detail.setVisibility(View.GONE);
      holder.root.setVisibility(View.VISIBLE);
    } else {
      holder.detail.setText(item.title);
      holder.detail.setTextColor(
          ((ListMenu.ActionItem) item).checked ? Color.WHITE : 0xFF808080);
      holder.detail.setVisibility(View.VISIBLE);
      holder.root.setVisibility(View.GONE);
    }
  }
}
