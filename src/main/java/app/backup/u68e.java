/*
 * Factory that wraps Android's JsonWriter and JsonReader in the u68f writer and the uabd readers,
 * passing itself to each. Writers encode with the caller's charset. Readers use the caller's
 * charset, or the charset held in u13de.ˊ when none is given, while string input needs no charset.
 * The constructor passes an SDK-level check of at least 11 to ufe91.u2ca.ˊ, along with a format
 * message and its two numbers.
 */
package app.backup;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.Charset;

@TargetApi(11)
public final class u68e extends u3c4 {
    
    public u68e() {
        ufe91.u2ca.ˊ(Build.VERSION.SDK_INT >= 11, "running on Android SDK level %s but requires minimum %s", new Object[]{Integer.valueOf(Build.VERSION.SDK_INT), Integer.valueOf(11)});
    }
    
    @Override
    public final u68f ˊ(OutputStream stream, Charset charset) {
        return new u68f(this, new JsonWriter(new OutputStreamWriter(stream, charset)));
    }
    
    @Override
    public final uabd ˊ(InputStream stream) {
        return new uabd(this, new JsonReader(new InputStreamReader(stream, u13de.ˊ)));
    }
    
    @Override
    public final uabd ˊ(InputStream stream, Charset charset) {
        // A null charset takes the same default as the single-argument overload, rather than
        // reaching InputStreamReader as null.
        if (charset == null) {
            JsonReader reader = new JsonReader(new InputStreamReader(stream, u13de.ˊ));
            return new uabd(this, reader);
        } else {
            JsonReader reader = new JsonReader(new InputStreamReader(stream, charset));
            return new uabd(this, reader);
        }
    }
    
    @Override
    public final uabd ˊ(String text) {
        return new uabd(this, new JsonReader(new StringReader(text)));
    }

}
