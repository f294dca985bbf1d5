/*
 * Stores profiles on disk and in preferences. Each app's profiles sit under
 * <dataDir>/.data_profiles, one folder per profile, next to a .current link whose target names the
 * app's active profile; the live data stays in the data dir itself. switchProfile swaps the live
 * files with a profile folder. The global current profile is kept in the DataProfilesCache
 * preferences, separate from each app's link.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class ProfileUtils {

    private static final String logTag = ProfileUtils.class.getName();
    

    public static String getCurrentProfile(Context context) {
        SharedPreferences sp = context.getSharedPreferences("DataProfilesCache", 0);
        // This is null when no profile has been chosen or when refreshAdapter has cleared it.
        String str = sp.getString("currentProfile", null);
        return str;
    }

    public static String readCurrentProfile(String packageName) {
        // The per-app current profile is the .current link target. It is returned only when a
        // folder of that name also exists under .data_profiles; otherwise the method returns null.
        String path = AppEntry.getDataDirByName(packageName) + "/.data_profiles" + "/.current";
        String currentProfile = ShellUtils.getLinkTarget(path);
        if (ShellUtils.pathExists(AppEntry.getDataDirByName(packageName) + "/.data_profiles" + "/" + currentProfile)) {
            return currentProfile;
        }
        return null;
    }

    public static String getProfilesDir(AppEntry appentry) {
        return AppEntry.getDataDirByName(appentry.packageName)+"/.data_profiles";
    }

    public static void setCurrentProfile(String profile, Context context) {
        SharedPreferences sp = context.getSharedPreferences("DataProfilesCache", 0);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putString("currentProfile", profile);
        editor.commit();
    }
    
    public static void saveToProfile(AppEntry appentry, String profile) {
        // Only the folders and the link are made, and no files move. The live data becomes this
        // profile's content and is moved into its folder the next time switchProfile switches away
        // from it.
        ShellUtils.makeDirectory(AppEntry.getDataDirByName(appentry.packageName)+"/.data_profiles");
        ShellUtils.makeDirectory(AppEntry.getDataDirByName(appentry.packageName)+"/.data_profiles" + "/" + profile);
        ShellUtils.createLink(profile, AppEntry.getDataDirByName(appentry.packageName)+"/.data_profiles" + "/.current", false);
    }
    
    public static boolean isSwitchAllowed() {
        // Switching is blocked when either MainActivity flag is set or when StorageUtils reports
        // the data dir as linked.
        return !MainActivity.switchingBlocked && !MainActivity.switchingDisabled && !StorageUtils.isDataDirLinked();
    }
	
    public static boolean switchProfile(String packageName, String profileToSelect) {
        Log.i(logTag, "Will switch \"" + packageName + "\" to data profile: \"" + profileToSelect + "\"");
        
        // Returns false for an app without a valid current profile, and returns true at once when
        // the app is already on the target.
        String currentProfile = readCurrentProfile(packageName);
        if (currentProfile == null)
            return false;
        
        if (profileToSelect.equals(currentProfile))
            return true;
        
        String profilesDir = AppEntry.getDataDirByName(packageName) + "/.data_profiles";
        String currentProfileDir = profilesDir + "/" + currentProfile;
        String profileToSelectDir = profilesDir + "/" + profileToSelect;
        
        // The target folder is created if it is missing, so a profile never saved for this app
        // starts empty. Its listing must succeed before anything is changed.
        ShellUtils.makeDirectory(profileToSelectDir);
        
        ArrayList profileNames = new ArrayList();
        if (ShellUtils.listEntries(profileNames, profileToSelectDir, true) != 0)
            return false;
        
        // The app is stopped before its files are moved.
        ProcessManager.killApp(new LabeledText(packageName));
        
        String dataDir = AppEntry.getDataDirByName(packageName);
        ArrayList currentNames = new ArrayList();
        if (ShellUtils.listEntries(currentNames, dataDir, true) != 0)
            return false;

        // The .current link is removed before the moves and is created again, pointing at the new
        // profile, once they finish.
        ShellUtils.removePaths(Arrays.asList(new String[] { AppEntry.getDataDirByName(packageName) + "/.data_profiles" + "/" + ".current" }));
        // Outbound move
        for(Iterator i=currentNames.iterator(); i.hasNext();) {
            // Example: switching from "home" to "work" moves dataDir/databases to
            // .data_profiles/home/databases, then moves .data_profiles/work/databases back to
            // dataDir/databases.
            String fileToMove = (String)i.next();
            // These files must not be moved
            if (!fileToMove.equals(StoragePaths.libDirName) && !fileToMove.equals(".data_profiles")) {
                ShellUtils.moveFile(dataDir + "/" + fileToMove, currentProfileDir + "/");
            }
        }

        // Return move
        for(Iterator i=profileNames.iterator() ; i.hasNext();) {
            String fileToMove = (String)i.next();
            ShellUtils.moveFile(profileToSelectDir + "/" + fileToMove, dataDir + "/");
        }
        
        ShellUtils.createLink(profileToSelect, AppEntry.getDataDirByName(packageName) + "/.data_profiles" + "/.current", false);
        
        return true;
    }
    
    public static ArrayList<String> listProfileNames() {
        ArrayList<String> ret = new ArrayList<String>();
        try {
            // Scans the main data path and each expanded user path.
            List<String> mountPoints = new ArrayList<String>();
            mountPoints.add(StoragePaths.dataPath);
            // add expanded mount points for users
            String[] users = StorageUtils.getExpandedUserPaths();
            for (String user : users) {
                mountPoints.add(user);
            }
            // get data_profile folders in each mount point
            for (String mp : mountPoints) {
                ShellCommand sus;
                // The mindepth and maxdepth of 2 make find list only
                // <mount>/<package>/.data_profiles. stdout is read to the end before waitFor.
                BufferedReader stdout = (sus = new ShellCommand(MainActivity.shellToolPath + " find \"" + mp + "\" -type d -name \".data_profiles\" -mindepth 2 -maxdepth 2")).process.getReader();
                while (true) {
                    String line = stdout.readLine();
                    if (line == null) break;
                    if (line.endsWith("/.data_profiles")) {
                        // Example: "/m/com.example.app/.data_profiles" loses its suffix to become
                        // "/m/com.example.app", and the text after the last '/' gives
                        // "com.example.app". A package under several mount points is added once
                        // per mount point.
                        line = line.substring(0, line.length() - "/.data_profiles".length());
                        int i = line.lastIndexOf('/');
                        if (i == -1)
                            continue;
                        String packageName = line.substring(i + 1);
                        ret.add(packageName);
                    }
                }
                sus.process.waitFor();
            }
        } catch (IOException e) {
            // On an error, the names gathered so far are returned.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    public static void deleteProfile(String packageName, String profile) {
        String path = AppEntry.getDataDirByName(packageName)+"/.data_profiles" + "/" + profile;
        ShellUtils.deleteTree(path);
    }
    
    public static void clearProfiles(AppEntry appentry) {
        // Removes every profile of the app and its .current link, and leaves only the live data.
        String path = AppEntry.getDataDirByName(appentry.packageName)+"/.data_profiles";
        ShellUtils.deleteTree(path);
    }
    
    public static boolean hasProfiles(String packageName) {
        String path = AppEntry.getDataDirByName(packageName)+"/.data_profiles";
        // True when the app's .data_profiles folder exists, even if it holds no profile.
        return ShellUtils.pathExists(path);
    }
    
    public static HashSet allProfileNames() {
        // Collects the folder names under every app's .data_profiles into one set, which drops
        // duplicates shared by several apps.
        HashSet ret = new HashSet();
        ArrayList backupProfiles = listProfileNames();
        Iterator i = backupProfiles.iterator();
        do {
            if (!i.hasNext())
                break;
            String packageName = (String)i.next();
            HashSet backupNames = listProfilesIn(packageName);
            Iterator k = backupNames.iterator();
            while(k.hasNext()) {
                String profileName = (String)k.next();
                ret.add(profileName);
            }
        } while (true);
        return ret;
    }
    
    public static HashSet<String> listProfilesIn(String packageName) {
        HashSet result = new HashSet();
        // The listEntries status is ignored, so a failed listing gives whatever was collected,
        // possibly an empty set.
        ShellUtils.listEntries(result, AppEntry.getDataDirByName(packageName)+"/.data_profiles", false);
        return result;
    }
}
