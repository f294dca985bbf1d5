package app.backup;

// switch maps for the result enums of CloudSync
final class ErrorSwitchMap {
	/**
	 * Each array is indexed by enum ordinal. Constants not listed keep 0, so callers must treat 0
	 * as having no case.
	 */
	static final int[] map = new int[CloudSync.BackupError.values().length];
	static final int[] requestErrorMap;
	static final int[] transferResultMap;

	static {
		// NoSuchFieldError is swallowed per entry. A constant absent from the enum at run time
		// leaves only its own slot at 0, and the rest still load.
		try {
			map[CloudSync.BackupError.FAILED_NETWORK_ERROR.ordinal()] = 1;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[CloudSync.BackupError.FAILED_SERVER_ERROR.ordinal()] = 2;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[CloudSync.BackupError.FAILED_INTERNAL_ERROR.ordinal()] = 3;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[CloudSync.BackupError.FAILED_INSUFFICIENT_SERVER_SPACE.ordinal()] = 4;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[CloudSync.BackupError.FAILED_FILE_TOO_BIG.ordinal()] = 5;
		} catch(NoSuchFieldError ignore) {
		}
		requestErrorMap = new int[CloudSync.RequestError.values().length];
		try {
			requestErrorMap[CloudSync.RequestError.FAILED_NETWORK_ERROR.ordinal()] = 1;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			requestErrorMap[CloudSync.RequestError.FAILED_SERVER_ERROR.ordinal()] = 2;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			requestErrorMap[CloudSync.RequestError.FAILED_INTERNAL_ERROR.ordinal()] = 3;
		} catch(NoSuchFieldError ignore) {
		}
		// Unlike the other two maps, this one also codes SUCCESS and CANCELLED_BY_USER. Codes 1 to
		// 3 mean the same failure kind in all three maps.
		transferResultMap = new int[CloudSync.UploadTask.Result.values().length];
		try {
			transferResultMap[CloudSync.UploadTask.Result.FAILED_NETWORK_ERROR.ordinal()] = 1;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.UploadTask.Result.FAILED_SERVER_ERROR.ordinal()] = 2;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.UploadTask.Result.FAILED_INTERNAL_ERROR.ordinal()] = 3;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.UploadTask.Result.FAILED_INSUFFICIENT_SERVER_SPACE.ordinal()] = 4;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.UploadTask.Result.FAILED_FILE_TOO_BIG.ordinal()] = 5;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.UploadTask.Result.SUCCESS.ordinal()] = 6;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.UploadTask.Result.CANCELLED_BY_USER.ordinal()] = 7;
		} catch(NoSuchFieldError ignore) {
		}
	}
}
