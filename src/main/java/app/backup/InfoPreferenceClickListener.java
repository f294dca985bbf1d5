/*
 * Preference click handler that shows an informational alert whose message is a format string
 * filled with four other strings from the activity's resources.
 */
package app.backup;

import android.app.AlertDialog;
import android.preference.Preference;

final class InfoPreferenceClickListener implements Preference.OnPreferenceClickListener
{
  private PrefUtils activity;

  InfoPreferenceClickListener(PrefUtils activity)
  {
    this.activity = activity;
  }

  @Override
  public final boolean onPreferenceClick(Preference preference)
  {
    // Pop up a dialog with the info text:
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.minimize_apk_staging_title);
                
    String minStr = activity.getString(2131165798);
    String semicolon = activity.getString(R.string.colon);
    String language = activity.getString(R.string.language);
    String preferredCodec = activity.getString(R.string.preferred_codec);
    
    // The four looked-up strings fill the format arguments of global_settings_use_caution in this
    // order.
    builder.setMessage(activity.getString(R.string.global_settings_use_caution, minStr, semicolon, language, preferredCodec));

    // A null listener means the button has no action of its own.
    builder.setNeutralButton(R.string.OK, null);
    
    builder.show();
    // Returning true tells the preference framework the click was handled.
    return true;
  }
}
