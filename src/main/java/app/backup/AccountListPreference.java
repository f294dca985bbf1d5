/*
 * A list preference of Google account names whose initial value falls back to the first account
 * found. Names come from AccountHelper only when AppEntry.isEclairOrLater() holds; otherwise an
 * empty array is used, both in getAccountNames and in onSetInitialValue.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

public final class AccountListPreference extends ListPreference {
    public AccountListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String[] getAccountNames(Context context) {
        if (AppEntry.isEclairOrLater()) {
            return AccountHelper.getGoogleAccountNames(context);
        }
        return new String[0];
    }

    @Override
    protected final Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * When no value is restored, stores the first Google account name,
     * if there is one.
     */
    @Override
    protected final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The supplied defaultValue is ignored, and nothing is written here when a persisted value
        // is being restored.
        if (restorePersistedValue == false) {
            Context ctxt = getContext();
            String[] accounts;
            if (AppEntry.isEclairOrLater()) {
                accounts = AccountHelper.getGoogleAccountNames(ctxt);
            } else {
                accounts = new String[0];
            }
            if (accounts.length != 0) {
                String account = accounts[0];
                SharedPreferences p = getSharedPreferences();
                // Writes straight into the SharedPreferences under this preference's key with a
                // synchronous commit, whose boolean result is not checked.
                p.edit().putString(getKey(), account).commit();
            }
        }
    }
}
