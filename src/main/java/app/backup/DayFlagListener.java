/*
 * Limits the seven day checkboxes of a ChannelDialog to two checked days. On every change it
 * counts the checked boxes; above two, it unchecks the box just changed, vibrates briefly and
 * shows a toast.
 */
package app.backup;

import android.content.Context;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

final class DayFlagListener implements CompoundButton.OnCheckedChangeListener {
    private CheckBox flagBox0;
    private CheckBox flagBox1;
    private CheckBox flagBox2;
    private CheckBox flagBox3;
    private CheckBox flagBox4;
    private CheckBox flagBox5;
    private CheckBox flagBox6;
    private ChannelDialog dialog;

    DayFlagListener(final ChannelDialog dialog, final CheckBox flag0, final CheckBox flag1, final CheckBox flag2, final CheckBox flag3, final CheckBox flag4, final CheckBox flag5, final CheckBox flag6) {
        this.dialog = dialog;

        this.flagBox0 = flag0;
        this.flagBox1 = flag1;
        this.flagBox2 = flag2;
        this.flagBox3 = flag3;
        this.flagBox4 = flag4;
        this.flagBox5 = flag5;
        this.flagBox6 = flag6;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The count covers all seven boxes, including the one just changed, since its new state is
        // already applied when this runs.
        int count = 0;

        if (this.flagBox0.isChecked())
            count = 0 + 1;
        if (this.flagBox1.isChecked())
            count += 1;
        if (this.flagBox2.isChecked())
            count += 1;
        if (this.flagBox3.isChecked())
            count += 1;
        if (this.flagBox4.isChecked())
            count += 1;
        if (this.flagBox5.isChecked())
            count += 1;
        if (this.flagBox6.isChecked())
            count += 1;

        // Example: with Monday and Wednesday checked, checking Friday gives 3, so Friday is
        // unchecked again. That setChecked(false) calls this listener once more, but the count is
        // then 2 and nothing else happens.
        if (count > 2) {
            buttonView.setChecked(false);
            ((Vibrator)this.dialog.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
            ToastHelper.showToast(ToastHelper.appContext.getString(R.string.edit_schedule_channel_no_pro), Toast.LENGTH_SHORT);
        }
    }
}
