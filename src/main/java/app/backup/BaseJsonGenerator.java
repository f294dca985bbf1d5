/*
 * Abstract base for JSON generators that holds the output settings they share: the feature table,
 * character escapes, field-name quoting flag, highest escaped character and schema. The
 * constructor derives the escaping and quoting flags from a feature bitmask, and the setters
 * return the generator so calls can be chained.
 */
package app.backup;

import java.io.IOException;

public abstract class BaseJsonGenerator extends GeneratorBase {

	private static int[] DEFAULT_STREAM_FEATURES = JsonUtils.defaultFeatures();
	protected int[] features;
	protected CharacterEscapes charEscapes;
	protected boolean quoteFieldNames;
	protected final BooleanCodec writer;
	protected int maxEscaped;
	protected TypeDescriptor schema;

	public BaseJsonGenerator(BooleanCodec booleancodec, int paramInt, AbstractBase paramObjectCodec) {
		super(paramInt, paramObjectCodec);
		this.features = DEFAULT_STREAM_FEATURES;
		this.charEscapes = Settings2.SEPARATOR;
		this.writer = booleancodec;
		// With the ESCAPE_NON_ASCII bit set in the mask, maxEscaped starts at 127; otherwise it
		// keeps its default of 0.
		if ((Feature.ESCAPE_NON_ASCII.mask & paramInt) != 0) this.maxEscaped = 127;
		// The flag is the inverse of the bit: false when QUOTE_FIELD_NAMES is set in the mask and
		// true when it is clear.
		this.quoteFieldNames = ((Feature.QUOTE_FIELD_NAMES.mask & paramInt) != 0 ? false : true);
	}

	@Override
	public final Generator setHighestEscapedChar(int paramInt) {
		// Negative values are clamped, so -5 is stored as 0.
		this.maxEscaped = (paramInt < 0 ? 0 : paramInt);
		return this;
	}

	@Override
	public final Generator setSchema(TypeDescriptor paramBinarySchema) {
		this.schema = paramBinarySchema;
		// A null schema restores the shared default feature table; any other schema replaces the
		// table with its own indices.
		if (paramBinarySchema == null) this.features = DEFAULT_STREAM_FEATURES; else this.features = paramBinarySchema.getIndices();
		return this;
	}

	@Override
	public final Version getVersion() {
		return VersionUtils.versionOf(getClass());
	}

	@Override
	public final BaseJsonGenerator setCharacterEscapes(CharacterEscapes paramCharacterEscapes) {
		this.charEscapes = paramCharacterEscapes;
		return this;
	}

	@Override
	public final void writeStringField(String paramString1, String paramString2) throws IOException {
		writeFieldName(paramString1);
		writeString(paramString2);
	}
}
