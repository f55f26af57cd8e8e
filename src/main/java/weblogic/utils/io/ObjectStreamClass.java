/*
 * Describes one Serializable class for a custom object stream. It wraps the JDK
 * java.io.ObjectStreamClass, resolves the class's writeObject, readObject, readResolve and
 * writeReplace hooks as method handles through the Bridge, and picks a constructor. For
 * non-externalizable classes it also builds a table of fields, each with a memory offset and a JVM
 * type code, so writeFields and readFields can copy values directly by offset. Descriptors are
 * built once per class by lookup, kept in a weak cache, and linked to their serializable
 * superclass's descriptor. A reader typically calls newInstance and then readFields or readObject;
 * a writer calls writeReplace and then writeFields or writeObject.
 */
package weblogic.utils.io;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.lang.invoke.MethodHandle;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import org.glassfish.pfl.basic.reflection.Bridge;

import sun.misc.Unsafe;

import weblogic.utils.collections.ConcurrentWeakHashMap;

/**
 * Data structure describing serializable class.
 *
 */
public final class ObjectStreamClass {

    /**
     * Obtained through a privileged block; used for hook lookup, constructor creation and every
     * field get or put by offset.
     */
    private static final Bridge BRIDGE = getBridge();
    /**
     * Only tested for null by isBridgeSupported; it is null when the system property disables it
     * or when reflection on Unsafe fails.
     */
    private static final Unsafe UNSAFE = getUnsafe();

    /**
     * Values are weak references, so a descriptor can be collected; lookup treats a cleared
     * reference the same as a miss.
     */
    private static final Map<Class<?>,WeakReference<ObjectStreamClass>> CACHE =
        new ConcurrentWeakHashMap<>();

    private final Class<? extends Serializable> theClass;
    private final MethodHandle readResolveMethod;
    private final MethodHandle writeReplaceMethod;
    private final MethodHandle readObjectMethod;
    private final MethodHandle writeObjectMethod;
    private final java.io.ObjectStreamClass osc;
    /**
     * Null when the Bridge could not supply a constructor; newInstance handles that case.
     */
    private final Constructor constructor;
    /**
     * True when this class or any descriptor in its superclass chain has writeObject or is
     * Externalizable; computed once in the constructor.
     */
    private final boolean customMarshaled;
    private final boolean externalizable;
    private final boolean array;
    /**
     * Null for Externalizable classes, so getFields, writeFields and readFields may only be used
     * on non-externalizable descriptors.
     */
    private final ObjectStreamField[] serialFields;
    /**
     * Not final because it is assigned only in one branch of the constructor; it stays null for
     * arrays and for classes whose superclass is Object or not Serializable.
     */
    private ObjectStreamClass superclass;

    /**
     * Create an <tt>ObjectStreamClass</tt> for the given Java
     * <tt>Class</tt>.
     */
    private ObjectStreamClass(Class<? extends Serializable> c)  {
        // lookup already filters non-serializable classes, but this guard still covers the raw
        // Class parameter.
        if (!Serializable.class.isAssignableFrom(c)) {
            throw new IllegalArgumentException(
                    "Class must implement Serializable");
        }

        theClass = c;
        // The JDK descriptor supplies the field list, the serialVersionUID, equality and hashing.
        osc = java.io.ObjectStreamClass.lookup(theClass);
        // A null handle means the class has no such hook; the has* methods and the hook wrappers
        // test for that null.
        writeObjectMethod = BRIDGE.writeObjectForSerialization(theClass);
        readObjectMethod = BRIDGE.readObjectForSerialization(theClass);
        readResolveMethod = BRIDGE.readResolveForSerialization(theClass);
        writeReplaceMethod = BRIDGE.writeReplaceForSerialization(theClass);

        array = theClass.isArray();
        externalizable = Externalizable.class.isAssignableFrom(theClass);
        if(externalizable){
            // Externalizable objects must have public no-arg ctor. To enforce we
            // use BRIDGE#newConstructorForExternalization.
            constructor = BRIDGE.newConstructorForExternalization(theClass);
            // getSerialFields(osc) not needed, we call the real no-arg ctor
            // to construct objects. All fields are read/write by the object.
            serialFields = null;
        }
        else {
            // a null will be returned if the first non-serializable super class
            // doesn't have a no-arg ctor.
            constructor = BRIDGE.newConstructorForSerialization(theClass);
            // Offsets and type codes are resolved once here and reused on every read and write.
            serialFields = getSerialFields(osc);
        }

        if (!theClass.isArray()) {
            Class sc = theClass.getSuperclass();
            // Object has no superclass, so this skips a superclass that is Object itself. Example:
            // for B extends A extends Object with A Serializable, B links to lookup(A), while A's
            // superclass stays null.
            if(sc != null && sc.getSuperclass()!=null &&  Serializable.class.isAssignableFrom(sc)) {
                // The recursion runs through lookup, so ancestors are cached too; it must finish
                // before getCustomMarshaled reads this field below.
                superclass = lookup(sc);
            }
        }
        // Must come after superclass is set, because the result depends on the ancestor's flag.
        customMarshaled = getCustomMarshaled();
    }

