package weblogic.utils.io;

import java.io.IOException;

/**
 * The stream that {@link ObjectStreamClass#readFields} reads the serial fields from.
 */
public interface ObjectInput extends java.io.ObjectInput {

    /**
     * Reads an object for a field of the given declared type.
     */
    public Object readObject(Class<?> type) throws IOException, ClassNotFoundException;
}
