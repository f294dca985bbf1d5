package app.backup;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class FormParams extends CaseInsensitiveMap implements Cloneable {
	FormEncoder formEncoder;

	@Override
	public Object clone() {
		return this.copy();
	}

	@Override
	public String toString() {
		if (formEncoder != null) {
			try {
				return formEncoder.encode(this, false).toString("UTF-8");
			} catch (IOException e) {
				throw ExceptionUtils.UNCHECKED.wrap(e);
			}
		}
		return super.toString();
	}

	@Override
	public FormParams copy() {
		return (FormParams) super.copy();
	}

	/** {@inheritDoc} */
	@Override
	public FormParams withParam(String key, Object value) {
		return (FormParams) super.withParam(key, value);
	}

	/**
	 * Encodes with the encoder's flag set, or falls back to the plain map
	 * form when there is no encoder.
	 * 
	 * @throws UnsupportedEncodingException
	 */
	public final String toEncodedString() throws UnsupportedEncodingException {
		if (formEncoder != null) {
			return formEncoder.encode(this, true).toString("UTF-8");
		}
		return super.toString();
	}

}
