package app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The root shell layer against this machine's su and busybox (the JVM runs as root). */
@RunWith(RobolectricTestRunner.class)
public class ShellLayerTest {
    private AppContext app;

    @Before
    public void findRootTools() {
        app = (AppContext) RuntimeEnvironment.getApplication();
        // The setting that makes the app use the busybox on PATH instead of a bundled one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("forceUseSystemBusyBox", true).commit();
        app.loadEnvironment(false, null, null);
    }

    @Test
    public void rootToolsAreFoundThenRootCommandsAndFifoCopiesWork() throws Exception {
        assertTrue(app.initDone && MainActivity.busyboxFound && app.isRoot);
        assertEquals("busybox", MainActivity.busyboxPath);

        new File(app.getFilesDir(), "notes.txt").createNewFile();
        List<String> names = Arrays.asList(ShellUtils.listFiles(app.getFilesDir(), true));
        assertTrue(names.toString(), names.contains("notes.txt"));

        // A gzip file bigger than a pipe buffer, unpacked by a root shell into a FIFO that is read into a zip.
        byte[] data = new byte[300_000];
        new Random(7).nextBytes(data);
        File gz = new File(app.getFilesDir(), "data.tar.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) { out.write(data); }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            assertEquals("data.tar", RestoreUtils.copyFileToZip(out, new RawFile(gz),
                    (ArchiveCache.Codec) ArchiveCache.codecs.get(ArchiveCache.Compression.GZIP), ".tar", ".tar.gz"));
        }
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        assertEquals("data.tar", in.getNextEntry().getName());
        ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
        ShellUtils.copyStream(in, unpacked);
        assertArrayEquals(data, unpacked.toByteArray());
    }

    @Test
    public void pathsWithSpacesAndApostrophesAreMovedChownedAndDeleted() throws Exception {
        File dir = new File(app.getFilesDir(), "it's a dir");
        ShellUtils.makeDirectory(dir.getPath());
        File source = new File(dir, "my file.txt"), target = new File(dir, "Bob's file.txt");
        Files.write(source.toPath(), "x".getBytes());

        ShellUtils.moveFile(source.getPath(), target.getPath());
        assertTrue(target.isFile() && !source.exists());
        ShellUtils.setOwner(1234, 4321, target.getPath());
        assertEquals(1234, Files.getAttribute(target.toPath(), "unix:uid"));
        assertEquals(4321, Files.getAttribute(target.toPath(), "unix:gid"));
        ShellUtils.deleteTree(dir.getPath());
        assertFalse(dir.exists());
    }

    @Test
    public void aFailingCommandReportsItsExitCodeAndTheReusedShellStartsClean() throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        assertEquals(1, ShellUtils.listEntries(names, app.getFilesDir() + "/missing", true));
        assertTrue(names.isEmpty());

        ShellCommand next = new ShellCommand("echo -n unterminated");
        assertEquals("unterminated", next.getReader().readLine());
        assertNull(next.getReader().readLine());
        assertEquals(0, next.getLength());

        // The one-shot shell, used when no pool is, reports the failure too.
        assertEquals(1, new ShellProcess("false", SelinuxSupport.SelinuxContext.DEFAULT).getLength());
    }

    @Test
    public void sizesAreCutToThreeSignificantDigitsInTheChosenUnits() {
        FileSizeFormatter.configureUnits(true);
        assertEquals("0 B", FileSizeFormatter.formatSize(0, false));
        assertEquals("1.50 KiB", FileSizeFormatter.formatSize(1536, false));
        assertEquals("1000 KiB", FileSizeFormatter.formatSize(1000 * 1024, false));
        assertEquals("10.0MiB", FileSizeFormatter.formatSize(10 * 1024 * 1024, true));
        FileSizeFormatter.configureUnits(false);
        assertEquals("99.9 kB", FileSizeFormatter.formatSize(99_999, false));
        assertEquals("1.02 MB", FileSizeFormatter.formatSize(1000 * 1024, false));
    }
}
