/*
 * Runs as a SafeRunnable's work step and either hands a zip to an external signer or installs it
 * directly. Both files live in mounted external storage. The output file, and when signing also
 * the input file, are stored on host.activity so its later code can find them. With signing, an
 * activity is started for the SIGN_FILE action with request code 80701. Otherwise the output is
 * installed through host.activity.helper and the activity finishes.
 */
package app.backup;

import android.content.Intent;

import java.io.File;

final class ZipSignTask extends SafeRunnable {
    private ActivityHolder host;
    private String inputName;
    private String outputName;
    private boolean signNeeded;

    ZipSignTask(ActivityHolder argHost,
            String argOutputName,
            boolean argSignNeeded,
            String argInputName) {
        host = argHost;
        outputName = argOutputName;
        signNeeded = argSignNeeded;
        inputName = argInputName;
    }

    @Override public final void doWork() {
        File parentPath = StorageUtils.getMountedExternalStorage();
        // Set before branching so both paths, and any later handling of the signer's result, use
        // the same output file.
        host.activity.outputFile = new File(parentPath, outputName);
        if (signNeeded) {
            // hand the file to the external zip signer; the result arrives in onActivityResult
            host.activity.inputFile = new File(parentPath, inputName);
            Intent intent = new Intent("kellinwood.zipsigner.action.SIGN_FILE");
            intent.putExtra("inputFile", host.activity.inputFile.getAbsolutePath());
            intent.putExtra("outputFile", host.activity.outputFile.getAbsolutePath());
            host.activity.startActivityForResult(intent, 80701);
        } else {
            host.activity.helper.install(true, host.activity.outputFile, host.activity.getApplicationContext());
            // The activity finishes straight after install is called, with no signing step.
            host.activity.finish();
        }
    }
}
