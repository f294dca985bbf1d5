/*
 * Factory contract for rebuilding objects of type T from a Parcel using a supplied class loader,
 * and for allocating arrays of T.
 */
package app.backup;

import android.os.Parcel;

public abstract interface ParcelableCreator<T>
{
	public abstract T[] newArray(int size);

	public abstract T createFromParcel(Parcel parcel, ClassLoader loader);
}
