/*
 * Builds members that are added to a class being rewritten, writing JVM bytecode through the
 * classfile package. Each make method adds the names, descriptors and references it needs to the
 * class's constant pool. It chains Insn objects from an InsnTarget head, wraps them in a
 * CodeAttribute and returns a new ClassMethod without adding it to the class. The emitted code
 * relies on members created elsewhere: the ClassInfo static field from buildClassInfoMember, the
 * getClassInfoInstance and ODIComputeHashCode methods built here, and the hash-code, reference and
 * state fields named by ClassAction. registerClassInfo differs from the rest: it edits an existing
 * method by putting registration code in front of its body.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstClass;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionRange;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.ExceptionsAttribute;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Enumeration;
import java.util.Vector;

// Methods used to define/build various class members

class MethodBuilder implements VMConstants {

    // private static final ClassInfo getClassInfoInstance()
    static ClassMethod makeGetClassInfoInstance(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	AttributeVector av = new AttributeVector();
	ClassMethod newGIIMethod = new ClassMethod(ACC_PRIVATE | ACC_STATIC | ACC_FINAL, 
						   p.addUtf8("getClassInfoInstance"),
						   p.addUtf8("()Lcom/zenvenix/ClassInfo;"),
						   av);
	// tryT heads the code the ClassNotFoundException handler protects, so it must be the
	// instruction the ExceptionRange and the CodeAttribute both start from.
	InsnTarget tryT = new InsnTarget();
	// The internal name uses slashes, but Class.forName takes the dotted form, so "com/x/Foo" is
	// loaded as "com.x.Foo". The Class it returns goes straight into ClassInfo.get, leaving one
	// ClassInfo reference on the stack.
	Insn retInsn = tryT.append(Insn.create(opc_ldc, p.addString(ca.className().replace('/', '.')))).
	    append(Insn.create(opc_invokestatic, p.addMethodRef("java/lang/Class", "forName",
						      "(Ljava/lang/String;)Ljava/lang/Class;"))).
	    append(Insn.create(opc_invokestatic, p.addMethodRef("com/zenvenix/ClassInfo", "get",
						      "(Ljava/lang/Class;)Lcom/zenvenix/ClassInfo;")));
	InsnTarget movedRet = new InsnTarget();
	movedRet.append(Insn.create(opc_areturn));
	retInsn = retInsn.append(movedRet);
	// The handler starts here. The JVM pushes the caught exception, astore_0 moves it into local 0
	// (free because the method is static with no arguments), and the method returns null. A
	// missing class therefore gives a null result instead of an exception.
	InsnTarget ctchT = new InsnTarget();
	ctchT.append(Insn.create(opc_astore_0));
	retInsn.append(ctchT).append(Insn.create(opc_aconst_null)).append(Insn.create(opc_areturn));
	ExceptionTable et = new ExceptionTable();
	ConstClass cfnct = p.addClass("java/lang/ClassNotFoundException");
	// Only ClassNotFoundException is caught. ctchT is passed both as the end bound and as the
	// handler, so the handler code is not inside the range it protects.
	et.addElement(new ExceptionRange(tryT, ctchT, ctchT, cfnct));
	// At most one value is live at any point (the name, the Class, the ClassInfo or the
	// exception), and only local 0 is used, for the exception.
	av.addElement(new CodeAttribute(p.addUtf8("Code"),
					2,
					1,
					tryT,
					et,
					new AttributeVector()));
	return newGIIMethod;
    }

    // public void initializeContents(GenericObject go);
    static ClassMethod makeInitializeContents(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	ConstClass cn = ca.classFile().className();
	AttributeVector av = new AttributeVector();
	ClassMethod unInitCont = new ClassMethod(ACC_PUBLIC, 
						 p.addUtf8("initializeContents"),
						 p.addUtf8("(Lcom/zenvenix/GenericObject;)V"),
						 av);
	Insn istartInsn = new InsnTarget();
	// The ClassInfo static field is read once into local 2, so each field load below can pass it
	// without another getstatic.
	Insn ubodyInsn = istartInsn.
	    append(Insn.create(opc_getstatic, p.addFieldRef(cn.asString(), ca.getClassInfoMember(),
					    "Lcom/zenvenix/ClassInfo;"))).
	    append(Insn.create(opc_astore_2));
	// For each persistent field this emits the equivalent of this.field = go.getter(index,
	// classInfo). aload_0 is pushed first so it is already under the value when putfield runs.
	for (Enumeration e = ca.fieldActions(); e.hasMoreElements(); ) {
	    FieldAction fa = (FieldAction)e.nextElement();
	    if (fa.isPersistent()) {
		int classIndex = fa.index();
		ubodyInsn = ubodyInsn.
		    append(Insn.create(opc_aload_0)).
		    append(Insn.create(opc_aload_1)).
		    append(InsnUtils.integerConstant(classIndex, p)).
		    append(Insn.create(opc_aload_2)).
		    append(Insn.create(opc_invokevirtual, p.addMethodRef("com/zenvenix/GenericObject",
						     fa.getMethod(),
						     fa.getMethodSig())));
		// Primitive codes and code 14 are stored as they are. Codes 12 and 13 get a checkcast to
		// the field's class first, skipped when the field is declared java.lang.Object. Any other
		// code stops the filter with a FilterError.
		switch(fa.getMethodReturn()) {
		case T_BOOLEAN:
		case T_CHAR:
		case T_FLOAT:
		case T_DOUBLE:
		case T_BYTE:
		case T_SHORT:
		case T_INT:
		case T_LONG:
		case 14:
		    break;
		case 12:
		case 13:
		    if (fa.typeDescriptor().equals("Ljava/lang/Object;"))
			break;
		    ubodyInsn = ubodyInsn.
			append(Insn.create(opc_checkcast, p.addClass(fa.typeName())));
		    break;
		default:
		    throw new FilterError("unexpected return type");
		}
		ubodyInsn = ubodyInsn.
		    append(Insn.create(opc_putfield, p.addFieldRef(cn.asString(), fa.fieldName(), fa.typeDescriptor())));
	    }
	}
	ConstClass scn = ca.classFile().superName();
	// Unless the class itself implements persistence, the superclass's initializeContents is
	// called after the own fields are loaded. This lets inherited persistent fields be filled by
	// the same GenericObject.
	if (!ca.getImplementsPersistence())
	    ubodyInsn = ubodyInsn.
		append(Insn.create(opc_aload_0)).
		append(Insn.create(opc_aload_1)).
		append(Insn.create(opc_invokespecial, p.addMethodRef(scn.asString(),
					    "initializeContents",
					    "(Lcom/zenvenix/GenericObject;)V")));
	ubodyInsn.append(Insn.create(opc_return));
	// The peak is four slots: this, go, the index and the ClassInfo. A long or double result
	// leaves three (this plus two). Locals are this, go and the ClassInfo in slot 2.
	av.addElement(new CodeAttribute(p.addUtf8("Code"), 
					4, 
					3, 
					istartInsn, 
					new ExceptionTable(), 
					new AttributeVector()));
	return unInitCont;

    }

    // public void flushContents(GenericObject go);
    static ClassMethod makeFlushContents(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	ConstClass cn = ca.classFile().className();
	AttributeVector av = new AttributeVector();
	ClassMethod unFlushCont = new ClassMethod(ACC_PUBLIC, 
						 p.addUtf8("flushContents"),
						 p.addUtf8("(Lcom/zenvenix/GenericObject;)V"),
						 av);
	Insn istartInsn = new InsnTarget();
	// Same prologue as initializeContents: the ClassInfo goes into local 2 for every setter call
	// below.
	Insn ubodyInsn = istartInsn.
	    append(Insn.create(opc_getstatic, p.addFieldRef(cn.asString(), ca.getClassInfoMember(),
					    "Lcom/zenvenix/ClassInfo;"))).
	    append(Insn.create(opc_astore_2));
	// Each persistent field becomes go.setter(index, this.field, classInfo). Values pass straight
	// from getfield to the setter, so no type switch or cast is needed here.
	for (Enumeration e = ca.fieldActions(); e.hasMoreElements(); ) {
	    FieldAction fa = (FieldAction)e.nextElement();
	    if (fa.isPersistent()) {
		int classIndex = fa.index();
		// The order of pushes must match the setter signature from fa.setMethodSig(). With a long
		// or double field the peak is five slots: go, index, two for the value, and the ClassInfo.
		ubodyInsn = ubodyInsn.
		    append(Insn.create(opc_aload_1)).
		    append(InsnUtils.integerConstant(classIndex, p)).
		    append(Insn.create(opc_aload_0)).
		    append(Insn.create(opc_getfield, p.addFieldRef(cn.asString(), 
								   fa.fieldName(),
								   fa.typeDescriptor()))).
		    append(Insn.create(opc_aload_2)).
		    append(Insn.create(opc_invokevirtual, 
				       p.addMethodRef("com/zenvenix/GenericObject",
						      fa.setMethod(),
						      fa.setMethodSig())));
	    }
	}
	ConstClass scn = ca.classFile().superName();
	// Persistence is chained to the superclass exactly as in initializeContents, so inherited
	// fields are flushed after the own ones.
	if (!ca.getImplementsPersistence())
	    ubodyInsn = ubodyInsn.
		append(Insn.create(opc_aload_0)).
		append(Insn.create(opc_aload_1)).
		append(Insn.create(opc_invokespecial, p.addMethodRef(scn.asString(),
					    "flushContents",
					    "(Lcom/zenvenix/GenericObject;)V")));
	ubodyInsn.append(Insn.create(opc_return));
	av.addElement(new CodeAttribute(p.addUtf8("Code"), 
					6, 
					3, 
					istartInsn, 
					new ExceptionTable(), 
					new AttributeVector()));
	return unFlushCont;
    }

    // public void clearContents()
    static ClassMethod makeClearContents(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	ConstClass cn = ca.classFile().className();
	AttributeVector av = new AttributeVector();
	ClassMethod unClearCont = new ClassMethod(ACC_PUBLIC, p.addUtf8("clearContents"),
			  p.addUtf8("()V"), av);
	Insn istartInsn = new InsnTarget();
	Insn ubodyInsn = istartInsn;
	// Every persistent field is reset to the zero value of its type. No ClassInfo or GenericObject
	// is involved, so this is the only body here that uses just local 0.
	for (Enumeration e = ca.fieldActions(); e.hasMoreElements(); ) {
	    FieldAction fa = (FieldAction)e.nextElement();
	    if (fa.isPersistent()) {
		ubodyInsn = ubodyInsn.
		    append(Insn.create(opc_aload_0));
		// Each case pushes a constant that fits the field's slot width: iconst_0 for int-sized
		// codes, lconst_0 and dconst_0 for the two-slot long and double, and null for codes 12 to
		// 14. Any other code throws before a putfield of the wrong type could be emitted.
		switch(fa.getMethodReturn()) {
		case T_BOOLEAN:
		case T_INT:
		case T_CHAR:
		case T_SHORT:
		case T_BYTE:
		    ubodyInsn = ubodyInsn.
			append(Insn.create(opc_iconst_0));
		    break;
		case 12:
		case 13:
		case 14:
		    ubodyInsn = ubodyInsn.
			append(Insn.create(opc_aconst_null));
		    break;
		case T_LONG:
		    ubodyInsn = ubodyInsn.
			append(Insn.create(opc_lconst_0));
		    break;
		case T_FLOAT:
		    ubodyInsn = ubodyInsn.
			append(Insn.create(opc_fconst_0));
		    break;
		case T_DOUBLE:
		    ubodyInsn = ubodyInsn.
			append(Insn.create(opc_dconst_0));
		    break;
		default:
		    throw new FilterError("unexpected return type");
		}
		ubodyInsn = ubodyInsn.
		    append(Insn.create(opc_putfield, p.addFieldRef(cn.asString(), 
								   fa.fieldName(),
								   fa.typeDescriptor()))); 
	    }
	}
	ConstClass scn = ca.classFile().superName();
	// The superclass version takes no argument, so only this is pushed before invokespecial.
	if (!ca.getImplementsPersistence())
	    ubodyInsn = ubodyInsn.append(Insn.create(opc_aload_0)).
		append(Insn.create(opc_invokespecial, 
				   p.addMethodRef(scn.asString(), "clearContents", "()V")));
	ubodyInsn.append(Insn.create(opc_return));
	// Peak stack is three: this plus a two-slot long or double zero.
	av.addElement(new CodeAttribute(p.addUtf8("Code"), 
					3, 
					1, 
					istartInsn, 
					new ExceptionTable(), 
					new AttributeVector()));
	return unClearCont;
    }

    // public <init>(ClassInfo)
    static ClassMethod makeClassInfoCtor(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	ConstClass cn = ca.classFile().className();
	AttributeVector av = new AttributeVector();
	ClassMethod newInitMethod = new ClassMethod(ACC_PUBLIC, 
						    p.addUtf8("<init>"), 
						    p.addUtf8("(Lcom/zenvenix/ClassInfo;)V"),
						    av); 
	Insn istartInsn = new InsnTarget();
	Insn ubodyInsn = istartInsn;
	ConstClass scn = ca.classFile().superName();
	// inf chooses which superclass constructor to call. The ClassInfo is passed up only when the
	// class does not implement persistence itself and its superclass is not Object. The emitted
	// call then requires the superclass to declare <init>(ClassInfo).
	boolean inf = true;
	if (ca.getImplementsPersistence() || scn.asString().equals("java/lang/Object"))
	    inf = false;
	ubodyInsn = ubodyInsn.
	    append(Insn.create(opc_aload_0));
	if (inf)
	    ubodyInsn = ubodyInsn.
		append(Insn.create(opc_aload_1)).
		append(Insn.create(opc_invokespecial, p.addMethodRef(scn.asString(), "<init>", "(Lcom/zenvenix/ClassInfo;)V")));
	else {
	    // On the no-argument path the hash code is assigned here, after the super constructor
	    // returns, because putfield on this is only valid once the object is initialised.
	    ubodyInsn = ubodyInsn.
		append(Insn.create(opc_invokespecial, p.addMethodRef(scn.asString(), "<init>", "()V")));
	    // If the class needs a hash code, then assign one.
	    if (ca.getNeedsHashCode())
		ubodyInsn =  ubodyInsn.
		    append(Insn.create(opc_aload_0)).
		    append(Insn.create(opc_invokestatic, 
				       p.addMethodRef("com/zenvenix/util/HashPersistent",
						      "getNextHashCode",
						      "()I"))).
		    append(Insn.create(opc_putfield, 
				       p.addFieldRef(cn.asString(), ca.getHashCodeMember(), "I")));
	}
	ubodyInsn.append(Insn.create(opc_return));
	// Two stack slots cover this plus the ClassInfo or the hash int. The two locals are this and
	// the ClassInfo argument.
	av.addElement(new CodeAttribute(p.addUtf8("Code"), 
					2, 
					2, 
					istartInsn, 
					new ExceptionTable(), 
					new AttributeVector()));
	return newInitMethod;
    }

    /**
     * Builds a static initializer whose body is only a return, so it needs no stack and no locals.
     */
    static ClassMethod makeClassInit(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	AttributeVector av = new AttributeVector();
	ClassMethod newInitMethod = new ClassMethod(ACC_STATIC, 
						    p.addUtf8("<clinit>"), 
						    p.addUtf8("()V"),
						    av); 
	Insn istartInsn = new InsnTarget();
	istartInsn.append(Insn.create(opc_return));
	av.addElement(new CodeAttribute(p.addUtf8("Code"), 
					0, 
					0, 
					istartInsn, 
					new ExceptionTable(), 
					new AttributeVector()));
	return newInitMethod;
    }

    // If the class already has the ClassInfo member, check that it is static, non-final and of
    // type com.zenvenix.ClassInfo; otherwise add a static ClassInfo field with that name.
    static void buildClassInfoMember(ClassAction ca, FilterEnv env) {
	final String cim = ca.getClassInfoMember();
	ConstantPool pool = ca.classFile().pool();
	ClassField cif = ca.classFile().findField(cim);
	// An existing field of the wrong shape is reported through env.error but left in place. No
	// replacement field is added in that case.
	if (cif != null) {
	    if (!(((cif.isStatic())) &&
		  (!cif.isFinal()) &&
		  (cif.signature().toString().equals("Lcom/zenvenix/ClassInfo;")))) {
		env.error("Member " + cim + " of class " + ca.classControl().userClassName() +
				    " must be static, non-final and of type com.zenvenix.ClassInfo.");
	    }
	} else {
	    AttributeVector av = new AttributeVector();
	    // The new field gets only ACC_STATIC: it is non-final, as the check above demands, and has
	    // package access.
	    ClassField oss = new ClassField(ACC_STATIC, pool.addUtf8(cim), 
					    pool.addUtf8("Lcom/zenvenix/ClassInfo;"), av);
	    ca.classFile().addField(oss);
	}
    }

    // Register ClassInfo objects for the newly persistent class and its superclasses.  We must be careful
    // to do this in the proper order, that is the superclasses must be registered before any subclasses.
    // The Vector referenced by orderTable is arranged in such an order.
    static void registerClassInfo(ClassAction ca,
				  ClassMethod cim,
				  Vector orderTable,
				  FilterEnv env) {
	// A method without code, such as an abstract or native one, cannot receive the inserted
	// registration calls.
	CodeAttribute uca = cim.codeAttribute();
	if (uca == null) 
	    throw new FilterError("Unable to find the code attribute");
	// The original body is kept so it can follow the inserted instructions, which means
	// registration runs before any of the method's own code.
	Insn uint = uca.theCode();

	int smax = 0;			// Maximum stack height required

	// The list of instructions to be inserted will be built here.
	// A dummy instruction is inserted here and we later append uint
	// to it.
	Insn ubodyInsn = new InsnTarget();
	// ubi is the same object as ubodyInsn. The helpers append to it, and ubodyInsn keeps referring
	// to the head for setTheCode.
	InsnTarget ubi = (InsnTarget)ubodyInsn;

	// Entries are handled in orderTable order, so superclass registrations come before subclass
	// ones. Any entry that is neither a ClassAction nor a FieldNote aborts with FilterError.
	for (Enumeration e = orderTable.elements(); e.hasMoreElements(); ) {
	    Object oe = e.nextElement();
	    int lmax;			// Number of stack elements the new instructions require
	    if (oe instanceof ClassAction)
		lmax = buildRegisterClassInfo(ubi, ca, (ClassAction)oe);
	    else if (oe instanceof FieldNote)
		lmax = buildRegisterFieldNote(ubi, ca, (FieldNote)oe);
	    else throw new FilterError("Unhandled register case: " + oe);
	    // Each emitted sequence leaves the stack empty, so needs do not add up. The largest single
	    // need is enough.
	    if (lmax > smax) smax = lmax;
	}

	ubodyInsn.append(uint);
	uca.setTheCode(ubodyInsn);

	// The stack size is only raised, never lowered, because the original code after the inserted
	// block may need more.
	if (uca.stackUsed() < smax)
	    uca.setStackUsed(smax);
    }

    /**
     * Emits a call to the getClassInfoInstance named on intoClass and reports one stack slot, the
     * returned reference.
     */
    private static int buildRegisterClassInfo(Insn ubi, ClassAction intoClass, ClassAction whichClass) {

	ClassFile cf = intoClass.classFile();
	ConstantPool p = cf.pool();
	ConstClass cn = cf.className();

	ubi.append(Insn.create(opc_invokestatic, 
				       p.addMethodRef(cn.asString(), "getClassInfoInstance", "()Lcom/zenvenix/ClassInfo;")));

	// The result is stored in the ClassInfo field only when the entry is intoClass itself and the
	// class is not an interface. Otherwise pop discards it so the stack is empty again.
	if ((cf.isInterface()) || !(intoClass == whichClass))
	    ubi.append(Insn.create(opc_pop));
	else 
	    ubi.append(Insn.create(opc_putstatic, 
				   p.addFieldRef(cn.asString(), intoClass.getClassInfoMember(),
						 "Lcom/zenvenix/ClassInfo;")));
	return 1;
    }

    private static int buildRegisterFieldNote(Insn ubi, ClassAction intoClass, 
					      FieldNote fa) {

	int maxStack = 0;

	ConstantPool p = intoClass.classFile().pool();
	String fieldName = fa.getFieldAction().userFieldName();

	// Transient
	if (fa.getNoteFieldTransient()) {
	    // Each note pushes the user-visible field name as a string constant and passes it to a
	    // static void ClassInfo method. The stack is back to empty after each call, and a field
	    // can get more than one note.
	    ubi.append(Insn.create(opc_ldc, p.addString(fieldName)));
	    ubi.append(Insn.create(opc_invokestatic, 
				   p.addMethodRef("com/zenvenix/ClassInfo",
						  "noteTransientField",
						  "(Ljava/lang/String;)V")));
	    maxStack = 1;
	}

	// Persistent
	if (fa.getNoteFieldPersistent()) {
	    ubi.append(Insn.create(opc_ldc, p.addString(fieldName)));
	    ubi.append(Insn.create(opc_invokestatic, 
				   p.addMethodRef("com/zenvenix/ClassInfo",
						  "notePersistentField",
						  "(Ljava/lang/String;)V")));
	    maxStack = 1;
	}

	// Indexable
	if (fa.getNoteFieldIndexable()) {
	    ubi.append(Insn.create(opc_ldc, p.addString(fieldName)));
	    ubi.append(Insn.create(opc_invokestatic, 
				   p.addMethodRef("com/zenvenix/ClassInfo",
						  "noteIndexableField",
						  "(Ljava/lang/String;)V")));
	}

	return maxStack;
    }

    // public ObjectReference ODIgetRef()
    static ClassMethod makeODIGetRef(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	ConstClass cn = ca.classFile().className();
	AttributeVector av = new AttributeVector();
	ClassMethod newGetRefMethod = new ClassMethod(ACC_PUBLIC, 
						      p.addUtf8("ODIgetRef"),
						      p.addUtf8("()Lcom/zenvenix/imp/ObjectReference;"),
						      av);
	InsnTarget blockStart = new InsnTarget();
	// Returns this's reference field: one stack slot, with only this in the locals.
	blockStart.append(Insn.create(opc_aload_0)).
	    append(Insn.create(opc_getfield, p.addFieldRef(cn.asString(), ca.getRefMember(), "Lcom/zenvenix/imp/ObjectReference;"))).
	    append(Insn.create(opc_areturn));
	av.addElement(new CodeAttribute(p.addUtf8("Code"),
					1,
					1,
					blockStart,
					new ExceptionTable(),
					new AttributeVector()));
	return newGetRefMethod;
    }

    // public void ODIsetRef(ObjectReference r)
    static ClassMethod makeODISetRef(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	ConstClass cn = ca.classFile().className();
	AttributeVector av = new AttributeVector();
	ClassMethod newSetRefMethod = new ClassMethod(ACC_PUBLIC, 
						      p.addUtf8("ODIsetRef"),
						      p.addUtf8("(Lcom/zenvenix/imp/ObjectReference;)V"),
						      av);
	InsnTarget blockStart = new InsnTarget();
	// this and the argument are both pushed for putfield, so two stack slots and two locals are
	// needed.
	blockStart.append(Insn.create(opc_aload_0)).
	    append(Insn.create(opc_aload_1)).
	    append(Insn.create(opc_putfield, p.addFieldRef(cn.asString(), ca.getRefMember(), "Lcom/zenvenix/imp/ObjectReference;"))).
	    append(Insn.create(opc_return));
	av.addElement(new CodeAttribute(p.addUtf8("Code"),
					2,
					2,
					blockStart,
					new ExceptionTable(),
					new AttributeVector()));
	return newSetRefMethod;
    }

    // public byte ODIgetState();
    static ClassMethod makeODIGetState(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	ConstClass cn = ca.classFile().className();
	AttributeVector av = new AttributeVector();
	ClassMethod newGSMethod = new ClassMethod(ACC_PUBLIC, 
						  p.addUtf8("ODIgetState"),
						  p.addUtf8("()B"),
						  av);
	InsnTarget blockStart = new InsnTarget();
	// The byte state field is returned with ireturn because the JVM carries byte values as int on
	// the stack.
	blockStart.append(Insn.create(opc_aload_0)).
	    append(Insn.create(opc_getfield, p.addFieldRef(cn.asString(), ca.getObjectStateMember(), "B"))).
	    append(Insn.create(opc_ireturn));
	av.addElement(new CodeAttribute(p.addUtf8("Code"),
					1,
					1,
					blockStart,
					new ExceptionTable(),
					new AttributeVector()));
	return newGSMethod;
    }

    // public void ODIsetState(byte state);
    static ClassMethod makeODISetState(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	ConstClass cn = ca.classFile().className();
	AttributeVector av = new AttributeVector();
	ClassMethod newSSMethod = new ClassMethod(ACC_PUBLIC, 
						  p.addUtf8("ODIsetState"),
						  p.addUtf8("(B)V"),
						  av);
	InsnTarget blockStart = new InsnTarget();
	// A byte parameter takes an int slot, so it is loaded with iload_1 and narrowed by putfield to
	// the "B" field.
	blockStart.append(Insn.create(opc_aload_0)).
	    append(Insn.create(opc_iload_1)).
	    append(Insn.create(opc_putfield, p.addFieldRef(cn.asString(), ca.getObjectStateMember(), "B"))).
	    append(Insn.create(opc_return));
	av.addElement(new CodeAttribute(p.addUtf8("Code"),
					2,
					2,
					blockStart,
					new ExceptionTable(),
					new AttributeVector()));
	return newSSMethod;
    }

    /**
     * Logs the change and builds a public no-argument void method whose body is only return. One
     * local is needed for this, and no stack.
     */
    static ClassMethod makeNullMethod(ClassAction ca, FilterEnv env, String methName) {
	env.message("Modifying class " + ca.classControl().userClassName() + 
			      " to contain an empty " + methName + " method.");
	ConstantPool p = ca.classFile().pool();

	AttributeVector av = new AttributeVector();
	ClassMethod newMethod = new ClassMethod(ACC_PUBLIC, 
				     p.addUtf8(methName),
				     p.addUtf8("()V"),
				     av);
	InsnTarget methStartI = new InsnTarget();

	methStartI.append(Insn.create(opc_return));

	av.addElement(new CodeAttribute(p.addUtf8("Code"), 
					0, 
					1, 
					methStartI,
					new ExceptionTable(), 
					new AttributeVector()));
	return newMethod;
    }

    static ClassMethod makeHashCode(ClassAction ca, FilterEnv env) {
	ConstantPool p = ca.classFile().pool();
	ConstClass cn = ca.classFile().className();
	AttributeVector av = new AttributeVector();
	ClassMethod hashMethod = new ClassMethod(ACC_PUBLIC, p.addUtf8("hashCode"),
						 p.addUtf8("()I"), av); 

	Insn methStart = new InsnTarget();
	Insn methBody = methStart;
	InsnTarget guardEnd = new InsnTarget();
	methBody = methBody.append(Insn.create(opc_aload_0));
	// When a state member exists, its byte is read, and ifge jumps past the fetch when the state
	// is zero or more. A negative state makes ObjectStore.fetch(this) run first, so the hash field
	// is read from loaded data.
	if (ca.getObjectStateMember() != null)
	    methBody = methBody.append(Insn.create(opc_getfield, 
						   p.addFieldRef(cn.asString(), ca.getObjectStateMember(), "B"))).
		append(Insn.create(opc_ifge, guardEnd));
	// guardEnd is placed after the fetch call, so both the skip and the fall-through continue at
	// the hash field read.
	methBody.append(Insn.create(opc_aload_0)).
	    append(Insn.create(opc_invokestatic, 
			       p.addMethodRef("com/zenvenix/ObjectStore", "fetch", "(Lcom/zenvenix/IPersistent;)V"))).
	    append(guardEnd).append(Insn.create(opc_aload_0)).
	    append(Insn.create(opc_getfield, p.addFieldRef(cn.asString(), ca.getHashCodeMember(), "I"))).
	    append(Insn.create(opc_ireturn));
	av.addElement(new CodeAttribute(p.addUtf8("Code"), 
					1, 
					1, 
					methStart,
					new ExceptionTable(), 
					new AttributeVector()));
	return hashMethod;
    }

    // Note that this method does not call fetch.
    static ClassMethod makeODIComputeHashCode(ClassAction ca, FilterEnv env) {
	ClassFile cf = ca.classFile();
	ConstantPool p = cf.pool();
	AttributeVector av = new AttributeVector();
	ClassMethod hashMethod = new ClassMethod(ACC_PRIVATE, p.addUtf8("ODIComputeHashCode"),
						 p.addUtf8("()I"), av); 

	Insn methStart = new InsnTarget();

	// Instance method (no ACC_STATIC), so local 0 holds this even though it is unused. The only
	// stack value is the new int.
	methStart.append(Insn.create(opc_invokestatic, 
					       p.addMethodRef("com/zenvenix/util/HashPersistent",
							      "getNextHashCode",
							      "()I"))).
	    append(Insn.create(opc_ireturn));
	av.addElement(new CodeAttribute(p.addUtf8("Code"), 
					1, 
					1, 
					methStart,
					new ExceptionTable(), 
					new AttributeVector()));
	return hashMethod;
    }

    // protected final Object clone()
    static ClassMethod makeClone(ClassAction ca, FilterEnv env) {
	ClassFile cf = ca.classFile();
	ConstantPool p = cf.pool();
	ConstClass cn = cf.className();
	ConstClass scn = cf.superName();
	AttributeVector av = new AttributeVector();
	// The flags are cast to short here, giving a protected final clone that returns Object.
	ClassMethod cloneMethod = new ClassMethod((short)(ACC_PROTECTED | ACC_FINAL), p.addUtf8("clone"),
						  p.addUtf8("()Ljava/lang/Object;"), av);

	Insn istart = new InsnTarget();
	Insn ubody = istart;
	InsnTarget guardEnd = new InsnTarget();

	// Same state check as hashCode: an object with a negative state is fetched before super.clone
	// copies its fields.
	ubody = ubody.append(Insn.create(opc_aload_0));
	if (ca.getObjectStateMember() != null)
	    ubody = ubody.
		append(Insn.create(opc_getfield, p.addFieldRef(cn.asString(), ca.getObjectStateMember(), "B"))).
		append(Insn.create(opc_ifge, guardEnd));

	// super.clone returns Object, and checkcast to this class is needed before putfield can write
	// this class's fields on the copy.
	ubody = ubody.
	    append(Insn.create(opc_aload_0)).
	    append(Insn.create(opc_invokestatic, p.addMethodRef("com/zenvenix/ObjectStore", "fetch", "(Lcom/zenvenix/IPersistent;)V"))).
	    append(guardEnd).
	    append(Insn.create(opc_aload_0)).
	    append(Insn.create(opc_invokespecial, p.addMethodRef(scn.asString(), "clone", "()Ljava/lang/Object;"))).
	    append(Insn.create(opc_checkcast, cn));
	// Stack trace: [c] becomes [c,c,c] after two dups; invokespecial consumes one c and pushes an
	// int, giving [c,c,int]; putfield consumes two, leaving [c]. That makes three the peak slot
	// count.
	if (ca.getNeedsHashCode())
	    ubody = ubody.
		// Give the clone a fresh hash code.
		append(Insn.create(opc_dup)).append(Insn.create(opc_dup)).
		append(Insn.create(opc_invokespecial, p.addMethodRef(cn.asString(), "ODIComputeHashCode", "()I"))).
		append(Insn.create(opc_putfield, p.addFieldRef(cn.asString(), ca.getHashCodeMember(), "I")));
	// The copied reference field is set to null, so the clone does not share the original's
	// reference. This is one dup and a null: the stack peaks at three, then returns to [c].
	if (ca.getNeedsODIRefMethods())
	    ubody = ubody.append(Insn.create(opc_dup)). // another for stack
		append(Insn.create(opc_aconst_null)). // null
		append(Insn.create(opc_putfield, p.addFieldRef(cn.asString(), ca.getRefMember(), "Lcom/zenvenix/imp/ObjectReference;")));
	// The clone's state byte is reset to 0 in the same way, leaving the clone reference alone on
	// the stack for areturn.
	if (ca.getNeedsODIStateMethods())
	    ubody = ubody.append(Insn.create(opc_dup)).
		append(Insn.create(opc_iconst_0)).
		append(Insn.create(opc_putfield, p.addFieldRef(cn.asString(), ca.getObjectStateMember(), "B")));
	   
	ubody.append(Insn.create(opc_areturn));
	av.addElement(new CodeAttribute(p.addUtf8("Code"), 
					3, 
					2, 
					istart,
					new ExceptionTable(), 
					new AttributeVector()));
	
	// Declares CloneNotSupportedException in an Exceptions attribute, since the super.clone call
	// can throw it.
	av.addElement(new ExceptionsAttribute(p.addUtf8("Exceptions"),
					      p.addClass(("java/lang/CloneNotSupportedException"))));
	return cloneMethod;
    }


}
