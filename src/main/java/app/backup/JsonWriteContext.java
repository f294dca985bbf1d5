/*
 * Write-side counterpart of the read context: it tracks the nesting of the JSON being generated as
 * root, array and object contexts (types 0, 1 and 2). Each context keeps a count, the current name
 * and the row and column it was created at. Each context caches one child and reuses it through
 * reset. inc advances the count and reports whether this is a later entry inside an array or
 * object.
 */
package app.backup;

public final class JsonWriteContext extends ParseScope {

	public JsonWriteContext parent;
	public String currentName;
	private DupDetector dupDetector;
	Object currentValue;
	public int row;
	public int column;
	private JsonWriteContext child;

	public JsonWriteContext(JsonWriteContext jsonwritecontext, DupDetector dupdetector, int i, int row, int column) {
		parent = jsonwritecontext;
		dupDetector = dupdetector;
		type = i;
		this.row = row;
		this.column = column;
		// A count of -1 means nothing has been written yet in this context.
		count = -1;
	}

	private void reset(int i, int row, int column) {
		type = i;
		count = -1;
		this.row = row;
		this.column = column;
		currentName = null;
		currentValue = null;
		if (dupDetector != null) {
			dupDetector.firstName = null;
			dupDetector.secondName = null;
			dupDetector.seen = null;
		}
	}

	@Override
	public final String toString() {
		StringBuilder stringbuilder = new StringBuilder(64);
		switch (type) {
		case 0:
			stringbuilder.append("/");
			break;

		case 1:
			stringbuilder.append('[');
			stringbuilder.append(getSafeCount());
			stringbuilder.append(']');
			break;

		case 2:
			stringbuilder.append('{');
			if(currentName != null) {
				stringbuilder.append('"');
				// Unlike the read context, this one passes the name through JsonUtils.appendQuoted
				// before adding the surrounding quotes.
				JsonUtils.appendQuoted(stringbuilder, currentName);
				stringbuilder.append('"');
			} else {
				stringbuilder.append('?');
			}
			stringbuilder.append('}');
			break;

		default:
			break;
		}
		return stringbuilder.toString();
	}

	/**
	 * In an array, the first call moves count from -1 to 0 and returns false, and the second moves
	 * it from 0 to 1 and returns true. At the root (type 0) it always returns false.
	 */
	public final boolean inc() {
		count = count + 1;
		return type != 0 && count > 0;
	}

	/**
	 * Reusing the single cached child replaces its row and column along with its type.
	 */
	public final JsonWriteContext createChildArray(int row, int column) {
		if (child == null) {
			child = new JsonWriteContext(this, dupDetector == null? null : new DupDetector(dupDetector.source), 1, row, column);
			return child;
		} else {
			child.reset(1, row, column);
			return child;
		}
	}

	/**
	 * There is no check for a pending value here. The name is stored before the duplicate check,
	 * so a duplicate name is already the currentName when the exception is thrown.
	 */
	public final void setCurrentName(String s) throws GenerationException {
		currentName = s;
		if (dupDetector != null) {
			if (dupDetector.isDuplicate(s)) {
				Object source = dupDetector.source;
				throw new GenerationException(source instanceof Generator ? (OutputGenerator) source : null, "Duplicate field '" + s + "'");
			}
		}
	}

	public final JsonWriteContext createChildObject(int row, int column) {
		if (child == null) {
			child = new JsonWriteContext(this, dupDetector == null? null : new DupDetector(dupDetector.source), 2, row, column);
			return child;
		} else {
			child.reset(2, row, column);
			return child;
		}
	}

}
