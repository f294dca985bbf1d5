/*
 * Abstract JSON writer: subclasses supply the token-level calls, and writeValue walks any Java
 * value and turns it into those calls. It dispatches on runtime type and recurses into arrays,
 * iterables, maps and objects. Along the way it carries an asString flag that makes numbers be
 * written as strings.
 */
package app.backup;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public abstract class JsonWriter3 {
    public abstract void name(String name);
    public abstract void value(String value);
    public abstract void value(BigDecimal value);
    public abstract void value(BigInteger value);
    public abstract void value(long value);
    public abstract void value(double value);
    public abstract void value(float value);
    public abstract void value(int value);
    public abstract void value(boolean value);
    public abstract void nullValue();
    public abstract void beginObject();
    public abstract void endObject();
    public abstract void beginArray();
    public abstract void endArray();
    public abstract void flush();

    public void close() {}

    /**
     * Entry point for an arbitrary value; numbers are written as numbers.
     */
    public final void value(Object obj) {
        writeValue(false, obj);
    }

    public final void writeValue(boolean asString, Object value) {
        // A null reference writes nothing, not even a JSON null; only values that
        // ObjectUtils.isNullValue accepts become null.
        if (value == null) return;

        Class<?> clazz = value.getClass();

        if (ObjectUtils.isNullValue(value)) {
            nullValue();
        } else if (value instanceof String) {
            value((String) value);
        } else if (value instanceof Number) {
            // Integer, Short and Byte widen to int, and any other Number, such as Double, falls
            // through to doubleValue. Float and double values first pass a finiteness test to
            // StreamUtils.Codec.check.
            if (!asString) {
                if (value instanceof BigDecimal) {
                    value((BigDecimal) value);
                } else if (value instanceof BigInteger) {
                    value((BigInteger) value);
                } else if (value instanceof Long) {
                    value(((Long) value).longValue());
                } else if (value instanceof Float) {
                    float v = ((Number) value).floatValue();
                    StreamUtils.Codec.check(!Float.isInfinite(v) && !Float.isNaN(v));
                    value(v);
                } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                    value(((Number) value).intValue());
                } else {
                    double v = ((Number) value).doubleValue();
                    StreamUtils.Codec.check(!Double.isInfinite(v) && !Double.isNaN(v));
                    value(v);
                }
            } else {
                // With asString set, the number's toString is written, e.g. Long 42 becomes "42".
                value(value.toString());
            }
        } else if (value instanceof Boolean) {
            value(((Boolean) value).booleanValue());
        } else if (value instanceof LiteralValue) {
            value(((LiteralValue) value).getValue());
        } else if (value instanceof Iterable<?> || clazz.isArray()) {
            beginArray();
            for (Object item : CollectionUtils.iterate(value)) {
                writeValue(asString, item);
            }
            endArray();
        } else if (clazz.isEnum()) {
            FieldInfo fi = FieldInfo.of((Enum<?>) value);
            String name = fi.serializedName;
            // An enum constant with no serialized name is written as null.
            if (name == null) nullValue();
            else value(name);
        } else {
            beginObject();
            // Maps other than CaseInsensitiveMap have no field metadata, so their entries inherit
            // asString; all other objects look fields up through ClassInfo.
            boolean isGeneric = (value instanceof Map<?, ?> && !(value instanceof CaseInsensitiveMap<?>));
            ClassInfo info = (isGeneric ? null : ClassInfo.forClass(clazz));
            for (Map.Entry<String, Object> entry : ObjectUtils.toMap(value).entrySet()) {
                Object v = entry.getValue();
                // Null-valued entries are skipped, so their key is never emitted.
                if (v == null) continue;

                String key = entry.getKey();
                boolean isEncoded = false;
                if (!isGeneric) {
                    FieldInfo fieldInfo = info.getField(key);
                    Field field = (fieldInfo == null ? null : fieldInfo.field);
                    // Only a known field carrying FieldAnnotation is written in string form;
                    // unknown keys use false.
                    isEncoded = (field != null && field.getAnnotation(FieldAnnotation.class) != null);
                } else isEncoded = asString;

                name(key);
                writeValue(isEncoded, v);
            }
            endObject();
        }
    }
}
