/*
 * Shows the app menu for the chart row under the last long press.
 */
package app.backup;

import android.app.Activity;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

final class ChartLongClickListener implements View.OnLongClickListener {
    private AppSizeChartView chart;
    private Activity activity;

    ChartLongClickListener(AppSizeChartView chart, Activity activity) {
        this.chart = chart;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        final AppEntry clickedApp = AppSizeChartView.findClickedApp(chart);
        if(clickedApp == null) {
            // Returns false when no row was hit, so the long press is not consumed. Returning true
            // means the menu was shown.
            return false;
        }
        MainActivity.showAppMenu(clickedApp, activity);
        return true;
    }
}
