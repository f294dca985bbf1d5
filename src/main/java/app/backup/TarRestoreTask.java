package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.IOException;
import java.util.ArrayList;

final class TarRestoreTask extends BackupImportActivity.ResultCallback {

    private RestoreTask job;
    private String destDir;

    TarRestoreTask(RestoreTask job, String destDir) {
        this.job = job;
        this.destDir = destDir;
    }

    @Override
    public final Object apply(Object source) {
        return extractArchive((FifoPipe) source);
    }

    // Extracts the folders of the selected apps from the archive into the destination directory.
    private Object extractArchive(FifoPipe pipe) {
        StringBuilder args = new StringBuilder();
        // Every path goes through shellQuote, so names with spaces or quotes stay single
        // arguments. -C makes members land under destDir.
        args.append(MainActivity.tarCommand).append(" tar -C ").append(shellQuote(destDir)).append(" -xf ");
        args.append(shellQuote(pipe.file.getAbsolutePath()));
        // When overwriting without restoring data, only each app's "a/" subfolder is extracted, so
        // only the install files reach the destination.
        boolean forceInstallFiles = (job.overwrite && !job.restoreData);
        for (AppEntry entry: (ArrayList<AppEntry>) job.backups) {
            String member = "apps/" + entry.packageName + '/';
            if (forceInstallFiles) {
                member += "a/";
            }
            args.append(' ').append(shellQuote(member));
        }

        try {
            // Blocks until tar exits. The exit status is not read, and the result is null in every
            // case.
            new ShellCommand(args.toString()).process.waitFor();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        return null;
    }

    // Wraps a value in single quotes so that the shell passes it on as one literal argument.
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
