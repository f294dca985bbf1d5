/*
 * Base adapter that reuses a row view or inflates a new one from the layout id given to the
 * constructor, then hands it to the subclass's myGetView to fill; getView is final, so every row
 * passes through this step.
 */
package com.pridatia.TitaniumBackup.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

// ArrayAdapter that inflates its rows from a layout resource and delegates filling them to myGetView()
public abstract class MyArrayAdapter<T> extends ArrayAdapter<T> {
	private final Context context;
	private final int textViewResourceId;
	
	public MyArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
		// Resource 0 goes to the superclass because the final getView below does all inflation
		// with textViewResourceId.
		super(context, 0,  objects);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(textViewResourceId, null);
		}
		return myGetView(position, v, parent);
    }
	
	// override this instead of getView()
	public abstract View myGetView(int position, View convertView, ViewGroup parent);
}
