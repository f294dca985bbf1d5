/*
 * Adapts u413's writer calls to an android.util.JsonWriter. Each method forwards to exactly one
 * JsonWriter call: begin or end of an object or array, a name, a typed value, null, flush or
 * indent. Any exception, including JsonWriter's checked IOException, leaves unchanged through
 * rethrow, so callers see it without wrapping. JsonWriter enforces nesting, so callers must pair
 * each begin with its end and write a name before every value inside an object. Lenient mode is
 * switched on at construction, before any output is written.
 */
package app.backup;

import android.annotation.TargetApi;
import android.util.JsonWriter;

import java.math.BigDecimal;
import java.math.BigInteger;

@TargetApi(11)
public final class u68f extends u413 {
    
    private final u68e factory;
    private final JsonWriter writer;
    
    u68f(u68e factory, JsonWriter writer) {
        this.factory = factory;
        this.writer = writer;
        // Lenient mode lets the writer accept NaN and infinite numbers and top-level values that
        // are neither objects nor arrays.
        writer.setLenient(true);
    }
    
    @Override
    public final void ʻ() {
        try {
            this.writer.beginObject();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ʼ() {
        // Output written after this call is pretty-printed with two spaces per nesting level.
        // Output already written keeps its layout.
        this.writer.setIndent("  ");
    }
    
    @Override
    public final void ˊ() {
        try {
            this.writer.flush();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    /**
     * Each typed overload maps onto the JsonWriter value overload of the same type.
     */
    @Override
    public final void ˊ(double value) {
        try {
            this.writer.value(value);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ˊ(float value) {
        try {
            this.writer.value(value);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ˊ(int value) {
        try {
            this.writer.value(value);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ˊ(long value) {
        try {
            this.writer.value(value);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    /**
     * Writes a member name. Inside an object it must be followed by a value before the next name.
     */
    @Override
    public final void ˊ(String name) {
        try {
            this.writer.name(name);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ˊ(BigDecimal value) {
        try {
            this.writer.value(value);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ˊ(BigInteger value) {
        try {
            this.writer.value(value);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ˊ(boolean value) {
        try {
            this.writer.value(value);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ˋ() {
        try {
            this.writer.endArray();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    /**
     * Writes a string value, unlike ˊ(String), which writes a member name.
     */
    @Override
    public final void ˋ(String value) {
        try {
            this.writer.value(value);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ˎ() {
        try {
            this.writer.endObject();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ˏ() {
        try {
            this.writer.nullValue();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Override
    public final void ᐝ() {
        try {
            this.writer.beginArray();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    // Throws the given exception unchanged, even if it is checked
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
