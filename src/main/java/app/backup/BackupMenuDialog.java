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

/**
 * Menu dialog that groups actions into sections. Each item carries an action id for performAction
 * and a flag mask checked by ItemEnabledFilter.
 */
public final class BackupMenuDialog extends android.app.Dialog
{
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
        DismissCallback dismissCallback = new DismissCallback(this);
        MainActivity activity = this.activity;
        ArrayList items = new ArrayList();
        // Only this first section starts collapsed. setupList inserts the children of every other
        // section right after its header.
        SectionItem section1 = new SectionItem(activity.getString(2131166437) + " / " + activity.getString(2131166438), true);
        items.add(section1);
        // ActionItem takes a title, an action id and flags. Flags 0 is always enabled, 1 needs
        // debug, 2 needs the folder override, and 3 needs both.
        ActionItem action0 = new ActionItem(activity.getString(2131165290) + " ...", 0, 0);
        section1.children.add(action0);
        ActionItem action23 = new ActionItem(activity.getString(2131166162) + " ...", 23, 0);
        section1.children.add(action23);
        ActionItem action22 = new ActionItem(activity.getString(2131166146), 22, 0);
        section1.children.add(action22);
        ActionItem action8 = new ActionItem(activity.getString(2131165531) + " ...", 8, 0);
        section1.children.add(action8);
        ActionItem action29 = new ActionItem(activity.getString(2131166278) + " ...", 29, 0);
        section1.children.add(action29);
        ActionItem action16 = new ActionItem(activity.getString(2131165784) + " ...", 16, 0);
        section1.children.add(action16);
        ActionItem action4 = new ActionItem(activity.getString(2131165285) + " ...", 4, 0);
        section1.children.add(action4);
        ActionItem action17 = new ActionItem(activity.getString(2131166056), 17, 0);
        section1.children.add(action17);
        SectionItem section2 = new SectionItem(activity.getString(2131166436));
        items.add(section2);
        ActionItem action37 = new ActionItem(activity.getString(2131165287) + " ...", 37, 0);
        section2.children.add(action37);
        ActionItem action3 = new ActionItem(activity.getString(2131166435) + " ...", 3, 0);
        section2.children.add(action3);
        ActionItem action1 = new ActionItem(activity.getString(2131165288) + " ...", 1, 0);
        section2.children.add(action1);
        ActionItem action9 = new ActionItem(activity.getString(2131165555), 9, 0);
        section2.children.add(action9);
        SectionItem section3 = new SectionItem(activity.getString(2131166440) + " / " + activity.getString(2131166439));
        items.add(section3);
        ActionItem action13 = new ActionItem(activity.getString(2131165859), 13, 1);
        section3.children.add(action13);
        ActionItem action26 = new ActionItem(activity.getString(2131166214) + " ...", 26, 1);
        section3.children.add(action26);
        ActionItem action6 = new ActionItem(activity.getString(2131165289) + " ...", 6, 3);
        section3.children.add(action6);
        // A null flag leaves action 28 out entirely. Otherwise its label depends on the flag's
        // value.
        Boolean optionalFlag = activity.getOptionalFlag();

        if (optionalFlag != null)
        {
            ActionItem action28 = new ActionItem(activity.getString(optionalFlag.booleanValue() ? 2131166274 : 2131166273), 28, 1);
            section3.children.add(action28);
        }

        ActionItem action21 = new ActionItem(activity.getString(2131166114), 21, 1);
        section3.children.add(action21);
        SectionItem section4 = new SectionItem(activity.getString(2131166441));
        items.add(section4);
        ActionItem action24 = new ActionItem(activity.getString(2131166172), 24, 1);
        section4.children.add(action24);
        ActionItem action39 = new ActionItem(activity.getString(2131166494), 39, 1);
        section4.children.add(action39);
        ActionItem action11 = new ActionItem(activity.getString(2131165597), 11, 1);
        section4.children.add(action11);
        ActionItem action19 = new ActionItem(activity.getString(2131166095), 19, 1);
        section4.children.add(action19);
        ActionItem action20 = new ActionItem(activity.getString(2131166100), 20, 1);
        section4.children.add(action20);
        SectionItem section5 = new SectionItem(activity.getString(2131166442) + " / " + activity.getString(2131166443));
        items.add(section5);
        ActionItem action7 = new ActionItem(activity.getString(2131165501), 7, 1);
        section5.children.add(action7);
        ActionItem action30 = new ActionItem(activity.getString(2131166322) + " (.TiBkp) ...", 30, 3);
        section5.children.add(action30);
        ActionItem action35 = new ActionItem(activity.getString(2131166417), 35, 2);
        section5.children.add(action35);
        SectionItem section6 = new SectionItem(activity.getString(2131166444));
        items.add(section6);
        ActionItem action32 = new ActionItem(activity.getString(2131166359), 32, 2);
        section6.children.add(action32);
        ActionItem action33 = new ActionItem(activity.getString(2131166360), 33, 0);
        section6.children.add(action33);
        ActionItem action18 = new ActionItem(activity.getString(2131166117), 18, 1);
        section6.children.add(action18);
        ActionItem action34 = new ActionItem(activity.getString(2131166391), 34, 1);
        section6.children.add(action34);
        SectionItem section7 = new SectionItem(activity.getString(2131166445));
        items.add(section7);
        ActionItem action25 = new ActionItem(activity.getString(2131165749) + " ...", 25, 1);
        section7.children.add(action25);

        // Action 31 is listed only while AppEntry.isBeforeOreo() returns true.
        if (AppEntry.isBeforeOreo())
        {
            ActionItem action31 = new ActionItem(activity.getString(2131166331), 31, 1);
            section7.children.add(action31);
        }

        SectionItem section8 = new SectionItem(activity.getString(2131165540));
        items.add(section8);
        ActionItem action10 = new ActionItem(activity.getString(2131165565), 10, 1);
        section8.children.add(action10);
        ActionItem action2 = new ActionItem(activity.getString(2131165554), 2, 0);
        section8.children.add(action2);

        // The debugging section and its actions 27 and 12 appear only when debug features are on.
        if (DebugFlags.useDebugFeatures())
        {
            SectionItem debugSection = new SectionItem("Debugging");
            items.add(debugSection);
            ActionItem migrationTestItem = new ActionItem("Test DB migration", 27, 1);
            debugSection.children.add(migrationTestItem);
            ActionItem heapDumpItem = new ActionItem("Create heap dump", 12, 0);
            debugSection.children.add(heapDumpItem);
        }

        // Items keep insertion order, and a section with no children is dropped by setupList.
        // Choosing an item runs its action and closes this dialog 500 ms later.
        ListMenu.setupList(listView, items, new ItemEnabledFilter(), new PostDelayedCallback(activity, dismissCallback), activity);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown; only the home button setup takes effect.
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
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // The home button closes the dialog, the same as the menu key.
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
