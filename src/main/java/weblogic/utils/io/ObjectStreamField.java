package weblogic.utils.io;

/**
 * A serial field of an {@link ObjectStreamClass}: its type, JVM type signature and offset.
 */
public final class ObjectStreamField {
    private final java.io.ObjectStreamField field;
    private final long offset;
    private final String signature;

    public ObjectStreamField(java.io.ObjectStreamField field, long offset, String signature) {
        this.field = field;
        this.offset = offset;
        this.signature = signature;
    }

    /**
     * The first character of the signature, such as 'I' for int or 'L' for an object.
     */
    public char getTypeCode() {
        // The signature must be non-empty. Arrays start with '[' rather than 'L': for example "[I"
        // is int[].
        return signature.charAt(0);
    }

    public long getFieldOffset() {
        return offset;
    }

    public Class<?> getType() {
        return field.getType();
    }
}
