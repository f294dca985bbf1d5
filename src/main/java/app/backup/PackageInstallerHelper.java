/*
 * Installs an APK through the platform's session-based package installer;
 * installApkWithPackageInstaller is the only entry point. The session write is sized by the file
 * length. An IOException from opening the file, creating the session or writing to it goes to the
 * caller.
 */
package app.backup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PackageInstallerHelper extends BaseMaintenance {
	private static final String TAG = PackageInstallerHelper.class.getName();

	/**
	 * Streams the APK into a new full-install session and commits it. The install result is sent
	 * to InstallResultActivity through the PendingIntent.
	 */
	public static void installApkWithPackageInstaller(File apk) throws IOException {
		final Context app = AppContext.appContext;
		final PackageInstaller installer = app.getPackageManager().getPackageInstaller();
		final InputStream in = app.getContentResolver().openInputStream(Uri.fromFile(apk));
		final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
				PackageInstaller.SessionParams.MODE_FULL_INSTALL
		);
		final int session = installer.createSession(params);
		final PackageInstaller.Session session2 = installer.openSession(session);
		// The entry is named package and written from offset 0, with the file's length as its
		// declared size, so the installer expects exactly that many bytes.
		final OutputStream out = session2.openWrite("package", 0, apk.length());

		ShellUtils.copyStreamAndClose(in, out);

		Intent intent = new Intent(app, InstallResultActivity.class)
				.setAction(InstallResultActivity.INSTALL_ACTION);
		PendingIntent i2 = PendingIntent.getActivity(app, 0, intent, 0);
		IntentSender intentSender = i2.getIntentSender();

		// commit hands the session to the installer and returns without waiting; close only
		// releases this handle, and the result arrives later through the IntentSender.
		session2.commit(intentSender);
		session2.close();
	}
}
