/*
 * Builds the main action menu as a list of titled sections, each holding ActionItems that carry a
 * title, an action id and enable flags, then hands the list to ListMenu.setupList. Which items
 * appear depends on runtime checks: a tri-state value from the activity, the Android version and a
 * debug switch. Item selections are routed to PostDelayedCallback, which runs
 * MainActivity.performAction with the item's id and dismisses this dialog half a second later
 * through DismissCallback. The menu key and the home button close the dialog as well.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import app.backup.ListMenu.ActionItem;
import app.backup.ListMenu.SectionItem;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;

public final class BackupMenuDialog extends android.app.Dialog
{
    /**
     * Supplies every string and the action handler, and is also passed as the list's context.
     */
    private MainActivity activity;

    public BackupMenuDialog(Context context, int theme, MainActivity activity)
    {
        super(context, theme);
        this.activity = activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        this.setContentView(2130903113);
        ListView listView = (ListView)this.findViewById(2131296398);
        // One DismissCallback is shared by every item through the PostDelayedCallback built at the
        // end of onCreate.
        DismissCallback dismissCallback = new DismissCallback(this);
        MainActivity activity = this.activity;
        // Only sections are added to this list; setupList later splices in the children of
        // sections that do not start collapsed.
        ArrayList items = new ArrayList();
        // Only this first section is built with startCollapsed true, so setupList leaves its eight
        // items out of the flattened list. Every other section uses the one-argument constructor,
        // and its items are shown.
        ListMenu.SectionItem section1 = new ListMenu.SectionItem(activity.getString(2131166437) + " / " + activity.getString(2131166438), true);
        items.add(section1);
        // ActionItem takes a title, an action id and flags. Flags 0 is always enabled, 1 needs
        // working root tools, 2 needs a backup folder, and 3 needs both.
        ListMenu.ActionItem action0 = new ListMenu.ActionItem(activity.getString(2131165290) + " ...", 0, 0);
        section1.children.add(action0);
        ListMenu.ActionItem action23 = new ListMenu.ActionItem(activity.getString(2131166162) + " ...", 23, 0);
        section1.children.add(action23);
        ListMenu.ActionItem action22 = new ListMenu.ActionItem(activity.getString(2131166146), 22, 0);
        section1.children.add(action22);
        ListMenu.ActionItem action8 = new ListMenu.ActionItem(activity.getString(2131165531) + " ...", 8, 0);
        section1.children.add(action8);
        ListMenu.ActionItem action29 = new ListMenu.ActionItem(activity.getString(2131166278) + " ...", 29, 0);
        section1.children.add(action29);
        ListMenu.ActionItem action16 = new ListMenu.ActionItem(activity.getString(2131165784) + " ...", 16, 0);
        section1.children.add(action16);
        ListMenu.ActionItem action4 = new ListMenu.ActionItem(activity.getString(2131165285) + " ...", 4, 0);
        section1.children.add(action4);
        ListMenu.ActionItem action17 = new ListMenu.ActionItem(activity.getString(2131166056), 17, 0);
        section1.children.add(action17);
        // Section two holds four flag-0 items, so they are enabled whatever the filter's state.
        ListMenu.SectionItem section2 = new ListMenu.SectionItem(activity.getString(2131166436));
        items.add(section2);
        ListMenu.ActionItem action37 = new ListMenu.ActionItem(activity.getString(2131165287) + " ...", 37, 0);
        section2.children.add(action37);
        ListMenu.ActionItem action3 = new ListMenu.ActionItem(activity.getString(2131166435) + " ...", 3, 0);
        section2.children.add(action3);
        ListMenu.ActionItem action1 = new ListMenu.ActionItem(activity.getString(2131165288) + " ...", 1, 0);
        section2.children.add(action1);
        ListMenu.ActionItem action9 = new ListMenu.ActionItem(activity.getString(2131165555), 9, 0);
        section2.children.add(action9);
        // From here most items carry flag 1 or 3, so they depend on the filter's flag-1 check;
        // flag 3 also needs the backup folder.
        ListMenu.SectionItem section3 = new ListMenu.SectionItem(activity.getString(2131166440) + " / " + activity.getString(2131166439));
        items.add(section3);
        ListMenu.ActionItem action13 = new ListMenu.ActionItem(activity.getString(2131165859), 13, 1);
        section3.children.add(action13);
        ListMenu.ActionItem action26 = new ListMenu.ActionItem(activity.getString(2131166214) + " ...", 26, 1);
        section3.children.add(action26);
        ListMenu.ActionItem action6 = new ListMenu.ActionItem(activity.getString(2131165289) + " ...", 6, 3);
        section3.children.add(action6);
        // A null result drops action 28 altogether. True or false keeps the item and only picks
        // which of two label strings it shows.
        Boolean optionalFlag = activity.getOptionalFlag();

        if (optionalFlag != null)
        {
            ListMenu.ActionItem action28 = new ListMenu.ActionItem(activity.getString(optionalFlag.booleanValue() ? 2131166274 : 2131166273), 28, 1);
            section3.children.add(action28);
        }

        ListMenu.ActionItem action21 = new ListMenu.ActionItem(activity.getString(2131166114), 21, 1);
        section3.children.add(action21);
        ListMenu.SectionItem section4 = new ListMenu.SectionItem(activity.getString(2131166441));
        items.add(section4);
        ListMenu.ActionItem action24 = new ListMenu.ActionItem(activity.getString(2131166172), 24, 1);
        section4.children.add(action24);
        ListMenu.ActionItem action39 = new ListMenu.ActionItem(activity.getString(2131166494), 39, 1);
        section4.children.add(action39);
        ListMenu.ActionItem action11 = new ListMenu.ActionItem(activity.getString(2131165597), 11, 1);
        section4.children.add(action11);
        ListMenu.ActionItem action19 = new ListMenu.ActionItem(activity.getString(2131166095), 19, 1);
        section4.children.add(action19);
        ListMenu.ActionItem action20 = new ListMenu.ActionItem(activity.getString(2131166100), 20, 1);
        section4.children.add(action20);
        ListMenu.SectionItem section5 = new ListMenu.SectionItem(activity.getString(2131166442) + " / " + activity.getString(2131166443));
        items.add(section5);
        ListMenu.ActionItem action7 = new ListMenu.ActionItem(activity.getString(2131165501), 7, 1);
        section5.children.add(action7);
        // Flag 3 here, as on action 6, needs both filter checks; action 35, with flag 2, needs
        // only the backup folder.
        ListMenu.ActionItem action30 = new ListMenu.ActionItem(activity.getString(2131166322) + " (.TiBkp) ...", 30, 3);
        section5.children.add(action30);
        ListMenu.ActionItem action35 = new ListMenu.ActionItem(activity.getString(2131166417), 35, 2);
        section5.children.add(action35);
        ListMenu.SectionItem section6 = new ListMenu.SectionItem(activity.getString(2131166444));
        items.add(section6);
        // Section six mixes every flag kind: 32 needs the folder, 33 is always enabled, and 18 and
        // 34 depend on the flag-1 check.
        ListMenu.ActionItem action32 = new ListMenu.ActionItem(activity.getString(2131166359), 32, 2);
        section6.children.add(action32);
        ListMenu.ActionItem action33 = new ListMenu.ActionItem(activity.getString(2131166360), 33, 0);
        section6.children.add(action33);
        ListMenu.ActionItem action18 = new ListMenu.ActionItem(activity.getString(2131166117), 18, 1);
        section6.children.add(action18);
        ListMenu.ActionItem action34 = new ListMenu.ActionItem(activity.getString(2131166391), 34, 1);
        section6.children.add(action34);
        ListMenu.SectionItem section7 = new ListMenu.SectionItem(activity.getString(2131166445));
        items.add(section7);
        ListMenu.ActionItem action25 = new ListMenu.ActionItem(activity.getString(2131165749) + " ...", 25, 1);
        section7.children.add(action25);

        // Action 31 is added only when AppEntry.isBeforeOreo() is true, so on later versions
        // section seven holds the single item 25.
        if (AppEntry.isBeforeOreo())
        {
            ListMenu.ActionItem action31 = new ListMenu.ActionItem(activity.getString(2131166331), 31, 1);
            section7.children.add(action31);
        }

        ListMenu.SectionItem section8 = new ListMenu.SectionItem(activity.getString(2131165540));
        items.add(section8);
        ListMenu.ActionItem action10 = new ListMenu.ActionItem(activity.getString(2131165565), 10, 1);
        section8.children.add(action10);
        ListMenu.ActionItem action2 = new ListMenu.ActionItem(activity.getString(2131165554), 2, 0);
        section8.children.add(action2);

        // The debug section uses literal titles instead of string resources and appears only when
        // DebugUtils.useDebugFeatures() returns true.
        if (DebugUtils.useDebugFeatures())
        {
            ListMenu.SectionItem debugSection = new ListMenu.SectionItem("Debugging");
            items.add(debugSection);
            ListMenu.ActionItem migrationTestItem = new ListMenu.ActionItem("Test DB migration", 27, 1);
            debugSection.children.add(migrationTestItem);
            ListMenu.ActionItem heapDumpItem = new ListMenu.ActionItem("Create heap dump", 12, 0);
            debugSection.children.add(heapDumpItem);
        }

        // ItemEnabledFilter is constructed here, so item enablement reflects MainActivity.DEBUG
        // and the backup folder as they are when the dialog is created.
        ListMenu.setupList(listView, items, new ItemEnabledFilter(), new PostDelayedCallback(activity, dismissCallback), activity);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // The call enables the home button. Returning false means no options menu is shown.
        ThemeUtils.enableHomeButtonDialog(this);
        return false;
    }

    // The menu key (82) closes the dialog.
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == 82)
        {
            this.dismiss();
            return true;
        }
        else
        {
            // Other keys keep the default Dialog handling.
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // Only the home button id from ThemeUtils closes the dialog; any other item is reported as
        // not handled.
        if (item.getItemId() == ThemeUtils.homeButtonId)
        {
            this.dismiss();
            return true;
        }
        else
        {
            return false;
        }
    }
}
