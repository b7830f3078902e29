package com.zenvenix.filter;

import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstBasic;
import com.zenvenix.filter.classfile.ConstFieldRef;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The changes made to one class. Every changed class (persistence-capable or -aware) has the
 * accesses of its code to persistent fields preceded by ObjectStore.fetch (reads) or
 * ObjectStore.dirty (writes) of the object. A persistence-capable class also gets the members
 * that store and load it (initializeContents, flushContents, clearContents, a constructor taking
 * a ClassInfo), a persistent hash code, the IPersistent members when no superclass has them, and
 * a ClassInfo class of its own that describes its persistent fields.
 */
public class ClassAction implements VMConstants {
    /**
     * These are the names of the members this class adds. The generated code and the ClassInfo
     * class refer to them by these names.
     */
    private static final String CLASS_INFO_MEMBER = "classInfoInstance";
    private static final String REF_MEMBER = "ODIref";
    private static final String STATE_MEMBER = "ODIObjectState";
    private static final String HASH_MEMBER = "ODITheHashCode";
    private static final String GO = "(Lcom/zenvenix/GenericObject;)V";

    private final ClassControl control;
    private final FilterEnv env;
    /**
     * Filled by scan1 in declaration order, after the hash code field when there is one.
     */
    private final Vector fieldActions = new Vector();
    private boolean implementsPersistence;
    private boolean needsODI;
    private boolean needsHashCode;

    ClassAction(ClassControl control, FilterEnv env) {
        this.control = control;
        this.env = env;
    }

    FilterEnv env() {
        return env;
    }

    public ClassControl classControl() {
        return control;
    }

    public ClassFile classFile() {
        return control.classFile();
    }

    public String className() {
        return control.className();
    }

    public String userClassName() {
        return control.userClassName();
    }

    public Enumeration<FieldAction> fieldActions() {
        return fieldActions.elements();
    }

    public String getClassInfoMember() {
        return CLASS_INFO_MEMBER;
    }

    public String getRefMember() {
        return REF_MEMBER;
    }

    /** The object state field, or null when a superclass keeps the state. */
    public String getObjectStateMember() {
        return needsODI ? STATE_MEMBER : null;
    }

    public String getHashCodeMember() {
        return HASH_MEMBER;
    }

    /** True when no superclass is stored: the generated members do not call the superclass's. */
    public boolean getImplementsPersistence() {
        return implementsPersistence;
    }

    public boolean getNeedsHashCode() {
        return needsHashCode;
    }

    public boolean getNeedsODIRefMethods() {
        return needsODI;
    }

    /**
     * Both ODI flags come from needsODI, because the ref and state members are always added
     * together with IPersistent.
     */
    public boolean getNeedsODIStateMethods() {
        return needsODI;
    }

    public boolean isInstantiable() {
        // Abstract classes and interfaces give false.
        return (classFile().access() & (ACC_ABSTRACT | ACC_INTERFACE)) == 0;
    }

    public boolean fieldIsPersistent(String name, FilterEnv env) {
        // The first action with that name decides, and an unknown name counts as not persistent.
        for (int i = 0; i < fieldActions.size(); i++) {
            FieldAction fa = (FieldAction) fieldActions.elementAt(i);
            if (fa.fieldName().equals(name)) {
                return fa.isPersistent();
            }
        }
        return false;
    }

    // ---- phases ---------------------------------------------------------------------------------

