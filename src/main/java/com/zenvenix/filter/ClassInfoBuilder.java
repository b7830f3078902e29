/*
 * Generates the bytecode for a final public subclass of com/zenvenix/ClassInfo that describes one
 * persistent class given by a ClassAction. makeClassInfo creates the ClassFile and its constant
 * pool, then hands that pool to each build method, which adds its own entries and returns one
 * finished method. Each method body is an instruction chain rooted at an InsnTarget and wrapped in
 * a Code attribute whose max stack and locals are written by hand. They must match what the
 * instructions need. The static "fields" array is declared in makeClassInfo, filled by the static
 * initializer and returned by getFields, so its name and descriptor must be identical in all three
 * places.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.ExceptionsAttribute;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.SourceFileAttribute;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Builds and emits a classInfo object from 
 * a class action.
 *
 */

class ClassInfoBuilder implements VMConstants {

    /**
     * Emit a new class info class.
     */
    static ClassFile makeClassInfo(ClassAction clazz, String className,
                            FilterEnv env) {
        // The generated class extends com/zenvenix/ClassInfo, so its constructor must chain to that
        // superclass's no-argument constructor.
        ClassFile result = new ClassFile(className, "com/zenvenix/ClassInfo");
        // Marked final so the generated descriptor class cannot be subclassed.
        result.setAccessFlags(ACC_PUBLIC | ACC_FINAL);

        /*
         * Create the array of fields.
         */
        ConstantPool cpool = result.pool();
        // Holds one com/zenvenix/Field per persistent field, in the order built by buildClinit; a
        // getFields call made before the static initializer has run would see it unset.
        result.addField(new ClassField(
                                ACC_PRIVATE | ACC_STATIC,
                                cpool.addUtf8("fields"),
                                cpool.addUtf8("[Lcom/zenvenix/Field;"),
                                new AttributeVector()));

        /*
         * Create the create() and getClassDescriptor... methods
         */
        result.addMethod(buildCreateMethod(cpool, clazz, clazz.isInstantiable(), 
                                "create", "()Lcom/zenvenix/IPersistent;"));
        // Both methods below take their data from the constant pool shared through cpool, so they
        // must be built against the same ClassFile they are added to.
        result.addMethod(buildGetClassDescriptor(cpool, clazz));
        result.addMethod(buildGetFields(cpool, clazz, className));

        /*
         * Create the constructor.
         */
        result.addMethod(buildInit(cpool, clazz));

        /*
         * Create the classinfo initializer
         */
        result.addMethod(buildClinit(cpool, clazz, className, env));

        // Every generated class names the fixed source file "Generated.java", because no real
        // source exists for it.
        result.attributes().addElement(new SourceFileAttribute(
                                            cpool.addUtf8("SourceFile"),
                                            cpool.addUtf8("Generated.java")));
        // The caller receives the ClassFile still in memory; nothing here writes it out.
        return result;
    }

    /**
     * Build the create method:
     *
     *  public IPersistent create()
     *  {
     *      return new Xxxxx(this);
     *  }
     *
     * OR, if class is not instantiable:
     *
     *  public IPersistent create()
     *  {
     *      return null;
     *  }
     */
    private static ClassMethod buildCreateMethod(ConstantPool cpool, ClassAction clazz,
                                                 boolean declared, 
                                                 String createMethodName,
                                                 String createMethodArgs) {
        // The Code attribute is added to this vector only after the ClassMethod has been
        // constructed.
        AttributeVector attrs = new AttributeVector();
        ClassMethod result = new ClassMethod(
                                    ACC_PUBLIC,
                                    cpool.addUtf8(createMethodName),
                                    cpool.addUtf8(createMethodArgs),
                                    attrs
                                    );
        // The InsnTarget is an empty anchor: append returns the newly added instruction, so end
        // follows the tail while insns stays at the head that is passed to CodeAttribute.
        Insn insns = new InsnTarget();
        Insn end = insns;

        if (declared) {
            // Stack trace: new gives 1, dup gives 2, aload_0 (this ClassInfo) gives 3;
            // invokespecial consumes two and leaves the new object, which areturn returns, so the
            // peak is 3.
            end = end.append(Insn.create(opc_new, cpool.addClass(
                                clazz.className())))
                    .append(Insn.create(opc_dup))
                    .append(Insn.create(opc_aload_0))
                    .append(Insn.create(opc_invokespecial, cpool.addMethodRef(
                                clazz.className(), "<init>",
                                "(Lcom/zenvenix/ClassInfo;)V")))
                    .append(Insn.create(opc_areturn));
        } else {
            // A non-instantiable class yields null, which needs only one stack slot.
            end = end.append(Insn.create(opc_aconst_null))
                    .append(Insn.create(opc_areturn));
        }

        AttributeVector codeAttrs = new AttributeVector();
        // The stack sizes come from the two traces above, and the single local is the receiver in
        // slot 0.
        attrs.addElement(new CodeAttribute(cpool.addUtf8("Code"),
                                           declared ? 3 : 1, // 3 or 1 depending on abstract
                                           1, // num locals
                                           insns, new ExceptionTable(),
                                           codeAttrs));
        return result;
    }

