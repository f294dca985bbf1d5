/*
 * Receives four enabled flags for cloud backup services and fills the cloud status row of the main
 * tab. The flags come in a fixed order, and each is paired with its own preference getter and
 * short label string. Any slot that is non-null overrides the stored preference. The array must
 * hold at least four entries, or reading it fails with an index error. MainTabFactory creates this
 * callback with its cloud row view, and the row's left text, icon and right text are all written
 * here.
 */
package app.backup;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;

final class FeatureStatusCallback implements ResultCallback<Boolean[]> {
    
    private MainTabFactory tabFactory;
    private SharedPreferences reference;
    private View view;
    
    FeatureStatusCallback(MainTabFactory tabFactory, SharedPreferences reference, View view) {
        this.tabFactory = tabFactory;
        this.reference = reference;
        this.view = view;
    }
    
    // A null flag falls back to the value stored in the preferences
    @Override
    public final void onResult(Boolean[] tflags) {
        ArrayList<String> connected = new ArrayList<>();
        // Counter walks the array in step with the four checks below, so the slot order must match
        // the order in which those checks read it.
        int counter = 0;
        
        Boolean ticloud = tflags[counter++];
        if (ticloud == null ? PrefUtils.getTicloudEnabled(this.reference) : ticloud.booleanValue()) {
            connected.add(this.tabFactory.activity.getString(R.string.ticloud_short));
        }
        
        Boolean dropbox = tflags[counter++];
        if (dropbox == null ? PrefUtils.getDropboxEnabled(this.reference) : dropbox.booleanValue()) {
            connected.add(this.tabFactory.activity.getString(R.string.dropbox_short));
        }

        Boolean box = tflags[counter++];
        if (box == null ? PrefUtils.getBoxEnabled(this.reference) : box.booleanValue()) {
            connected.add(this.tabFactory.activity.getString(R.string.box_short));
        }
        
        Boolean gdrive = tflags[counter++];
        if (gdrive == null ? PrefUtils.getGdriveEnabled(this.reference) : gdrive.booleanValue()) {
            connected.add(this.tabFactory.activity.getString(R.string.gdrive_short));
        }
        
        ((TextView)this.view.findViewById(R.id.textLeft)).setText(this.tabFactory.activity.getString(R.string.enabled_cloud_backups) + ":");
        // With at least one service enabled, the row shows the ok icon and a comma-separated list
        // of the enabled labels.
        if (!connected.isEmpty()) {
            StringBuilder backupsLbl = new StringBuilder();
            
            for (String item: (ArrayList<String>)connected) {
                // The separator goes before every label except the first. If only the first and
                // third flags hold, the text becomes "<first label>, <third label>" with no
                // trailing comma.
                if (backupsLbl.length() != 0) {
                    backupsLbl.append(", ");
                }
                backupsLbl.append(item);
            }
            
            ((ImageView)this.view.findViewById(R.id.rightIcon)).setImageResource(R.drawable.r_ok);
            ((TextView)this.view.findViewById(R.id.textRight)).setText(backupsLbl.toString());
        } else {
            ((ImageView)this.view.findViewById(R.id.rightIcon)).setImageResource(
                (LicenseChecker.isInitialized() ? R.drawable.r_heart : R.drawable.r_x));
            ((TextView)this.view.findViewById(R.id.textRight)).setText(this.tabFactory.activity.getString((LicenseChecker.isInitialized() ? R.string.none : R.string.cannot_process_su_data)));
        }
    }
}
