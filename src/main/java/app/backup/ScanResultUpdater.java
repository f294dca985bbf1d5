/*
 * Posted by ScanThread once it finishes, and runs on the handler's thread. It dismisses the
 * progress dialog. For each label group holding values, it shows the group's header and inserts
 * one checkbox per value directly below it. Each box is stored back into the group under its
 * value, and it starts checked if the group already lists that value as checked. The scan button
 * is hidden at the end.
 */
package app.backup;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

final class ScanResultUpdater extends SafeRunnable {
    private ScanThread thread;

    ScanResultUpdater(ScanThread thread2) {
        this.thread = thread2;
    }

    @Override
    public final void doWork() {
        this.thread.dialog.dismiss();
        ViewGroup baseLayout = (ViewGroup) this.thread.owner.owner.findViewById(2131296438);
        LayoutInflater layoutInflater = (LayoutInflater) this.thread.owner.owner.getContext().getSystemService("layout_inflater");
        for (FilterDialog.LabelGroup labelGroup: this.thread.owner.owner.labelGroups) {
            View headerContainer = baseLayout.findViewById(labelGroup.labelResId);
            // Empty groups leave their header's visibility unchanged.
            if (labelGroup.size() > 0) {
                headerContainer.setVisibility(0);
                // The insertion index starts just after the header and grows by one per box. Boxes
                // therefore appear below the header in the group's key order.
                int idx = baseLayout.indexOfChild(headerContainer) + 1;
                for (String value: labelGroup.keySet()) {
                    boolean isChecked;
                    CheckBox checkBox = (CheckBox) layoutInflater.inflate(2130903101, null);
                    // ro.build.date.utc holds seconds since the epoch, so the value is multiplied
                    // by 1000 to get milliseconds before formatting. For example, 1500000000
                    // becomes 1500000000000.
                    checkBox.setText(labelGroup.propertyName.equals("ro.build.date.utc") ? DateTimeFormatter.formatDateTime(Long.parseLong(value) * 1000) : value);

                    // A value that matchesSystemValue accepts is shown in bold.
                    if (labelGroup.matchesSystemValue(value))
                        checkBox.setTypeface(Typeface.create(checkBox.getTypeface(), Typeface.BOLD));
                    // The listener is attached before setChecked. A box that starts checked
                    // therefore also passes through OptionCheckedListener and setValueChecked.
                    checkBox.setOnCheckedChangeListener(new OptionCheckedListener(this, labelGroup, value));
                    // Replaces the null that ScanThread stored for this value with the checkbox.
                    labelGroup.put(value, checkBox);
                    isChecked = labelGroup.checkedValues.contains(value);

                    checkBox.setChecked(isChecked);
                    baseLayout.addView(checkBox, idx);
                    idx++;
                }
            }
        }
        this.thread.owner.button.setVisibility(View.GONE);
    }
}
