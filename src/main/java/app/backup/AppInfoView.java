/*
 * Draws a vertically centered column of square color swatches, one for each BackupItem that
 * LabelStore returns for the package set through setAppInfo, which also triggers a redraw.
 */
package app.backup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public final class AppInfoView extends View {
    private String packageName;
    public AppInfoView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        ArrayList<BackupItem> backupItems = LabelStore.getLabelsForPackage(packageName, getContext());
        Paint paint = new Paint();
        // Each square is as tall as the view is wide, with a 3dp gap after it; the final gap is
        // subtracted so the column centers. Example: width 20, padding 3, two items gives
        // entrySize 23 and totalHeight 43.
        int padding = (int) DensityUtils.dpToPx(3, AppContext.appContext), entrySize = getWidth() + padding;
        int totalHeight = backupItems.size() * entrySize - padding, y = (getHeight() - totalHeight) / 2;
        for (int i = 0; i < backupItems.size(); ++i) {
            // Full alpha is forced onto the item's position value, so every swatch draws opaque.
            paint.setColor(backupItems.get(i).position | 0xFF000000);
            canvas.drawRect(0, y + i * entrySize, getWidth(), y + i * entrySize + getWidth(), paint);
        }

    }
    public void setAppInfo(AppEntry appEntry) {
        this.packageName = appEntry.packageName;
        invalidate();
    }
}
