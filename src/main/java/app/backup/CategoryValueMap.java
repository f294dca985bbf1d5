/*
 * Maps a wire number to its Category constant through Category.valueOf(int), serving as a
 * TypedBuilder.
 */
package app.backup;

final class CategoryValueMap implements RequestBuilder.TypedBuilder<MarketProto.AppsRequestItem.Category> {
    public final MarketProto.AppsRequestItem.Category findValueByNumber(int value) {
        return MarketProto.AppsRequestItem.Category.valueOf(value);
    }
}
