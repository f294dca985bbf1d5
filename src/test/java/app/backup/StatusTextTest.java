package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The free version's status text on the overview ends with "Recommended": a tap opens the other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w400dp-h760dp")
public class StatusTextTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void statusTextOpensTheOtherApps() throws Exception {
        MainActivity activity = StartExample.launch(app);
        TextView status = activity.findViewById(R.id.statusTxt);
        assertTrue(status.getText().toString().endsWith(app.getString(R.string.recommended_title)));
        status.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecommendedAppsActivity.class.getName(), started.getComponent().getClassName());

        RecommendedAppsActivity others = Robolectric.buildActivity(RecommendedAppsActivity.class, started).setup().get();
        assertEquals(app.getString(R.string.other_apps), others.getTitle().toString());
        ListView list = others.getListView();
        list.performItemClick(null, 2, 2);
        assertEquals("market://details?id=com.examplevendor.ExampleBackupPro", shadowOf(others).getNextStartedActivity().getDataString());
    }
}
