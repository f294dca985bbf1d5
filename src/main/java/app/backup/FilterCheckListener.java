/*
 * Forwards the filter checkbox state to the chart, which rebuilds its rows from the filtered or
 * full app list and lays itself out again.
 */
package app.backup;

import android.widget.CompoundButton;

final class FilterCheckListener implements CompoundButton.OnCheckedChangeListener {
    private AppSizeDialog dialog;
    private AppSizeChartView chart;

    FilterCheckListener(AppSizeDialog dialog, AppSizeChartView chart) {
        this.dialog = dialog;
        this.chart = chart;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        chart.setUseFiltering(isChecked);
    }
}
