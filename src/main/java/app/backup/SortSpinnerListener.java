/*
 * Maps the sort spinner's selected position to a SortMode constant and applies it to the chart.
 */
package app.backup;

import android.view.View;
import android.widget.AdapterView;

final class SortSpinnerListener implements AdapterView.OnItemSelectedListener {
    private AppSizeDialog dialog;
    private AppSizeChartView chart;

    SortSpinnerListener(AppSizeDialog dialog, AppSizeChartView chart) {
        this.dialog = dialog;
        this.chart = chart;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 to 3 correspond to total, app, data and cache size. Any other position
        // throws, so the spinner must offer exactly these four entries in this order.
        switch(position) {
        case 0:
            chart.setSortingMethod(AppSizeChartView.SortMode.SORT_BY_TOTAL_SIZE);
            return;
        case 1:
            chart.setSortingMethod(AppSizeChartView.SortMode.SORT_BY_APP_SIZE);
            return;
        case 2:
            chart.setSortingMethod(AppSizeChartView.SortMode.SORT_BY_DATA_SIZE);
            return;
        case 3:
            chart.setSortingMethod(AppSizeChartView.SortMode.SORT_BY_CACHE_SIZE);
            return;
        default:
            throw new RuntimeException();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
