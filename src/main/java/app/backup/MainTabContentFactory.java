/*
 * Builds the content view for a tab on demand. Each time the TabHost asks, it first runs
 * MainActivity.prepareTabs on the stored activity and then returns the view that
 * MainActivity.buildTabView builds; the tag is ignored.
 */
package app.backup;

import android.view.View;
import android.widget.TabHost;

import com.pridatia.TitaniumBackup.MainActivity;

public final class MainTabContentFactory implements TabHost.TabContentFactory
{
    public MainTabContentFactory(MainActivity activity)
    {
	    this.activity = activity;
	}
    
    public final View createTabContent(String tag)
    {
        MainActivity.prepareTabs(this.activity);
        return MainActivity.buildTabView(this.activity);
    }
    
	private MainActivity activity;
}
