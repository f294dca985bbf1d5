package app.backup;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * A Box API object backed by its JSON; serialized as JSON text so it can travel in an Intent.
 */
public class BoxObject implements Serializable {
    transient JSONObject json = new JSONObject();

    public BoxObject() {
    }

    public BoxObject(Map<String, Object> fields) {
        json = new JSONObject(fields);
    }

    final void load(String text) throws JSONException {
        json = new JSONObject(text.isEmpty() ? "{}" : text);
    }

    final void set(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public final String getId() {
        return json.optString("id", null);
    }

    public final String getName() {
        return json.optString("name", null);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            load((String) in.readObject());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
