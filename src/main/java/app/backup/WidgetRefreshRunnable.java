package app.backup;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;

/** After an auto freeze/defrost from a widget, asks that widget's provider to redraw it. */
final class WidgetRefreshRunnable implements Runnable {
    private final AppActionTask task;
    private final boolean isAutoMode;
    private final AppWidgetManager appWidgetManager;

    WidgetRefreshRunnable(AppActionTask task, boolean isAutoMode, AppWidgetManager appWidgetManager) {
        this.task = task;
        this.isAutoMode = isAutoMode;
        this.appWidgetManager = appWidgetManager;
    }

    @Override
    public final void run() {
        if (!isAutoMode || task.widgetId == null) return;
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(task.widgetId);
        if (info != null) {
            task.context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { task.widgetId }));
        }
    }
}
