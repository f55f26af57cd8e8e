/*
 * Exercises ObjectStreamClass, which moves an object's serial fields and calls its serialization
 * hooks through streams the caller supplies. Out and In are minimal ObjectOutput and ObjectInput
 * implementations on top of the JDK object streams. writeFields and in build the byte round trips
 * that the tests read back. Each fixture class covers one case: every primitive kind plus a
 * transient field, private writeObject/readObject with replace/resolve hooks, hooks that throw, a
 * serializable class whose non-serializable parent lacks a no-arg constructor, an Externalizable
 * class, and stream values that do not match the declared field types.
 */
package weblogic.utils.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.junit.Test;

public class ObjectStreamClassTest {

    /** the streams a caller hands in */
    static class Out extends ObjectOutputStream implements ObjectOutput {
        Out(OutputStream out) throws IOException {
            super(out);
        }

        /**
         * The declared type is ignored, and the object goes through the ordinary JDK writeObject.
         */
        public void writeObject(Object obj, Class<?> type) throws IOException {
            writeObject(obj);
        }
    }

    static class In extends ObjectInputStream implements ObjectInput {
        In(InputStream in) throws IOException {
            super(in);
        }

        public Object readObject(Class<?> type) throws IOException, ClassNotFoundException {
            return readObject();
        }
    }

    static class Fields implements Serializable {
        byte b = 1; char c = 'c'; double d = 2.5; float f = 3.5f; int i = 4; long j = 5; short s = 6; boolean z = true;
        String text = "text";
        int[] array = {7, 8};
        /**
         * Being transient, it is not a serial field, so the copy keeps the default 0.
         */
        transient int skipped = 9;

        /**
         * This is the only constructor of Fields, and the copy from newInstance has i == 0, so no
         * Fields constructor or field initialiser ran to build it.
         */
        Fields(int unused) {
        }
    }

    static class Hooks implements Serializable {
        int value;

        Object writeReplace() {
            return "replaced";
        }

        Object readResolve() {
            return "resolved";
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.writeInt(value);
        }

        private void readObject(ObjectInputStream in) throws IOException {
            value = in.readInt();
        }
    }

    /**
     * It declares no hooks of its own, so its descriptor reports no writeObject, yet it is still
     * custom marshaled through Hooks.
     */
    static class SubHooks extends Hooks {
    }

    static class Failing implements Serializable {
        Object writeReplace() {
            throw new IllegalStateException("write");
        }

        Object readResolve() {
            throw new IllegalStateException("read");
        }
    }

    static class Base {
        Base(int x) {
        }
    }

    /**
     * The nearest non-serializable superclass, Base, has no no-arg constructor, so newInstance
     * throws NotSerializableException.
     */
    static class NoUsableConstructor extends Base implements Serializable {
        NoUsableConstructor() {
            super(1);
        }
    }

    public static class Ext implements Externalizable {
        boolean built;

        /**
         * An Externalizable object is built through its public no-arg constructor, and the built
         * flag shows that this constructor ran.
         */
        public Ext() {
            built = true;
        }

        public void writeExternal(java.io.ObjectOutput out) {
        }

        public void readExternal(java.io.ObjectInput in) {
        }
    }

    static class Shift implements Serializable {
        String a = "a";
        /**
         * a is a String and b an Integer, while the Shift test writes an Integer and a Long,
         * neither of which fits a.
         */
        Integer b;
    }

