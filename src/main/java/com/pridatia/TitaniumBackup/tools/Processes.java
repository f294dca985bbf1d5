/*
 * Lists running processes by running a busybox ps command through RootInvoker and mapping each
 * process name to its pid. checkIfProcessRunning drives the flow: it builds that map, looks up the
 * app's package with getRunningPid_forApp, and then, depending on MyMode, proceeds, aborts, kills
 * through killProc, or asks the user in a dialog. If the listing fails, the app counts as not
 * running, so the operation proceeds.
 */
package com.pridatia.TitaniumBackup.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.data.MyAppBasicInfo;
import com.pridatia.TitaniumBackup.data.MyAppInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Processes
{
	/**
	 * Only matters when the app's package is found running and is not in forbiddenToKill.
	 */
	public static enum MyMode
	{
		/**
		 * If app is running, ask. If yes, kill and proceed, else abort.
		 */
		IF_RUNNING_ASK_ELSE_PROCEED,

		/**
		 * If app is running, kill it and then proceed.
		 */
		IF_RUNNING_KILL_AND_PROCEED_ELSE_PROCEED,

		/**
		 * If app is running, abort - don't continue.
		 */
		IF_RUNNING_ABORT_ELSE_PROCEED
	}


	/**
	 * If a package in this set is running, checkIfProcessRunning neither kills it nor asks about
	 * it; it proceeds as though the package were not running.
	 */
	private static final Set<String> forbiddenToKill = new HashSet<String>();
	static
	{
		forbiddenToKill.add("uk.co.lilhermit.android.TrackballAlertPro");
		forbiddenToKill.add("com.android.phone");
		forbiddenToKill.add("com.android.wallpaper");
	}


	/**
	 * If two ps lines share a name, the later line's pid wins, because put overwrites the earlier
	 * entry.
	 */
	public static Map<String, Integer> listRunningProcesses() throws IOException, InterruptedException
	{
		Log.i(Processes.class.toString(), "Listing running processes");

		final RootInvoker rootInvoker = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " ps");
		final BufferedReader br = rootInvoker.getStdout();

		int processNameIdx; // WARN: Depends on ps...

		// Skip the first line, which is a legend.
		{
			final String header = br.readLine();
			// Each row's name is read from this character offset to the end of the line, so it
			// relies on ps aligning the columns under the header.
			processNameIdx = header.indexOf("COMMAND");
			if(processNameIdx == -1)
				processNameIdx = header.indexOf("Command");
			assert processNameIdx != -1;
		}

		final Map<String, Integer> procList = new HashMap<String, Integer>();
		String line;
		while((line = br.readLine()) != null)
		{
			// The pid comes from the first five characters, e.g. "  812 root ..." gives 812.
			final int pid = Integer.parseInt(line.substring(0, 5).trim());
			final String processName = line.substring(processNameIdx).trim();
			Log.d(Processes.class.toString(),
					"Extracted process name: \"" + processName + "\"");
			procList.put(processName, pid);
		}

		// Waits for ps to end only after its output has been read to the end.
		rootInvoker.waitFor();
		return procList;
	}


	/**
	 * Kills a process through a root shell command.
	 *
	 * @param procId  The process to kill.
	 * @return true  if the kill command succeeded.
	 */
	public static boolean killProc(final int procId)
	{
		boolean success;
		try
		{
			final RootInvoker rootInvoker = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " kill " + procId);
			int exitValue = rootInvoker.waitFor();
			// Any nonzero exit code, or any exception while starting or waiting, yields false.
			success = exitValue == 0;
		}
		catch(Throwable e)
		{
			Log.e(Processes.class.toString(),
					"Exception while killing process: " + procId, e);
			success = false;
		}
		return success;
	}


	/**
	 * Detect if a process is running, and if yes to return its pid.
	 */
	public static Integer getRunningPid_forApp(final Map<String, Integer> runningProcs,
	                                           final MyAppBasicInfo appInfo)
	{
		String stat;
		Integer procId = null;
		// A null map means the listing failed: the status is logged as Unknown and null is
		// returned, which the caller treats as not running.
		if(runningProcs == null)
			stat = "Unknown";
		else if(runningProcs.containsKey(appInfo.packageName))
		{
			stat = "Running";
			procId = runningProcs.get(appInfo.packageName);
		}
		else
			stat = "Not running";

		Log.i(Processes.class.toString(),
				appInfo.appGuiLabel + " => Status = " + stat);

		return procId;
	}


	/**
	 * If the package is running, then ask the user if we should force-kill it.
	 * Depending on the user's response, execute a command.
	 */
	public static void checkIfProcessRunning(final MyAppInfo appInfo,
	                                         final MyMode mode,
	                                         final Runnable proceedRunnable,
	                                         final Runnable cancelRunnable,
	                                         final Activity activity_forDialog)
	{
		// Virtual apps skip the process check and proceed at once.
		if(appInfo.appIsVirtual())
		{
			proceedRunnable.run();
			return;
		}

		Log.i(Processes.class.toString(), "Will look for \"" +
									appInfo.packageName +
									"\" in running processes.");

		// Stays null if the listing throws, so the app then counts as not running.
		Map<String, Integer> runningProcs = null;
		try
		{
			runningProcs = listRunningProcesses();
		}
		catch(Throwable e)
		{
			Log.e(Processes.class.toString(),
					"Exception while enumerating processes", e);
		}

		final Integer pid = getRunningPid_forApp(runningProcs, appInfo);
		if(pid == null || forbiddenToKill.contains(appInfo.packageName))
			proceedRunnable.run();
		else
		{
			if(mode == MyMode.IF_RUNNING_ASK_ELSE_PROCEED)
			{
				// The dialog does not block: this method returns before the user answers, and the
				// chosen runnable runs later from a click listener.
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity_forDialog);
				builder.setTitle(R.string.question);
				builder.setMessage(activity_forDialog.getString(
						R.string.process_X_is_currently_running_do_you_want_to_terminate_it_and_proceed,
						appInfo.appGuiLabel));
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface,
					                    int which)
					{
						killProc(pid);
						proceedRunnable.run();
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface,
					                    int i)
					{
						cancelRunnable.run();
					}
				});
				builder.show();
			}
			else if(mode == MyMode.IF_RUNNING_KILL_AND_PROCEED_ELSE_PROCEED)
			{
				// The kill result is not checked; proceedRunnable runs either way.
				killProc(pid);
				proceedRunnable.run();
			}
			else if(mode == MyMode.IF_RUNNING_ABORT_ELSE_PROCEED)
				cancelRunnable.run();
		}
	}
}
