package app.backup;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/** Batch: moves each app's data directory to the apps2sd partition behind a link, or back. */
final class MoveDataTask extends BatchItemTask {
	private final boolean toSdCard;

	MoveDataTask(ProgressDisplay progress, Context context, Runnable onCancel, ArrayList apps, CancelFlag cancelFlag, boolean toSdCard, Runnable onDone) {
		super(apps, cancelFlag, progress, context, onCancel, onDone, R.string.moving_data);
		this.toSdCard = toSdCard;
	}

	@Override
	boolean process(AppEntry app) throws Exception {
		File dataDir = new File(StoragePaths.dataPath + app.packageName);
		String linkedTo = ShellUtils.getLinkTarget(dataDir.getAbsolutePath());
		if (toSdCard && linkedTo == null) {
			String extDir = StorageUtils.getApps2SdPath();
			String target = BackupOps.findData2SdDirectory(extDir);
			if (target == null) {
				target = BackupOps.getData2SdPath(extDir);
				ShellUtils.makeDirectory(target);
			}
			BackupActionDialog.copyBackupToStorage(app, target, dataDir, extDir);
		} else if (!toSdCard && linkedTo != null) {
			BackupActionDialog.moveBackupFile(app, new File(linkedTo), dataDir);
		}
		return true;
	}
}
