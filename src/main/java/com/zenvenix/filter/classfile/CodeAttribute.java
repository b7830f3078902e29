package com.zenvenix.filter.classfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.TreeMap;

/**
 * The code of a method: its instruction list, exception handlers and stack and locals sizes.
 * Read code becomes a list of Insn with InsnTarget marks at every branch destination. When it is
 * written again, the attributes that name byte offsets (line numbers, local variables, stack
 * maps) are left out, since the code may have changed, unless the class keeps a format version
 * that needs stack maps (then its code must not have been changed).
 */
public class CodeAttribute extends ClassAttribute implements VMConstants {
    private int stackUsed;
    private int localsUsed;
    private Insn theCode;
    private final ExceptionTable exceptionTable;
    private final AttributeVector codeAttributes;
    /** Whether attributes that name byte offsets are written (set by the class being written). */
    boolean keepOffsetAttributes;

    public CodeAttribute(ConstUtf8 name, int stackUsed, int localsUsed, Insn theCode,
                         ExceptionTable exceptionTable, AttributeVector codeAttributes) {
        super(name);
        this.stackUsed = stackUsed;
        this.localsUsed = localsUsed;
        this.theCode = theCode;
        this.exceptionTable = exceptionTable;
        this.codeAttributes = codeAttributes;
    }

    public int stackUsed() {
        return stackUsed;
    }

    public void setStackUsed(int n) {
        stackUsed = n;
    }

    public int localsUsed() {
        return localsUsed;
    }

    public void setLocalsUsed(int n) {
        localsUsed = n;
    }

    /** The first instruction, an InsnTarget for read code. */
    public Insn theCode() {
        return theCode;
    }

    public void setTheCode(Insn insn) {
        theCode = insn;
    }

    public ExceptionTable exceptionHandlers() {
        return exceptionTable;
    }

    public AttributeVector attributes() {
        return codeAttributes;
    }

    // ---- writing --------------------------------------------------------------------------------

    /** Gives every instruction its offset; returns the length of the code. */
    int layout() {
        // Sizes depend on position: a switch pads to a 4-byte boundary, so moving it shifts
        // everything after it. The pass repeats until no offset changes.
        boolean changed = true;
        int at = 0;
        while (changed) {
            changed = false;
            at = 0;
            for (Insn i = theCode; i != null; i = i.next) {
                if (i.offset != at) {
                    i.offset = at;
                    changed = true;
                }
                // Example: a tableswitch with 3 targets at offset 1 takes 1 + 2 + 12 + 12 = 27
                // bytes; at offset 3 it takes 1 + 0 + 12 + 12 = 25.
                at += i.size(at);
            }
        }
        return at;
    }

    void writeBody(DataOutputStream out) throws IOException {
        // Offsets must be set before writing, since the exception table writes the offsets of its
        // targets.
        layout();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream code = new DataOutputStream(bytes);
        for (Insn i = theCode; i != null; i = i.next) {
            i.write(code);
        }
        code.flush();
        out.writeShort(stackUsed);
        out.writeShort(localsUsed);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.writeShort(exceptionTable.size());
        for (int n = 0; n < exceptionTable.size(); n++) {
            ExceptionRange r = exceptionTable.elementAt(n);
            out.writeShort(r.start.offset);
            out.writeShort(r.end.offset);
            out.writeShort(r.handler.offset);
            // Catch type 0 catches every exception.
            out.writeShort(r.catchType == null ? 0 : r.catchType.index);
        }
        AttributeVector kept = new AttributeVector();
        for (Enumeration e = codeAttributes.elements(); e.hasMoreElements();) {
            ClassAttribute a = (ClassAttribute) e.nextElement();
            String n = a.attrName().asString();
            // Only GenericAttribute tables with these names are dropped; all other code attributes
            // are written as they stand.
            if (keepOffsetAttributes || !(a instanceof GenericAttribute) || !(n.equals("LineNumberTable") || n.equals("LocalVariableTable")
                    || n.equals("LocalVariableTypeTable") || n.equals("StackMapTable"))) {
                kept.addElement(a);
            }
        }
        kept.write(out);
    }