    /**
     * True only when Unsafe was obtained at class initialization.
     */
    public static boolean supportsUnsafeSerialization() {
        return isBridgeSupported();
    }

    /**
     * OptionalDataException's constructors are package-private in java.io, so the Bridge creates
     * the instance.
     */
    public static OptionalDataException newOptionalDataException(boolean end) {
        return getBridge().newOptionalDataExceptionForSerialization(end);
    }

    public Class forClass() {
        return theClass;
    }

    public java.io.ObjectStreamClass getObjectStreamClass() {
        // DO NOT return a new object here.
        return osc;
    }

    public ObjectStreamClass getSuperclass() {
        return this.superclass;
    }

    /**
     * Create a new instance of this class.
     */
    public <T> T newInstance() throws IOException {
        // A non-externalizable class without a constructor is rejected. An externalizable class
        // without one falls back to Class.newInstance, which calls its public no-arg constructor.
        try {
            if(constructor != null){
                // if we have constructor, all is easy
                return (T) constructor.newInstance();
            }
            else if( !externalizable ) {
                // the externalizable objects requires no-arg public ctor,
                // so reject all non-externalizable classes
                throw new NotSerializableException("Externalizables must have a public no-arg constructor, Serializables must have a public or protected no-arg constructor in a non-Serializable base-class");
            }
            else {
                // fall back to the class's own public no-arg ctor
                return (T) theClass.newInstance();
            }
        } catch (IllegalAccessException | InstantiationException iae2) {
            // initCause returns Throwable, so the result is cast back to IOException to be thrown.
            throw (IOException)new NotSerializableException(
                    "Failed to construct " + forClass().getName()).initCause(
                    iae2);
        } catch (InvocationTargetException ite) {
                // An IOException thrown by the constructor body passes through unchanged; any
                // other target exception becomes the cause of a NotSerializableException.
                if(ite.getTargetException() instanceof IOException)
                    throw (IOException)ite.getTargetException();
                else
                    throw (IOException)new NotSerializableException(
                        "Failed to construct " + forClass().getName()).initCause(
                        ite.getTargetException());
        }
    }

    public boolean hasWriteReplace(){
        return writeReplaceMethod != null;
    }

    /**
     * Without a hook the object comes back unchanged, so callers can call this unconditionally.
     */
    public Object writeReplace(Object obj) throws IOException {
        if (writeReplaceMethod == null) {
            return obj;
        }
        // MethodHandle.invoke declares Throwable. IOException passes through, and everything else,
        // including Errors, is wrapped with the class name.
        try {
            return writeReplaceMethod.invoke(obj);

        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException(
                    "Failed to invoke writeReplace() on " + forClass().getName(), t);
        }
    }

