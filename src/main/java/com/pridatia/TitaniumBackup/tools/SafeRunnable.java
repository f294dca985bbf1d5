package com.pridatia.TitaniumBackup.tools;

/** To call a function that keeps a thread running zombiee-free upon throwing an exception (of any kind) */
public abstract class SafeRunnable implements Runnable {
	@Override
	public final void run() {
		try
		{
			safeRun();
		}
		catch (Throwable t)
		{
			// Any Throwable, Errors included, is printed and swallowed, so run() always returns
			// normally.
			t.printStackTrace();
		}
	}
	
	public abstract void safeRun(); 
}
