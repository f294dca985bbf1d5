/*
 * Serializable hook whose subclasses wrap an output stream or writer, given a BooleanCodec.
 */
package app.backup;

import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;

public abstract class OutputDecorator implements Serializable {

    public abstract OutputStream wrapOutput(BooleanCodec codec, OutputStream out);

    public abstract Writer wrapWriter(BooleanCodec codec, Writer out);
}
