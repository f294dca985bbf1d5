package app.backup;

/**
 * Creates requests for a transport. Each new request is handed to the optional
 * listener before its method, URL and content are set.
 */
public final class RequestBuilder {
	private HttpMethods options;
	private Listener extension;

	public RequestBuilder() {
	}

	/**
	 * Creates a request builder for the specified {@code request} transport.
	 */
	public RequestBuilder(HttpMethods request, Listener schema) {
		this.options = request;
		this.extension = schema;
	}

	/**
	 * Returns {@code true} if the bytes are well-formed UTF-8. Overlong
	 * encodings, surrogate code points and code points above U+10FFFF are
	 * rejected.
	 */
	public static boolean isValidUtf8(ByteBlock utf8) {
		// An empty array is valid. Each pass reads one whole sequence, so i always lands on a lead
		// byte.
		for (int i = 0, limit = utf8.data.length; i < limit; ) {
			int byte0 = utf8.data[i++] & 0xff;

			// 0xxxxxxx; ASCII, the common case.
			if (byte0 < 0x80) {
				continue;
			}

			// continuation byte, overlong lead byte or out of range
			if (byte0 < 0xc2 || byte0 > 0xf4) {
				return false;
			}

			// 110xxxxx: 2 byte sequence
			if (byte0 < 0xe0) {
				if (i >= limit) {
					return false;
				}
				int byte1 = utf8.data[i++] & 0xff;
				if ((byte1 & 0xc0) != 0x80) {
					return false;
				}
				continue;
			}

			// 1110xxxx: 3 byte sequence
			if (byte0 < 0xf0) {
				// Two more bytes are needed, so i + 1 must still be inside the array.
				if (i + 1 >= limit) {
					return false;
				}
				int byte1 = utf8.data[i++] & 0xff;
				if ((byte1 & 0xc0) != 0x80) {
					return false;
				}
				int byte2 = utf8.data[i++] & 0xff;
				if ((byte2 & 0xc0) != 0x80) {
					return false;
				}
				// After E0 the second byte must be A0 or more to rule out overlong forms. After ED
				// it must be 9F or less to rule out surrogates: ED A0 80 would be U+D800.
				if (byte0 == 0xe0 && byte1 < 0xa0 || byte0 == 0xed && byte1 > 0x9f) {
					return false;
				}
				continue;
			}

			// 11110xxx: 4 byte sequence
			if (i + 2 >= limit) {
				return false;
			}
			int byte1 = utf8.data[i++] & 0xff;
			if ((byte1 & 0xc0) != 0x80) {
				return false;
			}
			int byte2 = utf8.data[i++] & 0xff;
			if ((byte2 & 0xc0) != 0x80) {
				return false;
			}
			int byte3 = utf8.data[i++] & 0xff;
			if ((byte3 & 0xc0) != 0x80) {
				return false;
			}
			// After F0 the second byte must be 90 or more to rule out overlong forms. After F4 it
			// must be 8F or less: F4 90 80 80 would be U+110000.
			if (byte0 == 0xf0 && byte1 < 0x90 || byte0 == 0xf4 && byte1 > 0x8f) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates a request on the transport; the method must be null or a valid token.
	 */
	public final OutgoingRequest buildRequest(String method, TargetUrl url, RequestPayload content) {
		HttpMethods transport = options;
		OutgoingRequest request = new OutgoingRequest(transport, null);
		if (extension != null) {
			// The listener sees the request before the method, URL and content are set.
			extension.initialize(request);
		}
		// This check runs after the listener, so a bad method still reaches the listener before
		// failing.
		Guards.Arg.checkArgument(method == null || HeaderTokens.isToken(method));
		request.method = method;
		// A null url or content leaves whatever the listener set.
		if (url != null) {
			request.url = Guards.Arg.checkNotNull(url);
		}
		if (content != null) {
			request.content = content;
		}
		return request;
	}

	public static interface TypedBuilder<T extends NumberedEnum> {}

	public static interface NumberedEnum {
		public int getNumber();
	}
}
