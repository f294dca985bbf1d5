package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.BufferedReader;
import java.util.ArrayList;

/** Lists the entry names of the backup's tar payload; null if tar fails. */
final class FileEntryCallback extends BackupImportActivity.ResultCallback {
	private final PackageListLoader loader;

	FileEntryCallback(PackageListLoader loader) {
		this.loader = loader;
	}

	@Override
	public final Object apply(Object source) {
		ArrayList<String> names = new ArrayList<String>();
		try {
			ShellCommand tar = new ShellCommand(MainActivity.tarCommand + " tar -tf \"" + ((FifoPipe) source).file.getAbsolutePath() + "\"");
			BufferedReader reader = tar.delegate.getReader();
			String line;
			while ((line = reader.readLine()) != null)
				names.add(line);
			return tar.delegate.waitFor() == 0 ? names : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