    /**
     * Build the getClassDescriptor method:
     *
     *  public Class getClassDescriptor() throws ClassNotFoundException
     *  {
     *      return Class.forName("xxx");
     *  }
     */
    private static ClassMethod buildGetClassDescriptor(ConstantPool cpool, ClassAction clazz) {
        AttributeVector attrs = new AttributeVector();
        ClassMethod result = new ClassMethod(
                                    ACC_PUBLIC,
                                    cpool.addUtf8("getClassDescriptor"),
                                    cpool.addUtf8("()Ljava/lang/Class;"),
                                    attrs
                                    );
        Insn insns = new InsnTarget();
        Insn end = insns;
        // ldc pushes the user-visible class name (one slot), and Class.forName replaces it with
        // the Class result, so max stack stays at 1.
        end = end.append(Insn.create(opc_ldc, cpool.addString(
                                        clazz.userClassName())))
                .append(Insn.create(opc_invokestatic, cpool.addMethodRef(
                                "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;")))
                .append(Insn.create(opc_areturn));
        AttributeVector codeAttrs = new AttributeVector();
        attrs.addElement(new CodeAttribute(cpool.addUtf8("Code"),
                                           1, // num stack
                                           1, // num locals
                                           insns, new ExceptionTable(),
                                           codeAttrs));
        // Declares the checked ClassNotFoundException that Class.forName can throw, matching the
        // Java form in the method's doc comment.
        attrs.addElement(new ExceptionsAttribute(cpool.addUtf8("Exceptions"),
                                    cpool.addClass("java/lang/ClassNotFoundException")
                                    ));
        return result;
    }

    /**
     * Build the getFields method:
     *
     *  public com.zenvenix.Field[] getFields()
     *  {
     *      return fields;
     *  }
     */
    private static ClassMethod buildGetFields(ConstantPool cpool, ClassAction clazz,
                                              String className) {
        AttributeVector attrs = new AttributeVector();
        ClassMethod result = new ClassMethod(
                                    ACC_PUBLIC,
                                    cpool.addUtf8("getFields"),
                                    cpool.addUtf8("()[Lcom/zenvenix/Field;"),
                                    attrs
                                    );
        Insn insns = new InsnTarget();
        Insn end = insns;
        // Reads the static array through a field reference on the generated class name, which must
        // be the same name passed to makeClassInfo.
        end = end.append(Insn.create(opc_getstatic, cpool.addFieldRef(
                                    className, "fields", "[Lcom/zenvenix/Field;")))
                .append(Insn.create(opc_areturn));
        AttributeVector codeAttrs = new AttributeVector();
        attrs.addElement(new CodeAttribute(cpool.addUtf8("Code"),
                                           1, // num stack
                                           1, // num locals
                                           insns, new ExceptionTable(),
                                           codeAttrs));
        return result;
    }

    /**
     * Build the constructor:
     *
     *  public <init>()
     *  {
     *      super();
     *  }
     */
    private static ClassMethod buildInit(ConstantPool cpool, ClassAction clazz) {
        AttributeVector attrs = new AttributeVector();
        ClassMethod result = new ClassMethod(
                                    ACC_PUBLIC,
                                    cpool.addUtf8("<init>"),
                                    cpool.addUtf8("()V"),
                                    attrs
                                    );
        Insn insns = new InsnTarget();
        Insn end = insns;

            // Only the superclass no-argument constructor is called; aload_0 is the single stack
            // slot the Code attribute declares.
            end = end.append(Insn.create(opc_aload_0))
                    .append(Insn.create(opc_invokespecial, cpool.addMethodRef(
                                "com/zenvenix/ClassInfo", "<init>", "()V")))
                    .append(Insn.create(opc_return));

        AttributeVector codeAttrs = new AttributeVector();
        attrs.addElement(new CodeAttribute(cpool.addUtf8("Code"),
                                           1, // num stack
                                           1, // num locals
                                           insns, new ExceptionTable(),
                                           codeAttrs));
        return result;
    }

