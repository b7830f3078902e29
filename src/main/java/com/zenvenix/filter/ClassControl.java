package com.zenvenix.filter;

import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ConstClass;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.filter.util.ClassFileSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One class of a postprocessor run: where it comes from, its class file, how it is to be treated
 * (persistType: 0 copied, 1 made persistence-capable, 2 persistence-aware) and the ClassAction
 * that changes it.
 */
public class ClassControl implements VMConstants {
    private ClassFileSource source;
    private ClassFile classFile;
    private int persistType;
    private boolean explicitlyNamed;
    private boolean implicitlyPersistent;
    private boolean updated;
    private boolean renamed;
    private ClassAction action;

    /** A class read from its source; the class name comes from the file when the source has none. */
    public ClassControl(ClassFileSource source, FilterEnv env) {
        this.source = source;
        // The stream is closed even when parsing fails. Read errors become a ClassFormatError that
        // names the file.
        try {
            DataInputStream in = source.classFileContents();
            try {
                classFile = new ClassFile(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ClassFormatError("Unable to read " + source.containingFilePath() + ": " + e);
        }
        String name = classFile.className().asString();
        // A source without a name takes the one from the file; a named source must match it.
        if (source.className() == null) {
            source.setClassName(name);
        } else if (!source.className().equals(name)) {
            throw new ClassFormatError("The file holds class " + userClassFromVMClass(name)
                    + ", not " + userClassFromVMClass(source.className()));
        }
    }

    /** A class made by the postprocessor (such as a ClassInfo class). */
    ClassControl(ClassFile classFile, FilterEnv env) {
        this.classFile = classFile;
        // Marked updated so that filterRequired holds and the made class is written, although it
        // has no file of its own.
        this.source = new ClassFileSource(classFile.className().asString(), (File) null);
        this.updated = true;
        this.explicitlyNamed = false;
    }

    // ---- names ----------------------------------------------------------------------------------

    public static String vmClassFromUserClass(String userName) {
        return userName.replace('.', '/');
    }

    public static String userClassFromVMClass(String vmName) {
        return vmName.replace('/', '.');
    }

    public String className() {
        return classFile.className().asString();
    }

    public String userClassName() {
        return userClassFromVMClass(className());
    }

    /** The package in VM form ("a/b"), "" for the unnamed package. */
    public String pkg() {
        // For example, "a/b/C" gives "a/b", and unpackagedName gives "C".
        String n = className();
        int i = n.lastIndexOf('/');
        return (i < 0) ? "" : n.substring(0, i);
    }

    public String unpackagedName() {
        String n = className();
        return n.substring(n.lastIndexOf('/') + 1);
    }

    public ClassFileSource source() {
        return source;
    }

    public String sourceName() {
        return source.containingFilePath();
    }

    public ClassFile classFile() {
        return classFile;
    }

    public ClassAction action() {
        return action;
    }

    // ---- treatment ------------------------------------------------------------------------------

    public int persistType() {
        return persistType;
    }

    public void setPersistType(int type) {
        persistType = type;
        // Changing the type marks the class for writing; setInitialPersistType does not.
        updated = true;
    }

    public void setInitialPersistType(int type) {
        persistType = type;
    }

    public boolean isExplicitlyNamed() {
        return explicitlyNamed;
    }

    public void setExplicitlyNamed(boolean b) {
        explicitlyNamed = b;
    }

    public void setImplicitlyPersistent(boolean b) {
        implicitlyPersistent = b;
    }

    public boolean updated() {
        return updated;
    }

    public boolean renamed() {
        return renamed;
    }

    public boolean persistCapable(FilterEnv env) {
        // Only type 1 counts. Aware classes (type 2) are changed but get no stored members.
        return persistType == 1;
    }

    /** Whether the code of the class is changed (capable and aware classes). */
    public boolean annotateable(FilterEnv env) {
        return persistType == 1 || persistType == 2;
    }

    /** Whether the class is written: changed classes, and copies of named ones. */
    public boolean filterRequired(FilterEnv env) {
        return updated || explicitlyNamed;
    }

    /** Whether this class or one of its superclasses has the given VM name. */
    public boolean inherits(String vmName, FilterEnv env) {
        ClassControl c = this;
        // Stops with false at the first superclass that cannot be found.
        while (c != null) {
            if (c.className().equals(vmName)) {
                return true;
            }
            ConstClass sup = c.classFile().superName();
            c = (sup == null) ? null : env.findClass(sup.asString());
        }
        return false;
    }

    /** Whether the class, a superclass or an interface of theirs is com.zenvenix.IPersistent. */
    public boolean implementsIPersistent(FilterEnv env) {
        return implementsInterface("com/zenvenix/IPersistent", env);
    }

    boolean implementsInterface(String vmName, FilterEnv env) {
        Vector todo = new Vector();
        todo.addElement(this);
        Hashtable seen = new Hashtable();
        // Breadth-first over superclasses and interfaces. Names that cannot be found are skipped,
        // so an unknown ancestor counts as not implementing the interface.
        while (!todo.isEmpty()) {
            ClassControl c = (ClassControl) todo.remove(0);
            if (c.className().equals(vmName)) {
                return true;
            }
            // Each class is expanded once, which ends the walk on interfaces reached through
            // several paths.
            if (seen.put(c.className(), c) != null) {
                continue;
            }
            Vector names = new Vector(c.classFile().interfaces());
            if (c.classFile().superName() != null) {
                names.addElement(c.classFile().superName());
            }
            for (int i = 0; i < names.size(); i++) {
                ClassControl s = env.findClass(((ConstClass) names.elementAt(i)).asString());
                if (s != null) {
                    todo.addElement(s);
                }
            }
        }
        return false;
    }

    // ---- the phases of a run --------------------------------------------------------------------

    public void scan1(FilterEnv env) {
        if (annotateable(env) && classFile.majorVersion() > ClassFile.WRITE_MAJOR) {
            // Changed code is written without stack maps, which such classes must have.
            env.error("The class " + userClassName() + " uses invokedynamic or other constants of "
                    + "class-file version " + classFile.majorVersion() + " and cannot be changed; "
                    + "compile it for Java 8 (javac --release 8) without lambdas.");
            // No action is made, so scan2, augmentInterfaces and annotate all skip this class.
            return;
        }
        // The null check makes a repeated scan1 keep the first action.
        if (annotateable(env) && action == null) {
            action = new ClassAction(this, env);
            action.scan1();
        }
    }

    public void scan2(FilterEnv env) {
        if (action != null) {
            action.scan2();
        }
    }

    public void augmentInterfaces(FilterEnv env) {
        if (action != null) {
            action.augmentInterfaces();
        }
    }

    public void annotate(FilterEnv env) {
        if (action != null) {
            action.annotate();
            // Classes without an action keep their flag, so unchanged classes are written only
            // when named.
            updated = true;
        }
    }

    /** Package translation is not offered by this postprocessor. */
    public void retarget(FilterEnv env, Hashtable classNameMap) {
        env.error("Package translation (-translatepackage) is not supported; class " + userClassName());
    }

    public void write(File file) throws IOException {
        // Missing directories are made; a bare file name has no parent.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The stream is closed even when writing fails.
        try {
            classFile.write(out);
        } finally {
            out.close();
        }
    }
}
