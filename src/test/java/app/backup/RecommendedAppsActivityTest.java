package app.backup;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsActivityTest {

    @Test
    public void tappingAnEntryOpensItsStorePageOrItsLink() {
        RecommendedAppsActivity activity = Robolectric.setupActivity(RecommendedAppsActivity.class);
        ListView list = activity.getListView();
        assertEquals(7, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        Intent store = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.rs.autokiller", store.getDataString());

        list.performItemClick(null, 4, 4);
        assertEquals("http", Shadows.shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }
}
