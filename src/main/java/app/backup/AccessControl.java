/*
 * A form-parameter object with six @Key string fields. Its copy and set operations pass through to
 * FormParams and cast the result back to AccessControl.
 */
package app.backup;

public final class AccessControl extends FormParams {

    @Key
    private String selfLink;

    @Key
    private String value;

    @Key
    private String kind;

    @Key
    private String visibility;

    @Key
    private String etag;

    @Key
    private String key;

    /**
     * clone and copy both call copy2, so each returns the same kind of copy, cast to
     * AccessControl.
     */
    @Override
    public final Object clone() {
        return (AccessControl)super.copy2();
    }

    @Override
    public final DataObject copy() {
        return (AccessControl)super.copy2();
    }

    @Override
    public final DataObject set(String fieldName, Object value) {
        return (AccessControl)super.withParam(fieldName, value);
    }
}
