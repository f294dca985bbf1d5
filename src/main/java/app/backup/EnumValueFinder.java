/*
 * Maps a wire number to its MarketProto.MarketEnum constant by delegating to
 * MarketEnum.valueOf(int).
 */
package app.backup;

import app.backup.ProtoInternal.TypedBuilder;

final class EnumValueFinder implements TypedBuilder<MarketProto.MarketEnum>
{
	public final MarketProto.MarketEnum findValueByNumber(int value)
	{
		return MarketProto.MarketEnum.valueOf(value);
	}
}
