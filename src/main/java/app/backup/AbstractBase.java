/*
 * Abstract base type that joins ProtoMessageBase with the ProtoMessage interface.
 */
package app.backup;

public abstract class AbstractBase extends ProtoMessageBase implements ProtoMessage {

    protected AbstractBase() {
    }
}
