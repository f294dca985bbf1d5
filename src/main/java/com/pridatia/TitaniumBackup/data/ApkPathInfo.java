/*
 * Holds an APK file together with its private and SD-card flags and its MD5 text, all in final
 * fields set once by the constructor.
 */
package com.pridatia.TitaniumBackup.data;

import java.io.File;

public final class ApkPathInfo {
	public final File apk;
	public final boolean isPrivate;
	public final boolean isOnSdCard;
	public final String md5sum;
	public ApkPathInfo(final File _apk, final boolean _isPrivate, final boolean _isOnSdCard, final String _md5sum) {
		apk = _apk;
		isPrivate = _isPrivate;
		isOnSdCard = _isOnSdCard;
		md5sum = _md5sum;
	}
}
