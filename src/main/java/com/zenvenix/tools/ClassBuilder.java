/*
 * Rebuilds Java classes that a database's schema names but the running program cannot load. The
 * static findClass first tries a normal load; only on ClassNotFoundException does it fetch the
 * schema string and hand it to a new ClassBuilder that parses one class entry. buildClass writes a
 * public class with a ClassInfo constructor and one public field per schema field, walking the
 * entries with findNextField and handleType. Superclasses and 'S' field types are resolved
 * recursively by fresh builders sharing the same schema string, and the finished bytes are defined
 * through the shared ByteArrayClassLoader.
 */
package com.zenvenix.tools;

import com.zenvenix.Database;
import com.zenvenix.IPersistent;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstClass;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.ByteArrayClassLoader;
import com.zenvenix.imp.Utilities;

import java.io.IOException;

/**
 *  This class is used to dynamically generate shell classes from schema information
 *  in a database.
 */
public class ClassBuilder implements VMConstants {
    /**
     *  If all you have is a String containing the desired class name, you can use this
     *  static method to get it reconstituted.
     */
    public static Class findClass(String className, Database db)
        throws ClassNotFoundException {

        Class clas = null;
        
        try {
            clas = Utilities.findClass(className);
        } catch (ClassNotFoundException e) {
            // db must be a com.zenvenix.imp.Database, otherwise this cast throws ClassCastException.
            String schemaString = ((com.zenvenix.imp.Database) db).serverGetSchemaString();
            // A null schema string or a failed build leaves clas null, and the original
            // ClassNotFoundException is rethrown instead of returning null.
            if (schemaString != null)  {
                clas = new ClassBuilder(schemaString, className).buildClass();
            }
            if (clas == null) throw e;
        }
        return clas;
    }

    /**
     *  Given a database, find all classes named in its schema and build those that
     *  cannot be loaded.
     */
    public static void findAllClasses(Database db) {
        // Every schema name is attempted and failures are skipped, so the only result is that
        // buildable classes end up defined in the shared class loader.
        String[] classList =((com.zenvenix.imp.Database) db).serverGetSchemaClasses();
        int numClasses = classList.length;
        for (int i=0;i<numClasses;i++) {
            try {
                findClass(classList[i], db);
            } catch (ClassNotFoundException e) {
                ;
            }
        }
    }

    /**
     *  Write a hollow constructor into a ClassFile.
     */
    public static void createHollowConstructor(ClassFile cf) {
        // create a "hollow" initializer
        ConstantPool p = cf.pool();
        String className = cf.className().asString();

        AttributeVector attrsz = new AttributeVector();
        // The constructor's descriptor is (Lcom/zenvenix/ClassInfo;)V, and it only passes its
        // argument on to a superclass constructor with that same descriptor, so the superclass
        // must declare one.
        ClassMethod init = new ClassMethod(ACC_PUBLIC,
                          p.addUtf8("<init>"),  
                          p.addUtf8("(Lcom/zenvenix/ClassInfo;)V"), 
                          attrsz);

        InsnTarget startCode = new InsnTarget();
        ConstClass cc = cf.superName();
        // The code pushes this and the ClassInfo argument, calls the super constructor with
        // invokespecial and returns; those two references are why max stack and max locals are
        // both 2 below.
        Insn epilogue =
            startCode
                .append(Insn.create(42))           // aload_0
                .append(Insn.create(43))           // aload_1
                .append(Insn.create(INVOKESPECIAL,
            p.addMethodRef(cc.asString(),
                           "<init>", 
                           "(Lcom/zenvenix/ClassInfo;)V")))
                .append(Insn.create(RETURN));
        attrsz.addElement(
            new CodeAttribute(p.addUtf8("Code"),
                  2, 2,                            // max stack, max locals
                  startCode,                       // code
                  new ExceptionTable(),            // empty exception table
                  new AttributeVector()));         // no attributes

        cf.addMethod(init);
    }

    private ByteArrayClassLoader classLoader;
    final String schemaString;
    final String className;
    int position = 0;		// offset within schemaString of current parsing.
    ClassFile classFile;

    /**
     *  Generate the skeleton for a class represented by className
     */
    private ClassBuilder(String schemaString, String className) {
        this.schemaString = schemaString;
        this.className = className;
        this.classLoader = Utilities.getClassLoader();
    }

    /**
     * Works like the static findClass but reuses this builder's schema string instead of asking
     * the database again, so recursive superclass lookups stay within one schema.
     */
    private Class findClass(String className) throws ClassNotFoundException {
        Class clas = null;

        try {
            clas = Utilities.findClass(className);
        } catch (ClassNotFoundException e) {
            if (this.schemaString != null)  {
                clas = new ClassBuilder(this.schemaString, className).buildClass();
            }
            if (clas == null) throw e;
        }
        return clas;
    }

