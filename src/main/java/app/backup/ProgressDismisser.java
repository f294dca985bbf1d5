/*
 * Dismisses the first dialog in the shared array when doWork runs. The slot is read then, not at
 * construction, so a dialog stored later is the one dismissed.
 */
package app.backup;

import android.app.ProgressDialog;

final class ProgressDismisser extends SafeRunnable {
        
        private AppActionTask task;
        private ProgressDialog[] dialogs;
        
        ProgressDismisser( AppActionTask task, ProgressDialog[] dialogs ) {
            this.task = task;
            this.dialogs = dialogs;
        }
        
        @Override
        public final void doWork() {
            dialogs[0].dismiss();
        }
        
    }
