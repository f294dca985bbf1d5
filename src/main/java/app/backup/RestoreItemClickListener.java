/*
 * Handles a tap on a backup entry in the restore list. It scans the backup folder for system, data
 * and secure archives, works out how the data archive can be read, and hands the result to a
 * BackupScanner thread while a progress dialog shows. A missing data archive, or an image that
 * neither mounts nor lists as yaffs2, ends with an error dialog instead. The chosen ProgressStage
 * inside the BackupTarget marks which of these cases applies.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;

final class RestoreItemClickListener implements AdapterView.OnItemClickListener {

    final AppLabelResolver owner;
    private InflatingArrayAdapter adapter;

    RestoreItemClickListener(final AppLabelResolver owner, final InflatingArrayAdapter adapter) {
        this.owner = owner;
        this.adapter = adapter;
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need to access the data
     * associated with the selected item.
     *
     * @param adapterView The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {

        final AppLabelResolver.BackupItem backupItem = (AppLabelResolver.BackupItem) adapter.getItem(position);
        final File backupDirectory = new File(backupItem.dir, backupItem.name);
        final String[] backupContent = ShellUtils.listFiles(backupDirectory, true);

        File applicationCollectionPath = null;
        File dataCollectionPath = null;
        File securePath = null;
        boolean containsImage = false;
        boolean containsDup = false;

        // Later matches overwrite earlier ones, so the last listed file wins in each category; for
        // example "data.ext4.tar" sets the data path, while "data.img" also sets containsImage.
        for (final String entry : backupContent) {
            if (entry.endsWith(".tar") || entry.endsWith(".dup") || entry.endsWith(".win") || entry.endsWith(".win000")) {
                if (entry.startsWith("system.")) {
                    applicationCollectionPath = new File(backupDirectory, entry);
                } else if (entry.startsWith("data.")) {
                    dataCollectionPath = new File(backupDirectory, entry);
                    // A .dup data archive later selects the LIST_FILE stage for CWM backups.
                    if (entry.endsWith(".dup")) {
                        containsDup = true;
                    }
                } else if (entry.startsWith(".android_secure.") || entry.startsWith("and-sec.")) {
                    securePath = new File(backupDirectory, entry);
                }
            } else if (entry.startsWith("data.") && entry.endsWith(".img")) {
                dataCollectionPath = new File(backupDirectory, entry);
                containsImage = true;
            }
        }

        // Without a data archive nothing can be restored, so an error dialog is shown and the
        // method returns before any scratch directory is made.
        if (dataCollectionPath == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(owner);
            builder.setTitle(R.string.section_backup);
            switch (backupItem.type) {
                case CWM: {
                    builder.setMessage(owner.getString(R.string.error_data_tar_not_found));
                    break;
                }
                case TWRP: {
                    builder.setMessage(owner.getString(R.string.error_secure_tar_not_found));
                    break;
                }
                default: {
                    // Only CWM and TWRP backups are handled; any other type aborts with an
                    // unchecked exception.
                    throw new RuntimeException();
                }
            }

            builder.setNeutralButton(R.string.ok, null);
            builder.show();
            return;
        }

        File mountPoint = null;

        // If the data image can't be mounted, check whether it holds a yaffs2 filesystem.
        ArrayList<String> imageContents = null;

        // Scratch directory beside the data path with a "._cwm_restore" suffix; it is created even
        // when no image needs mounting, and it is always passed to the scanner.
        final File temporaryMount = new File(StoragePaths.dataPath + "._cwm_restore");
        ShellUtils.makeDirectory(temporaryMount.getAbsolutePath());


        int progress;
        if (containsImage) {
            // A non-null mount point means the image mounted and can be read in place, which
            // selects the FIND stage.
            mountPoint = owner.mountImage(temporaryMount, StoragePaths.dataDirectoryPathRelative, dataCollectionPath);
            if (mountPoint != null) {
                progress = AppLabelResolver.ProgressStage.FIND;
            } else {
                // Otherwise the image is listed as a yaffs2 filesystem; a null list means it is
                // not one.
                imageContents = ChmodHelper.listFiles(dataCollectionPath, owner);
                final boolean yaffs = imageContents != null;
                Log.i(AppLabelResolver.TAG, "Does the .img file contain a yaffs2 filesystem? => " + yaffs);
                if (!yaffs) {
                    // The scratch directory is removed before reporting failure because no scanner
                    // will run to use it.
                    ShellUtils.deleteTree(temporaryMount.getAbsolutePath());
                    final AlertDialog.Builder builder = new AlertDialog.Builder(owner);
                    builder.setTitle(R.string.section_backup);
                    builder.setMessage(owner.getString(R.string.error_mount_failed) + "\n\n" + owner.getString(R.string.error_mount_failed_5, "5"));
                    builder.setNeutralButton(R.string.ok, null);
                    builder.show();
                    return;
                }
                progress = AppLabelResolver.ProgressStage.SELECTED;
            }
        } else {
            switch (backupItem.type) {
                case CWM: {
                    // CWM archives use LIST_FILE when the data archive is .dup and ARCHIVE
                    // otherwise, while TWRP always uses ARCHIVE_COMPRESSED.
                    progress = containsDup ? AppLabelResolver.ProgressStage.LIST_FILE : AppLabelResolver.ProgressStage.ARCHIVE;
                    break;
                }
                case TWRP: {
                    progress = AppLabelResolver.ProgressStage.ARCHIVE_COMPRESSED;
                    break;
                }
                default: {
                    throw new RuntimeException();
                }
            }
        }

        // The system and secure paths stay null when the backup lacks those archives; the data
        // path is always set by this point.
        final AppLabelResolver.BackupTarget backupTarget = new AppLabelResolver.BackupTarget(progress, applicationCollectionPath, dataCollectionPath, securePath);

        // The user cannot dismiss this dialog; it is passed to the scanner together with the other
        // results.
        final ProgressDialog busyDialog = new NonCancelableProgressDialog(owner);
        busyDialog.setTitle(owner.getString(R.string.please_wait));
        switch (backupItem.type) {
            case CWM: {
                busyDialog.setMessage(owner.getString(R.string.restoring_user_applications));
                break;
            }
            case TWRP: {
                busyDialog.setMessage(owner.getString(R.string.restoring_system_applications));
                break;
            }
            default: {
                throw new RuntimeException();
            }
        }

        busyDialog.show();
        // imageContents is non-null only in the yaffs2 case and mountPoint only when mounting
        // succeeded, so at most one of them is set.
        new BackupScanner(this, backupTarget, temporaryMount, imageContents, mountPoint, busyDialog).start();
    }
}
