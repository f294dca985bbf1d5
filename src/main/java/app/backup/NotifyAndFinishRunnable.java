/*
 * Runnable that notifies the given list adapter that its data changed and then finishes the import
 * runnable's activity. A null adapter skips only the notify step.
 */
package app.backup;

import android.widget.ArrayAdapter;

final class NotifyAndFinishRunnable
implements Runnable
{
private ArrayAdapter adapter;
private ImportRunnable host;

NotifyAndFinishRunnable(ImportRunnable paramImportRunnable, ArrayAdapter paramArrayAdapter)
{
this.host = paramImportRunnable;
this.adapter = paramArrayAdapter;
}

@Override
public final void run()
{
if (this.adapter != null)
this.adapter.notifyDataSetChanged();
this.host.activity.finish();
}
}
