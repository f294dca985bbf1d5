package com.pridatia.TitaniumBackup.tools;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class NormalInvoker {
	private final Process process;
	
	public NormalInvoker(List<String> command) throws IOException {
		process = new ProcessBuilder(command).start();
	}
	
	public NormalInvoker(String[] command) throws IOException {
		this(Arrays.asList(command));
	}
	
	public int waitFor() throws InterruptedException, IOException {
		return process.waitFor();
	}
}
