/*
 * Draws a bar chart of installed apps' storage use, with one row per app, ordered from largest to
 * smallest by the selected size measure. populate fills sortedApps from MainActivity's full or
 * filtered app list. Each entry is keyed by a SortKey, so the TreeMap keeps the rows in order.
 * onMeasure gives the view one rowHeight per entry, and onDraw paints only the rows inside the
 * clip. An outside listener writes touch coordinates into touchX and touchY, and findClickedApp
 * reads them back to map a tap to its row. Changing the sort mode or the filter rebuilds the map
 * and redraws.
 */
package app.backup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeMap;
import java.util.Vector;

public final class AppSizeChartView extends View {
    /**
     * Height of each row in pixels: 12dp of text plus 3dp of padding above and below, so 18dp in
     * total. At density 2 that is 36 px.
     */
    final float rowHeight;
    /**
     * Last touch position in view coordinates, written by ChartTouchListener. Only touchY is read
     * when picking a row.
     */
    float touchX;
    float touchY;
    /**
     * Rows in display order, mapping SortKey to AppEntry. The map is built with a reversed
     * comparator, so iteration runs from the largest sort value down.
     */
    final TreeMap sortedApps;
    private final float density;
    private final Paint paint;
    private final float textSize;
    private final float padding;
    private boolean useFiltering = false;
    /**
     * One of the SortMode constants. It selects which size getSortValue returns, which sets both
     * the row order and the size shown in each row's text.
     */
    private int sortMode;
    static final String TAG = AppSizeChartView.class.getName();

    /**
     * Map key pairing a size with a package name, so apps of equal size still get distinct keys.
     * Two keys collide only if both value and name match, and then the later put replaces the
     * earlier app.
     */
    static final class SortKey implements Comparable {
        private final long value;
        private final String name;

        public SortKey(long value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Orders by value first, then by name. Under the reversed TreeMap this puts bigger sizes
         * first and, for equal sizes, names in descending order.
         */
        @Override
        public final int compareTo(Object o1) {
            final SortKey o = (SortKey)o1;
            if(value > o.value) {
                return 1;
            } else if(value < o.value) {
                return -1;
            }
            return name.compareTo(o.name);
        }

        @Override
        public final boolean equals(Object o1) {
            return ((o1 instanceof SortKey)) && (((SortKey)o1).value == value) && (((SortKey)o1).name.equals(name));
        }

        /**
         * Consistent with equals: keys with the same value and name produce the same sum.
         */
        @Override
        public final int hashCode() {
            return ((int)value) + name.hashCode();
        }
    }

    /**
     * Looks up the mode's case through SortModeSwitchMap, indexed by sortMode - 1. For example,
     * SORT_BY_DATA_SIZE is 3, map[2] is 3, so dataSize is returned. A mode outside 1..4 fails on
     * the array index, and an unset entry of 0 reaches the default case and throws.
     */
    private long getSortValue(AppEntry app) {
        switch(SortModeSwitchMap.map[sortMode - 1]) {
        case 1:
            return app.sizes.totalSize;
        case 2:
            return app.sizes.appSize;
        case 3:
            return app.sizes.dataSize;
        case 4:
            return app.sizes.cacheSize;
        default:
            throw new RuntimeException();
        }
    }

    // Returns the app whose row contains the last touch position, or null
    static AppEntry findClickedApp(AppSizeChartView chart) {
        int position = 0;
        for(final AppEntry app : (Collection<AppEntry>)chart.sortedApps.values()) {
            final float y = chart.rowHeight * position;
            // Row n covers [n * rowHeight, (n + 1) * rowHeight). With rowHeight 36, a touchY of 80
            // matches position 2, which is the third app. A touch below the last row falls through
            // to null.
            if(chart.touchY >= y && chart.touchY < y + chart.rowHeight) {
                // Clicked on this line
                Log.i(TAG, "User clicked on app: " + app.packageName);
                return app;
            }
            ++position;
        }
        return null;
    }

    /**
     * Runs when the view is inflated from layout and fills the chart at once. Because useFiltering
     * starts false, this first pass always uses the full app list.
     */
    public AppSizeChartView(Context context, AttributeSet attributes) {
        super(context, attributes);
        sortMode = SortMode.SORT_BY_TOTAL_SIZE;
        density = getResources().getDisplayMetrics().density;
        textSize = 12 * density;
        padding = 3 * density;
        rowHeight = textSize + 2 * padding;
        paint = new Paint();
        paint.setAntiAlias(true);
        sortedApps = new TreeMap<SortKey,AppEntry>(Collections.reverseOrder());
        populate(useFiltering == true ? MainActivity.getFilteredApps() : MainActivity.getAllApps());
    }

