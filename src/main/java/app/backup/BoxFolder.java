package app.backup;

import java.util.Map;

public final class BoxFolder extends BoxEntry {
    public BoxFolder() {
    }

    public BoxFolder(Map<String, Object> fields) {
        super(fields);
    }
}
