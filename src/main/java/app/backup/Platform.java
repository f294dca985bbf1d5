/*
 * Holds the running JVM's line separator, read once when the class loads.
 */
package app.backup;

public final class Platform {
	private Platform() {/**/}

	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