    public void print(PrintStream out) {
        // Layout runs first so that each instruction's offset is current when printed.
        layout();
        out.println("    stack " + stackUsed + ", locals " + localsUsed);
        for (Insn i = theCode; i != null; i = i.next) {
            i.print(out);
        }
    }

    // ---- reading --------------------------------------------------------------------------------

    static CodeAttribute read(ConstUtf8 name, DataInputStream in, ConstantPool pool) throws IOException {
        int stack = in.readUnsignedShort();
        int locals = in.readUnsignedShort();
        byte[] code = new byte[in.readInt()];
        in.readFully(code);
        // One target per offset, so all branches to the same place share one InsnTarget.
        TreeMap targets = new TreeMap();
        Insn first = decode(code, pool, targets);
        ExceptionTable table = new ExceptionTable();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            // The end offset may equal the code length, naming the point just past the last
            // instruction.
            InsnTarget start = target(targets, in.readUnsignedShort());
            InsnTarget end = target(targets, in.readUnsignedShort());
            InsnTarget handler = target(targets, in.readUnsignedShort());
            int type = in.readUnsignedShort();
            table.addElement(new ExceptionRange(start, end, handler,
                    type == 0 ? null : (ConstClass) pool.constantAt(type)));
        }
        AttributeVector attrs = AttributeVector.read(in, pool);
        // Put each target just before the instruction at its offset.
        InsnTarget head = new InsnTarget();
        head.insert(first);
        Insn i = head.next;
        Insn last = head;
        while (i != null) {
            Integer at = Integer.valueOf(i.offset);
            if (targets.containsKey(at)) {
                i.prev.insert((Insn) targets.remove(at));
            }
            last = i;
            i = i.next;
        }
        // Targets left over lie at or past the end of the code, such as an exception range end;
        // TreeMap order appends them by ascending offset.
        for (java.util.Iterator it = targets.values().iterator(); it.hasNext();) {
            last = last.insert((Insn) it.next());
        }
        return new CodeAttribute(name, stack, locals, head, table, attrs);
    }

    private static InsnTarget target(TreeMap targets, int offset) {
        Integer at = Integer.valueOf(offset);
        InsnTarget t = (InsnTarget) targets.get(at);
        // A target is created on first reference, with its byte offset in the code as read.
        if (t == null) {
            t = new InsnTarget();
            t.offset = offset;
            targets.put(at, t);
        }
        return t;
    }

    private static Insn decode(byte[] code, ConstantPool pool, TreeMap targets) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(code));
        Insn first = null;
        Insn last = null;
        int at = 0;
        while (at < code.length) {
            int op = in.readUnsignedByte();
            Insn insn;
            int size;
            if (op == opc_wide) {
                // wide gives a 16-bit local index; iinc also gets a signed 16-bit increment, so 1
                // + 1 + 2 + 2 = 6 bytes, and other instructions take 4.
                int wop = in.readUnsignedByte();
                int var = in.readUnsignedShort();
                if (wop == opc_iinc) {
                    insn = Insn.create(wop, var, in.readShort());
                    size = 6;
                } else {
                    insn = Insn.create(wop, var);
                    size = 4;
                }
            } else if (op == opc_tableswitch || op == opc_lookupswitch) {
                // Switch operands start at the next multiple of 4 from the start of the code, so 0
                // to 3 pad bytes follow the opcode.
                int pad = InsnLookupSwitch.pad(at);
                in.skipBytes(pad);
                // Switch and branch offsets are relative to the opcode's own offset, at.
                InsnTarget dflt = target(targets, at + in.readInt());
                if (op == opc_tableswitch) {
                    int low = in.readInt();
                    int high = in.readInt();
                    // There are high - low + 1 entries; for example, low 0 and high 2 give 3
                    // targets.
                    InsnTarget[] ts = new InsnTarget[high - low + 1];
                    for (int k = 0; k < ts.length; k++) {
                        ts[k] = target(targets, at + in.readInt());
                    }
                    insn = new InsnTableSwitch(low, dflt, ts);
                    // Opcode, padding, default, low and high, then 4 bytes per target.
                    size = 1 + pad + 12 + 4 * ts.length;
                } else {
                    int n = in.readInt();
                    int[] matches = new int[n];
                    InsnTarget[] ts = new InsnTarget[n];
                    for (int k = 0; k < n; k++) {
                        matches[k] = in.readInt();
                        ts[k] = target(targets, at + in.readInt());
                    }
                    insn = new InsnLookupSwitch(dflt, matches, ts);
                    // Opcode, padding, default and pair count, then 8 bytes per match and target.
                    size = 1 + pad + 8 + 8 * n;
                }
            } else {
                switch (op) {
                case opc_bipush: case opc_newarray:
                    // bipush takes a signed byte; newarray takes an unsigned type code.
                    insn = Insn.create(op, op == opc_bipush ? in.readByte() : in.readUnsignedByte());
                    size = 2;
                    break;
                case opc_sipush:
                    insn = Insn.create(op, in.readShort());
                    size = 3;
                    break;
                case opc_ldc:
                    insn = Insn.create(op, pool.constantAt(in.readUnsignedByte()));
                    size = 2;
                    break;
                case opc_ldc_w: case opc_ldc2_w:
                    insn = Insn.create(op, pool.constantAt(in.readUnsignedShort()));
                    size = 3;
                    break;
                case opc_iload: case opc_lload: case opc_fload: case opc_dload: case opc_aload:
                case opc_istore: case opc_lstore: case opc_fstore: case opc_dstore: case opc_astore:
                case opc_ret:
                    insn = Insn.create(op, in.readUnsignedByte());
                    size = 2;
                    break;
                case opc_iinc:
                    // The local index is unsigned; the increment is signed.
                    insn = Insn.create(op, in.readUnsignedByte(), in.readByte());
                    size = 3;
                    break;
                case opc_getstatic: case opc_putstatic: case opc_getfield: case opc_putfield:
                case opc_invokevirtual: case opc_invokespecial: case opc_invokestatic:
                case opc_new: case opc_anewarray: case opc_checkcast: case opc_instanceof:
                    insn = Insn.create(op, pool.constantAt(in.readUnsignedShort()));
                    size = 3;
                    break;
                case opc_invokeinterface: {
                    ConstBasic m = pool.constantAt(in.readUnsignedShort());
                    // The count byte is kept; the byte after it is read and dropped.
                    insn = new InsnInterfaceInvoke((ConstInterfaceMethodRef) m, in.readUnsignedByte());
                    in.readUnsignedByte();
                    size = 5;
                    break;
                }
                case opc_invokedynamic:
                    insn = new InsnOther(op, pool.constantAt(in.readUnsignedShort()), 0);
                    // The two bytes after the index are read and dropped.
                    in.readUnsignedShort();
                    size = 5;
                    break;
                case opc_multianewarray:
                    insn = new InsnOther(op, pool.constantAt(in.readUnsignedShort()), in.readUnsignedByte());
                    size = 4;
                    break;
                case opc_goto_w: case opc_jsr_w:
                    insn = Insn.create(op, target(targets, at + in.readInt()));
                    size = 5;
                    break;
                default:
                    // These branches have a signed 16-bit offset.
                    if ((op >= opc_ifeq && op <= opc_jsr) || op == opc_ifnull || op == opc_ifnonnull) {
                        insn = Insn.create(op, target(targets, at + in.readShort()));
                        size = 3;
                    } else if (op < opc_wide) {
                        insn = Insn.create(op);
                        size = 1;
                    } else {
                        throw new ClassFormatError("Unknown opcode " + op + " at " + at);
                    }
                }
            }
            // Each instruction keeps its offset as read, which read relies on to place the
            // targets.
            insn.offset = at;
            at += size;
            if (first == null) {
                first = insn;
            } else {
                last.insert(insn);
            }
            last = insn;
        }
        return first;
    }
}
