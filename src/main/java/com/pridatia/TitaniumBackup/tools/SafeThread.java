package com.pridatia.TitaniumBackup.tools;

/** To create a thread that keeps running zombiee-free upon throwing an exception (of any kind) */
public abstract class SafeThread extends Thread {
	@Override
	public final void run() {
		try
		{
			safeRun();
		}
		catch (Throwable t)
		{
			// Any Throwable, Errors included, is printed and swallowed, so the thread ends
			// normally.
			t.printStackTrace();
		}
	}
	
	public abstract void safeRun(); 
}