    /**
     * Draws text vertically centered between top and bottom. A NaN right means there is no right
     * edge: the text starts at left and is always drawn, which suits LEFT alignment. Otherwise the
     * text is drawn at the midpoint, which suits CENTER alignment, and only if its measured width
     * fits in right - left. Labels on narrow bar segments are therefore dropped.
     */
    private void drawCenteredText(String text, float left, float right, float top, float bottom, Paint paint, Canvas canvas) {
        final Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        if(Float.isNaN(right) || bounds.width() <= right - left) {
            // The bounds are relative to the baseline, so subtracting centerY moves the text's
            // middle to the box's middle. For example, top 0, bottom 24 and bounds from -9 to 1
            // give centerY -4 and a baseline of 16.
            final float baseline = (float)(((bottom - top) / 2) + top - bounds.centerY());
            canvas.drawText(text, Float.isNaN(right) ? left : ((left + right) / 2.0f), baseline, paint);
        }
    }

    /**
     * Clears the map and refills it with keys built from the current sortMode, so it must run
     * again whenever sortMode changes. Apps without packageInfo get no row.
     */
    private void populate(Vector<AppEntry> apps) {
        sortedApps.clear();
        for(final AppEntry app : apps) {
            if(app.packageInfo != null) {
                sortedApps.put(new SortKey(getSortValue(app), app.packageName), app);
            }
        }
    }

