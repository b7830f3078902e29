package com.zenvenix.filter.classfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * The constant pool of a class file. Entries read from a file keep their indexes; the add
 * methods return an equal entry that is already there, or append a new one.
 */
public class ConstantPool {
    /** Slot 0 and the second slots of long and double entries hold null. */
    private final Vector pool = new Vector();
    /**
     * Maps key to the first entry with that key, so add reuses the lowest index.
     */
    private final HashMap byKey = new HashMap();

    public ConstantPool() {
        pool.addElement(null);
    }

    ConstantPool(DataInputStream in) throws IOException {
        pool.addElement(null);
        // The count is the slot count plus slot 0, and long and double entries take two slots, so
        // the loop watches the size, not the entries.
        int count = in.readUnsignedShort();
        while (pool.size() < count) {
            int tag = in.readUnsignedByte();
            ConstBasic c;
            switch (tag) {
            case 1: c = new ConstUtf8(in.readUTF()); break;
            case 3: c = new ConstValue(3, Integer.valueOf(in.readInt())); break;
            case 4: c = new ConstValue(4, Float.valueOf(in.readFloat())); break;
            case 5: c = new ConstValue(5, Long.valueOf(in.readLong())); break;
            case 6: c = new ConstValue(6, Double.valueOf(in.readDouble())); break;
            case 7: c = new ConstClass(in.readUnsignedShort()); break;
            case 8: c = new ConstString(in.readUnsignedShort()); break;
            case 9: c = new ConstFieldRef(in.readUnsignedShort(), in.readUnsignedShort()); break;
            case 10: c = new ConstMethodRef(in.readUnsignedShort(), in.readUnsignedShort()); break;
            case 11: c = new ConstInterfaceMethodRef(in.readUnsignedShort(), in.readUnsignedShort()); break;
            case 12: c = new ConstNameAndType(in.readUnsignedShort(), in.readUnsignedShort()); break;
            // Bodies are 3, 2 or 4 bytes for these tags, kept unread as ConstOther.
            case 15: c = new ConstOther(tag, readBytes(in, 3)); break;
            case 16: case 19: case 20: c = new ConstOther(tag, readBytes(in, 2)); break;
            case 17: case 18: c = new ConstOther(tag, readBytes(in, 4)); break;
            // An unknown tag fixes no body length, so reading cannot go on; this is an Error, not
            // an IOException.
            default: throw new ClassFormatError("Unknown constant pool tag " + tag);
            }
            enter(c);
        }
        // Done after every entry is read, as entries may name later slots.
        for (int i = 1; i < pool.size(); i++) {
            ConstBasic c = (ConstBasic) pool.elementAt(i);
            if (c != null) {
                c.resolve(this);
            }
        }
        // Keys are built only after resolving, since reference keys read the names they point at.
        for (int i = 1; i < pool.size(); i++) {
            ConstBasic c = (ConstBasic) pool.elementAt(i);
            // For a key read more than once, the first slot stays in the map and later ones are
            // still written.
            if (c != null && !byKey.containsKey(c.key())) {
                byKey.put(c.key(), c);
            }
        }
    }

    private static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /**
     * The index is the size before adding, so it is the new entry's slot; a wide entry then
     * reserves the next slot as null.
     */
    private ConstBasic enter(ConstBasic c) {
        c.index = pool.size();
        pool.addElement(c);
        if (c.isWide()) {
            pool.addElement(null);
        }
        return c;
    }

    /**
     * Returns any entry with an equal key, even one read from the file; a new entry is appended
     * with the next free index.
     */
    private ConstBasic add(ConstBasic c) {
        ConstBasic old = (ConstBasic) byKey.get(c.key());
        if (old != null) {
            return old;
        }
        enter(c);
        byKey.put(c.key(), c);
        return c;
    }

    /** Number of slots, including slot 0. */
    public int nEntries() {
        return pool.size();
    }

    /**
     * Returns null for slot 0 and the second slot of a long or double.
     */
    public ConstBasic constantAt(int index) {
        return (ConstBasic) pool.elementAt(index);
    }

    public ConstUtf8 addUtf8(String s) {
        return (ConstUtf8) add(new ConstUtf8(s));
    }

    public ConstClass addClass(String vmName) {
        // The name goes in first, so a new class entry always comes after its UTF-8 entry.
        return (ConstClass) add(new ConstClass(addUtf8(vmName)));
    }

    public ConstString addString(String s) {
        return (ConstString) add(new ConstString(addUtf8(s)));
    }

    public ConstValue addInteger(int v) {
        return (ConstValue) add(new ConstValue(3, Integer.valueOf(v)));
    }

    public ConstValue addFloat(float v) {
        return (ConstValue) add(new ConstValue(4, Float.valueOf(v)));
    }

    public ConstValue addLong(long v) {
        return (ConstValue) add(new ConstValue(5, Long.valueOf(v)));
    }

    public ConstValue addDouble(double v) {
        return (ConstValue) add(new ConstValue(6, Double.valueOf(v)));
    }

    public ConstNameAndType addNameAndType(String name, String signature) {
        return (ConstNameAndType) add(new ConstNameAndType(addUtf8(name), addUtf8(signature)));
    }

    public ConstFieldRef addFieldRef(String className, String name, String signature) {
        return (ConstFieldRef) add(new ConstFieldRef(addClass(className), addNameAndType(name, signature)));
    }

    public ConstMethodRef addMethodRef(String className, String name, String signature) {
        return (ConstMethodRef) add(new ConstMethodRef(addClass(className), addNameAndType(name, signature)));
    }

    public ConstInterfaceMethodRef addInterfaceMethodRef(String className, String name, String signature) {
        return (ConstInterfaceMethodRef) add(new ConstInterfaceMethodRef(addClass(className),
                addNameAndType(name, signature)));
    }

    void write(DataOutputStream out) throws IOException {
        // The size, which counts slot 0, is the constant_pool_count the format expects.
        out.writeShort(pool.size());
        for (int i = 1; i < pool.size(); i++) {
            ConstBasic c = (ConstBasic) pool.elementAt(i);
            // Null slots (slot 0 and the halves after wide entries) write nothing.
            if (c != null) {
                c.write(out);
            }
        }
    }
}