    /**
     * Unlike findClass, a failure here yields null rather than an exception; handleType ignores
     * the result, so the call matters only for defining the interface.
     */
    private Class findInterface(String interfaceName) {
        Class clas = null;
        
        try {
            clas = Utilities.findClass(interfaceName);
        } catch (ClassNotFoundException e) {
            if (this.schemaString != null)  {
                clas = new ClassBuilder(this.schemaString, interfaceName).buildInterface();
            }
        }
        return clas;
    }

    private Class buildClass() {

        String superClassName = "com.zenvenix.util.DynamicPersistent";
        boolean addPersistentSuper = true;

        // A builder parses a single class: once buildClass has run, position has been set past 0,
        // and a second call returns null.
        if (this.position > 0) {
            return null;
        }
        // The class entry is found by the text C<name>; and startClassName is moved past it plus
        // one more character. Example: with "a.X" matched at index 10, the match spans 10 to 14
        // and startClassName becomes 10 + 3 + 3 = 16.
        int startClassName = this.schemaString.indexOf("C" + this.className + ";");
        if (startClassName < 0) {
            return null;
        }
        startClassName += this.className.length() + 3;
        // A 'B' at that position introduces an explicit superclass whose name runs up to the next
        // ';'; without it the class extends com.zenvenix.util.DynamicPersistent.
        if (this.schemaString.charAt(startClassName) == 'B') {
            int endClassName = this.schemaString.indexOf(";",startClassName);
            superClassName = this.schemaString.substring(startClassName + 1, endClassName);
            Class clas = null;
            try {
                clas = findClass(superClassName);
            } catch(ClassNotFoundException e) {
                ;
            }
            // A superclass that can be neither loaded nor built abandons this class instead of
            // falling back to DynamicPersistent.
            if (clas == null) {
                return null;
            }
            // IPersistent is added below only when the superclass does not already implement it.
            if (IPersistent.class.isAssignableFrom(clas)) {
                addPersistentSuper = false;
            }
        }
        this.classFile = new ClassFile(Utilities.getClassVMName(className), Utilities.getClassVMName(superClassName));
        ConstantPool p = this.classFile.pool();
        this.classFile.setAccessFlags(ACC_PUBLIC);

        // add Serializable to the list of implemented interfaces
        ConstClass serClass = p.addClass("java/io/Serializable");
        this.classFile.addInterface(serClass);

        createHollowConstructor(this.classFile);

        if (addPersistentSuper) {
            // add IPersistent to the list of implemented interfaces
            ConstClass persClass = p.addClass("com/zenvenix/IPersistent");
            this.classFile.addInterface(persClass);
        }

        // advance to first field in schema string
        this.position = startClassName;
        // With an explicit superclass, position skips the 'B', the name and its ';', that is the
        // name length plus 2; for "p.S" that is 5 characters, which lands on the first field
        // entry.
        if (!superClassName.equals("com.zenvenix.util.DynamicPersistent")) {
            this.position += superClassName.length() + 2; 
        }
        // Each call consumes one field entry; the loop stops at the closing '}' or at the first
        // type code handleType does not recognise, and fields after that point are not added.
        while (findNextField()) {
            ;
        }
        byte[] newClass = getClassFileBytes();
        if (newClass == null) {
            return null;
        }
        return classLoader.addClass(className, newClass);
    }

    private Class buildInterface() {
        // Interfaces are built from the name alone as empty public interfaces over Object; the
        // schema string is not read for them.
        this.classFile = new ClassFile(Utilities.getClassVMName(this.className), Utilities.getClassVMName("java.lang.Object"));
        this.classFile.setAccessFlags(ACC_PUBLIC | ACC_INTERFACE);

        byte[] newClass = getClassFileBytes();
        return classLoader.addClass(className, newClass);
    }

    private boolean findNextField() {
        // A field entry is one leading character, the field name up to ';', then a type code, and
        // a '}' at the current position ends the class.
        if (schemaString.charAt(position) == '}') {
            return false;
        }
        ++position;
        int endFieldName = schemaString.indexOf(";",position);
        String fieldName = schemaString.substring(position, endFieldName);
        position += fieldName.length() + 1;
        return handleType(fieldName, 0);
    }

