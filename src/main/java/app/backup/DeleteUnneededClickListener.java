/*
 * On confirmation, deletes the listed paths and reboots: the partitions holding them are remounted
 * read-write, the paths are removed, the partitions are remounted read-only, then the device
 * restarts.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

final class DeleteUnneededClickListener implements DialogInterface.OnClickListener {

	private ArrayList files;
	private Context context;

	DeleteUnneededClickListener(final ArrayList duplicates, final Context context) {
		files = duplicates;
		this.context = context;
	}

	public final void onClick(final DialogInterface dialog, final int which) {

		final HashSet<String> mountPoints = BackupOps.getSystemPartitions(files);

		{
			// Undone right after removal, so the partitions stay writable only for the deletion.
			BackupOps.remountAllReadWrite(mountPoints);
		}

		ShellUtils.removePaths(files);

		{
			BackupOps.remountAllReadOnly(mountPoints);
		}

		ShellUtils.reboot(context, false);
	}
}
