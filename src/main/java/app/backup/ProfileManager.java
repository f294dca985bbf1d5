/*
 * Keeps the list of data profile names and switches apps between them. Names are stored as
 * "profile.<name>" keys in the DataProfilesCache preferences, and the chosen profile is stored
 * under "currentProfile". refreshAdapter rebuilds the chooser from that cache, and selectProfile
 * uses ProfileUtils to move each app's files to the chosen profile. The confirm methods check
 * preconditions, then open a dialog whose listener does the save or the clear. The adapter and
 * dialog fields must be set before refreshAdapter or a row click uses them.
 */
package app.backup;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;

import com.pridatia.TitaniumBackup.MyDataProfileWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public final class ProfileManager {

    private static final String logTag = ProfileManager.class.getName();
    
    /**
     * Returns the cached names in sorted order, since a TreeSet orders them. Keys without the
     * "profile." prefix, such as currentProfile, are skipped. Example: the key "profile.work"
     * gives "work".
     */
    public static TreeSet getProfileNames(Context context) {
        TreeSet ret = new TreeSet();
        SharedPreferences sp = context.getSharedPreferences("DataProfilesCache", 0);
        Iterator i = sp.getAll().keySet().iterator();
        while(i.hasNext()) {
            String key = (String)i.next();
            if(key.startsWith("profile."))
                ret.add(key.substring("profile.".length()));
        }
        return ret;
    }

    public static void selectProfile(String profile, Context context) {
        // Every app with a .data_profiles folder is switched. nok counts the apps that
        // switchProfile accepted, which includes apps already on this profile. The profile becomes
        // current even when the count is 0.
        ArrayList names = ProfileUtils.listProfileNames();
        int nok=0;
        Iterator i = names.iterator();
        while(i.hasNext()) {
            String name = (String)i.next();
            if(ProfileUtils.switchProfile(name, profile)) nok++;
        }
        ProfileUtils.setCurrentProfile(profile, context);
        ToastHelper.showToast(context.getString(R.string.profile_switch_toast, profile, Integer.valueOf(nok)), 1);
        // The home screen widgets are redrawn so they show the new current profile.
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        MyDataProfileWidget.updateWidgets(context, awm, awm.getAppWidgetIds(new ComponentName(context, MyDataProfileWidget.class)));
    }
    
    public static void confirmSaveToProfile(AppEntry app, Runnable runWhenDone, Context context) {
        // The checks run in this order, each with its own toast: switching allowed, license
        // initialized (with a 50 ms vibration), then a current profile set.
        if (!ProfileUtils.isSwitchAllowed()) {
            ToastHelper.showToast(ToastHelper.appContext.getString(R.string.data_profiles_cannot_switch), 0);
            return;
        }
        if (!LicenseChecker.isInitialized()) {
            ((Vibrator)context.getSystemService("vibrator")).vibrate(50L);
            ToastHelper.showToast(ToastHelper.appContext.getString(R.string.premium_no), 0);
            return;
        }

        String currentProfile = ProfileUtils.getCurrentProfile(context);
        if (currentProfile == null) {
            ToastHelper.showToast(ToastHelper.appContext.getString(R.string.save_to_profile_no_current), 1);
            return;
        }
        
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.save_to_profile);
        b.setMessage(context.getString(R.string.save_to_profile_message, currentProfile));
        b.setPositiveButton(R.string.butOK, new SaveToProfileConfirmListener(app, currentProfile, context, runWhenDone));
        b.setNegativeButton(R.string.cancel, null);
        b.show();
    }
    
    public static void confirmResetProfiles(AppEntry app, Runnable runWhenDone, Context context) {
        // Unlike confirmSaveToProfile, this reads the app's own .current link on disk, not the
        // cached global profile.
        String currentProfile = ProfileUtils.readCurrentProfile(app.packageName);
        if (currentProfile == null) {
            ToastHelper.showToast(context.getString(R.string.clear_profiles_no_current, app.label), 1);
            return;
        }
        
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.clear_profiles);
        b.setMessage(context.getString(R.string.clear_profiles_message, currentProfile));
        b.setPositiveButton(R.string.butOK, new ClearProfilesConfirmListener(app, context, runWhenDone));
        b.setNegativeButton(R.string.cancel, null);
        b.show();
    }
    
    /**
     * Identity markers for the two action rows; the adapter and the click listener compare items
     * to them with ==.
     */
    final Object refreshMarker = new Object();
    final Object newProfileMarker = new Object();
    public ProfileListAdapter adapter;
    public AlertDialog dialog;
    
    public final void refreshAdapter(Runnable runWhenDone, Context context) {
        Set names = ProfileManager.getProfileNames(context);
        adapter.clear();
        adapter.add(refreshMarker);
        adapter.add(newProfileMarker);
        Iterator i = names.iterator();
        while (i.hasNext()) {
            String name = (String)i.next();
            adapter.add(name);
        }
        // If the current profile is no longer among the cached names, it is cleared and the
        // widgets are updated. runWhenDone runs only in that case.
        String currentProfile = ProfileUtils.getCurrentProfile(context);
        if (currentProfile != null && !names.contains(currentProfile)) {
            ProfileUtils.setCurrentProfile(null, context);
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            MyDataProfileWidget.updateWidgets(context, awm, awm.getAppWidgetIds(new ComponentName(context, MyDataProfileWidget.class)));
            runWhenDone.run();
        }
    }
}