    private boolean handleType(String fieldName, int array) {
        int i;
        // Lower-case codes map to primitive types, each consuming one character, and 'L' is
        // treated exactly like 'f' (int).
        char schemaChar = schemaString.charAt(position);
        if (schemaChar == 'L') schemaChar = 'f';
        if (Character.isLowerCase(schemaChar)) {
            switch (schemaChar) {
                case 'b':
                    ++position;
                    addField(byte.class.getName(), fieldName, array);
                    return true;
                case 'd':
                    ++position;
                    addField(short.class.getName(), fieldName, array);
                    return true;
                case 'h':
                    ++position;
                    addField(long.class.getName(), fieldName, array);
                    return true;
                case 'f':
                    ++position;
                    addField(int.class.getName(), fieldName, array);
                    return true;
                case 'n':
                    ++position;
                    addField(double.class.getName(), fieldName, array);
                    return true;
                case 'l':
                    ++position;
                    addField(char.class.getName(), fieldName, array);
                    return true;
                case 'k':
                    ++position;
                    addField(boolean.class.getName(), fieldName, array);
                    return true;
                case 'm':
                    ++position;
                    addField(float.class.getName(), fieldName, array);
                    return true;
            }
        }

        // Test for strings
        if (schemaString.regionMatches(position, "[]o", 0, 3)) {
            position += 3;      // [] [ o
            addField("java.lang.String", fieldName, array);
            return true;
        }

        // T and S both carry a type name up to ';' that becomes the field type; S additionally
        // builds that name as an interface when it cannot be loaded.
        if ((schemaChar == 'T') || (schemaChar == 'S')) {
            ++position;
            int classNameEnd = schemaString.indexOf(";", position);
            String className = schemaString.substring(position, classNameEnd);
            if (schemaChar == 'S') findInterface(className);
            position += className.length() + 1;
            addField(className, fieldName, array);
            return true;
        }
        if (schemaChar == 'O') {
            ++position;
            addField("java.lang.Object", fieldName, array);
            return true;
        }
        if (schemaChar == 'P') {
            ++position;
            addField("com.zenvenix.Persistent", fieldName, array);
            return true;
        }
        // W plus a primitive code gives the matching wrapper class and consumes two characters; an
        // unknown second character consumes only the W and returns false, ending field parsing.
        if (schemaChar == 'W') {
            char upCase = schemaString.charAt(position + 1);
            if (upCase == 'k') {
                position += 2;
                addField("java.lang.Boolean", fieldName, array);
                return true;
            }
            if (upCase == 'b') {
                position += 2;
                addField("java.lang.Byte", fieldName, array);
                return true;
            }
            if (upCase == 'd') {
                position += 2;
                addField("java.lang.Short", fieldName, array);
                return true;
            }
            if (upCase == 'l') {
                position += 2;
                addField("java.lang.Character", fieldName, array);
                return true;
            }
            if (upCase == 'f') {
                position += 2;
                addField("java.lang.Integer", fieldName, array);
                return true;


            }
            if (upCase == 'm') {
                position += 2;
                addField("java.lang.Float", fieldName, array);
                return true;
            }
            if (upCase == 'h') {
                position += 2;
                addField("java.lang.Long", fieldName, array);
                return true;
            }
            if (upCase == 'n') {
                position += 2;
                addField("java.lang.Double", fieldName, array);
                return true;
            }
            ++position;
            return false;
        }
        if (schemaChar == 'Q') {
            position += 2;      // q[
            addField("com.zenvenix.jcpp.CPlusPlus", fieldName, array);
            return true;
        }
        // Each "[]" pair counts one dimension, and the element code that follows is parsed with
        // that count. Example: "[][]h" gives i = 2 and a long[][] field.
        if (schemaChar == '[') {
            i = 0;
            while (schemaString.charAt(position) == '[') {
                ++i;        // number of dimensions
                position += 2;  // [ ]
            }
            return handleType(fieldName, i);

        }
        // Any other code returns false, which stops the field loop in buildClass.
        return false;
    }

    private void addField(String typeName, String fieldName, int array) {
        if (array > 0) {
            // The dimension count is applied to the class name before it is turned into a field
            // descriptor.
            typeName = Utilities.makeArrayClassName(typeName, array);
        }
        doAddField(Utilities.getClassNameSignature(typeName), fieldName, array);
    }

    private void doAddField(String typeName, String fieldName, int array) {
        ConstantPool p = this.classFile.pool();
        AttributeVector attrs = new AttributeVector();

        ClassField field = new ClassField(VMConstants.ACC_PUBLIC,
                      p.addUtf8(fieldName),
                      p.addUtf8(typeName), 
                      attrs);
        // Every generated field is public and has no attributes.
        classFile.addField(field);
    }

    /**
     * An IOException during serialization is swallowed and turned into null; buildClass then
     * returns null, which findClass turns into the original ClassNotFoundException.
     */
    private byte[] getClassFileBytes() {
        try {
            return this.classFile.getBytes();
        } catch (IOException ex) {
        }
        return null;
    }

}
