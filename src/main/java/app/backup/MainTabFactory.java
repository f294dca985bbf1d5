/*
 * Builds the main tab's content view and fills every status row in it. The method inflates the
 * layout and attaches click listeners, then registers eight storage usage views on the activity.
 * It writes licence and purchase details into a status text, and shows a root row driven by the
 * app's extraPath. In extended mode it also fills the superuser, signature and tool rows and posts
 * root warnings. It then starts two asynchronous loads whose callbacks fill the cloud and
 * su-assistant rows later. Last come the external storage and backup location rows, and in
 * extended mode a storage refresh and a device-ID check, before the view is returned.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;

public final class MainTabFactory implements TabHost.TabContentFactory {
    
    /**
     * Package-visible so the listeners and callbacks built here, such as FeatureStatusCallback,
     * can reach the activity for strings.
     */
    final MainActivity activity;
    
    public MainTabFactory(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final View createTabContent(String tag) {
        // A Handler built with no arguments binds to the looper of the thread calling this method.
        // Every runnable and warning posted through it runs on that thread when its queue reaches
        // the item.
        Handler handler = new Handler();
        View mainView = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.main_tab, null);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        
        LicenseChecker.isInitialized();
        
        MainActivity.prepareTabs();
        
        View syncWrapper = mainView.findViewById(R.id.syncWrapper);
        syncWrapper.setOnClickListener(new SyncClickListener(this));

        // The activity gets a fresh list that is filled with one StorageUsageView per storage
        // type, each bound to its group in the new layout. finishStorageSetup and bindStorageViews
        // run only after all eight are added.
        MainActivity.setStorageList(activity, new ArrayList<StorageUsageView>());
        MainActivity.storageList(activity).add(new StorageUsageView(StorageUsageView.StorageType.SYSTEM, mainView.findViewById(R.id.systemStorageGroup), activity));
        MainActivity.storageList(activity).add(new StorageUsageView(StorageUsageView.StorageType.INTERNAL, mainView.findViewById(R.id.internalStorageGroup), activity));
        MainActivity.storageList(activity).add(new StorageUsageView(StorageUsageView.StorageType.SAMSUNG_DBDATA, mainView.findViewById(R.id.dbDataStorageGroup), activity));
        MainActivity.storageList(activity).add(new StorageUsageView(StorageUsageView.StorageType.INT_EMMC_CARD, mainView.findViewById(R.id.mmcExtStorageGroup), activity));
        MainActivity.storageList(activity).add(new StorageUsageView(StorageUsageView.StorageType.SD_CARD, mainView.findViewById(R.id.sdCardStorageGroup), activity));
        MainActivity.storageList(activity).add(new StorageUsageView(StorageUsageView.StorageType.SD_CARD_EXT234, mainView.findViewById(R.id.sdCardExtStorageGroup), activity));
        MainActivity.storageList(activity).add(new StorageUsageView(StorageUsageView.StorageType.SAMSUNG_EXT_SD_CARD, mainView.findViewById(R.id.samsungExtStorageGroup), activity));
        MainActivity.storageList(activity).add(new StorageUsageView(StorageUsageView.StorageType.ADOPTED_STORAGE, mainView.findViewById(R.id.adoptedStorageGroup), activity));
        MainActivity.finishStorageSetup(activity);
        
        MainActivity.bindStorageViews(activity, mainView);

        TextView bonusFeaturesTxt = (TextView)mainView.findViewById(R.id.bonusFeaturesTxt);
        // Wraps the label in right and left arrows, for example "→label←".
        bonusFeaturesTxt.setText("\u2192" + activity.getString(R.string.progress_bonusfunctionality) + "\u2190");
        // Visible only in extended mode, though its click listener is attached in both modes.
        bonusFeaturesTxt.setVisibility(MainActivity.extendedFeatures ? View.VISIBLE : View.GONE);
        
        bonusFeaturesTxt.setOnClickListener(new BonusFeaturesClickListener(this, mainView));
        
        TextView versionTxt = (TextView)mainView.findViewById(R.id.versionTxt);
        TextView statusTxt = (TextView)mainView.findViewById(R.id.statusTxt);
        Button instructionsBtn = (Button)mainView.findViewById(R.id.instructionsBtn);
        Button helpBtn = (Button)mainView.findViewById(R.id.helpBtn);
        
        Button buyBtn = (Button)mainView.findViewById(R.id.buyBtn);
        // Three cases arise. Licensed with a matching key leaves the button visible with the
        // thank-you text. Licensed without a match hides it. Unlicensed leaves it visible with the
        // buy_title text.
        if (LicenseChecker.isInitialized() && !LicenseChecker.keyIdMatched) {
            buyBtn.setVisibility(View.GONE);
        }
        if (LicenseChecker.keyIdMatched) {
            buyBtn.setText(R.string.thank_you);
        } else {
            buyBtn.setText(activity.getString(R.string.buy_title, 5.99f));
        }
        buyBtn.setTextColor(0xFF00FF00);
        buyBtn.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));        

        View rootWrapper = mainView.findViewById(R.id.rootWrapper);
        View suWrapper = mainView.findViewById(R.id.suWrapper);
        View signatureWrapper = mainView.findViewById(R.id.signatureWrapper);
        View toolWrapper = mainView.findViewById(R.id.toolWrapper);
        View cloudWrapper = mainView.findViewById(R.id.cloudWrapper);
        View suassWrapper = mainView.findViewById(R.id.suassWrapper);
        
        instructionsBtn.setOnClickListener(new InstructionsClickListener(this));
        
        helpBtn.setOnClickListener(new HelpDialogClickListener(this));
        
        buyBtn.setOnClickListener(new MainActivityClickListener(this));
        
        // A trailing space is added after the version label.
        String version = MainActivity.getVersionLabel((Context) activity);
        
        versionTxt.setText(version + " ");
        
        StringBuilder bb = new StringBuilder();
        
        // The status text gets a thank-you line, either full or trial depending on keyIdMatched,
        // and then two purchase lines when customer details are known.
        if (LicenseChecker.isInitialized()) {
            if (LicenseChecker.keyIdMatched) {
                bb.append("\u2605 ").append(activity.getString(R.string.thank_you));
            } else {
                bb.append("\u2605 ").append(activity.getString(R.string.thank_you_trial));
            }
            
            // Either lookup may be null, and then the purchase lines below are left out.
            String customerName = LicenseChecker.policy.get("customerName");
            String customerEmail = LicenseChecker.policy.get("customerEmail");
            
            // Customer details stored in the preferences replace the licence ones when both are set
            if (MainActivity.hasCustomerOverride()) {
                String customerName2 = PrefUtils.getCustomerName(prefs).trim();
                String customerEmail2 = PrefUtils.getCustomerEmail(prefs).trim();
                
                // Both trimmed values must be non-blank. A non-blank name with a blank email keeps
                // the licence pair, so a name and email from different sources are never mixed.
                if (!customerName2.equals("") && !customerEmail2.equals("")) {
                    customerName = customerName2;
                    customerEmail = customerEmail2;
                }
            }
            
            if (customerName != null && customerEmail != null) {
                bb.append("\n\u2605 ").append(activity.getString(R.string.supactiv_purchased_to, customerName))
                  .append("\n\u2605 ").append(customerEmail);
            }
        } else {
            // Unlicensed users get three lines instead: the progress version, the arrowed
            // full-version label and the recommendation title.
            String arrows = " \u2192" + activity.getString(R.string.progress_full) + "\u2190";
            bb.append("\u2605 ").append(activity.getString(R.string.progressversion)).append("\n\u2605 ")
              .append(arrows).append("\n\u2605 ").append(activity.getString(R.string.recommended_title));
        }
        
        // A non-null extraPath marks the device as confirmed rooted, and it drives the root row's
        // icon and text. Despite its name, uuid just holds that row text.
        String internalStoragePath = ((AppContext)activity.getApplicationContext()).extraPath;
        
        String uuid;
        if (internalStoragePath != null) {
            uuid =  activity.getString(R.string.confirmed_rooted, internalStoragePath) +
                    " \u2192" + activity.getString(R.string.progress_full) + "\u2190";
        } else {
            uuid = activity.getString(R.string.real_rooted);
        }
        
        ((TextView)rootWrapper.findViewById(R.id.textLeft)).setText(activity.getString(R.string.root_required_header) + ":");
        
        ((ImageView)rootWrapper.findViewById(R.id.rightIcon)).setImageResource(((internalStoragePath != null) ? R.drawable.r_ok : R.drawable.r_x));
        ((TextView)rootWrapper.findViewById(R.id.textRight)).setText(uuid);
        
        // Only extended mode fills the su, signature and tool rows, posts root warnings and starts
        // the asynchronous status loads. Otherwise a single limited-features runnable is posted.
        if (MainActivity.extendedFeatures) {
            final AppContext app = ((AppContext)activity.getApplicationContext());
            // At most one branch runs. Without root a combined warning and disclaimer is posted.
            // Root without the root group shows a dialog only if the preference allows it. Full
            // root posts up to two stored warnings, each with its own key string.
            if (!app.isRoot) {
                MainActivity.postWarning(
                    activity
                    , handler
                    , R.string.superuser_say_what_title
                    , activity.getString(R.string.su_root_warning_not_rooted) + "\n\n" + activity.getString(R.string.su_root_warning_disclaimer)
                );
            } else if (!app.isRootGroup) {
                if (PrefUtils.getWarnIfSuPermissionsWrong(prefs)) {
                    handler.post(new RootInfoDialogTask(this));
                }
            } else {
                if (app.firstWarning != null) {
                    MainActivity.postWarning(activity, R.string.root_warning_title, app.firstWarning, "warnIfSuBinaryNotRecommended");
                }
                if (app.secondWarning != null) {
                    MainActivity.postWarning(activity, R.string.root_warning_title, app.secondWarning, "warnIfSuSettingsNotRecommended");
                }
            }
            
            ((TextView)suWrapper.findViewById(R.id.textLeft)).setText(activity.getString(R.string.superuser) + ":");
            // The su row shows ok only when ShellCommand reports a pooled shell.
            if (ShellCommand.usesPooledShell()) {
                ((ImageView)suWrapper.findViewById(R.id.rightIcon)).setImageResource(R.drawable.r_ok);
                ((TextView)suWrapper.findViewById(R.id.textRight)).setText(R.string.looks_good);
            } else {
                ((ImageView)suWrapper.findViewById(R.id.rightIcon)).setImageResource(R.drawable.r_x);
                ((TextView)suWrapper.findViewById(R.id.textRight)).setText(R.string.cannot_process_su_data);
            }
            
            ((TextView)signatureWrapper.findViewById(R.id.textLeft)).setText(activity.getString(R.string.signature_status) + ":");
            if (PackageActions.isSilentInstallAllowed(activity)) {
                ((ImageView)signatureWrapper.findViewById(R.id.rightIcon)).setImageResource(R.drawable.r_ok);
                ((TextView)signatureWrapper.findViewById(R.id.textRight)).setText(R.string.can_silently_install);
            } else {
                ((ImageView)signatureWrapper.findViewById(R.id.rightIcon)).setImageResource(R.drawable.r_x);
                ((TextView)signatureWrapper.findViewById(R.id.textRight)).setText(R.string.cannot_silently_install);
            }
            
            // rootInfo must already be set, since its label is read without a null check.
            MainActivity.ToolInfo toolInfo = ((AppContext)activity.getApplicationContext()).rootInfo;
            String toolText;
            // The tool row is shown only when no tool label exists. Otherwise it is hidden, and
            // the tool text goes only to the root row's click listener.
            if (toolInfo.label == null) {
                toolText = activity.getString(R.string.none_yet);
                ((TextView)toolWrapper.findViewById(R.id.textLeft)).setText(activity.getString(R.string.chosen_tool) + ":");
                ((ImageView)toolWrapper.findViewById(R.id.rightIcon)).setImageResource(R.drawable.r_x);
                ((TextView)toolWrapper.findViewById(R.id.textRight)).setText(toolText);
                
                ((View)toolWrapper).setVisibility(View.VISIBLE);
            } else {
                // The flag selects whether the text names a toolbox or a busybox version alongside
                // the label.
                toolText = activity.getString(toolInfo.flag ? R.string.app_and_toolbox_version : R.string.app_and_busybox_version, toolInfo.label);
                
                if (app.isDataReady) {
                    String text = activity.getString(R.string.no_binary_backups_script_available);
                    // The text is parsed as HTML, so the break tags add a blank line before the
                    // bold, italic USB title shown to unlicensed users.
                    if (!LicenseChecker.isInitialized()) {
                        text += "<br/><br/><b><i>" + activity.getString(R.string.turn_on_usb_title) + "</i></b>";
                    }
                    MainActivity.postWarning(activity, handler, R.string.abe_unavailable, Html.fromHtml(text));
                }
                
                // This warning needs both the restore flag and the preference; it is posted with
                // the same abe_unavailable title as the warning above.
                if (app.isRestoreEnabled && PrefUtils.getWarnIfNoUsbDebug(prefs)) {
                    MainActivity.postWarning(activity, handler, R.string.abe_unavailable, activity.getString(R.string.no_usb_debugging_binary_backups_unavailable), "warnIfNoUsbDebug");
                }
                
                ((View)toolWrapper).setVisibility(View.GONE);
            }
            
            final String finalInternalStoragePath = internalStoragePath;
            final String finalToolText = toolText;
            // Tapping the root row's text opens details built from the stored path, or null, and
            // the tool text chosen above.
            rootWrapper.findViewById(R.id.textRight).setOnClickListener(new RootStatusClickListener(this, finalInternalStoragePath, finalToolText));
            
            // The callback is registered before the load starts. The four nulls fill the four
            // slots FeatureStatusCallback reads in order, each slot left to its preference value.
            MainActivity.loadFeatureStatus(
                activity, new FeatureStatusCallback(this, prefs, cloudWrapper));
            MainActivity.getFeatureStatusTask(activity).load(new Boolean[] { null, null, null, null });
            
            MainActivity.loadSuStatus(activity, new SuStatusCallback(this, prefs, suassWrapper));
            // The su status task is started the same way, after its callback is registered, with a
            // null argument.
            MainActivity.getRootStatusTask(activity).load(null);
        }
        else { // not extended features
            handler.post(new LimitedFeaturesRunnable(this));
        }
        
        // Set after both branches so the text is complete. It is clickable only for unlicensed
        // users.
        statusTxt.setText(bb);
        if (!LicenseChecker.isInitialized()) {
            statusTxt.setOnClickListener(new StatusClickListener(this));    
        }
        
        View disableExternalStorageWrapper = mainView.findViewById(R.id.externalStorageWrapper);
        View backupLocationWrapper = mainView.findViewById(R.id.backupLocationWrapper);
        // The external storage row appears only when no mounted external storage is found. Its
        // left text then tells a removable card that is missing apart from storage that is
        // disabled.
        if (StorageUtils.getMountedExternalStorage() != null) {
            disableExternalStorageWrapper.setVisibility(View.GONE);
        } else {
            boolean isRemovable = AppEntry.isExternalStorageRemovable();
            ((TextView)disableExternalStorageWrapper.findViewById(R.id.textLeft)).setText(activity.getString(((isRemovable) ? R.string.ext_storage_not_found : R.string.ext_storage_disabled)));
            ((ImageView)disableExternalStorageWrapper.findViewById(R.id.rightIcon)).setImageResource(R.drawable.r_x);
            ((TextView)disableExternalStorageWrapper.findViewById(R.id.textRight)).setText(activity.getString(R.string.ext_storage_insert));
            
            disableExternalStorageWrapper.setVisibility(View.VISIBLE);
        }
        
        // The right text shows getMimeType() of the backup folder, or the unknown-status text with
        // an x icon when no folder is found.
        StorageFile backupDir = ArchiveCache.getBackupFolder();
        ((TextView)backupLocationWrapper.findViewById(R.id.textLeft)).setText(activity.getString(R.string.your_backup_location));
        ((ImageView)backupLocationWrapper.findViewById(R.id.rightIcon)).setImageResource((backupDir != null) ? R.drawable.r_ok : R.drawable.r_x);
        ((TextView)backupLocationWrapper.findViewById(R.id.textRight)).setText((backupDir != null) ? backupDir.getMimeType() : activity.getString(R.string.status_unknown));
        
        // Runs last, after every row is set up, and only in extended mode.
        if (MainActivity.extendedFeatures) {
            MainActivity.refreshStorageInfo(activity, handler);
            DeviceIdHelper.verifyAndroidId(handler, activity);
        }
        
        // TabHost shows this view as the tab content. Rows filled by the asynchronous callbacks
        // update it after it is returned.
        return mainView;
    }
}
