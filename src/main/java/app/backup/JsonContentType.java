/*
 * Builds, once at class load, the content-type string application/json with a charset parameter
 * set to the name of UTF-8.
 */
package app.backup;

import java.nio.charset.Charset;

public final class JsonContentType {
	public static final String JSON_CONTENT_TYPE;

	static {
		MediaTypeBuilder builder = new MediaTypeBuilder("application/json");
		Charset charset = Charsets.UTF_8;
		builder.addParameter("charset", charset == null ? null : charset.name());
		JSON_CONTENT_TYPE = builder.build();
	}

}
