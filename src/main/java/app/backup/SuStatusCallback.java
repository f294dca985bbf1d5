package app.backup;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.R;

/**
 * Fills the su row of the overview: the su version, marked good for a recommended su.
 */
final class SuStatusCallback implements ResultCallback<Object> {
    private final MainTabFactory tab;
    private final SharedPreferences prefs;
    private final View row;

    SuStatusCallback(MainTabFactory tab, SharedPreferences prefs, View row) {
        this.tab = tab;
        this.prefs = prefs;
        this.row = row;
    }

    @Override
    public final void onResult(Object unused) {
        AppContext.RootCheckResult su = AppContext.detectSu();
        boolean recommended = su.isSuperSu || su.isMagiskSu || !PrefUtils.getWarnIfSuBinaryNotRecommended(prefs);
        ((TextView) row.findViewById(R.id.textLeft)).setText(tab.activity.getString(R.string.su_binary) + ":");
        ((ImageView) row.findViewById(R.id.rightIcon)).setImageResource(recommended ? R.drawable.r_ok : R.drawable.r_x);
        ((TextView) row.findViewById(R.id.textRight)).setText(su.suPath);
    }
}