    /**
     * Build the classinfo initializer:
     * static
     * {
     *      fields = new com.zenvenix.Field[#foo];
     *      fields[0] = new com.zenvenix.Field("foo", <datatype-num>);
     *          :
     * }
     */
    private static ClassMethod buildClinit(ConstantPool cpool, ClassAction clazz,
                                           String classinfoClassName,
                                           FilterEnv env) {
        AttributeVector attrs = new AttributeVector();
        ClassMethod result = new ClassMethod(
                                    ACC_STATIC,
                                    cpool.addUtf8("<clinit>"),
                                    cpool.addUtf8("()V"),
                                    attrs
                                    );
        Insn insns = new InsnTarget();
        Insn end = insns;

        /*
         * Count the number of persistent attributes.
         */
        int nPersistentFields = 0;
        // Only persistent fields are kept, and a field's position in this vector becomes its index
        // in the array, so nPersistentFields always equals persistentFields.size().
        Vector<FieldAction> persistentFields = new Vector<FieldAction>();
        for (Enumeration<FieldAction> e = clazz.fieldActions(); e.hasMoreElements(); ) {
            FieldAction f = e.nextElement();
            if (f.isPersistent()) {
                persistentFields.addElement(f);
                nPersistentFields++;
            }
        }
        // Pushes the count, and anewarray turns it into a Field array that stays on the stack for
        // the whole loop; for example, three persistent fields give Field[3].
        end = end.append(InsnUtils.integerConstant(nPersistentFields, cpool))
                .append(Insn.create(opc_anewarray, cpool.addClass(
                                "com/zenvenix/Field")));

        /*
         * Emit a field specification for each field.
         */
        for (int i = 0; i < persistentFields.size(); i++) {
            // All the call details, including the factory method name and signature on Field, come
            // from the FieldAction, so the arguments pushed below must agree with makeSig.
            FieldAction f = persistentFields.elementAt(i);
            String fieldName = f.fieldName();
            String makeMethod = f.createMethod();
            String makeSig = f.createMethodSig();
            String fieldClassName = f.fieldClassName();
            int nDims = f.nDims();
            // After this line the stack holds array, array copy, index i and the field name, which
            // is four slots.
            end = end.append(Insn.create(opc_dup)) // Duplicate base table
                    .append(InsnUtils.integerConstant(i, cpool))
                    .append(Insn.create(opc_ldc, cpool.addString(fieldName)));
            // The two unbraced ifs act as one condition: the class name is pushed only when it is
            // non-null and not String. The slash form is first turned into the user form by
            // ClassControl.userClassFromVMClass.
            if (fieldClassName != null)
            if (! fieldClassName.equals("java/lang/String")) {
                end = end.append(Insn.create(opc_ldc, 
                    cpool.addString(ClassControl.userClassFromVMClass(fieldClassName))));
            }
            // The dimension count is pushed only for array fields, taking the stack to a peak of
            // six: array, copy, i, name, class name, dims.
            if (nDims > 0) {
                end = end.append(InsnUtils.integerConstant(nDims, cpool));
            }
            // The static factory consumes the name and any class or dimension arguments and leaves
            // one Field reference in their place.
            end = end.append(Insn.create(opc_invokestatic, cpool.addMethodRef(
                                "com/zenvenix/Field", makeMethod, makeSig)));

            // makeIndexable returns a Field, so the reference on the stack is replaced and the
            // stack depth does not change.
            if (f.isIndexable()) {
                end = end.append(Insn.create(opc_invokevirtual, 
                                        cpool.addMethodRef("com/zenvenix/Field",
                                        "makeIndexable", "()Lcom/zenvenix/Field;")));
            }
            // Embedded storage is supported only for String fields; any other type aborts
            // generation with a FilterError.
            if (f.isEmbeddable()) {
                if (! fieldClassName.equals("java/lang/String"))
                    throw new FilterError("Unknown embedded field type:" +
                                      fieldClassName);
                // The embedded length is pushed as an int on top of the Field reference, which
                // gives a depth of five, and makeEmbedded(int) returns the Field to store.
                int len = f.embeddedLength();
                env.message("Embedded string field: " + fieldName + "[" + len + "]");
                end = end.append(InsnUtils.integerConstant(len, cpool));
                end = end.append(Insn.create(opc_invokevirtual, 
                                        cpool.addMethodRef("com/zenvenix/Field",
                                        "makeEmbedded", "(I)Lcom/zenvenix/Field;")));
            }
            // aastore consumes the copy, i and the Field, leaving only the original array for the
            // next iteration and for the putstatic that follows the loop.
            end = end.append(Insn.create(opc_aastore));
        }

        /*
         * Assign the field table to the static class variable.
         */
        end.append(Insn.create(opc_putstatic, cpool.addFieldRef(
                                classinfoClassName, "fields", "[Lcom/zenvenix/Field;")))
           .append(Insn.create(opc_return));

        // The max stack of 6 is the peak reached in the loop trace above, when a field carries
        // both a class name and a dimension count.
        AttributeVector codeAttrs = new AttributeVector();
        attrs.addElement(new CodeAttribute(cpool.addUtf8("Code"),
                                           6, // num stack
                                           3, // num locals
                                           insns, new ExceptionTable(),
                                           codeAttrs));
        return result;
    }
 }
