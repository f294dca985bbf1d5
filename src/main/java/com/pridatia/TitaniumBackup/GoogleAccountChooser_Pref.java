package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.pridatia.TitaniumBackup.device.AppInfo;
import com.pridatia.TitaniumBackup.util.GoogleAccounts;

/**
 * Lets the user choose one of the device's Google accounts.
 */
public final class GoogleAccountChooser_Pref extends ListPreference {
    public GoogleAccountChooser_Pref(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Returns the names of the device's Google accounts.
     *
     * @return an array of Google account names, empty where they cannot be
     *         read
     */
    public static String[] getAccountNames(Context tmpContext) {
        // Without account support this is empty, so onSetInitialValue stores nothing.
        if (!AppInfo.hasAccountSupport()) return new String[0];

        return GoogleAccounts.getGoogleAccountNames(tmpContext);
    }

    @Override
    protected final Object onGetDefaultValue(final TypedArray a, final int index) {
        return a.getString(index);
    }

    @Override
    protected final void onSetInitialValue(final boolean restoreValue, final Object _defaultValue) {
        // With no stored value, the first account becomes the default and the XML default is not
        // used. With no accounts, nothing is written.
        if (!restoreValue) {
            final String[] accountNames = getAccountNames(getContext());
            if (accountNames.length != 0) {
                final String defaultValue = accountNames[0];
                getSharedPreferences().edit().putString(getKey(), defaultValue).commit();
            }
        }
    }
}
