/*
 * Tracks where a parser is inside nested JSON. Each context is a root (type 0), an array (1) or an
 * object (2), with an entry count and, for objects, the current field name. Each context caches
 * one child and reuses it through reset, so a single chain of contexts serves every nesting depth.
 * An optional DupDetector rejects field names that repeat within one object.
 */
package app.backup;

public final class JsonReadContext extends ParseScope {

	JsonReadContext parent;
	private String currentName;
	private boolean expectingValue;
	Object currentValue;
	private DupDetector dupDetector;
	private JsonReadContext child;

	public JsonReadContext(int type, JsonReadContext parent, DupDetector dupdetector) {
		this.type = type;
		this.parent = parent;
		dupDetector = dupdetector;
		// A count of -1 means no entry has been seen yet, and nextToken and setCurrentName test
		// for exactly that.
		count = -1;
	}

	/**
	 * Clears all state so the cached child can serve a new array or object, and empties the
	 * DupDetector instead of replacing it.
	 */
	private JsonReadContext reset(int i) {
		this.type = i;
		this.count = -1;
		this.currentName = null;
		this.expectingValue = false;
		this.currentValue = null;
		if (dupDetector != null) {
			this.dupDetector.firstName = null;
			this.dupDetector.secondName = null;
			this.dupDetector.seen = null;
		}
		return this;
	}

	@Override
	public final String toString() {
		StringBuilder stringbuilder = new StringBuilder(64);
		if(type == 2) {
			stringbuilder.append('{');
			if(currentName != null) {
				stringbuilder.append('"');
				stringbuilder.append(currentName);
				stringbuilder.append('"');
			} else {
				stringbuilder.append('?');
			}
			stringbuilder.append('}');
		} else if(type == 1) {
			stringbuilder.append('[').append(getSafeCount()).append(']');
		} else {
			stringbuilder.append("/");
		}
		return stringbuilder.toString();
	}

	/**
	 * Only one child is cached, so reusing it overwrites any child handed out earlier at this
	 * depth.
	 */
	public final JsonReadContext createChildArray() {
		if(child == null) {
			child = new JsonReadContext(1, this, dupDetector == null? null : new DupDetector(dupDetector.source));
			return child;
		} else {
			return child.reset(1);
		}
	}

	public final JsonReadContext createChildObject() {
		if(child == null) {
			child = new JsonReadContext(2, this, dupDetector == null? null : new DupDetector(dupDetector.source));
			return child;
		} else {
			return child.reset(2);
		}
	}

	/**
	 * Returns a code for each case. For an object, it returns 5 when no field name is pending;
	 * otherwise it clears the pending flag, advances the count and returns 2. For an array, it
	 * returns 0 for the first element and 1 after that: count -1 becomes 0 and returns 0, then 0
	 * becomes 1 and returns 1. For the root, it returns 0 for the first value and 3 for later
	 * ones.
	 */
	public final int nextToken() {
		if(type == 2) {
			if(!expectingValue) {
				return 5;
			}
			expectingValue = false;
			count = count + 1;
			return 2;
		}
		if(type == 1) {
			int i = count;
			count = count + 1;
			if(i < 0) {
				return 0;
			}
			return 1;
		}
		count = count + 1;
		if(count == 0) {
			return 0;
		}
		return 3;
	}

	/**
	 * Returns 4 when a name is already waiting for its value. Otherwise it records the name,
	 * checks it for duplicates, and returns 0 before the first entry (count -1) or 1 after it.
	 */
	public final int setCurrentName(String s) throws ParsingException {
		if(expectingValue) {
			return 4;
		}
		expectingValue = true;
		currentName = s;
		if(dupDetector != null) {
			if (dupDetector.isDuplicate(s)) {
				Object source = dupDetector.source;
				// The exception carries the detector's source only when that source is a
				// Generator.
				throw new ParsingException("Duplicate field '" + s + "'", source instanceof Generator ? (Generator) source : null);
			}
		}
		if(count < 0) {
			return 0;
		}
		return 1;
	}

}
