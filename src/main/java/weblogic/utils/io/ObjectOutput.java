package weblogic.utils.io;

import java.io.IOException;

/**
 * The stream that {@link ObjectStreamClass#writeFields} writes the serial fields to.
 */
public interface ObjectOutput extends java.io.ObjectOutput {

    /**
     * Writes an object held in a field of the given declared type.
     */
    public void writeObject(Object obj, Class<?> type) throws IOException;
}
