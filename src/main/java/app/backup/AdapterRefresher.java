/*
 * Tells the main list adapter its data changed, so the list redraws.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

public final class AdapterRefresher
extends SafeRunnable {
    @Override
    public final void doWork() {
        MainActivity.getAdapter().notifyDataSetChanged();
    }
}
