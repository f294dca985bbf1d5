/*
 * Contract shared by the root command runners that RootInvoker delegates to.
 */
package com.pridatia.TitaniumBackup.tools;

import java.io.BufferedReader;
import java.io.IOException;

public interface RootInvokerInterface {
	public BufferedReader getStdout();
	public int waitFor() throws InterruptedException, IOException;
}
