/*
 * Reports a fixed Version, built once from constant coordinate strings and shared by every
 * instance.
 */
package app.backup;

public final class JacksonCoreVersion implements Versioned {

	public static final Version VERSION = VersionUtils.versionOf("2.7.4", "com.fasterxml.jackson.core", "jackson-core");

	@Override
	public final Version version() {
		return VERSION;
	}

}
