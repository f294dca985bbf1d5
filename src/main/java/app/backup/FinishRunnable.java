/*
 * Runnable that finishes the activity held by the given import runnable when run.
 */
package app.backup;

final class FinishRunnable
implements Runnable
{
private ImportRunnable host;

FinishRunnable(ImportRunnable paramImportRunnable)
{
this.host = paramImportRunnable;
}

@Override
public final void run()
{
this.host.activity.finish();
}
}
