/*
 * Copies each touch event's position into the chart for later row lookup.
 */
package app.backup;

import android.view.MotionEvent;
import android.view.View;

final class ChartTouchListener implements View.OnTouchListener {
    private AppSizeChartView chart;

    ChartTouchListener(AppSizeChartView chart) {
        this.chart = chart;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        chart.touchX = event.getX();
        chart.touchY = event.getY();
        // Returning false leaves the event unconsumed, so the view still detects clicks and long
        // clicks.
        return false;
    }
}
