package app.backup;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import app.backup.ActionMenu.ActionItem;
import app.backup.ActionMenu.MenuItem2;
import app.backup.ActionMenu.SectionItem;

/**
 * Handles a click on a menu item: toggles collapsible sections and forwards selections.
 */

final class GroupToggleListener implements AdapterView.OnItemClickListener
{
  private InflatingArrayAdapter adapter;
  private ArrayList items;
  private MenuItem2.ItemClickCallback listener;

  GroupToggleListener(InflatingArrayAdapter adapter, ArrayList items,
      MenuItem2.ItemClickCallback listener)
  {
    this.adapter = adapter;
    this.items = items;
    this.listener = listener;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View clickedItem, int position,
      long id)
  {
    // Adapter positions index items directly, so items must be the list backing this adapter.
    MenuItem2 uiEntry = (MenuItem2) this.adapter.getItem(position);
    if (uiEntry.isCollapsible()) {
      SectionItem sectionItem = (SectionItem) uiEntry;
      ArrayList<ActionItem> children = sectionItem.children;
      sectionItem.expanded = !sectionItem.expanded;
      if (sectionItem.expanded) {
        for (MenuItem2 child : children) {
          // The pre-increment puts the children right after the section, in order: section at p,
          // children at p+1 through p+n.
          this.items.add(++position, child);
        }
      } else {
        position++;
        for (MenuItem2 child : children) {
          // This removes at the same index once per child, since each removal shifts the next
          // child down. It relies on the children still sitting right after the section.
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