    /**
     * Like writeReplace, this returns the object itself when the class has no readResolve hook.
     */
    public Object readResolve(Object obj) throws IOException {
        if (readResolveMethod == null) {
            return obj;
        }
        try {
            return readResolveMethod.invoke(obj);

        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException( "Failed to invoke readResolve() on " + forClass().getName(), t);
        }
    }

    public boolean hasWriteObject() {
        return this.writeObjectMethod != null;
    }

    public void writeObject(final Object obj, final ObjectOutputStream out) throws IOException{
        // Unlike writeReplace, a missing hook is an error here, so callers check hasWriteObject
        // first.
        if (writeObjectMethod == null) {
            throw new IOException("No writeObject method for: " + obj);
        }
        try {
            writeObjectMethod.invoke(obj, out);
        } catch (IOException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException( "Failed to invoke writeObject() on " + forClass().getName(), t);
        }
    }

    public boolean hasReadObject() {
        return this.readObjectMethod != null;
    }

    public void readObject(final Object obj, final ObjectInputStream in) throws IOException, ClassNotFoundException {
        if (readObjectMethod == null) {
            throw new IOException("No readObject() method for: " + obj);
        }
        try {
            // ClassNotFoundException passes through as well as IOException; all other throwables
            // are wrapped.
            readObjectMethod.invoke(obj, in);
        } catch (IOException | ClassNotFoundException e) {
            throw e;
        } catch (Throwable t) {
            throw new IOException( "Failed to invoke readObject() on " + forClass().getName(), t);
        }
    }

    public boolean isCustomMarshaled() {
        return customMarshaled;
    }

    public boolean isArray() {
        return array;
    }

    @Override
	public boolean equals(Object other) {
        // Equality and hashing delegate to the JDK descriptor, so two descriptors built for the
        // same class compare equal.
        return ((this == other) || (other instanceof ObjectStreamClass &&
                equals((ObjectStreamClass) other)));
    }

    private boolean equals(ObjectStreamClass other) {
        return osc.equals(other.osc);
    }

    @Override
	public int hashCode() {
        return osc.hashCode();
    }

    /**
     * Delegates to the underlying java.io.ObjectStreamClass.
     */
    @Override
    public String toString() {
        return osc.toString();
    }

    /**
     * Get serial version UID from the stream class
     */
    public long getSerialVersionUID() {
        return osc.getSerialVersionUID();
    }

    public ObjectStreamField[] getFields() {
        // The array is cloned so callers cannot reorder the shared table; the field objects
        // themselves are shared.
        return serialFields.clone();
    }

    public void writeFields(final Object obj, final ObjectOutput out) throws IOException {
        // Fields are written in table order, and readFields consumes them in that same order.
        for (ObjectStreamField f : serialFields) {
            // The type code is the first character of the signature built by getClassSignature.
            // 'L' marks an object and '[' an array; both are written together with the declared
            // field type.
            switch (f.getTypeCode()) {
            case 'B':
                out.writeByte(BRIDGE.getByte(obj, f.getFieldOffset()));
                break;

            case 'C':
                out.writeChar(BRIDGE.getChar(obj, f.getFieldOffset()));
                break;

            case 'D':
                out.writeDouble(BRIDGE.getDouble(obj, f.getFieldOffset()));
                break;

            case 'F':
                out.writeFloat(BRIDGE.getFloat(obj, f.getFieldOffset()));
                break;

            case 'I':
                out.writeInt(BRIDGE.getInt(obj, f.getFieldOffset()));
                break;

            case 'J':
                out.writeLong(BRIDGE.getLong(obj, f.getFieldOffset()));
                break;

            case 'L':
            case '[':
                out.writeObject(BRIDGE.getObject(obj, f.getFieldOffset()), f.getType());
                break;

            case 'S':
                out.writeShort(BRIDGE.getShort(obj, f.getFieldOffset()));
                break;

            case 'Z':
                out.writeBoolean(BRIDGE.getBoolean(obj, f.getFieldOffset()));
                break;
            default:
                throw new IOException("Bad typecode: " + f.getTypeCode());
            }
        }
    }

