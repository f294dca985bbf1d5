/*
 * Refreshes the shared MainActivity list adapter after an integration, running on the handler it
 * was posted to.
 */
package com.pridatia.TitaniumBackup;

import com.pridatia.TitaniumBackup.tools.SafeRunnable;

class MainActivity$19$1$1 extends SafeRunnable
{
	final MainActivity$19$1 parent;

    MainActivity$19$1$1 (final MainActivity$19$1 parent)
    {
        this.parent = parent;
    }

	public void safeRun ()
	{
		MainActivity.theAdapter.notifyDataSetChanged();
	}
}
