/*
 * Builds three ordinal-indexed int arrays that translate CloudSync.TransferStatus,
 * CloudSync.Outcome and CloudSync.SyncResult.ResultCode constants into case numbers starting at 1.
 * All three are filled once by the static initializer when the class is first loaded. The shared
 * failure kinds get the same number in every array: network 1, server 2, internal 3, and, where
 * the enum has them, insufficient server space 4 and file too big 5.
 */
package app.backup;

// switch maps for the result enums of CloudSync
final class ErrorSwitchMap {
	/**
	 * Sized to the enum's constant count, so every ordinal is a valid index; constants not listed
	 * keep the default 0.
	 */
	static final int[] map = new int[CloudSync.TransferStatus.values().length];
	static final int[] requestErrorMap;
	static final int[] transferResultMap;

	static {
		// Each store sits in its own try, so a NoSuchFieldError for a constant missing from the
		// loaded enum leaves that slot at 0 instead of failing class initialization.
		try {
			map[CloudSync.TransferStatus.FAILED_NETWORK_ERROR.ordinal()] = 1;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[CloudSync.TransferStatus.FAILED_SERVER_ERROR.ordinal()] = 2;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[CloudSync.TransferStatus.FAILED_INTERNAL_ERROR.ordinal()] = 3;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[CloudSync.TransferStatus.FAILED_INSUFFICIENT_SERVER_SPACE.ordinal()] = 4;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			map[CloudSync.TransferStatus.FAILED_FILE_TOO_BIG.ordinal()] = 5;
		} catch(NoSuchFieldError ignore) {
		}
		requestErrorMap = new int[CloudSync.Outcome.values().length];
		try {
			requestErrorMap[CloudSync.Outcome.FAILED_NETWORK_ERROR.ordinal()] = 1;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			requestErrorMap[CloudSync.Outcome.FAILED_SERVER_ERROR.ordinal()] = 2;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			requestErrorMap[CloudSync.Outcome.FAILED_INTERNAL_ERROR.ordinal()] = 3;
		} catch(NoSuchFieldError ignore) {
		}
		// Only this array covers non-failure results as well: SUCCESS maps to 6 and
		// CANCELLED_BY_USER to 7.
		transferResultMap = new int[CloudSync.SyncResult.ResultCode.values().length];
		try {
			transferResultMap[CloudSync.SyncResult.ResultCode.FAILED_NETWORK_ERROR.ordinal()] = 1;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.SyncResult.ResultCode.FAILED_SERVER_ERROR.ordinal()] = 2;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.SyncResult.ResultCode.FAILED_INTERNAL_ERROR.ordinal()] = 3;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.SyncResult.ResultCode.FAILED_INSUFFICIENT_SERVER_SPACE.ordinal()] = 4;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.SyncResult.ResultCode.FAILED_FILE_TOO_BIG.ordinal()] = 5;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.SyncResult.ResultCode.SUCCESS.ordinal()] = 6;
		} catch(NoSuchFieldError ignore) {
		}
		try {
			transferResultMap[CloudSync.SyncResult.ResultCode.CANCELLED_BY_USER.ordinal()] = 7;
		} catch(NoSuchFieldError ignore) {
		}
	}
}
