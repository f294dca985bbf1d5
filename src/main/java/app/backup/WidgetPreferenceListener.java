/*
 * Preference change listener that enables the button unless the new value is the empty string, and
 * always accepts the change.
 */
package app.backup;

import android.preference.Preference;
import android.widget.Button;

import com.pridatia.TitaniumBackup.MyWidgetConfigure;

public final class WidgetPreferenceListener implements Preference.OnPreferenceChangeListener {

	private MyWidgetConfigure configure;
	private Button button;

	public WidgetPreferenceListener(MyWidgetConfigure mywidgetconfigure, Button button1) {
		configure = mywidgetconfigure;
		button = button1;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference, Object obj) {
		// A null value also enables the button, because "".equals(null) is false.
		button.setEnabled(!"".equals(obj));
		return true;
	}

}