    /**
     * Paints only the rows that intersect the canvas clip. The right 60% of the width holds
     * stacked bars, scaled so that the app with the largest totalSize spans the whole bar area
     * whatever the sort mode. The left side holds an icon column and a text line with the sorted
     * size and the label.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        final Rect clip = canvas.getClipBounds();
        final int clipTop = clip.top;
        final int clipBottom = clip.bottom;
        final float left;
        final int width = getWidth();
        getHeight();
        // For example, a width of 1000 gives a barWidth of 600, with bars starting at x = 400.
        final float barWidth = (float)(width * 0.6f);
        left = width - barWidth;
        // Calculate effective scale
        long maxValue = 0;
        for(final AppEntry app : (Collection<AppEntry>)sortedApps.values()) {
            maxValue = Math.max(maxValue, app.sizes.totalSize);
        }
        // Pixels per byte. With barWidth 600 and a largest total of 300 MB, a 100 MB segment is
        // 200 px wide.
        final float scale = (float)(barWidth / maxValue);
        final int iconHeight = (int)(rowHeight * 0.8);
        final int iconPadding = (int)((rowHeight - iconHeight) / 2);
        final Bitmap iconRaw = BitmapFactory.decodeResource(getResources(), R.drawable.ic_appmenu_app);
        // Scales the icon to iconHeight while keeping the bitmap's aspect ratio; the width uses
        // integer division.
        final Bitmap iconScaled = Bitmap.createScaledBitmap(iconRaw, iconRaw.getWidth() * iconHeight / iconRaw.getHeight(), iconHeight, true);
        final Bitmap externalIconRaw = BitmapFactory.decodeResource(getResources(), R.drawable.ic_appmenu_system);
        final Bitmap externalIconScaled = Bitmap.createScaledBitmap(externalIconRaw, externalIconRaw.getWidth() * iconHeight / externalIconRaw.getHeight(), iconHeight, true);
        // The icon column is as wide as the wider of the two scaled icons, and each icon is
        // centered within it.
        final int labelWidth = Math.max(iconScaled.getWidth(), externalIconScaled.getWidth());
        int position = 0;
        for(final AppEntry app : (Collection<AppEntry>)sortedApps.values()) {
            final float labelLeft = labelWidth + DensityUtils.dpToPx(4, getContext());
            final long appSize = app.sizes.appSize;
            // The second segment shows data minus cache, and the cache gets its own segment after
            // it. All three segments are laid edge to edge starting from left.
            final long dataSize = app.sizes.dataSize - app.sizes.cacheSize;
            final long cacheSize = app.sizes.cacheSize;
            final float left1 = left + appSize * scale;
            final float left2 = left1 + dataSize * scale;
            final float left3 = left2 + cacheSize * scale;
            final float top = rowHeight * position;
            final float barTop = top + padding;
            final float bottom = barTop + textSize;
            final float rowBottom = top + rowHeight;
            // Rows fully outside the clip are not drawn, but position still advances so later rows
            // keep their y offsets.
            if(rowBottom >= clipTop && top <= clipBottom) {
                paint.setTextSize(10 * density);
                final int backgroundColor = (position & 0x1) == 0 ? 0xFF000000 : 0xFF262626;
                paint.setColor(backgroundColor);
                canvas.drawRect(0, top, width, rowBottom, paint);
                // The row text shows the size chosen by the sort mode, not always the total.
                final String text = FileSizeFormatter.formatSize(getSortValue(app), false) + " \u2022 " + app.label;
                paint.setTextAlign(Paint.Align.LEFT);
                if(app.packageInfo != null) {
                    // Apps installed on external storage get the second icon
                    final Bitmap icon = (app.packageInfo.applicationInfo.flags & 0x40000) != 0 ? externalIconScaled : iconScaled;
                    canvas.drawBitmap(icon, (labelWidth - icon.getWidth()) / 2, top + iconPadding, paint);
                }
                // Red text marks system apps and white marks the rest; grey is for entries without
                // packageInfo.
                paint.setColor(app.packageInfo != null ? (app.isSystemApp() ? 0xFFFF0000 : 0xFFFFFFFF) : 0xFF888888);
                drawCenteredText(text, labelLeft, Float.NaN, barTop, bottom, paint, canvas);
                // - Bars -------------------------------------------------------------------------
                // App size
                paint.setColor(0xFF800000);
                canvas.drawRect(left, barTop, left1, bottom, paint);
                // Data size
                paint.setColor(0xFF008000);
                canvas.drawRect(left1, barTop, left2, bottom, paint);
                // Cache size
                paint.setColor(0xFF808080);
                canvas.drawRect(left2, barTop, left3, bottom, paint);
                // Padding
                paint.setColor(backgroundColor);
                // Fills from the end of the bars to the right edge with the row background.
                canvas.drawRect(left3, barTop, width, bottom, paint);
                // Bar text
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(0xFFFFFFFF);
                // Each segment's label appears only when it fits inside its segment; see
                // drawCenteredText.
                drawCenteredText(FileSizeFormatter.formatSize(appSize, true), left, left1, barTop, bottom, paint, canvas);
                drawCenteredText(FileSizeFormatter.formatSize(dataSize, true), left1, left2, barTop, bottom, paint, canvas);
                drawCenteredText(FileSizeFormatter.formatSize(cacheSize, true), left2, left3, barTop, bottom, paint, canvas);
            }
            ++position;
        }
    }

    /**
     * Height is one rowHeight per app, rounded up; for example, 50 apps at 36 px give 1800. The
     * width takes the spec's size as is.
     */
    @Override
    protected final void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), (int)Math.ceil(rowHeight * sortedApps.size()));
    }

    /**
     * Rebuilds the keys with the new mode and redraws. The row count does not change, so no
     * relayout is requested.
     */
    public final void setSortingMethod(int sortMode) {
        this.sortMode = sortMode;
        populate(useFiltering == true ? MainActivity.getFilteredApps() : MainActivity.getAllApps());
        invalidate();
    }

    /**
     * Switching between the full and filtered lists can change the row count, so the view also
     * requests layout to get a new height from onMeasure.
     */
    public final void setUseFiltering(boolean useFiltering) {
        this.useFiltering = useFiltering;
        populate(useFiltering == true ? MainActivity.getFilteredApps() : MainActivity.getAllApps());
        invalidate();
        requestLayout();
    }

    /**
     * Int constants 1 to 4 used as sort modes. SortModeSwitchMap indexes its table by constant
     * minus one.
     */
    public static final class SortMode {
        public static final int SORT_BY_TOTAL_SIZE;
        public static final int SORT_BY_APP_SIZE;
        public static final int SORT_BY_DATA_SIZE;
        public static final int SORT_BY_CACHE_SIZE;
        private static final int[] VALUES;
        static {
            SORT_BY_TOTAL_SIZE = 1;
            SORT_BY_APP_SIZE = 2;
            SORT_BY_DATA_SIZE = 3;
            SORT_BY_CACHE_SIZE = 4;
            VALUES = new int[] { SORT_BY_TOTAL_SIZE, SORT_BY_APP_SIZE, SORT_BY_DATA_SIZE, SORT_BY_CACHE_SIZE };
        }

        /**
         * Returns a copy so callers cannot change VALUES. Its length sizes SortModeSwitchMap's
         * table.
         */
        public static int[] values() {
            return SortMode.VALUES.clone();
        }

        protected SortMode() {
        }
    }
}
