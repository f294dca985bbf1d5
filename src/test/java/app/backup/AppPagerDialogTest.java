package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.viewpager.widget.ViewPager;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A tap on an app opens its two-page dialog: its backups first, its actions on the second page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class AppPagerDialogTest {

    @Test
    public void tapOpensBackupsThenActionsPage() throws Exception {
        MainActivity activity = StartExample.launchWithOwnBusybox(RuntimeEnvironment.getApplication());
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        StartExample.settle(activity);
        ListView list = activity.findViewById(R.id.app_list);
        String[] status = {"Up to 1 regular backups are kept for each app. The oldest regular backup will be deleted by the next backup.", "Up to 1 regular backups are kept for each app."};
        for (int row = 0; row < 2; row++) {
            list.performItemClick(list.getChildAt(row), row, row);
            StartExample.settle(activity);
            PagerDialog dialog = (PagerDialog) ShadowDialog.getLatestDialog();
            // Page 0 is built at once, page 1 shows its placeholder until it is selected.
            ViewPager pager = dialog.findViewById(R.id.pager_dialog_pager);
            View actions = ((PagerDialog.PageHolder) dialog.views.get(1)).view;
            String shown = String.join("\n", StartExample.lines(pager));
            assertTrue(shown, shown.startsWith("Backups\nActions\n") && shown.contains(status[row]));
            assertEquals(View.VISIBLE, actions.findViewById(R.id.app_info_view_place_holder).getVisibility());
            pager.setCurrentItem(1);
            StartExample.settle(activity);
            assertEquals(View.GONE, actions.findViewById(R.id.app_info_view_place_holder).getVisibility());
            ListView menu = actions.findViewById(R.id.view_items);
            assertTrue(menu.getAdapter().getCount() > 3);
            dialog.dismiss();
        }
    }
}
