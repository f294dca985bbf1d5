/*
 * An ApiException2 that also carries the offending value.
 */
package app.backup;

public final class ErrorValue extends ApiException2 {
    public final PathOrOtherValue errorValue;
    public ErrorValue(String method, String msg, FieldSpec inputType, PathOrOtherValue value) {
        super(msg, inputType, buildMessage(method, inputType, value));
        // A null value is refused with a NullPointerException naming errorValue, so the field is
        // never null.
        if (value == null) throw new NullPointerException("errorValue");
        this.errorValue = value;
    }
}