    static byte[] writeFields(ObjectStreamClass osc, Object obj) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Out out = new Out(bytes);
        osc.writeFields(obj, out);
        // Closing flushes the object stream's buffered data before the bytes are taken.
        out.close();
        return bytes.toByteArray();
    }

    static In in(byte[] bytes) throws IOException {
        return new In(new ByteArrayInputStream(bytes));
    }

    @Test
    public void movesEverySerialFieldThroughTheCallersStreams() throws Exception {
        ObjectStreamClass osc = ObjectStreamClass.lookup(Fields.class);
        // lookup caches one descriptor per class, and it gives null for Object, which is not
        // serializable.
        assertSame(osc, ObjectStreamClass.lookup(Fields.class));
        assertNull(ObjectStreamClass.lookup(Object.class));
        // There are ten serial fields: eight primitives, text and array, with the transient field
        // excluded.
        assertEquals(10, osc.getFields().length);

        Fields copy = osc.newInstance();
        assertEquals(0, copy.i);
        osc.readFields(copy, in(writeFields(osc, new Fields(0))));
        assertEquals(1, copy.b);
        assertEquals('c', copy.c);
        assertEquals(2.5, copy.d, 0);
        assertEquals(3.5f, copy.f, 0);
        assertEquals(4, copy.i);
        assertEquals(5, copy.j);
        assertEquals(6, copy.s);
        assertTrue(copy.z);
        assertEquals("text", copy.text);
        assertArrayEquals(new int[] {7, 8}, copy.array);
        assertEquals(0, copy.skipped);
    }

    @Test
    public void invokesTheClassesOwnHooks() throws Exception {
        ObjectStreamClass osc = ObjectStreamClass.lookup(Hooks.class);
        Hooks h = new Hooks();
        h.value = 42;
        // Both calls run the instance's own hook methods and return their results.
        assertEquals("replaced", osc.writeReplace(h));
        assertEquals("resolved", osc.readResolve(h));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        osc.writeObject(h, out);
        out.close();
        Hooks read = osc.newInstance();
        osc.readObject(read, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(42, read.value);
        // A private writeObject is enough to make the class custom marshaled.
        assertTrue(osc.isCustomMarshaled());

        ObjectStreamClass sub = ObjectStreamClass.lookup(SubHooks.class);
        assertFalse(sub.hasWriteObject());
        // getSuperclass returns the same cached descriptor that lookup gave for Hooks.
        assertSame(osc, sub.getSuperclass());
        assertTrue(sub.isCustomMarshaled());
        assertFalse(ObjectStreamClass.lookup(Shift.class).isCustomMarshaled());
    }

    @Test
    public void hookFailuresAndMissingHooksGiveIOException() throws Exception {
        ObjectStreamClass osc = ObjectStreamClass.lookup(Failing.class);
        Failing f = new Failing();
        try {
            osc.writeReplace(f);
            fail();
        } catch (IOException e) {
            assertEquals("write", e.getCause().getMessage());
        }
        try {
            osc.readResolve(f);
            fail();
        } catch (IOException e) {
            assertEquals("read", e.getCause().getMessage());
        }
        try {
            // Failing has neither writeObject nor readObject, so calling either fails with
            // IOException; for readObject this happens even with a null stream.
            osc.writeObject(f, new ObjectOutputStream(new ByteArrayOutputStream()));
            fail();
        } catch (IOException expected) {
        }
        try {
            osc.readObject(f, null);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void constructsThroughTheRightConstructor() throws Exception {
        assertTrue(ObjectStreamClass.lookup(Ext.class).<Ext>newInstance().built);
        try {
            ObjectStreamClass.lookup(NoUsableConstructor.class).newInstance();
            fail();
        } catch (NotSerializableException expected) {
        }
    }

    @Test
    public void readFieldsMovesAValueToTheNextFieldThatAcceptsIt() throws Exception {
        ObjectStreamClass osc = ObjectStreamClass.lookup(Shift.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Out out = new Out(bytes);
        // The stream holds an Integer and then a Long, while Shift declares a String and then an
        // Integer.
        out.writeObject(5);
        out.writeObject(6L);
        out.close();
        Shift s = new Shift();
        In in = in(bytes.toByteArray());
        // The first call takes only the Integer: String a can't hold it, so a is set to null and
        // the value goes to b, the next field that accepts it. The second call then fails with
        // ClassCastException, not EOF, so the Long was still unread.
        osc.readFields(s, in);
        assertNull(s.a);
        assertEquals(Integer.valueOf(5), s.b);
        try {
            osc.readFields(s, in);
            fail();
        } catch (ClassCastException expected) {
        }
    }
}
