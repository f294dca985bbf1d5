/*
 * Opens the details screen for the app in the chart row under the last touch.
 */
package app.backup;

import android.app.Activity;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

final class ChartClickListener implements View.OnClickListener {
    private AppSizeChartView chart;
    private Activity activity;

    ChartClickListener(AppSizeChartView chart, Activity activity) {
        this.chart = chart;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final AppEntry clickedApp = AppSizeChartView.findClickedApp(chart);
        // Taps below the last row find no app and are ignored. The lookup depends on
        // ChartTouchListener having stored touchY before the click fires.
        if(clickedApp == null) {
            return;
        }
        MainActivity.openAppDetails(clickedApp, activity);
    }
}
