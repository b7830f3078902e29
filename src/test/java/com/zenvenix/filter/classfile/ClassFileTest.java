package com.zenvenix.filter.classfile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

class ClassFileTest implements VMConstants {

    /**
     * A child loader can define a class named like one its parent already loaded; the shared types
     * (Insn, ConstantPool) still come from the parent, so casts work.
     */
    static class Loader extends ClassLoader {
        Loader() { super(ClassFileTest.class.getClassLoader()); }
        Class<?> define(String name, byte[] b) { return defineClass(name, b, 0, b.length); }
    }

    /** A class read and written again still loads, verifies and runs; a second pass changes nothing. */
    @Test
    void readWriteRoundTrip() throws Exception {
        byte[] orig;
        try (InputStream in = InsnUtils.class.getResourceAsStream("InsnUtils.class")) {
            orig = in.readAllBytes();
        }
        // Only the two written forms are compared; the first write may lay out the bytes
        // differently from orig, but a second pass must not.
        byte[] once = new ClassFile(new DataInputStream(new ByteArrayInputStream(orig))).getBytes();
        byte[] twice = new ClassFile(new DataInputStream(new ByteArrayInputStream(once))).getBytes();
        assertArrayEquals(once, twice);
        Class<?> c = new Loader().define(InsnUtils.class.getName(), once);
        Method m = c.getMethod("integerConstant", int.class, ConstantPool.class);
        // 1000 fits a short, so sipush; 100000 does not, so ldc from the pool; -1 has its own
        // iconst_m1.
        assertEquals(opc_sipush, ((Insn) m.invoke(null, 1000, new ConstantPool())).opcode());
        assertEquals(opc_ldc, ((Insn) m.invoke(null, 100000, new ConstantPool())).opcode());
        assertEquals(opc_iconst_m1, ((Insn) m.invoke(null, -1, new ConstantPool())).opcode());
    }

    /** Code built from instructions, with a switch, branches and a wide constant, runs as written. */
    @Test
    void builtClassRuns() throws Exception {
        ClassFile cf = new ClassFile("zt/Gen", "java/lang/Object");
        ConstantPool p = cf.pool();
        InsnTarget first = new InsnTarget(), one = new InsnTarget(), two = new InsnTarget(),
                dflt = new InsnTarget(), neg = new InsnTarget();
        // f(1) loads a wide long constant, f(2) returns 2 widened, anything else returns 0 when
        // negative and 1 otherwise: f(7) = 1, f(-7) = 0.
        first.append(Insn.create(opc_iload_0))
            .append(new InsnLookupSwitch(dflt, new int[] {1, 2}, new InsnTarget[] {one, two}))
            .append(one).append(InsnUtils.longConstant(123456789012L, p)).append(Insn.create(opc_lreturn))
            .append(two).append(Insn.create(opc_iload_0)).append(Insn.create(opc_i2l)).append(Insn.create(opc_lreturn))
            .append(dflt).append(Insn.create(opc_iload_0)).append(Insn.create(opc_iflt, neg))
            .append(InsnUtils.longConstant(1, p)).append(Insn.create(opc_lreturn))
            .append(neg).append(InsnUtils.longConstant(0, p)).append(Insn.create(opc_lreturn));
        AttributeVector av = new AttributeVector();
        // 2 and 1 sit in the Code attribute's max-stack and max-locals places: a long takes two
        // stack slots and the int argument one local.
        av.addElement(new CodeAttribute(p.addUtf8("Code"), 2, 1, first, new ExceptionTable(), new AttributeVector()));
        cf.addMethod(new ClassMethod(ACC_PUBLIC | ACC_STATIC, p.addUtf8("f"), p.addUtf8("(I)J"), av));
        Method f = new Loader().define("zt.Gen", cf.getBytes()).getMethod("f", int.class);
        assertEquals(123456789012L, f.invoke(null, 1));
        assertEquals(2L, f.invoke(null, 2));
        assertEquals(1L, f.invoke(null, 7));
        assertEquals(0L, f.invoke(null, -7));
    }
}
