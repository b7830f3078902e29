package com.zenvenix.filter;

import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.util.ClassFileSource;
import com.zenvenix.filter.util.ClassPath;
import com.zenvenix.filter.util.FilePath;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings and state of one run of the class-file postprocessor: its options, the classes it
 * knows (by VM name), and its messages and error count.
 */
public class FilterEnv {

    /** The classes of the run by VM name ("a/b/C"). */
    public Hashtable classMap = new Hashtable();
    /** Old VM name to new VM name of classes renamed by package translation. */
    public Hashtable renamedMap = new Hashtable();
    /** Package translations, old VM package name to new. */
    public Hashtable translations = new Hashtable();
    public String destinationDirectory;
    public ClassPath classPathOption;
    public FieldMap ignoreTransientFields = new FieldMap();
    public FieldMap indexableFields = new FieldMap();
    public FieldMap addedEmbeddedField = new FieldMap();
    FieldMap transientFields = new FieldMap();
    FieldMap annotateFields = new FieldMap();
    FieldMap noAnnotateFields = new FieldMap();
    private final Vector hashCodeClasses = new Vector();
    private final Vector quietFields = new Vector();
    private final Vector quietClasses = new Vector();

    private boolean verbose;
    private boolean quiet;
    private boolean forceOverwrite;
    private boolean updateInPlace;
    /**
     * Default hash codes and transient-field annotation are on unless turned off.
     */
    private boolean addDefaultHashCode = true;
    private boolean annotateTransientFields = true;
    private boolean optimizeClassInfo;
    private boolean noWrite;
    private boolean modifyJavaClasses;
    private boolean allowFinalModifications;
    private boolean noArrayOptimization;
    private boolean noThisOptimization;
    private boolean noInitializerOptimization;
    private boolean noOptimization;
    private boolean jdk12CompilerCompatibility;
    private String classInfoSuffix = "ClassInfo";
    private String summary;
    private final Vector includedSummaries = new Vector();
    private ClassControl summaryClass;
    private int errorCount;

    // ---- messages -------------------------------------------------------------------------------

    public void error(String message) {
        // Errors are counted and printed even when quiet is set; the count is kept for the caller.
        errorCount++;
        System.err.println("Error: " + message);
    }

    public int errorCount() {
        return errorCount;
    }

    public void warning(String message) {
        // Quiet silences warnings only, not errors.
        if (!quiet) {
            System.err.println("Warning: " + message);
        }
    }

    public void message(String message) {
        // Progress messages go to standard output and only when verbose; warnings and errors go to
        // standard error.
        if (verbose) {
            System.out.println(message);
        }
    }

    // ---- settings -------------------------------------------------------------------------------

    public void setVerbose(boolean b) { verbose = b; }
    public boolean verbose() { return verbose; }
    public void setQuiet(boolean b) { quiet = b; }
    public void setForceOverwrite(boolean b) { forceOverwrite = b; }
    public void setUpdateInPlace(boolean b) { updateInPlace = b; }
    public boolean updateInPlace() { return updateInPlace; }
    public void setAddDefaultHashCode(boolean b) { addDefaultHashCode = b; }
    boolean addDefaultHashCode() { return addDefaultHashCode; }
    public void setAnnotateTransientFields(boolean b) { annotateTransientFields = b; }
    boolean annotateTransientFields() { return annotateTransientFields; }
    public void setOptimizeClassInfo(boolean b) { optimizeClassInfo = b; }
    public void setNoWrite(boolean b) { noWrite = b; }
    /**
     * This is the inverse of the noWrite option: true unless writing was turned off.
     */
    public boolean writeClasses() { return !noWrite; }
    public void setModifyJavaClasses(boolean b) { modifyJavaClasses = b; }
    public boolean modifyJavaClasses() { return modifyJavaClasses; }
    public void setAllowFinalModifications(boolean b) { allowFinalModifications = b; }
    boolean allowFinalModifications() { return allowFinalModifications; }
    public void setNoArrayOptimization(boolean b) { noArrayOptimization = b; }
    public void setNoThisOptimization(boolean b) { noThisOptimization = b; }
    public void setNoInitializerOptimization(boolean b) { noInitializerOptimization = b; }
    public void setNoOptimization(boolean b) { noOptimization = b; }
    public void setJDK12CompilerCompatibility(boolean b) { jdk12CompilerCompatibility = b; }
    public void setClassInfoSuffix(String suffix) { classInfoSuffix = suffix; }
    String classInfoSuffix() { return classInfoSuffix; }
    public void setDestinationDirectory(String dir) { destinationDirectory = dir; }

    public void setClassPath(String path) {
        classPathOption = new ClassPath(path);
    }

    /** The destination directory is searched last, so that classes written earlier do not hide their originals. */
    public void moveDestinationDirectoryToEnd() {
        // When a destination directory is set, setClassPath must have been called first.
        if (destinationDirectory != null) {
            classPathOption.moveToEnd(new File(destinationDirectory));
        }
    }

    /** The destination directory is not searched at all. */
    public void excludeDestinationDirectory() {
        // When a destination directory is set, setClassPath must have been called first.
        if (destinationDirectory != null) {
            classPathOption.remove(new File(destinationDirectory));
        }
    }

