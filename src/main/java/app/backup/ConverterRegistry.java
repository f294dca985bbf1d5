/*
 * Holds one static instance of each adapter type plus a JsonMapper, all created once when the
 * class initializes. Because the fields are static, every subclass and every type argument T share
 * these same instances. The class declares no methods.
 */
package app.backup;

public abstract class ConverterRegistry<T> {
	private static LongValues defaultAdapter = new LongValues();

	private static LongParam listAdapter = new LongParam();
	private static MapAdapter mapAdapter = new MapAdapter();
	private static LongCallbackHolder arrayAdapter = new LongCallbackHolder();
	private static LongDataField enumAdapter = new LongDataField();

	private static DoubleDataField dateAdapter = new DoubleDataField();
	private static NumberAdapter numberAdapter = new NumberAdapter();
	private static NullAdapter nullAdapter = new NullAdapter();
	private static BooleanAdapter booleanAdapter = new BooleanAdapter();

	private static CharAdapter charAdapter = new CharAdapter();
	private static UriAdapter uriAdapter = new UriAdapter();
	private static JsonMapper jsonMapper = new JsonMapper();

}
