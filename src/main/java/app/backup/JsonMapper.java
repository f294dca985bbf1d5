/*
 * Factory for JSON parsers and generators. It holds feature bit masks, a symbol table seeded from
 * the clock, an optional schema and view, and optional input and output decorators. createParser
 * and createGenerator each build a BooleanCodec context around an allocator from
 * getBufferRecycler. Each passes its stream through a decorator when one is set, then hands the
 * configured fields to the new parser or generator. After Java deserialization, readResolve swaps
 * in a fresh instance that copies the settings and rebuilds the transient members.
 */
package app.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.SoftReference;

/**
 * Creates JSON parsers and generators.
 */
@SuppressWarnings("serial")
public final class JsonMapper implements ProtoMessage,
		Serializable {

	/**
	 * Set of features to enable/disable for {@link JsonMapper}.
	 */
	public enum JsonFeature {
		INTERN_FIELD_NAMES(true),

		CANONICALIZE_FIELD_NAMES(true),

		FAIL_ON_SYMBOL_HASH_OVERFLOW(true),

		USE_THREAD_LOCAL_FOR_BUFFER_RECYCLING(true);

		private final boolean enabledByDefault;

		private JsonFeature(boolean defaultState) {
			enabledByDefault = true;
		}

		/**
		 * Bit mask with the bit of every feature set.
		 */
		public static int collectDefaults() {
			// With four constants, ordinals 0 to 3 set bits 1, 2, 4 and 8, so the mask is 15.
			int flags = 0;
			for (JsonFeature f : values()) {
				flags |= 1 << f.ordinal();
			}
			return flags;
		}

	}

	private static int defaultFeatures = JsonFeature.collectDefaults();

	private static int defaultParserFeatures = ParserFeatures.Feature.collectDefaults();
	
	private static int defaultGeneratorFeatures = GeneratorFeatures.Feature.collectDefaults();
	
	private static final ByteCachedString defaultConfig = Settings2.SEPARATOR;

	/**
	 * Per-thread recycled buffers.
	 */
	private static ThreadLocal<SoftReference<BufferAllocator>> bufferCache = new ThreadLocal<SoftReference<BufferAllocator>>();	

	public int parserFeatures;
	
	public int generatorFeatures;

	/**
	 * Transient, so after deserialization it stays null until readResolve builds a new instance.
	 */
	private transient SymbolTable symbolTable;

	private int mapperFeatures;

	private SerializationView serializationView;

	private TypeDescriptor schema;
	
	private AbstractBase mixInResolver;
	
	public StreamDecorator inputDecorator;

	public OutputDecorator outputDecorator;
	
	/**
	 * Java deserialization skips initializers of transient fields, so a deserialized object would
	 * hold null here; the instance built in readResolve runs this initializer again.
	 */
	public transient ClassIntrospector _classIntrospector = ClassIntrospector.create();

	public JsonMapper() {
		this(null);
	}

	/**
	 * Creates a new instance with the settings of the given one.
	 */
	private JsonMapper(JsonMapper src, AbstractBase mixins) {
		long seed = System.currentTimeMillis();
		// Folds the 64-bit clock into 32 bits and forces the value odd. For example, seed
		// 0x100000002 gives 2 + 1 = 3, and 3 | 1 stays 3. Each instance gets its own table.
		symbolTable = new SymbolTable(64, true, ((int) seed + (int) (seed >>> 32))|1, true);
		
		parserFeatures = defaultFeatures;
		generatorFeatures = defaultParserFeatures;
		mapperFeatures = defaultGeneratorFeatures;
		serializationView = defaultConfig;;
		mixInResolver = null;

		// The defaults assigned above are then overwritten with the masks, schema, decorators and
		// view of src. The symbol table stays the fresh one and is not shared with src.
		parserFeatures = src.parserFeatures;
		generatorFeatures = src.generatorFeatures;
		mapperFeatures = src.mapperFeatures;

		schema = src.schema;

		inputDecorator = src.inputDecorator;
		outputDecorator = src.outputDecorator;
		serializationView = src.serializationView;
	}

	private JsonMapper(AbstractBase mixins) {
		long seed = System.currentTimeMillis();
		symbolTable = new SymbolTable(64, true, ((int) seed + (int) (seed >>> 32))|1, true);
		
		// parserFeatures receives the JsonFeature mask, 15, so the thread-local recycling bit
		// tested in getBufferRecycler is set in a new mapper.
		parserFeatures = defaultFeatures;
		generatorFeatures = defaultParserFeatures;
		mapperFeatures = defaultGeneratorFeatures;
		serializationView = defaultConfig;;
		mixInResolver = null;
	}

	/**
	 * Rebuilds the transient state after Java deserialization.
	 */
	@SuppressWarnings("unused")
	protected final Object readResolve() {
		// Returns a new instance copied from the deserialized one, which restores symbolTable and
		// _classIntrospector.
		return new JsonMapper(this, null);
	}

	@Override
	public Version version() {
		return JacksonCoreVersion.VERSION;
	}

	/**
	 * Method for constructing parser for parsing the contents accessed through given
	 * InputStream.
	 * 
	 * @param in
	 *            InputStream to use for reading content to parse
	 */
	public ParserBase createParser(InputStream in) throws IOException {
		BooleanCodec ctxt = new BooleanCodec(this.getBufferRecycler(), in, false);
		InputStream in2 = in;
		if (inputDecorator != null) {
			in2 = inputDecorator.wrapInputStream(ctxt, in);
			// A decorator that returns null leaves the raw stream in use.
			if (in2 == null) {
				in2 = in;
			}
		}
		// Every parser shares this mapper's symbolTable and introspector but gets its own context
		// and stream.
		return new DensityUtils(ctxt, in2).build(generatorFeatures, null, this.symbolTable, _classIntrospector, parserFeatures);
	}

	public BaseJsonGenerator createGenerator(OutputStream out, OutputEncoding enc) throws UnsupportedEncodingException {
		BooleanCodec ctxt = new BooleanCodec(this.getBufferRecycler(), out, false);
		// The encoding is recorded on the context before any generator or writer is built from it.
		ctxt.encoding = enc;
		OutputStream out2 = out;

		// Only UTF-8 output gets a byte generator, and only here is the output stream decorated.
		// Other encodings are wrapped in a Writer further down.
		if (enc == OutputEncoding.UTF8) {
			if (outputDecorator != null) {
				out2 = outputDecorator.wrapOutput(ctxt, out);
				if (out2 == null) {
					out2 = out;
				}
			}
			Utf8Generator urfg = new Utf8Generator(ctxt, mapperFeatures, null, out2);
			if (schema != null) {
				urfg.setSchema(schema);
			}
			SerializationView view = this.serializationView;
			// The comparison is by identity, so only a view other than the shared default object
			// is pushed to the generator.
			if (view != defaultConfig) {
				urfg.setSerializationView(view);
			}
			return urfg;
		}
		// UTF-8 has already returned, so this line always takes the OutputStreamWriter branch with
		// enc.charset. out2 is still the undecorated stream, and the Writer is decorated instead.
		Writer w = (enc == OutputEncoding.UTF8) ? new Utf8Writer(ctxt, out2) :
				new OutputStreamWriter(out2, enc.charset);
		Writer w2 = w;
		if (outputDecorator != null) {
			w2 = outputDecorator.wrapWriter(ctxt, w);
			if (w2 == null) {
				w2 = w;
			}
		}
		return createGenerator(w2, ctxt);
	}

	/**
	 * Applies the same schema and view rules as the UTF-8 path, for writers built here or supplied
	 * by a caller together with their context.
	 */
	public WriterBasedGenerator createGenerator(Writer out, BooleanCodec ctxt) {
		WriterBasedGenerator wrtg = new WriterBasedGenerator(ctxt, mapperFeatures, null, out);
		if (schema != null) {
			wrtg.setSchema(schema);
		}
		SerializationView view = this.serializationView;
		if (view != defaultConfig) {
			wrtg.setSerializationView(view);
		}
		return wrtg;		
	}

	public BufferAllocator getBufferRecycler() {
		BufferAllocator br;
		// USE_THREAD_LOCAL_FOR_BUFFER_RECYCLING has ordinal 3, so the mask is 8. With the default
		// 15, 15 & 8 = 8, which is non-zero.
		if ((parserFeatures & (1 << JsonFeature.USE_THREAD_LOCAL_FOR_BUFFER_RECYCLING.ordinal())) != 0) {
			// Each thread keeps one allocator behind a soft reference. When the reference is
			// missing or has been cleared, a new allocator is created and stored back.
			SoftReference<BufferAllocator> ref = bufferCache.get();
			br = (ref == null) ? null : ref.get();
			if (br == null) {
				br = new BufferAllocator();
				bufferCache.set(new SoftReference<BufferAllocator>(br));
			}
		} else {
			// Without the flag, every call allocates a new, unshared allocator.
			br = new BufferAllocator();
		}
		return br;
	}

}