    public void readFields(final Object obj, final ObjectInput in)
            throws IOException, ClassCastException, ClassNotFoundException {
        // An index loop is used because the object case may advance i past a field.
        for (int i = 0; i < serialFields.length; i++) {
            ObjectStreamField f = serialFields[i];
            switch (f.getTypeCode()) {
            case 'B':
                BRIDGE.putByte(obj, f.getFieldOffset(), in.readByte());
                break;

            case 'C':
                BRIDGE.putChar(obj, f.getFieldOffset(), in.readChar());
                break;

            case 'D':
                BRIDGE.putDouble(obj, f.getFieldOffset(), in.readDouble());
                break;

            case 'F':
                BRIDGE.putFloat(obj, f.getFieldOffset(), in.readFloat());
                break;

            case 'I':
                BRIDGE.putInt(obj, f.getFieldOffset(), in.readInt());
                break;

            case 'J':
                BRIDGE.putLong(obj, f.getFieldOffset(), in.readLong());
                break;

            case 'L':
            case '[':
                final Object val = in.readObject(f.getType());
                // Null is always accepted. A value that does not fit the declared type may instead
                // belong to the next field. Example: with fields a: String and b: Integer, reading
                // an Integer for a sets a to null and stores the value in b. The loop then moves
                // on without reading a separate value for b.
                if (val != null && !f.getType().isInstance(val)) {
                    // See if the following field would accept it
                    if (isCompatibleWithFieldNum(i + 1, val)) {
                        BRIDGE.putObject(obj, f.getFieldOffset(), null);
                        f = serialFields[++i];
                    } else {
                        // When neither this field nor the next one accepts the value, reading
                        // stops with the ClassCastException declared by this method.
                        throw new ClassCastException("Stream corrupted: " +
                                "expecting: " + f.getType().getName() + ", " +
                                "received: " + val.getClass().getName());
                    }
                }
                BRIDGE.putObject(obj, f.getFieldOffset(), val);
                break;

            case 'S':
                BRIDGE.putShort(obj, f.getFieldOffset(), in.readShort());
                break;

            case 'Z':
                BRIDGE.putBoolean(obj, f.getFieldOffset(), in.readBoolean());
                break;

            default:
                // Should never get here
                throw new IOException("Bad typecode: " + f.getTypeCode());
            }
        }
    }

    private boolean isCompatibleWithFieldNum(int i, Object val) {
        // Returns false past the last field, so the last field never shifts.
        return (i < serialFields.length) &&
                serialFields[i].getType().isInstance(val);
    }

    public boolean isExternalizable() {
        return externalizable;
    }

    private boolean getCustomMarshaled() {
        // Through superclass, a class without its own hook still counts as custom-marshaled when
        // an ancestor has writeObject or is Externalizable.
        return this.hasWriteObject() ||
               this.isExternalizable() ||
                (superclass != null && superclass.isCustomMarshaled());
    }

    /**
     * Search for and return an ObjectStreamClass from the cache of
     * created instances, creating a new instance if not found.
     */
    public static ObjectStreamClass lookup(Class theClass) {
        if (theClass == null) {
            throw new IllegalArgumentException("Class cannot be null");
        }

        // Try to get from cache first
        WeakReference<ObjectStreamClass> value = CACHE.get(theClass);
        // A present but cleared weak reference gives null here and is rebuilt like a miss.
        ObjectStreamClass cinfo = (value == null) ? null : value.get();

        if (cinfo == null) {
            // A non-serializable class yields null rather than an exception.
            if (!Serializable.class.isAssignableFrom(theClass)) {
                return null;
            }
            // Construction happens without a lock, so concurrent misses may each build a
            // descriptor; the last put stays cached, and the copies compare equal.
            cinfo = new ObjectStreamClass(theClass);
            CACHE.put(theClass, new WeakReference<>(cinfo));
        }
        return cinfo;
    }

    private static Bridge getBridge() {
        // Runs Bridge.get with this class's own privileges rather than those of the calling code.
        return AccessController.doPrivileged(new PrivilegedAction<Bridge>() {
            @Override
            public Bridge run() {
                return Bridge.get();
            }
        });
    }

