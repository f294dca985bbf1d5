package app.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a stand-in server of stubs/ (java stubs/NAME.java ARGS) on a free local port, until closed. */
final class StandInServer implements AutoCloseable {
    private final Process process;
    /** The base URL the server printed. */
    final String url;

    StandInServer(String name, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java"));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        url = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (url == null) throw new IOException(name + " did not start");
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
