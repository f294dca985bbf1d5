/*
 * Maps RemoteFolderError.Tag ordinals to switch case numbers 1 to 4. A tag missing at runtime
 * raises NoSuchFieldError, which is caught so its slot stays 0.
 */
package app.backup;

final class ErrorCodeSwitchMap {

	static final int[] tagMap = new int[ RemoteFolderError.Tag.values().length ];

	static {
		try {
			tagMap[ RemoteFolderError.Tag.LOOKUP_FAILED.ordinal() ] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			tagMap[ RemoteFolderError.Tag.PATH.ordinal() ] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			tagMap[ RemoteFolderError.Tag.TOO_MANY_SHARED_FOLDER_TARGETS.ordinal() ] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			tagMap[ RemoteFolderError.Tag.OTHER.ordinal() ] = 4;
		} catch (NoSuchFieldError e) {}
	}

}
