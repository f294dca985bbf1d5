/*
 * Shows a dialog that explains the icons, text colours and strike-through used in the backup list.
 * The constructor builds a fixed list of legend rows and an adapter over them. onCreate runs
 * later, when the dialog is first shown: it loads the layout and attaches that adapter to its
 * list. Each row carries its text, colour, strike-through flag, an optional drawable and whether
 * it is a section title.
 */
package com.pridatia.TitaniumBackup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.InflatingArrayAdapter;

import java.util.ArrayList;

public final class MyLegendViewer extends Dialog {
	/**
	 * One legend row, where res is a drawable resource id or -1 for a row without an icon.
	 */
	private static final class StringAndRes {
		public StringAndRes(boolean isTitle2, int color2, boolean hasStrikeThru2, String legend2, int res2) {
			super();
			isTitle = isTitle2;
			color = color2;
			hasStrikeThru = hasStrikeThru2;
			legend = legend2;
			res = res2;
		}
		public final boolean isTitle;
		public final int color;
		public final boolean hasStrikeThru;
		public final String legend;
		public final int res;
	};
	private InflatingArrayAdapter<StringAndRes> theAdapter;
	
	public MyLegendViewer(Context context) {
		super(context);
		
		// build the legend rows and the adapter that displays them
		ArrayList<StringAndRes> listElems = new ArrayList<StringAndRes>();
		// Title rows use black text and get a white background in bindView, the reverse of
		// ordinary rows.
		listElems.add(new StringAndRes(true, Color.BLACK, false, "=== " + getContext().getString(R.string.Icon_backup_status) + " ===", -1));
		listElems.add(new StringAndRes(false, Color.WHITE, false, getContext().getString(R.string.nothing), R.drawable.backup_none));
		listElems.add(new StringAndRes(false, Color.WHITE, false, getContext().getString(R.string.Data), R.drawable.backup_data));
		listElems.add(new StringAndRes(false, Color.WHITE, false, getContext().getString(R.string.Application_plus_Data),
				R.drawable.backup_full));
		listElems.add(new StringAndRes(false, Color.WHITE, false, getContext().getString(R.string.Application_plus_Data_plus_Market_entry),
				R.drawable.smiley_market_24x24));
		listElems.add(new StringAndRes(true, Color.BLACK, false, "=== " + getContext().getString(R.string.Text_kind_of_application) + " ===", -1));
		listElems.add(new StringAndRes(false, Color.WHITE, false, getContext().getString(R.string.User_application), -1));
		listElems.add(new StringAndRes(false, 0xffb0b0b0, true, getContext().getString(R.string.Non_installed_user_application), -1));
		listElems.add(new StringAndRes(false, Color.RED, false, getContext().getString(R.string.System_service), -1));
		listElems.add(new StringAndRes(false, Color.GREEN, false, getContext().getString(R.string.Interesting_system_service), -1));
		
		// Rows are inflated from legendviewer_row and filled by bindView. bindView sets every
		// visual property on each call because a row view may be reused for a different item.
		theAdapter = new InflatingArrayAdapter<StringAndRes>(getContext(), R.layout.legendviewer_row, listElems) {
			@Override
			public void bindView(int position, View convertView, ViewGroup parent, boolean isNew) {
				LinearLayout wholeRow = (LinearLayout)convertView.findViewById(R.id.legend_wholeRow);
				TextView text = (TextView)convertView.findViewById(R.id.legend_text);
				StringAndRes item = getItem(position);
				String data = item.legend;
				int res = item.res;
				text.setTextColor(item.color);
				// The flag is both set and cleared so that a view reused from the struck-through
				// non-installed row does not carry the line into another row.
				int paintFlags = text.getPaintFlags();
				if (item.hasStrikeThru)
					paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
				else
					paintFlags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
				text.setPaintFlags(paintFlags);
				text.setText(data);
				
				ImageView statusIcon = (ImageView) convertView.findViewById(R.id.legend_statusIcon);
				// Title and text-only rows use -1, and clearing the image keeps a reused view from
				// showing the previous row's icon.
				if (res != -1) {
					statusIcon.setImageResource(res);
				} else {
					statusIcon.setImageDrawable(null);
				}

				// Titles are black on white and other rows are coloured text on black, so this
				// background has to match the text colours chosen above.
				wholeRow.setBackgroundColor(item.isTitle ? Color.WHITE : Color.BLACK);
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.legend_for_backups);
		setContentView(R.layout.legendviewer);
		
		// The adapter already exists from the constructor, so the list can be filled as soon as
		// the layout is set.
		ListView list = (ListView) findViewById(R.id.mylist1_unused);
		list.setAdapter(theAdapter);
	}
}