    /** Decides what the class needs and lists its fields. */
    void scan1() {
        // Only persistence-capable classes get members and fields. Aware classes keep every flag
        // false and an empty field list.
        if (!control.persistCapable(env)) {
            return;
        }
        ClassFile cf = classFile();
        if (cf.isInterface()) {
            return;
        }
        String superName = cf.superName().asString();
        ClassControl sup = env.findClass(superName);
        // A superclass counts as stored when it is found, lies outside com/zenvenix, and is either
        // made capable in this run or already has a concrete initializeContents(GenericObject).
        boolean superStored = sup != null && !sup.pkg().startsWith("com/zenvenix")
                && (sup.persistType() == 1 || hasConcreteMethod(sup.classFile(), "initializeContents", GO));
        implementsPersistence = !superStored;
        // The IPersistent members are added unless a superclass already implements IPersistent or
        // the class defines ODIgetRef itself.
        needsODI = (sup == null || !sup.implementsIPersistent(env))
                && cf.findMethod("ODIgetRef", "()Lcom/zenvenix/imp/ObjectReference;") == null;
        // A hash code field is added only when the class stores itself from the root, has no
        // hashCode() of its own, and the environment asks for one.
        needsHashCode = implementsPersistence && cf.findMethod("hashCode", "()I") == null
                && (env.addDefaultHashCode() || env.wantsHashCode(className()));

        // Persistent fields are numbered from 1, with the hash code field first; other fields get
        // 0. For example, a hash code plus fields a, transient b and c gives hash 1, a 2, b 0, c
        // 3.
        int index = 0;
        if (needsHashCode) {
            fieldActions.addElement(new FieldAction(this, HASH_MEMBER, "I", true, ++index, false));
        }
        for (int i = 0; i < cf.fields().size(); i++) {
            ClassField f = (ClassField) cf.fields().elementAt(i);
            String name = f.name().asString();
            if (f.isStatic() || name.equals(CLASS_INFO_MEMBER)) {
                continue;
            }
            // A transient field stays persistent when listed in ignoreTransientFields. An added
            // transient field is never persistent.
            boolean persistent = !f.isTransient()
                    || env.ignoreTransientFields.containsField(className(), name);
            if (env.isAddedTransientField(className(), name)) {
                persistent = false;
            }
            String sig = f.signature().asString();
            boolean isInterface = false;
            // Strips the array brackets: "[[Lx/Y;" gives "Lx/Y;", and "I" stays "I".
            String elementClass = sig.substring(sig.lastIndexOf('[') + 1);
            if (elementClass.startsWith("L")) {
                ClassControl fc = env.findClass(elementClass.substring(1, elementClass.length() - 1));
                // A class that cannot be found is taken as not an interface.
                isInterface = fc != null && fc.classFile().isInterface();
            }
            fieldActions.addElement(new FieldAction(this, name, sig, persistent, persistent ? ++index : 0,
                    isInterface));
            env.indexableFields.markField(className(), name);
            env.addedEmbeddedField.markField(className(), name);
        }
    }

    private static boolean hasConcreteMethod(ClassFile cf, String name, String sig) {
        ClassMethod m = cf.findMethod(name, sig);
        return m != null && !m.isAbstract();
    }

    void scan2() {
        // The field accesses are found and changed in annotate().
    }

    void augmentInterfaces() {
        // This must match annotate, which adds the IPersistent members under the same condition.
        if (needsODI) {
            classFile().addInterface(classFile().pool().addClass("com/zenvenix/IPersistent"));
        }
    }

    void annotate() {
        // Runs before any member is added, so the generated methods get no fetch or dirty calls.
        // Aware classes stop after this step.
        annotateFieldAccesses();
        if (!control.persistCapable(env) || classFile().isInterface()) {
            return;
        }
        ClassFile cf = classFile();
        ConstantPool p = cf.pool();
        MethodBuilder.buildClassInfoMember(this, env);
        if (needsODI) {
            // These fields are transient and are added after scan1, so neither is among the field
            // actions.
            cf.addField(new ClassField(ACC_PRIVATE | ACC_TRANSIENT, p.addUtf8(REF_MEMBER),
                    p.addUtf8("Lcom/zenvenix/imp/ObjectReference;"), new AttributeVector()));
            cf.addField(new ClassField(ACC_PRIVATE | ACC_TRANSIENT, p.addUtf8(STATE_MEMBER),
                    p.addUtf8("B"), new AttributeVector()));
            cf.addMethod(MethodBuilder.makeODIGetRef(this, env));
            cf.addMethod(MethodBuilder.makeODISetRef(this, env));
            cf.addMethod(MethodBuilder.makeODIGetState(this, env));
            cf.addMethod(MethodBuilder.makeODISetState(this, env));
        }
        if (needsHashCode) {
            // Not transient: scan1 already gave this field its action with index 1.
            cf.addField(new ClassField(ACC_PRIVATE, p.addUtf8(HASH_MEMBER), p.addUtf8("I"),
                    new AttributeVector()));
            assignHashCodeInConstructors();
            cf.addMethod(MethodBuilder.makeHashCode(this, env));
        }
        // Methods the class already declares are kept as they are.
        if (cf.findMethod("initializeContents", GO) == null) {
            cf.addMethod(MethodBuilder.makeInitializeContents(this, env));
        }
        if (cf.findMethod("flushContents", GO) == null) {
            cf.addMethod(MethodBuilder.makeFlushContents(this, env));
        }
        if (cf.findMethod("clearContents", "()V") == null) {
            cf.addMethod(MethodBuilder.makeClearContents(this, env));
        }
        if (cf.findMethod("<init>", "(Lcom/zenvenix/ClassInfo;)V") == null) {
            cf.addMethod(MethodBuilder.makeClassInfoCtor(this, env));
        }
        cf.addMethod(MethodBuilder.makeGetClassInfoInstance(this, env));
        // An existing static initializer is reused; a new one is made only when the class has
        // none.
        ClassMethod clinit = cf.findMethod("<clinit>", "()V");
        if (clinit == null) {
            clinit = MethodBuilder.makeClassInit(this, env);
            cf.addMethod(clinit);
        }
        Vector order = new Vector();
        order.addElement(this);
        MethodBuilder.registerClassInfo(this, clinit, order, env);
        env.addClass(ClassInfoBuilder.makeClassInfo(this, className() + env.classInfoSuffix(), env));
    }