    private static Unsafe getUnsafe() {
        try {
            // weblogic.system.useUnsafeSerialization determines if Unsafe will be used for deserialization
            // Default is true
            String p = System.getProperty("weblogic.system.useUnsafeSerialization");
            if (p != null && p.equalsIgnoreCase("false")) {
                return null;
            }
            // Reads the static theUnsafe field reflectively. Any listed failure, including a link
            // error, yields null instead of failing class initialization.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe)f.get(null);
        } catch (NoSuchFieldException | IllegalAccessException |
                SecurityException | UnsatisfiedLinkError nsfe) {
            return null;
        }
    }

    private static ObjectStreamField[] getSerialFields(java.io.ObjectStreamClass osc) {
        java.io.ObjectStreamField[] fields = osc.getFields();
        // Builds a parallel array that keeps the order of the JDK field list.
        ObjectStreamField[] osf = new ObjectStreamField[fields.length];
        for (int i = 0; i < fields.length; i++) {
            osf[i] = toWlsObjectStreamField(osc, fields[i]);
        }
        return osf;
    }

    private static ObjectStreamField toWlsObjectStreamField(
            java.io.ObjectStreamClass osc,
            java.io.ObjectStreamField objectStreamField) {
        return new ObjectStreamField(
                objectStreamField,
                getObjectFieldOffset(osc, objectStreamField),
                getClassSignature(objectStreamField.getType()));
    }

    private static long getObjectFieldOffset(java.io.ObjectStreamClass osc,
            java.io.ObjectStreamField objectStreamField) {
        // getDeclaredField searches only the class itself, so a serial field with no matching
        // declared field gets a null Field and offset -1.
        return getObjectFieldOffset(getField(osc.forClass(), objectStreamField.getName()));
    }

    private static Field getField(Class<?> aClass, String name) {
        try{
            return aClass.getDeclaredField(name);
        }catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static long getObjectFieldOffset(Field f) {
        // The offset is -1 when the field is missing or when Unsafe is unavailable.
        return (f != null && isBridgeSupported()) ? BRIDGE.objectFieldOffset(f) : -1;
    }

    private static String getClassSignature(Class<?> cl) {
        // Examples: int gives "I", String gives "Ljava/lang/String;", and int[][] gives "[[I".
        if (cl.isPrimitive()) {
            return getPrimitiveSignature(cl);
        } else {
            return appendClassSignature(new StringBuilder(), cl).toString();
        }
    }

    private static StringBuilder appendClassSignature(StringBuilder sbuf, Class<?> cl) {
        // Each pass adds one '[' and strips one array dimension until the element type remains.
        while (cl.isArray()) {
            sbuf.append('[');
            cl = cl.getComponentType();
        }
        if (cl.isPrimitive()) {
            sbuf.append(getPrimitiveSignature(cl));
        } else {
            // Dots in the binary name become slashes, as in JVM descriptors.
            sbuf.append('L').append(cl.getName().replace('.', '/')).append(';');
        }
        return sbuf;
    }

    /**
     * Returns JVM type signature for given primitive Class.
     */
    private static String getPrimitiveSignature(Class<?> cl) {
        if (cl == int.class) {
            return "I";
        } else if (cl == byte.class) {
            return "B";
        } else if (cl == long.class) {
            return "J";
        } else if (cl == float.class) {
            return "F";
        } else if (cl == double.class) {
            return "D";
        } else if (cl == short.class) {
            return "S";
        } else if (cl == char.class) {
            return "C";
        } else if (cl == boolean.class) {
            return "Z";
        } else if (cl == void.class) {
            return "V";
        } else {
            // Reached only for a non-primitive class; callers pass only primitives here, and the
            // nine primitive classes are all listed above.
            throw new InternalError();
        }
    }

    private static boolean isBridgeSupported() {
        // Support depends only on Unsafe having been obtained, not on the Bridge.
        return UNSAFE != null;
    }
}
