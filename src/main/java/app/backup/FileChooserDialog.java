/*
 * Dialog that shows a checkable list of items for one table entry, with buttons to check all,
 * uncheck all, and act on the database file name. The list, its adapter and the three button
 * listeners are all wired in onCreate, so none of these views exist until the dialog is first
 * created.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

final class FileChooserDialog extends Dialog {
	final ArrayList items;
	final SqlExecutor.TableRef entry;
	final ItemClickHandler owner;
	
	FileChooserDialog(ItemClickHandler owner, Context context, ArrayList items, SqlExecutor.TableRef entry) {
		super(context);
		
		this.owner = owner;
		
		this.items = items;
		this.entry = entry;
	}
	
	@Override
  protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filechooserdialog);
		
		ListView listView = (ListView) findViewById(android.R.id.list);
		CheckableItemAdapter itemAdapter = new CheckableItemAdapter(this, getContext(), android.R.layout.simple_list_item_checked, items);
		listView.setAdapter(itemAdapter);
		
		Button button = (Button) findViewById(R.id.CheckAllButton);
		button.setOnClickListener(new CheckAllClickListener(this, itemAdapter));
		
		button = (Button) findViewById(R.id.UncheckAllButton);
		button.setOnClickListener(new UncheckAllClickListener(this, itemAdapter));
		
		// Keeps only the text after the last slash, e.g. /data/x/databases/main.db gives main.db;
		// with no slash lastIndexOf returns -1, so the whole path is kept.
		String databaseName = entry.databasePath.substring(entry.databasePath.lastIndexOf('/') + 1);
		
		button = (Button) findViewById(R.id.FileNameButton);
        button.setOnClickListener(new FileNameClickListener(this, databaseName));
	}
}
