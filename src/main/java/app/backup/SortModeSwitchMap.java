/*
 * Lookup table from SortMode constants to the case numbers used in AppSizeChartView.getSortValue,
 * indexed by constant minus one.
 */
package app.backup;

final class SortModeSwitchMap {
    static final int[] map = new int[AppSizeChartView.SortMode.values().length];

    static {
        // Each entry is set in its own try block, so a missing constant leaves only that slot at
        // 0. getSortValue treats 0 as the default case and throws.
        try {
            map[AppSizeChartView.SortMode.SORT_BY_TOTAL_SIZE - 1] = 1;
        } catch(final NoSuchFieldError e) {}
        try {
            map[AppSizeChartView.SortMode.SORT_BY_APP_SIZE - 1] = 2;
        } catch(final NoSuchFieldError e) {}
        try {
            map[AppSizeChartView.SortMode.SORT_BY_DATA_SIZE - 1] = 3;
        } catch(final NoSuchFieldError e) {}
        try {
            map[AppSizeChartView.SortMode.SORT_BY_CACHE_SIZE - 1] = 4;
        } catch(final NoSuchFieldError e) {}
    }
}
