/*
 * A list of String that also stores and fetches ByteString items by index.
 */
package app.backup;

import java.util.List;

public interface TypedStringList extends List<String> {
   void addItem(ByteString item);

   ByteString getItem(int index);
}
