/*
 * Minimal base for pager adapters. Subclasses must override instantiateItem and destroyItem, whose
 * defaults throw, and implement isViewFromObject, while page titles default to null.
 */
package app.backup;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapterBase {

	/**
	 * Observers of data set changes register here.
	 */
	DataSetObservable observable = new DataSetObservable();

	public View instantiateItem(ViewGroup container, int position) {
		throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
	}

	public abstract boolean isViewFromObject(View view, Object object);

	public String getPageTitle(int position) {
		return null;
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		throw new UnsupportedOperationException("Required method destroyItem was not overridden");
	}

}
