package app.backup;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;

/**
 * Exports the checked columns of the chosen table as CSV, in a file named after the database, then
 * offers to share it.
 */
final class FileNameClickListener implements View.OnClickListener {
	final FileChooserDialog source;
	final String name;

	FileNameClickListener(FileChooserDialog source, String name) {
		this.source = source;
		this.name = name;
	}

	@Override
	public final void onClick(View view) {
		ArrayList<String> columns = new ArrayList<String>();
		for (Object o : source.items) {
			SqlExecutor.ColumnItem item = (SqlExecutor.ColumnItem) o;
			if (item.checked)
				columns.add(item.text);
		}
		if (columns.isEmpty())
			return;
		source.dismiss();
		ProgressDialog progress = ProgressDialog.show(source.getContext(), null, source.getContext().getString(R.string.please_wait), true);
		new CsvExportThread(this, columns, ",", "\"", false, progress, new Handler()).start();
	}
}
