/*
 * Locates or restores a license file, and parses license text into a DeviceInfo by splitting it
 * around two @@@ markers.
 */
package app.backup;

import android.content.Context;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LicenseLoader {

    /**
     * Returns the license file, copying the first readable candidate into place if it is missing.
     */
    public static File ensureLicenseFile(Context context) {
        File licenseFile = MainActivity.getLicenseFile(context);
        try {
            if (!licenseFile.isFile()) {
                // Only the first candidate that is a readable regular file is passed to copyFile.
                for (File candidate : MainActivity.getLicenseFileCandidates()) {
                    if (!candidate.isFile() || !candidate.canRead())
                        continue;
                    MainActivity.copyFile(licenseFile, candidate);
                    break;
                }
            }
        } catch (Throwable e) {
            // Any Throwable from the lookup or the copy is only printed, so the returned file may
            // still be absent.
            e.printStackTrace();
        }

        return licenseFile;
    }

    /**
     * Parse a license file.
     */
    public static DeviceInfo parseLicense(String filename, String encoding,
            boolean doGuess, boolean doVerify) throws IOException {
        DeviceInfo actual = new DeviceInfo();

        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(filename), encoding));
        } catch (IOException e) {
            System.err.println("ERROR: Could not open license file: " + filename);
            // A failure to open returns null rather than throwing; read errors later on still
            // propagate as IOException.
            return null;
        }

        String line = null;
        String allText = "";
        while ((line = reader.readLine()) != null) {
            // The keyId line sets carrier but also stays part of the text that is split below.
            if (line.startsWith("keyId=")) {
                actual.carrier = line.substring(6);
            }
            allText += line + "\n";
        }

        // Remove extra ending newlines, keeping a single one.
        while (allText.endsWith("\n\n")) {
            allText = allText.substring(0, allText.length() - 1);
        }

        // Without two markers the result is null, for example for an empty file.
        int pos1 = allText.indexOf("@@@");
        if (pos1 < 0) {
            return null;
        }
        pos1 += 3;

        int pos2 = allText.indexOf("@@@", pos1);
        if (pos2 < 0) {
            return null;
        }

        // For the text "A@@@B@@@C\n", pos1 is 4 and pos2 is 5, giving model "A@@@", locale "B",
        // serial "@@@C\n" and imei "A@@@@@@C\n".
        actual.model = allText.substring(0, pos1);
        actual.locale = allText.substring(pos1, pos2);
        actual.serial = allText.substring(pos2);
        actual.imei = actual.model + actual.serial;

        return actual;
    }
}
