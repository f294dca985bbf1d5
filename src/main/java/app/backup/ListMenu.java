/*
 * Holds the list-menu item types and setupList, which flattens sections into a single list for a
 * ListView. setupList drops sections that have no children and copies the children of sections not
 * marked startCollapsed directly after them. It then wires a GroupedListAdapter and a
 * GroupToggleListener around the flattened list and callback. ListMenu instances themselves are
 * plain records holding a file, a label, and selection and enabled flags.
 */
package app.backup;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class ListMenu
{
    /**
     * These public fields describe a file entry and are separate from the menu item classes below;
     * the four-argument constructor sets all of them, with parent set to null.
     */
    public ListMenu parent;
    public File file;
    public boolean selected;
    public boolean enabled;
    public String label;

    // Removes empty sections and inserts the children of sections that start expanded.
    public static void setupList(ListView listView, ArrayList items, MenuItem2.ItemFilter filter, MenuItem2.ItemClickCallback callback, Context context)
    {
        int index = 0;

        // The list grows while it is walked and size() is read on every pass, so inserted children
        // are visited too; they are skipped because they are not sections.
        while (index < items.size())
        {
            MenuItem2 item = (MenuItem2)items.get(index);

            if (item.isSection())
            {
                SectionItem section = (SectionItem)item;

                if (!section.children.isEmpty())
                {
                    // Children of a startCollapsed section stay only in its children list. For
                    // sections [A collapsed with 2 items, B with 3 items], the result is A, B, b1,
                    // b2, b3.
                    if (!section.startCollapsed)
                    {
                        int insertAt = index + 1;
                        Iterator iterator = section.children.iterator();

                        while (iterator.hasNext())
                        {
                            ActionItem child = (ActionItem)iterator.next();
                            items.add(insertAt, child);
                            ++insertAt;
                        }
                    }
                }
                else
                {
                    // Removing an empty section and decrementing index makes the ++index below
                    // land on the element that shifted into its place, so nothing is skipped.
                    items.remove(index--);
                }
            }

            ++index;
        }

        GroupedListAdapter adapter = new GroupedListAdapter(context, 2130903114, items, filter, context);
        // The callback is handed only to GroupToggleListener, so within this code that listener is
        // the only path by which selections reach the caller.
        listView.setOnItemClickListener(new GroupToggleListener(adapter, items, callback));
        listView.setAdapter(adapter);
    }

    public ListMenu(File file, boolean selected, boolean enabled, String label)
    {
        this.parent = null;
        this.file = file;
        this.selected = selected;
        this.enabled = enabled;
        this.label = label;
    }

    public ListMenu()
    {
    }

    /**
     * An action row. getViewType returns the action id rather than a layout type, and isSelectable
     * reports the checked field, which starts false.
     */
    public static final class ActionItem extends MenuItem2
    {
        public boolean checked;
        public final int flags;
        private int actionId;

        @Override
        public final boolean isSection()
        {
            return false;
        }

        @Override
        public final boolean isCollapsible()
        {
            return false;
        }

        @Override
        public final boolean isSelectable()
        {
            return this.checked;
        }

        @Override
        public final int getViewType()
        {
            return this.actionId;
        }

        public ActionItem(String title, int actionId, int flags)
        {
            super(title);
            this.actionId = actionId;
            this.flags = flags;
        }
    }

    static final class ItemViewHolder
    {
        public View root;
        public TextView title;
        public TextView summary;
        public TextView detail;
    }

    /**
     * A header row that owns its child ActionItems. isCollapsible mirrors startCollapsed, and
     * getViewType returns -1, which keeps sections apart from the non-negative action ids used by
     * BackupMenuDialog.
     */
    public static final class SectionItem extends MenuItem2
    {
        public final ArrayList children = new ArrayList();
        final boolean startCollapsed;
        /**
         * Starts false for every section regardless of startCollapsed; setupList neither reads nor
         * changes it.
         */
        public boolean expanded;

        @Override
        public final boolean isSection()
        {
            return true;
        }

        @Override
        public final boolean isCollapsible()
        {
            return this.startCollapsed;
        }

        @Override
        public final boolean isSelectable()
        {
            return true;
        }

        @Override
        public final int getViewType()
        {
            return -1;
        }

        public SectionItem(String title)
        {
            // The one-argument form makes a section whose children setupList splices into the list
            // immediately.
            this(title, false);
        }

        public SectionItem(String title, boolean startCollapsed)
        {
            super(title);
            this.startCollapsed = startCollapsed;
            this.expanded = false;
        }
    }

    /**
     * Base row type. ItemFilter receives an item's flags to decide whether it is enabled, and
     * ItemClickCallback receives an action id when an item is selected.
     */
    public abstract static class MenuItem2
    {
        public final String title;

        public abstract boolean isSection();

        public abstract boolean isCollapsible();

        public abstract boolean isSelectable();

        public abstract int getViewType();

        public MenuItem2(String title)
        {
            this.title = title;
        }

        public interface ItemFilter
        {
            boolean isEnabled(int flags);
        }

        public interface ItemClickCallback
        {
            void onItemSelected(int actionId);
        }
    }
}
