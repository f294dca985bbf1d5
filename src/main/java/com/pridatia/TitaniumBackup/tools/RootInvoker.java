/*
 * Chooses a root command runner per command, RootInvoker_SingleShell_V2 when isSingleShellEnabled
 * and RootInvoker_Standard otherwise, and forwards waitFor and getStdout to it.
 */
package com.pridatia.TitaniumBackup.tools;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

public final class RootInvoker {
	
	private final RootInvokerInterface rootInvoker;
	
	public static String SU_COMMAND;
	
	private static final String SU_CMD_NORMAL = "su";
	private static final String SU_CMD_ARCHOS = "/data/bin/su";
	
	public static boolean isSingleShellEnabled() {
		return MainActivity.IS_PRO_VERSION;
	}
	
	static {
		// The su path is fixed once, at class load, by checking whether the alternate binary
		// exists.
		if (new File(SU_CMD_ARCHOS).exists()) {
			SU_COMMAND = SU_CMD_ARCHOS;
		} else {
			SU_COMMAND = SU_CMD_NORMAL;
		}
	}
	
	public RootInvoker(String theCommand) throws IOException {
		this.rootInvoker = isSingleShellEnabled()
								? new RootInvoker_SingleShell_V2(theCommand)
								: new RootInvoker_Standard(theCommand);
	}
	
	public int waitFor() throws InterruptedException, IOException {
		return rootInvoker.waitFor();
	}
	
	public BufferedReader getStdout() {
		return rootInvoker.getStdout();
	}
}
