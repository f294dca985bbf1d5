/*
 * Wraps an IOException as an ApiException, keeping its message and cause.
 */
package app.backup;

import java.io.IOException;

public final class WrappedIoException extends ApiException {
	public WrappedIoException(final IOException cause) {
		super(cause.getMessage(), cause);
	}
}
