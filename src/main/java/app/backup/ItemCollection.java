package app.backup;

import org.json.JSONArray;
import org.json.JSONObject;

/** One page of Box entries ("entries", "total_count"); each entry is typed by its "type". */
public final class ItemCollection extends BoxObject {
    public int size() {
        JSONArray entries = json.optJSONArray("entries");
        return entries == null ? 0 : entries.length();
    }

    public BoxEntry get(int index) {
        JSONObject o = json.optJSONArray("entries").optJSONObject(index);
        String type = o.optString("type");
        BoxEntry entry = type.equals("folder") ? new BoxFolder() : type.equals("file") ? new BoxFile() : new BoxEntry();
        entry.json = o;
        return entry;
    }

    public Long getTotalCount() {
        return json.optLong("total_count");
    }

    public Object[] toArray() {
        Object[] items = new Object[size()];
        for (int i = 0; i < items.length; i++) items[i] = get(i);
        return items;
    }
}
