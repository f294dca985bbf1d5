/*
 * Reacts to taps in a grouped menu list. Tapping a collapsible section flips its expanded flag,
 * splices its children into or out of the items list right after it, then asks the adapter to
 * redraw. Tapping a selectable entry whose view type is not -1 passes that view type to the
 * callback.
 */
package app.backup;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import app.backup.ListMenu.ActionItem;
import app.backup.ListMenu.MenuItem2;
import app.backup.ListMenu.SectionItem;

/**
 * Handles a click on a menu item: toggles collapsible sections and forwards selections.
 */

final class GroupToggleListener implements AdapterView.OnItemClickListener
{
  private InflatingArrayAdapter adapter;
  private ArrayList items;
  private ListMenu.MenuItem2.ItemClickCallback listener;

  GroupToggleListener(InflatingArrayAdapter adapter, ArrayList items,
      ListMenu.MenuItem2.ItemClickCallback listener)
  {
    this.adapter = adapter;
    this.items = items;
    this.listener = listener;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View clickedItem, int position,
      long id)
  {
    ListMenu.MenuItem2 uiEntry = (ListMenu.MenuItem2) this.adapter.getItem(position);
    if (uiEntry.isCollapsible()) {
      ListMenu.SectionItem sectionItem = (ListMenu.SectionItem) uiEntry;
      ArrayList<ListMenu.ActionItem> children = sectionItem.children;
      sectionItem.expanded = !sectionItem.expanded;
      if (sectionItem.expanded) {
        for (ListMenu.MenuItem2 child : children) {
          // Pre-increment places the children in order directly after the section: with the
          // section at 3 and two children, they land at 4 and 5.
          this.items.add(++position, child);
        }
      } else {
        // The children sit right after the section, so removing at the same index once per child
        // drops them all; with the section at 3 and two children, index 4 is removed twice.
        position++;
        for (ListMenu.MenuItem2 child : children) {
          this.items.remove(position);
        }
      }
      this.adapter.notifyDataSetChanged();
    } else if (uiEntry.getViewType() != -1 &&
        uiEntry.isSelectable()) {
      this.listener.onItemSelected(uiEntry.getViewType());
    }
  }
}
