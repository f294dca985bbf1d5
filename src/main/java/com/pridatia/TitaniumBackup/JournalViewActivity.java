/*
 * Shows the journal that TestService left in its static lastJournal, one list row per entry, or
 * finishes at once when there is none. Taking the journal clears that static field, so a second
 * launch with no newer journal closes immediately.
 */
package com.pridatia.TitaniumBackup;

import android.app.ListActivity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.journal.Journal;
import com.pridatia.TitaniumBackup.journal.JournalEntry;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.tools.MyArrayAdapter;

public class JournalViewActivity extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// retrieve last journal
		Journal journal = TestService.lastJournal;

		// display the window only when we have content
		if(journal != null) {
			// remove reference from service (so that is can be garbage collected)
			TestService.lastJournal = null;

			// build the adapter
			setListAdapter(new MyArrayAdapter<JournalEntry>(this, R.layout.journal_row, journal.getEntries()) {
				@Override
				public View myGetView(int position, View v, ViewGroup parent) {
					TextView t_message = (TextView) v.findViewById(R.id.journal_row_message);
					TextView t_moreInfo = (TextView) v.findViewById(R.id.journal_row_moreInfo);

					JournalEntry entry = getItem(position);

					t_message.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					// Error-level entries are drawn in red and all others in white, while the
					// message is always bold.
					if(entry.getLogLevel() == Log.ERROR) {
						t_message.setTextColor(Color.RED);
						t_moreInfo.setTextColor(Color.RED);
					} else {
						t_message.setTextColor(Color.WHITE);
						t_moreInfo.setTextColor(Color.WHITE);
					}
					t_message.setText(entry.getMessage());

					CharSequence moreInfo = entry.getMoreInfo();
					// INVISIBLE rather than GONE keeps the row height steady. Setting the text
					// even when it is null also clears text left in a reused row view.
					t_moreInfo.setVisibility(moreInfo != null ? View.VISIBLE : View.INVISIBLE);
					t_moreInfo.setText(moreInfo);

					return v;
				}
			});
		} else finish();
	}
}