    /** Gives each object its hash code in every constructor, just before it returns. */
    private void assignHashCodeInConstructors() {
        ConstantPool p = classFile().pool();
        for (int i = 0; i < classFile().methods().size(); i++) {
            ClassMethod m = (ClassMethod) classFile().methods().elementAt(i);
            CodeAttribute code = m.codeAttribute();
            if (!m.name().asString().equals("<init>") || code == null) {
                continue;
            }
            for (Insn insn = code.theCode(); insn != null; insn = insn.next()) {
                // The code is inserted before each return, so every exit of every constructor sets
                // the field. The walk then moves on past the return and never revisits the
                // inserted code.
                if (insn.opcode() == opc_return) {
                    Insn assign = Insn.create(opc_aload_0);
                    assign.append(Insn.create(opc_invokestatic,
                                p.addMethodRef("com/zenvenix/util/HashPersistent", "getNextHashCode", "()I")))
                        .append(Insn.create(opc_putfield, p.addFieldRef(className(), HASH_MEMBER, "I")));
                    insn.prev().insert(assign);
                }
            }
            // aload_0 plus the int from getNextHashCode need two slots.
            code.setStackUsed(Math.max(code.stackUsed(), 2));
        }
    }

    /**
     * Before each read of a persistent field the object is fetched, before each write it is
     * made dirty. Constructors are left alone: the object they make is not persistent yet.
     */
    private void annotateFieldAccesses() {
        ConstantPool p = classFile().pool();
        for (int i = 0; i < classFile().methods().size(); i++) {
            ClassMethod m = (ClassMethod) classFile().methods().elementAt(i);
            CodeAttribute code = m.codeAttribute();
            String name = m.name().asString();
            // Static initializers are skipped as well.
            if (code == null || name.equals("<init>") || name.equals("<clinit>")) {
                continue;
            }
            boolean changed = false;
            for (Insn insn = code.theCode(); insn != null; insn = insn.next()) {
                int op = insn.opcode();
                if ((op != opc_getfield && op != opc_putfield) || !isPersistentField(insn.constOperand())) {
                    continue;
                }
                if (op == opc_getfield) {
                    // The stack goes [obj] -> [obj, obj]; fetch takes the copy, and getfield still
                    // finds obj.
                    Insn fetch = Insn.create(opc_dup);
                    fetch.append(Insn.create(opc_invokestatic,
                                p.addMethodRef("com/zenvenix/ObjectStore", "fetch", "(Ljava/lang/Object;)V")));
                    // The insertion goes just before the access, behind the walk, so inserted code
                    // is never visited.
                    insn.prev().insert(fetch);
                } else {
                    String sig = ((ConstFieldRef) insn.constOperand()).nameAndType().signature().asString();
                    Insn dirty;
                    if (sig.equals("J") || sig.equals("D")) {
                        // [obj, v2] -> [v2, obj, v2] -> [v2, obj] -> [obj, v2, obj] -> dirty
                        dirty = Insn.create(opc_dup2_x1);
                        dirty.append(Insn.create(opc_pop2)).append(Insn.create(opc_dup_x2));
                    } else {
                        // [obj, v] -> [obj, v, obj, v] -> [obj, v, obj] -> dirty
                        dirty = Insn.create(opc_dup2);
                        dirty.append(Insn.create(opc_pop));
                    }
                    dirty.append(Insn.create(opc_invokestatic,
                            p.addMethodRef("com/zenvenix/ObjectStore", "dirty", "(Ljava/lang/Object;)V")));
                    insn.prev().insert(dirty);
                }
                changed = true;
            }
            if (changed) {
                // Two slots cover every case: the read adds one with dup, and dup2 or dup2_x1 adds
                // two.
                code.setStackUsed(code.stackUsed() + 2);
            }
        }
    }

    /** Whether a field reference names a persistent field of a persistence-capable class. */
    private boolean isPersistentField(ConstBasic operand) {
        // Callers pass only getfield and putfield operands, which are field references.
        ConstFieldRef ref = (ConstFieldRef) operand;
        String fieldName = ref.nameAndType().name().asString();
        String owner = ref.className().asString();
        // Walks up from the named class to the one that declares the field; persistence is judged
        // by that declaring class.
        while (owner != null) {
            ClassControl cc = env.getClass(owner);
            if (cc == null) {
                cc = env.findClass(owner);
            }
            if (cc == null) {
                // An unresolvable class ends the walk, and the access is left unchanged.
                return false;
            }
            if (cc.classFile().findField(fieldName) != null) {
                return cc.persistCapable(env) && cc.action() != null
                        && cc.action().fieldIsPersistent(fieldName, env);
            }
            owner = (cc.classFile().superName() == null) ? null : cc.classFile().superName().asString();
        }
        return false;
    }
}
