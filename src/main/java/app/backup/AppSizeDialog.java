/*
 * Dialog that hosts the app size chart, a sort spinner, a filter checkbox and three color legend
 * labels. onCreate sets the content view before looking up any views. It then wires the chart's
 * touch, click and long-click listeners, which share the chart's stored touch position. Finally it
 * hooks the spinner and the checkbox to re-sort or re-filter the chart. An options item dismisses
 * the dialog and triggers an app list refresh.
 */
package app.backup;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

public final class AppSizeDialog extends Dialog {
    private final MainActivity activity;

    public AppSizeDialog(MainActivity activity) {
        super(activity, R.style.NoFadeInAnimation);
        this.activity = activity;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MainActivity activity = this.activity;
        // Set title and content view
        setTitle(R.string.ui_appsizedlg_title);
        setContentView(R.layout.app_sizes_dialog);
        // Locate elements
        final AppSizeChartView chart = (AppSizeChartView)findViewById(R.id.app_size_chart);
        // The touch listener records the coordinates that the click and long-click listeners later
        // use to find the tapped row.
        chart.setOnTouchListener(new ChartTouchListener(chart));
        chart.setOnClickListener(new ChartClickListener(chart, activity));
        chart.setOnLongClickListener(new ChartLongClickListener(chart, activity));
        final Spinner spinner = (Spinner)findViewById(R.id.app_sz_dialog_spinner);
        final CheckBox useFiltering = (CheckBox)findViewById(R.id.app_sz_dialog_filter);
        // The legend colors match the app, data and cache bar segments drawn by AppSizeChartView.
        findViewById(R.id.app_sz_dialog_label_utb).setBackgroundColor(0xFF800000);
        findViewById(R.id.app_sz_dialog_label_beyond).setBackgroundColor(0xFF008000);
        findViewById(R.id.app_sz_dialog_label_ctb).setBackgroundColor(0xFF808080);
        // Set events
        spinner.setOnItemSelectedListener(new SortSpinnerListener(this, chart));
        useFiltering.setOnCheckedChangeListener(new FilterCheckListener(this, chart));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        ThemeUtils.enableHomeButtonDialog(this);
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.ui_appsizedlg_opt_refresh);
        return true;
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        final int id = menuItem.getItemId();
        // The home button just closes the dialog.
        if(id == ThemeUtils.homeButtonId) {
            dismiss();
            return true;
        }
        switch(id) {
        // Refresh item: dismisses the dialog before asking the activity to reload its app list.
        case 0:
            dismiss();
            activity.refreshAppList(new Handler(), true);
            return true;
        default:
            return false;
        }
    }
}
