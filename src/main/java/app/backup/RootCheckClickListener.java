/*
 * Runs when the root info dialog's positive button is pressed and tries to repair the su
 * executable's mode and ownership. It locates su with which and follows a symlink, then reads the
 * octal mode, uid and gid with stat. The partition holding su is remounted read-write for chown
 * 0:0 and chmod 06755, then remounted read-only, and the three values are read again. The
 * resulting dialog shows before and after values when the new ones are 6755, 0 and 0, and a
 * failure message otherwise.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.IOException;

final class RootCheckClickListener implements DialogInterface.OnClickListener {
    private RootInfoDialogTask parent;

    RootCheckClickListener(RootInfoDialogTask rootInfoDialogTask) {
        this.parent = rootInfoDialogTask;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // All six start null. Any value not read, because a command gave no line or an IOException
        // ended the block, is later replaced by the same placeholder string.
        String permissions = null;
        String owner = null;
        String group = null;
        String postPermissions = null;
        String postOwner = null;
        String postGroup = null;
        try {
            ShellCommand shellCommand = new ShellCommand(MainActivity.TOOL_PREFIX + " which \"" + ShellCommand.suPath + "\"");
            // Only the first output line is read, taken as the path of su.
            String suPath = shellCommand.delegate.getOutput().readLine();
            String linkTarget = ShellUtils.getLinkTarget(suPath);
            // For a symlink, the later stat, chown and chmod act on the link's target instead of
            // the link.
            if (linkTarget != null)
                suPath = linkTarget;
            shellCommand.delegate.close();
            Log.d(MainActivity.logTag(), "Path to \"su\" executable: \"" + suPath + "\"");

            String cmd1 = (new StringBuilder()).append(MainActivity.TOOL_PREFIX).append(" stat -c %a \"").append(suPath).append("\"").toString();
            String cmd2 = (new StringBuilder()).append(MainActivity.TOOL_PREFIX).append(" stat -c %u \"").append(suPath).append("\"").toString();
            String cmd3 = (new StringBuilder()).append(MainActivity.TOOL_PREFIX).append(" stat -c %g \"").append(suPath).append("\"").toString();

            // Joining with ";" runs all three stats in one shell, which prints mode, uid and gid
            // on three lines read back in that order. The same string is run again after the
            // change.
            String cliCommand = (new StringBuilder()).append(cmd1).append(" ; ").append(cmd2).append(" ; ").append(cmd3).toString();
            shellCommand = new ShellCommand(cliCommand);
            permissions = shellCommand.delegate.getOutput().readLine();
            owner = shellCommand.delegate.getOutput().readLine();
            group = shellCommand.delegate.getOutput().readLine();
            shellCommand.delegate.close();

            // 06755 adds setuid and setgid to rwxr-xr-x. stat %a then prints 6755 without the
            // leading zero, which is the form the result check compares against.
            String modCommand = (new StringBuilder()).append(MainActivity.TOOL_PREFIX).append(" chmod 06755 \"").append(suPath).append("\"").toString();
            String ownCommand = (new StringBuilder()).append(MainActivity.TOOL_PREFIX).append(" chown 0:0 \"").append(suPath).append("\"").toString();
            String sysRoot = BackupOps.getPartitionRoot(suPath);
            BackupOps.remountReadWrite(sysRoot);
            // chown runs before chmod because on Linux changing a file's owner clears its setuid
            // and setgid bits, which would undo the chmod.
            shellCommand = new ShellCommand((new StringBuilder()).append(ownCommand).append(" ; ").append(modCommand).toString());
            // This command's output is never read; success is judged only by the stat that
            // follows.
            shellCommand.delegate.close();
            // The partition is read-write only around the chown and chmod.
            BackupOps.remountReadOnly(sysRoot);
            shellCommand = new ShellCommand(cliCommand);
            postPermissions = shellCommand.delegate.getOutput().readLine();
            postOwner = shellCommand.delegate.getOutput().readLine();
            postGroup = shellCommand.delegate.getOutput().readLine();
            shellCommand.delegate.close();

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (permissions == null)
            permissions = this.parent.activity.activity.getString(2131165232);
        if (postPermissions == null) {
            postPermissions = this.parent.activity.activity.getString(2131165232);
        }
        if (owner == null) {
            owner = this.parent.activity.activity.getString(2131165232);
        }
        if (postOwner == null) {
            postOwner = this.parent.activity.activity.getString(2131165232);
        }
        if (group == null) {
            group = this.parent.activity.activity.getString(2131165232);
        }
        if (postGroup == null) {
            postGroup = this.parent.activity.activity.getString(2131165232);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.parent.activity.activity);
        // All three after-values must match exactly, so a placeholder in any of them fails. The
        // message shows owner:group [mode] twice, for example 0:2000 [755] before and 0:0 [6755]
        // after.
        if ("6755".equals(postPermissions) && "0".equals(postOwner) && "0".equals(postGroup)) {
            String oldPerms = (new StringBuilder()).append(owner).append(":").append(group).append(" [").append(permissions).append("]").toString();
            String newPerms = (new StringBuilder()).append(postOwner).append(":").append(postGroup).append(" [").append(postPermissions).append("]").toString();
            StringBuilder tiPro = new StringBuilder();
            tiPro.append(this.parent.activity.activity.getString(2131166143, oldPerms, newPerms));
            tiPro.append("\n\n");
            tiPro.append(this.parent.activity.activity.getString(2131165796));
            alertDialogBuilder.setMessage(tiPro.toString());
        } else {
            // The failure path shows a title and two message strings, without the values that were
            // read.
            alertDialogBuilder.setTitle(2131165298);
            StringBuilder tiPro = new StringBuilder();
            tiPro.append(this.parent.activity.activity.getString(2131166144));
            tiPro.append("\n\n");
            tiPro.append(this.parent.activity.activity.getString(2131166145));
            alertDialogBuilder.setMessage(tiPro.toString());
        }
        // With no listener, the neutral button only closes the dialog.
        alertDialogBuilder.setNeutralButton(2131165228, null);
        alertDialogBuilder.show();
    }
}
