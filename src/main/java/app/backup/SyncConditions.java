/*
 * Decides whether a sync may run by checking the charger state and the active network against the
 * user's preferences, and launches scheduled actions. getChargerType reads the sticky battery
 * broadcast and getNetworkType classifies the active connection. getSyncNetworkType turns a
 * disallowed network into 0. checkConditionsAndRun combines these checks, optionally holding a
 * Wi-Fi lock while it waits for Wi-Fi to connect. startScheduledTask unpacks a Bundle into an
 * AppActionTask and submits it to BackgroundTaskService.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;

public final class SyncConditions {

    /**
     * Ordered from strictest to loosest: AC only, AC or USB, or any power source including
     * battery.
     */
    public enum PowerCondition {
        AC,
        AC_OR_USB,
        AC_OR_USB_OR_BATTERY,
    }

    /**
     * Codes start at 1, so 0 is free for getSyncNetworkType to use as "not allowed".
     */
    static final class NetworkType {
        public static final int WIFI = 1;
        public static final int MOBILE_3G = 2;
        public static final int MOBILE_3G_ROAMING = 3;
        public static final int MOBILE_4G = 4;
        public static final int MOBILE_4G_ROAMING = 5;
        public static final int WIMAX = 6;
        public static final int WIMAX_ROAMING = 7;
        public static final int ETHERNET = 8;

        public static final int UNKNOWN_NETWORK = 9;
        public static final int DISCONNECTED = 10;
        private static final int[] values = {
            WIFI,
            MOBILE_3G,
            MOBILE_3G_ROAMING,
            MOBILE_4G,
            MOBILE_4G_ROAMING,
            WIMAX,
            WIMAX_ROAMING,
            ETHERNET,

            UNKNOWN_NETWORK,
            DISCONNECTED
        };

        /**
         * Returns a copy, so callers cannot change the shared table.
         */
        public static int[] values() {
            return values.clone();
        }

        protected NetworkType() {
        }
    }

    public static final class ChargerType {
        public static final int AC = 1;
        public static final int USB = 2;
        public static final int NONE = 3;
        private static final int[] values = {
            AC,
            USB,
            NONE
        };

        public static int[] values() {
            return values.clone();
        }

        protected ChargerType() {
        }
    }

    static final String TAG = SyncConditions.class.getName();

    /**
     * @return an integer representing the current charging status
     */
    public static int getChargerType(Context context) {
        /*
         * Determine the current state of the charger.
         * See the documentation for BatteryManager and the sticky broadcast
         * ACTION_BATTERY_CHANGED for details of how this works.
         */
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent batteryStatus0 = context.registerReceiver(null, ifilter);

        // Paranoia.
        if (!batteryStatus0.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            throw new RuntimeException();
        }

        Intent batteryStatus = batteryStatus0;
        // A missing extra defaults to 0, which matches no plug type and so counts as NONE.
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            Log.i(TAG, "Charger is connected (AC).");
            return ChargerType.AC;
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            Log.i(TAG, "Charger is connected (USB).");
            return ChargerType.USB;
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            // Wireless charging is reported as USB, so a power condition that allows USB also
            // allows wireless charging.
            Log.i(TAG, "Charger is connected (Wireless).");
            return ChargerType.USB;
        } else {  // Not plugged.
            Log.i(TAG, "Charger is disconnected.");
            return ChargerType.NONE;
        }
    }

    /**
     * A null or unconnected network is DISCONNECTED; any other connection maps to exactly one
     * NetworkType code.
     */
    private static int getNetworkType(NetworkInfo activeNetwork) {
        if (activeNetwork != null && activeNetwork.isConnected()) {
            final int networkType = activeNetwork.getType();
            final int networkSubtype = activeNetwork.getSubtype();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                Log.i(TAG, "Connectivity state: CONNECTED (WIFI)");
                return NetworkType.WIFI;
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                // Only LTE counts as 4G; every other mobile subtype is treated as 3G.
                boolean is4G = (networkSubtype == TelephonyManager.NETWORK_TYPE_LTE);
                if (activeNetwork.isRoaming()) {
                    Log.i(TAG, "Connectivity state: CONNECTED (" + (is4G ? "4G" : "3G") + " ROAMING)");
                    if (is4G) {
                        return NetworkType.MOBILE_4G_ROAMING;
                    } else {
                        return NetworkType.MOBILE_3G_ROAMING;
                    }
                } else {
                    Log.i(TAG, "Connectivity state: CONNECTED (" + (is4G ? "4G" : "3G") + ")");
                    if (is4G) {
                        return NetworkType.MOBILE_4G;
                    } else {
                        return NetworkType.MOBILE_3G;
                    }
                }
            } else if (networkType == 6) {  // WiMAX - API Level 8.
                if (activeNetwork.isRoaming()) {
                    Log.i(TAG, "Connectivity state: CONNECTED (WiMAX ROAMING)");
                    return NetworkType.WIMAX_ROAMING;
                } else {
                    Log.i(TAG, "Connectivity state: CONNECTED (WiMAX)");
                    return NetworkType.WIMAX;
                }
            } else if (networkType == 9) {  // Ethernet - API Level 13.
                Log.i(TAG, "Connectivity state: CONNECTED (ETHERNET)");
                return NetworkType.ETHERNET;
            } else {
                Log.i(TAG, "Connectivity state: CONNECTED (Unknown)");
                return NetworkType.UNKNOWN_NETWORK;
            }
        } else {
            Log.i(TAG, "Connectivity state: DISCONNECTED");
            return NetworkType.DISCONNECTED;
        }
    }

    /**
     * Runs onAllowed if the power and connectivity states allow syncing, onDenied otherwise.
     */
    static void checkConditionsAndRun(Runnable onAllowed, Runnable onDenied, Context context,
            SharedPreferences preferences) {
        // The "syncOnPowerTypes" preference must hold a PowerCondition name, because valueOf
        // throws on any other text.
        Context appContext = context.getApplicationContext();
        int chargerType = getChargerType(appContext);
        PowerCondition minimumPowerState = PowerCondition.valueOf(
                PreferenceManager.getDefaultSharedPreferences(appContext).getString("syncOnPowerTypes", null));
        // A power failure denies the sync before the network is checked or any Wi-Fi lock is
        // taken.
        if (!isSyncAllowed(chargerType, minimumPowerState)) {
            Log.i(TAG, "Power state is inadequate.");
            onDenied.run();
            return;
        }
        Log.i(TAG, "Power state is adequate.");

        WifiManager.WifiLock wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(HttpServerService.getWifiLockType(), "MyWifiLock");
        // Waiting for Wi-Fi only happens when Wi-Fi is switched on in system settings and syncing
        // on Wi-Fi is allowed.
        if (isWifiEnabledInSettings(context) && preferences.getBoolean("syncOnWifi", false)) {
            Log.i(TAG, "Let's give Wi-Fi a chance to connect...");
            wifiLock.acquire();
            boolean connected = false;
            // The preference is in seconds. For example, 10 gives 10000 ms, which is at most 40
            // polls of 250 ms each.
            int timeoutMs = PrefUtils.getWifiConnectTimeout(preferences) * 1000;
            int waitedMs = 0;
            // Poll every 250 ms until Wi-Fi connects or the wait time runs out.
            while (true) {
                if (getSyncNetworkType(context.getApplicationContext()) == NetworkType.WIFI) {
                    Log.i(TAG, "OK, Wi-Fi is connected (after " + waitedMs + " ms).");
                    connected = true;
                } else if (waitedMs < timeoutMs) {
                    ShellUtils.sleepMillis(250);
                    waitedMs += 250;
                    continue;
                }
                if (!connected) {
                    Log.i(TAG, "Wi-Fi did not connect (after " + timeoutMs + " ms).");
                    wifiLock.release();
                }
                break;
            }
        }

        try {
            // Checks the network again. Any allowed network passes, so an allowed mobile link can
            // still succeed after the Wi-Fi wait times out.
            if (getSyncNetworkType(context.getApplicationContext()) != 0) {
                Log.i(TAG, "Connectivity state is adequate.");
                onAllowed.run();
            } else {
                Log.i(TAG, "Connectivity state is inadequate.");
                onDenied.run();
            }
        } finally {
            // The lock stays held while onAllowed runs and is released here even if a callback
            // throws.
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Each optional extra is read only when the bundle is non-null and holds the key. The defaults
     * are null for the filters, package and widget, "" for the hash and DO_NOTHING for the finish
     * action.
     */
    public static void startScheduledTask(
            String action_name, Bundle variables,
            boolean showProgress, Runnable onFinished,
            Handler _handler, Context context, PowerManager.WakeLock wakeLock) {
        final Long filterByLabel;
        if (variables != null
                && variables.containsKey("com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_LABEL")) {
            filterByLabel = Long.valueOf(variables.getLong("com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_LABEL"));
        } else {
            filterByLabel = null;
        }

        final Long filterByFilter;
        if (variables != null
                && variables.containsKey("com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_FILTER")) {
            filterByFilter = Long.valueOf(variables.getLong("com.example.intent.extra.KEY_SCHEDULE_FILTER_BY_FILTER"));
        } else {
            filterByFilter = null;
        }

        String packageName = null;
        if (variables != null
                && variables.containsKey("com.example.intent.extra.SCHEDULE_PACKAGE_NAME")) {
            packageName = variables.getString("com.example.intent.extra.SCHEDULE_PACKAGE_NAME");
        }

        String passwordHash = "";
        if (variables != null
                && variables.containsKey("com.example.intent.extra.SCHEDULE_PASSWORD_HASH")) {
            passwordHash = variables.getString("com.example.intent.extra.SCHEDULE_PASSWORD_HASH");
        }

        ScheduleDbHelper.OnFinishedAction onFinishedAction = ScheduleDbHelper.OnFinishedAction.DO_NOTHING;
        if (variables != null
                && variables.containsKey("com.example.intent.extra.SCHEDULE_ON_FINISHED")) {
            String sOnFinishedAction = variables.getString("com.example.intent.extra.SCHEDULE_ON_FINISHED");
            // valueOf throws on a name that is not an OnFinishedAction constant.
            onFinishedAction = Enum.valueOf(ScheduleDbHelper.OnFinishedAction.class, sOnFinishedAction);
        }

        // action_name must be the exact name of an Action constant or valueOf throws.
        final ActivityNavigator.Action action = Enum.valueOf(ActivityNavigator.Action.class, action_name);

        Integer widgetId = null;
        if (variables != null
                && variables.containsKey("com.example.intent.extra.SCHEDULE_WIDGET_ID")) {
            widgetId = Integer.valueOf(variables.getInt("com.example.intent.extra.SCHEDULE_WIDGET_ID"));
        }


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        DialogProgressDisplay display = new DialogProgressDisplay(context, _handler);

        // The progress can be cancelled only when the caller gave no wake lock.
        boolean cancelable = (wakeLock == null);
        ProgressController pControl = new ProgressController(_handler, context.getApplicationContext(), cancelable);

        AppActionTask task = new AppActionTask(wakeLock, context, onFinished, action,
                packageName, widgetId, preferences, passwordHash, showProgress,
                filterByLabel, filterByFilter, onFinishedAction);

        // If the service refuses the task, it never runs, so the error toast and onFinished are
        // handled here instead.
        if (!BackgroundTaskService.start(task, pControl, pControl.handler, pControl.context, pControl.cancelable)) {
            String title = context.getString(R.string.error_unable_to_schedule_task);
            display.handler.post(new ShowToastTask(display, title));

            if (onFinished != null) {
                _handler.post(onFinished);
            }
        }
    }

    /**
     * Starts the batch action with a no-op onFinished callback; DoActionRunnable carries
     * onFinishedAction and is passed as the onDone callback.
     */
    static void runScheduledAction(ActivityNavigator.Action action, ArrayList<AppEntry> entries,
            FilterDialog.FilterSettings filterSettings, ScheduleDbHelper.OnFinishedAction onFinishedAction,
            ProgressDisplay owner, Handler handler, Context context, SharedPreferences preferences) {
        NoOpRunnable onFinished = new NoOpRunnable();
        DoActionRunnable onDone = new DoActionRunnable(onFinishedAction, context, preferences, owner, handler);
        ActivityNavigator.runAction(action, ProcessManager.KillPolicy.KILL, entries, true, true, false, null, false,
                filterSettings, onDone, onFinished, handler, owner, preferences, context);
    }

    /**
     * Android-only method to determine whether Wi-Fi is actually available for network I/O.
     */
    public static boolean isWifiConnected() {
        // Uses the global application context and ignores the sync preferences, unlike
        // getSyncNetworkType.
        ConnectivityManager cm = (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        int network_type = getNetworkType(activeNetwork);
        return (network_type == NetworkType.WIFI);
    }

    /**
     * AC always allows a sync, USB needs AC_OR_USB or looser, and no charger needs
     * AC_OR_USB_OR_BATTERY. For example, USB with AC gives false, and a null condition allows only
     * AC.
     */
    public static boolean isSyncAllowed(int chargerType, PowerCondition minimumPowerState) {
        final boolean okToSync;

        switch (chargerType) {
        case ChargerType.AC:
            okToSync = true;
            break;

        // USB.
        case ChargerType.USB:
            okToSync = minimumPowerState == PowerCondition.AC_OR_USB
                    || minimumPowerState == PowerCondition.AC_OR_USB_OR_BATTERY;
            break;

        // Not plugged.
        case ChargerType.NONE:
            okToSync = minimumPowerState == PowerCondition.AC_OR_USB_OR_BATTERY;
            break;

        default:
            // Any code outside ChargerType throws.
            throw new RuntimeException();
        }

        return okToSync;
    }

    /**
     * Android-only method to determine whether network I/O is available or not,
     * taking into account whether syncing on this network type is allowed or not.
     */
    static int getSyncNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        int network_type = getNetworkType(activeNetwork);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Every preference defaults to false, so no network is allowed until the user enables it.
        final boolean syncOnWifi = settings.getBoolean("syncOnWifi", false);
        final boolean syncOnEthernet = settings.getBoolean("syncOnEthernet", false);
        final boolean syncOn3G = settings.getBoolean("syncOn3G", false);
        final boolean syncOn4G = settings.getBoolean("syncOn4G", false);
        final boolean syncOnWiMAX = settings.getBoolean("syncOnWiMAX", false);
        final boolean syncWhenRoaming = settings.getBoolean("syncWhenRoaming", false);
        final boolean syncWhenRoaming4G = settings.getBoolean("syncWhenRoaming4G", false);
        final boolean syncWhenRoamingWiMAX = settings.getBoolean("syncWhenRoamingWiMAX", false);

        boolean syncAllowed;
        switch (network_type) {
        case NetworkType.WIFI:
            syncAllowed = syncOnWifi;
            break;
        case NetworkType.ETHERNET:
            syncAllowed = syncOnEthernet;
            break;
        case NetworkType.MOBILE_3G:
            syncAllowed = syncOn3G;
            break;
        case NetworkType.MOBILE_3G_ROAMING:
            // Roaming needs both the base preference and the matching roaming preference; 4G and
            // WiMAX each use their own roaming key.
            syncAllowed = syncOn3G && syncWhenRoaming;
            break;
        case NetworkType.MOBILE_4G:
            syncAllowed = syncOn4G;
            break;
        case NetworkType.MOBILE_4G_ROAMING:
            syncAllowed = syncOn4G && syncWhenRoaming4G;
            break;
        case NetworkType.WIMAX:
            syncAllowed = syncOnWiMAX;
            break;
        case NetworkType.WIMAX_ROAMING:
            syncAllowed = syncOnWiMAX && syncWhenRoamingWiMAX;
            break;

        case NetworkType.DISCONNECTED:
        case NetworkType.UNKNOWN_NETWORK:
            syncAllowed = false;
            break;

        default:
            // getNetworkType returns only the codes listed above, so this is reached only by a
            // code it does not produce.
            throw new RuntimeException();
        }

        if (!syncAllowed) {
            // 0 means the current network may not be used, which is distinct from every
            // NetworkType code from 1 to 10.
            return 0;
        }

        return network_type;
    }

    /**
     * Returns whether Wi-Fi is enabled in the system settings.
     */
    static boolean isWifiEnabledInSettings(Context context) {
        boolean wifiEnabled;
        try {
            int wifi_on = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.WIFI_ON);
            // The setting is on only when its value is exactly 1.
            wifiEnabled = (wifi_on == 1);
            Log.i(TAG, "Wi-Fi is " + (wifiEnabled ? "enabled" : "disabled") + " in system settings.");
        } catch (Settings.SettingNotFoundException e) {
            // If the setting is missing, Wi-Fi is treated as enabled, so the caller still attempts
            // the Wi-Fi wait.
            Log.w(TAG, "Wi-Fi system setting not found. Assuming it's enabled.", e);
            wifiEnabled = true;
        }
        return wifiEnabled;
    }

}