    public void setPackageTranslation(String from, String to) {
        // Stored in VM form, so "a.b" becomes "a/b", the same form as the keys of classMap.
        translations.put(from.replace('.', '/'), to.replace('.', '/'));
    }

    public void setSummary(String vmName) { summary = vmName; }
    public String getSummary() { return summary; }
    public void addIncludedSummary(String vmName) { includedSummaries.addElement(vmName); }
    public Vector getIncludedSummaries() { return includedSummaries; }
    public ClassControl getSummaryClass() { return summaryClass; }
    public void setSummaryClass(ClassControl cc) { summaryClass = cc; }

    // ---- fields named in options ("a.b.C.field") --------------------------------------------------

    public void suppressFieldWarnings(String field) { quietFields.addElement(field); }
    public void suppressClassWarnings(String className) { quietClasses.addElement(className); }
    public void makeFieldIndexable(String field) { indexableFields.addField(field); }
    public void addIgnoreTransientField(String field) { ignoreTransientFields.addField(field); }
    public void addTransientField(String field) { transientFields.addField(field); }
    public void addAnnotateField(String field) { annotateFields.addField(field); }
    public void addNoAnnotateField(String field) { noAnnotateFields.addField(field); }
    /**
     * Stored as a VM name, so wantsHashCode must be given a VM name such as "a/b/C".
     */
    public void addHashCode(String className) { hashCodeClasses.addElement(ClassControl.vmClassFromUserClass(className)); }
    boolean wantsHashCode(String vmName) { return hashCodeClasses.contains(vmName); }

    public void addEmbeddedField(String field, int length) {
        addedEmbeddedField.addField(field);
        // The length is kept beside the field, boxed, under the same dotted name.
        addedEmbeddedField.associateValue(field, Integer.valueOf(length));
    }

    public boolean isAddedTransientField(String vmClass, String field) {
        return transientFields.containsField(vmClass, field);
    }

    // ---- classes --------------------------------------------------------------------------------

    /** A class already known to this run, by VM name (after renaming), or null. */
    public ClassControl getClass(String vmName) {
        ClassControl cc = (ClassControl) classMap.get(vmName);
        // An old name of a class renamed by package translation leads to the class under its new
        // name.
        if (cc == null && renamedMap.get(vmName) != null) {
            cc = (ClassControl) classMap.get(renamedMap.get(vmName));
        }
        return cc;
    }

    /** A class of this run or, failing that, one found on the class path; null if there is none. */
    public ClassControl findClass(String vmName) {
        ClassControl cc = getClass(vmName);
        if (cc == null) {
            cc = lookupClass(vmName);
            if (cc != null) {
                // Cached under the name asked for, so the class path is searched once per name; a
                // class not found is not cached and is searched for again each time.
                classMap.put(vmName, cc);
            }
        }
        return cc;
    }

    /** Reads a class from the class path (or the Java runtime) without entering it in the run. */
    public ClassControl lookupClass(String vmName) {
        // The class path comes first, then the Java runtime; with no class path set, only the
        // runtime is searched.
        ClassFileSource source = (classPathOption == null) ? null : classPathOption.findClass(vmName);
        if (source == null) {
            source = ClassFileSource.fromRuntime(vmName);
        }
        if (source == null) {
            return null;
        }
        try {
            ClassControl cc = new ClassControl(source, this);
            message("Found class " + cc.userClassName() + " in " + cc.sourceName());
            return cc;
        } catch (ClassFormatError e) {
            // A malformed class counts as an error and reads as not found.
            error(vmName + " is not a valid class file.  " + e.getMessage());
            return null;
        }
    }

    /** Enters a class made by the postprocessor; it is written with the others. */
    public ClassControl addClass(ClassFile classFile) {
        ClassControl cc = new ClassControl(classFile, this);
        // Keyed by the class's own name; an existing entry under that name is replaced.
        classMap.put(cc.className(), cc);
        return cc;
    }

    /** The classes of the run with the given persistence type (0 copy, 1 capable, 2 aware). */
    public Vector collectClasses(int persistType) {
        Vector v = new Vector();
        for (Enumeration e = classMap.elements(); e.hasMoreElements();) {
            ClassControl cc = (ClassControl) e.nextElement();
            // Only explicitly named classes are returned, whatever their persistence type.
            if (cc.persistType() == persistType && cc.isExplicitlyNamed()) {
                v.addElement(cc);
            }
        }
        return v;
    }

    /** The classes of the run that are named or were drawn in to be changed. */
    public Vector collectAllClasses() {
        Vector v = new Vector();
        for (Enumeration e = classMap.elements(); e.hasMoreElements();) {
            ClassControl cc = (ClassControl) e.nextElement();
            // Unnamed classes are included only when their persistence type is not 0.
            if (cc.isExplicitlyNamed() || cc.persistType() != 0) {
                v.addElement(cc);
            }
        }
        return v;
    }

    boolean sameFile(String a, String b) {
        return FilePath.canonicalNamesEqual(a, b);
    }
}
