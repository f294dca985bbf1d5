/*
 * Wraps ParcelableCreator callbacks in a ParcelableCreatorAdapter, returned as a
 * Parcelable.Creator for the same type.
 */
package app.backup;

import android.os.Parcelable;

class ParcelableCreators {
   static <T> Parcelable.Creator<T> creatorOf(ParcelableCreator<T> callbacks) {
      return new ParcelableCreatorAdapter<>(callbacks);
   }
}
