/*
 * Writes JSON tokens straight to a Writer, with string escaping done here. Each method emits one
 * fixed character (brace, bracket, comma or colon) or a quoted and escaped name or string; callers
 * must call them in a valid order, since no nesting or comma state is tracked.
 */
package app.backup;

import java.io.IOException;
import java.io.Writer;

class JsonWriter2 {

	private static final char[] QUOTE_ESCAPE = {'\\', '"'};
	private static final char[] BACKSLASH_ESCAPE = {'\\', '\\'};
	private static final char[] NEWLINE_ESCAPE = {'\\', 'n'};
	private static final char[] RETURN_ESCAPE = {'\\', 'r'};
	private static final char[] TAB_ESCAPE = {'\\', 't'};
	private static final char[] LINE_SEPARATOR_ESCAPE = {'\\', 'u', '2', '0', '2', '8'};
	private static final char[] PARAGRAPH_SEPARATOR_ESCAPE = {'\\', 'u', '2', '0', '2', '9'};
	private static final char[] HEX_DIGITS = new char[]{
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};
	protected final Writer out;

	JsonWriter2(Writer out) {
		this.out = out;
	}

	/**
	 * Copies runs of plain characters in bulk and writes a replacement only where escapeChar
	 * returns one; for a"b it writes a, then the backslash-quote pair, then b from index 2.
	 */
	private void writeEscaped(String value) throws IOException {
		int start = 0;
		int length = value.length();
		for (int i = 0; i < length; i++) {
			char[] replacement = escapeChar(value.charAt(i));
			if (replacement != null) {
				out.write(value, start, i - start);
				out.write(replacement);
				start = i + 1;
			}
		}
		out.write(value, start, length - start);
	}

	private static char[] escapeChar(char c) {
		// Checks ranges from the top down: above the backslash only U+2028 and U+2029 are escaped,
		// and characters between the double quote and the backslash, or between 0x1F and the
		// double quote, pass through unchanged.
		if (c > '\\') {
			if (c < '\u2028' || c > '\u2029') {
				return null;
			} else if (c == '\u2028') {
				return LINE_SEPARATOR_ESCAPE;
			} else {
				return PARAGRAPH_SEPARATOR_ESCAPE;
			}
		} else if (c == '\\') {
			return BACKSLASH_ESCAPE;
		} else if (c > '\"') {
			return null;
		} else if (c == '\"') {
			return QUOTE_ESCAPE;
		} else if (c > '\u001f') {
			return null;
		} else if (c == '\n') {
			return NEWLINE_ESCAPE;
		} else if (c == '\r') {
			return RETURN_ESCAPE;
		} else if (c == '\t') {
			return TAB_ESCAPE;
		} else {
			return new char[]{'\\', 'u', '0', '0', HEX_DIGITS[(c >> 4) & 15], HEX_DIGITS[c & 15]};
		}
	}

	protected void beginObject() throws IOException {
		out.write(123);
	}

	protected final void writeName(String name) throws IOException {
		out.write(34);
		writeEscaped(name);
		out.write(34);
	}

	protected void writeSeparator() throws IOException {
		out.write(44);
	}

	protected final void writeString(String value) throws IOException {
		out.write(34);
		writeEscaped(value);
		out.write(34);
	}

	protected void endObject() throws IOException {
		out.write(125);
	}

	protected void beginArray() throws IOException {
		out.write(91);
	}

	protected void writeComma() throws IOException {
		out.write(44);
	}

	/**
	 * Writes the text with no quoting or escaping, so the caller must supply valid JSON.
	 */
	protected final void writeRawText(String text) throws IOException {
		out.write(text);
	}

	protected final void writeRaw(String ch) throws IOException {
		out.write(ch);
	}

	protected void writeColon() throws IOException {
		out.write(58);
	}

	protected void endArray() throws IOException {
		out.write(93);
	}
}
