/*
 * Maps a wire number to its Kind constant through Kind.valueOf(int), serving as a TypedBuilder.
 */
package app.backup;

final class KindValueMap implements RequestBuilder.TypedBuilder<MarketProto.AppsRequestItem.Kind> {
    public final MarketProto.AppsRequestItem.Kind findValueByNumber(int value) {
        return MarketProto.AppsRequestItem.Kind.valueOf(value);
    }
}
