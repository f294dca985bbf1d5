package app.backup;

import java.util.Map;

/** A file or folder of a Box folder listing. */
public class BoxEntry extends BoxObject {
    public BoxEntry() {
    }

    public BoxEntry(Map<String, Object> fields) {
        super(fields);
    }

    public final long getSize() {
        return json.optLong("size");
    }
}
