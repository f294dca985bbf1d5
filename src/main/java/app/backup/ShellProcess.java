/*
 * Runs one command in a new su process whose argument list comes from the given SELinux context.
 * Stdin receives the text ShellCommand.writeOomAdj writes, then the command and a newline, and is
 * then closed. getReader exposes stdout, and getLength waits for the process and returns its exit
 * code. IOException and InterruptedException leave unchanged through sneakyThrow.
 */
package app.backup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class ShellProcess implements ReaderSource {
    private final Process process;
    private final BufferedWriter stdin;
    private final BufferedReader stdout;

    public ShellProcess(String command, SelinuxSupport.SelinuxContext context) {
        try {
            process = new ProcessBuilder(context.commandArgs).start();
            stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()), 2048);
            stdout = new BufferedReader(new InputStreamReader(process.getInputStream()), 2048);

            ShellCommand.writeOomAdj(stdin, false);
            stdin.write(command);
            stdin.write("\n");
            // Closing stdin gives the shell end of input, so it exits after this command and
            // waitFor can return.
            stdin.close();
        } catch (IOException e) { throw sneakyThrow(e); }
    }

    @Override
    public final BufferedReader getReader() {
        return stdout;
    }

    @Override
    public final int getLength() {
        try {
            return process.waitFor();
        } catch (InterruptedException e) { throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased and not checked, so the original exception
        // leaves as is. The RuntimeException return type lets callers write throw sneakyThrow(e),
        // which satisfies the compiler's checks on final fields and return paths.
        throw (T) thrown;
    }
}
