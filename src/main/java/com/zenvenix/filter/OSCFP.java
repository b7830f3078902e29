/*
 * Runs a command-line postprocessor that takes class files, zip or jar archives and class names,
 * decides which classes become persistence-capable, persistence-aware or plain copies, and writes
 * the rewritten class files to a destination directory or back in place. filter() first expands @
 * argument files. It then parses options into the shared FilterEnv and three name lists, and
 * checks option consistency before any class work. The class work runs in a fixed order:
 * computeClasses loads classes into filterEnv.classMap and walks superclass chains, modifyClasses
 * runs the scan, retarget, interface and annotation phases and builds an optional type summary,
 * and writeClasses resolves every output file before writing any. filter() tests errorCount()
 * between these phases and returns 1 rather than going on.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.util.ClassFileSource;
import com.zenvenix.filter.util.ClassPath;
import com.zenvenix.filter.util.FilePath;
import com.zenvenix.filter.util.ZipFileRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OSCFP
{

    /**
     * Shared state for the whole run: option setters, class lookup, the error count and the
     * classMap that every phase reads and writes all go through this object. Each OSCFP starts
     * with a fresh FilterEnv, so classes and errors stay with that instance.
     */
    private FilterEnv filterEnv = new FilterEnv();

    /**
     * Returns the process exit status: 0 when no errors were reported, 1 otherwise. Options and
     * names may be interleaved, and each mode flag applies to every later name until changed. For
     * example, "-pa A B -cc C" makes A and B persistence-aware and C a copy class. With no mode
     * flag, names are persistence-capable.
     */
    public int filter(String[] args)
    {
        // Preprocess the arguments to expand the ones beginning with @.
        args = preprocess(args);

        // Names are only collected here and loaded later, so a -classpath given after them still
        // governs how they are found.
        Vector copyClassNames = new Vector();
        Vector persistCapableClassNames = new Vector();
        Vector persistAwareClassNames = new Vector();
        // Class modes: 0 = copy class, 1 = persistence-capable,
        // 2 = persistence-aware.
        int classMode = 1;

        // Lookup defaults, replaced wholesale by -classpath and -sysclasspath. When
        // sun.boot.class.path is unset, the system part is empty.
        String classPath = System.getProperty("java.class.path");
        String sysClassPath = System.getProperty("sun.boot.class.path", "");


        // Parse the options.
        String arg;
        // Options that take values advance i themselves. After each branch, i points at the last
        // argument consumed, and the loop's ++i moves to the first unread one.
        for (int i = 0; i < args.length; ++i) {
            arg = args[i];

            // Class mode
            if (arg.equals("-cc") || arg.equals("-copyclass")) {
                classMode = 0;
            }
            else if (arg.equals("-pa") || arg.equals("-persistaware")) {
                classMode = 2;
            }
            else if (arg.equals("-pc") || arg.equals("-persistcapable")) {
                classMode = 1;
            }

            // Interactivity
            else if (arg.equals("-v") || arg.equals("-verbose")) {
                // -v and -q each clear the other, so whichever appears last wins.
                filterEnv.setVerbose(true);
                filterEnv.setQuiet(false);
            }
            else if (arg.equals("-q") || arg.equals("-quiet")) {
                filterEnv.setQuiet(true);
                filterEnv.setVerbose(false);
            }
            else if (arg.equals("-f") || arg.equals("-force")) {
                filterEnv.setForceOverwrite(true);
            }
            else if (arg.equals("-inplace")) {
                filterEnv.setUpdateInPlace(true);
            }


            // Field specifications
            else if (arg.equals("-ndhc") || arg.equals("-nodefaulthashcode")) {
                filterEnv.setAddDefaultHashCode(false);
            }
            else if (arg.equals("-qf") || arg.equals("-quietfield")) {
                // args.length - i < 2 means the option is the final argument and has no value. The
                // error is recorded and parsing continues.
                if (args.length - i < 2) {
                    usage();
                    filterEnv.error("Missing argument to the -quietfield option");
                }
                else {
                    arg = args[++i];
                    // The value must contain at least one '.', which the message takes as a
                    // class-qualified field name. A bare field name is rejected and not recorded.
                    if (arg.indexOf('.') == -1) {
                        filterEnv.error("Field name specifications must include a fully qualified class name.  " +
                            arg + " does not include one.");
                    }
                    else {
                        filterEnv.suppressFieldWarnings(arg);
                    }
                }
            }
            else if (arg.equals("-qc") || arg.equals("-quietclass")) {
                if (args.length - i < 2) {
                    usage();
                    filterEnv.error("Missing argument to the -quietclass option");
                }
                else {
                    arg = args[++i];
                    filterEnv.suppressClassWarnings(arg);
                }
            }
            else if (arg.equals("-index") || arg.equals("-indexablefield")) {
                // i++ passes the option's own index and then advances, and getFieldArgument reads
                // args[i + 1]. So i ends on the field name, or past the end when it was missing,
                // and the loop skips it.
                String field = getFieldArgument(args, i++);
                if (field != null) {
                    filterEnv.makeFieldIndexable(field);
                }
            }
            else if (arg.equals("-it") || arg.equals("-ignoretransient")) {
                String field = getFieldArgument(args, i++);
                if (field != null) {
                    filterEnv.addIgnoreTransientField(field);
                }
            }
            else if (arg.equals("-tf") || arg.equals("-transientfield")) {
                String field = getFieldArgument(args, i++);
                if (field != null) {
                    filterEnv.addTransientField(field);
                }
            }
            else if (arg.equals("-natf") || arg.equals("-noannotatetransientfields")) {
                filterEnv.setAnnotateTransientFields(false);
            }
            else if (arg.equals("-emlf") || arg.equals("-embeddedmaxlengthfield")) {
                // With "-emlf p.C.f 40", getFieldArgument gets the index of -emlf and returns
                // "p.C.f". getIntArgument then gets the index of "p.C.f" and parses "40". After
                // both post-increments, i sits on "40".
                String field = getFieldArgument(args, i++);
                if (field != null) {
                    int fieldLength = getIntArgument(args, i++, arg);
                    // Accepted lengths are 1 through 32767. getIntArgument returns 0 for a missing
                    // or non-numeric value, so those inputs also land in this range error.
                    if (fieldLength <= 0 || fieldLength > 32767) {
                        filterEnv.error("Illegal size argument:"+ fieldLength +
                                        " The size must be in the range 0.." + 32767);
                    }
                    filterEnv.addEmbeddedField(field, fieldLength);
                }
            }
            else if (arg.equals("-naf") || arg.equals("-noannotatefield")) {
                String field = getFieldArgument(args, i++);
                if (field != null) {
                    filterEnv.addNoAnnotateField(field);
                }
            }
            else if (arg.equals("-af") || arg.equals("-annotatefield")) {
                String field = getFieldArgument(args, i++);
                if (field != null) {
                    filterEnv.addAnnotateField(field);
                }
            }
            else if (arg.equals("-hashcode")) {
                if (args.length - i < 2) {
                    usage();
                    filterEnv.error("Missing argument to the -hashcode option");
                }
                else {
                    filterEnv.addHashCode(args[++i]);
                }
            }

            // Optimizations
            else if (arg.equals("-optimizeclassinfo") || arg.equals("-oci")) {
                filterEnv.setOptimizeClassInfo(true);
            }
            else if (arg.equals("-nooptimizeclassinfo") || arg.equals("-noci")) {
                filterEnv.setOptimizeClassInfo(false);
            }
            // Summary
            else if (arg.equals("-summary")) {
                if (args.length - i < 2) {
                    usage();
                    filterEnv.error("Missing argument to the -summary option");
                }
                else {
                    arg = args[++i];
                    // The name is stored as converted by vmClassFromUserClass, the same form that
                    // checkSummaryClasses later passes to findClass.
                    filterEnv.setSummary(ClassControl.vmClassFromUserClass(arg));
                }
            }
            else if (arg.equals("-includesummary")) {
                if (args.length - i < 2) {
                    usage();
                    filterEnv.error("Missing argument to the -includesummary option");
                }
                else {
                    arg = args[++i];
                    filterEnv.addIncludedSummary(ClassControl.vmClassFromUserClass(arg));
                }
            }

            // Other options
            else if (arg.equals("-nowrite")) {
                filterEnv.setNoWrite(true);
            }
            else if (arg.equals("-modifyjava")) {
                filterEnv.setModifyJavaClasses(true);
            }
            else if (arg.equals("-modifyfinals")) {
                filterEnv.setAllowFinalModifications(true);
            }
            else if (arg.equals("-noarrayopt")) {
                filterEnv.setNoArrayOptimization(true);
            }
            else if (arg.equals("-nothisopt")) {
                filterEnv.setNoThisOptimization(true);
            }
            else if (arg.equals("-noinitializeropt")) {
                filterEnv.setNoInitializerOptimization(true);
            }
            else if (arg.equals("-noopt")) {
                filterEnv.setNoOptimization(true);
            }
            else if (arg.equals("-jdk12cc") || arg.equals("-jdk12compilercompatibility")) {
                filterEnv.setJDK12CompilerCompatibility(true);
            }

            else if (arg.equals("-d") || arg.equals("-dest")) {
                // Destination directory
                if (args.length - i < 2) {
                    usage();
                    filterEnv.error("Missing argument to the -dest option");
                }
                else {
                    // Only the last -dest given counts. Its presence is required, but that is
                    // checked only after the loop.
                    arg = args[++i];
                    filterEnv.setDestinationDirectory(arg);
                }
            }
            else if (arg.equals("-classpath") || arg.equals("-cpath")) {
                if (args.length - i < 2) {
                    usage();
                    filterEnv.error("Missing argument to the -classpath option");
                }
                else {
                    // A later -classpath replaces both the earlier value and the java.class.path
                    // default. Nothing is merged.
                    classPath = args[++i];
                }
            }
            else if (arg.equals("-sysclasspath") || arg.equals("-syscpath")) {
                if (args.length - i < 2) {
                    usage();
                    filterEnv.error("Missing argument to the -sysclasspath option");
                }
                else {
                    sysClassPath = args[++i];
                }
            }
            else if (arg.equals("-tp") || arg.equals("-translatepackage")) {
                // -tp needs two values, so three arguments must remain counting the option itself.
                // For "-tp old new", the pair is recorded and i skips both values.
                if (args.length - i < 3) {
                    usage();
                    filterEnv.error("Missing arguments to the -translatepackage option");
                }
                else {
                    filterEnv.setPackageTranslation(args[i+1], args[i+2]);
                    i += 2;
                }
            }
            else if (arg.equals("-cis") || arg.equals("-classinfosuffix")) {
                if (args.length - i < 2) {
                    usage();
                    filterEnv.error("Missing argument to the -classinfosuffix option");
                }
                else {
                    filterEnv.setClassInfoSuffix(args[++i]);
                }
            }

            // Catch-all for unrecognized args
            else if (arg.length() > 0 && arg.charAt(0) == '-') {
                usage();
                filterEnv.error("Unrecognized option:" + arg);
            }
            else {
                // This should be the name of a file to be processed.
                if (arg.length() == 0) {
                    filterEnv.warning("Empty file name encountered on the command line.");
                }
                else if (arg.equals("java.lang.Object")) {
                    // This is an exact match on the dotted spelling. The refusal is recorded as an
                    // error, which ends the run after parsing.
                    filterEnv.error("java.lang.Object may not be postprocessed");
                }
                else {
                    // Append it to the vector.
                    switch (classMode) {
                    // These values are the persist types used throughout: 0 copy, 1
                    // persistence-capable, 2 persistence-aware. They are handed to
                    // setInitialPersistType and compared in addClass and augmentClass.
                    case 0 :
                        copyClassNames.addElement(arg);
                        break;
                    case 1 :
                        persistCapableClassNames.addElement(arg);
                        break;
                    case 2 :
                        persistAwareClassNames.addElement(arg);
                        break;
                    default :
                        // classMode is only set to 0, 1 or 2 above, so parsing never reaches this.
                        // A thrown FilterError would be caught and printed by main.
                        throw new FilterError("invalid class mode");
                    }
                }
            }
        } // for

        // Parse errors, including those from @ file expansion, end the run before the lookup path
        // is set. That path is built next as the user class path with the system path appended
        // after it.
        if (filterEnv.errorCount() > 0) {
            return 1;
        }

        // Tack the system class path onto the end of the class path.
        filterEnv.setClassPath(classPath + File.pathSeparator + sysClassPath);

        // Required options.
        if (filterEnv.destinationDirectory == null) {
            // -dest is required even with -inplace, because writeClasses still sends archive
            // members, renamed classes and the type summary under it. With no arguments at all,
            // only the usage text is printed.
            usage();
            if (args.length > 0) {
                filterEnv.error("No -dest output directory was specified");
            }
            return 1;
        }

        // Conditional options.
        if (filterEnv.updateInPlace() && filterEnv.translations.size() > 0) {
            // These two options are refused together before any class is loaded.
            filterEnv.error("The -translatepackage option cannot be used in conjunction with the -inplace option.");
            return 1;
        }
        // In the code here, included summaries are only passed to makeTypeSummary, which runs only
        // when -summary is set.
        if (filterEnv.getSummary() == null && filterEnv.getIncludedSummaries().size() > 0) {
            filterEnv.error("You must specify a -summary option if you specify any "
                + " -includesummary options");
            return 1;
        }


        // Detect any insonsistencies in the field spcifications provided.
        if (!checkTransientOverrides()) {
            return 1;
        }

        // Which destination-directory adjustment is made depends only on -inplace. It runs after
        // setClassPath and before computeClasses looks anything up.
        if (filterEnv.updateInPlace()) {
            filterEnv.moveDestinationDirectoryToEnd();
        }
        else {
            filterEnv.excludeDestinationDirectory();
        }

        // Calculate actual persistence types and build the list of classes
        // to modify.
        computeClasses(copyClassNames,
                       persistCapableClassNames, persistAwareClassNames,
                       filterEnv);

        // Check that a type summary constraints are valid.
        checkSummaryClasses();
        // Errors from loading named classes and from walking superclasses are first tested here.
        // The summary checks above still run and may add their own messages.
        if (filterEnv.errorCount() > 0) {
            return 1;
        }

        // Now let the classes determine how they are to be modified.
        modifyClasses();
        // modifyClasses returns early on errors from its middle phases. Errors from its annotate
        // pass and the summary build are caught only by this test.
        if (filterEnv.errorCount() > 0) {
            return 1;
        }

        // Do a consistency check on the class and field options
        checkIndexableFields();
        // These checks run after modification because checkFields asks each class's action()
        // whether a field is persistent. They only issue warnings.
        checkEmbeddableFields();

        // Write 'em out.
        if (filterEnv.writeClasses()) {
            // When filterEnv.writeClasses() is false, nothing is written, and the exit status
            // still reflects every error reported so far.
            writeClasses();
        }
        return filterEnv.errorCount() > 0 ? 1 : 0;
    }

    /**
     * Turns filter()'s result into the exit status. Any Throwable that escapes, such as the
     * FilterError from the mode switch, is printed with its stack trace to standard output and
     * ends the process with status 1.
     */
    public static void main(String[] args)
    {
        try {
            System.exit(new OSCFP().filter(args));
        }
        catch (Throwable e) {
            System.out.println("Exception occurred while postprocessing:");
            e.printStackTrace(System.out);
            System.exit(1);
        }
    }

    /**
     * argNum is the option's own index, used for the value lookup and to name the option in
     * messages. Returns args[argNum + 1] when it exists and contains a '.'; otherwise reports an
     * error and returns null. Callers skip the option's effect on null but still advance past the
     * value.
     */
    private String getFieldArgument(String[] args, int argNum)
    {
        if (args.length - argNum < 2) {
            usage();
            filterEnv.error("Missing argument to the " + args[argNum] +
                    " option");
        }
        else {
            argNum++;
            String field = args[argNum];
            if (field.indexOf('.') == -1) {
                filterEnv.error("Field name specifications must include a fully qualified class name.  " +
                        field + " does not include one.");
            }
            else {
                return field;
            }
        }
        return null;
    }

    /**
     * Parses args[argNum + 1] as a decimal int. A missing value or NumberFormatException is
     * reported and yields 0, so callers cannot tell a literal 0 from failure and must treat 0 as
     * invalid, as the -emlf range check does.
     */
    private int getIntArgument(String[] args, int argNum, String argName)
    {
        if (args.length - argNum < 2) {
            usage();
            filterEnv.error("Missing argument to the " + argName +
                    " option");
            return 0;
        }
        else {
            try {
                argNum++;
                return Integer.parseInt(args[argNum]);
            }
            catch (NumberFormatException e) {
                filterEnv.error("Argument to the " + argName +
                        " option must be an integer");
                return 0;
            }
        }
    }

    private String[] preprocess(String[] argv)
    {
        Vector newArgs = new Vector();
        String arg;
        String nameArg;
        for (int i = 0; i < argv.length; ++i) {
            arg = argv[i];

            // The length test guards charAt for empty arguments, which are copied through for
            // filter() to warn about.
            if (arg.length() > 0 && arg.charAt(0) == '@') {
                nameArg = null;
                if (arg.length() == 1) {
                    // The separate-argument form takes the next argument as the file name even if
                    // it starts with '-' or '@'.
                    if (i + 1 < argv.length) nameArg = argv[++i];
                }
                else {
                    nameArg = arg.substring(1);
                }
                if (nameArg == null) {
                    filterEnv.error("missing file name argument to @.");
                }
                else {
                    appendFileContents(nameArg, newArgs);
                }
            }
            else {
                newArgs.addElement(arg);
            }
        }
        String[] newArgv = new String[newArgs.size()];
        newArgs.copyInto(newArgv);
        return newArgv;
    }

    /**
     * Appends the named file's tokens to newArgs, line by line. Tokens split only on spaces and
     * tabs, so an argument from a file cannot contain either, and quotes have no special meaning.
     * A token starting with '#' ends its line, so "-d out # dest" yields "-d" and "out". A missing
     * file or a read failure is recorded as an error, not thrown.
     */
    private void appendFileContents(String nameArg, Vector newArgs)
    {
        try {
            FileReader fr = new FileReader(nameArg);
            try {
                BufferedReader br = new BufferedReader(fr);
                String line = null;
                String currToken = null;
                while ((line = br.readLine()) != null) {
                    StringTokenizer st = new StringTokenizer(line, " \t", false);
                    while (st.hasMoreElements()) {
                        currToken = st.nextToken();
                        // Included files may not pull in further @ files, so any token starting
                        // with '@' is reported as an error.
                        if (currToken.length() > 0 && currToken.charAt(0) == '@') {
                            filterEnv.error("The included file \"" + nameArg +
                                             "\" contains a recursive include.  " +
                                             "Recursive includes are not supported.");
                        }
                        // StringTokenizer never returns an empty token, so charAt(0) always has a
                        // character to read here.
                        if (currToken.charAt(0) == '#') // this begins a comment
                            break;
                        else
                            newArgs.addElement(currToken);
                    }
                }
            }
            catch (IOException e) {
                filterEnv.error("IO exception reading file " + nameArg + ".");
            }
        }
        catch (FileNotFoundException e) {
            filterEnv.error("file " + nameArg + " not found.");
        }
    }

    /**
     * Returns false when any field appears both among the ignore-transient fields and the added
     * transient fields, with one error per conflicting entry; filter() stops the run on false. The
     * enumerator exposes the current entry through className() and fieldName() and moves only on
     * nextField(), so that call must stay at the end of the loop body.
     */
    private boolean checkTransientOverrides()
    {
        int errors = 0;
        FieldMap.Enumerator fields = filterEnv.ignoreTransientFields.entries();
        while (fields.hasMoreElements()) {
            String className = fields.className();
            String fieldName = fields.fieldName();
            if (filterEnv.isAddedTransientField(className, fieldName)) {
                filterEnv.error("Field " + fields.userFieldName() +
                                 " was specified as both -ignoretransientfield"
                               + " and -transientfield.");
                errors++;
            }
            fields.nextField();
        }

        return errors == 0;
    }

    /**
     * The summary class may be absent because it will be generated, but a class already found
     * under that name must inherit from PersistentTypeSummary. Each included summary, in contrast,
     * must both exist and inherit from it. Names are held in the form stored by filter() and
     * converted back with userClassFromVMClass for messages.
     */
    private void checkSummaryClasses()
    {
        String summary = filterEnv.getSummary();
        Vector includedSummaries = filterEnv.getIncludedSummaries();

        if (summary != null) {
            ClassControl cc = filterEnv.findClass(summary);
            if (cc != null) {
                if (!cc.inherits("com/zenvenix/PersistentTypeSummary", filterEnv)) {
                    filterEnv.error("The summary class to be generated (" +
                                     ClassControl.userClassFromVMClass(summary) +
                                     ") already exists and does not extend " +
                                     "com.zenvenix.PersistentTypeSummary.");
                }
            }
        }

        Enumeration summaries = includedSummaries.elements();
        while (summaries.hasMoreElements()) {
            String summ = (String)summaries.nextElement();
            ClassControl cc = filterEnv.findClass(summ);
            if (cc == null) {
                filterEnv.error("The included summary class " +
                                 ClassControl.userClassFromVMClass(summ) +
                                 " was not found.");
            }
            else if (!cc.inherits("com/zenvenix/PersistentTypeSummary", filterEnv)) {
                filterEnv.error("The included summary class " +
                                 ClassControl.userClassFromVMClass(summ) +
                                 " does not extend com.zenvenix.PersistentTypeSummary.");
            }
        }
    }

    /**
     * Named classes are registered capable first, then aware, then copy. addClass only replaces a
     * same-source entry with a stronger mode (copy below aware below capable), so a class named
     * under several modes ends with the strongest one whatever the order. augmentClasses must come
     * last, since it needs every named capable class already in classMap.
     */
    private void computeClasses(Vector copyClassNames,
                                Vector persistCapableClassNames, Vector persistAwareClassNames,
                                FilterEnv filterEnv)
    {
        computeClasses(persistCapableClassNames, 1, filterEnv);
        computeClasses(persistAwareClassNames, 2, filterEnv);
        computeClasses(copyClassNames, 0, filterEnv);
        augmentClasses();
    }

    /**
     * Chooses the loader by case-insensitive suffix: "Foo.CLASS" is read as a class file,
     * "lib.jar" or "lib.zip" as an archive, and anything else, such as "a.b.C", is looked up on
     * the class path. The length tests need at least one character before the suffix, so a bare
     * ".class" is treated as a class name.
     */
    private void computeClasses(Vector names, int classMode, FilterEnv filterEnv)
    {
        Enumeration nameEnum = names.elements();
        while (nameEnum.hasMoreElements()) {
            String name = (String)nameEnum.nextElement();
            int len = name.length();
            if (len > 6 &&
                    name.regionMatches(true, len - 6, ".class", 0, 6)) {
                getClassFile(name, classMode, filterEnv);
            }
            else if (len > 4 &&
                       (name.regionMatches(true, len - 4, ".zip", 0, 4) ||
                        name.regionMatches(true, len - 4, ".jar", 0, 4))) {
                getZipFile(name, classMode, filterEnv);
            }
            else {
                getClassInPath(name, classMode);
            }
        } // while
    }

    /**
     * Loads one class file from disk. The source carries no class name, so the name comes from the
     * parsed file. A path that is not a regular file, or a ClassFormatError from ClassControl, is
     * reported and the file is skipped.
     */
    private void getClassFile(String name, int classMode, FilterEnv filterEnv)
    {
        // Look up the file.
        File file = new File(name);
        if (!file.isFile()) {
            filterEnv.error(name + " is not a file.");
        }
        else {
            ClassFileSource source = new ClassFileSource(null, file);
            try {
                ClassControl cc = new ClassControl(source, filterEnv);
                cc.setInitialPersistType(classMode);
                // Being explicitly named is what lets computePersistentClasses and writeClasses
                // pick this class up later.
                cc.setExplicitlyNamed(true);
                addClass(cc);
            }
            catch (ClassFormatError e) {
                filterEnv.error(name + " is not a valid class file.  " +
                               e.getMessage());
            }
        }
    }

    /**
     * Adds, under one mode, every archive entry that ClassPath.classNameOf maps to a class name;
     * other entries are ignored. A malformed entry is reported without stopping the rest. All
     * sources from one archive share the ZipFile returned by ZipFileRegistry.
     */
    private void getZipFile(String name, int classMode, FilterEnv filterEnv)
    {
        // Look up the file.
        File file = new File(name);
        if (!file.isFile()) {
            filterEnv.error(name + " is not a file.");
        }
        else {
            try {
                ZipFile zipFile = ZipFileRegistry.openZipFile(file);
                Enumeration entries = zipFile.entries();
                ZipEntry entry;
                while (entries.hasMoreElements()) {
                    entry = (ZipEntry) entries.nextElement();
                    String implName = entry.getName();
                    String className = ClassPath.classNameOf(implName);
                    if (className != null) {
                        ClassFileSource source = new ClassFileSource(className, zipFile);
                        try {
                            ClassControl cc = new ClassControl(source, filterEnv);
                            cc.setInitialPersistType(classMode);
                            cc.setExplicitlyNamed(true);
                            addClass(cc);
                        }
                        catch (ClassFormatError e) {
                            filterEnv.error(implName + " within " + name +
                                           " is not a valid class file.");
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {
                filterEnv.error("File not found:" + name);
            }
            catch (IOException e) {
                filterEnv.error("IO error occurred while reading " + name);
            }
        }
    }

    /**
     * Converts the dotted name with vmClassFromUserClass and resolves it through
     * filterEnv.lookupClass. A miss is reported as a class not found, and nothing is added.
     */
    private void getClassInPath(String name, int classMode)
    {
        String vmName = ClassControl.vmClassFromUserClass(name);
        ClassControl cc = filterEnv.lookupClass(vmName);
        if (cc == null) {
            filterEnv.error("The class " + name + " was not found.");
        }
        else {
            cc.setInitialPersistType(classMode);
            cc.setExplicitlyNamed(true);
            addClass(cc);
        }
    }

    /**
     * Enters cc under its VM class name. If another entry with that name comes from a different
     * source, that is an error and the first entry stays. From the same source, copy (0) never
     * replaces, capable (1) is never replaced, and aware (2) is replaced only by capable. So an
     * aware entry followed by a capable one is replaced, while a capable entry followed by an
     * aware one is kept.
     */
    private void addClass(ClassControl cc)
    {
        String vmName = cc.className();
        ClassControl old = (ClassControl)filterEnv.classMap.get(vmName);
        if (old != null) {
            if (!old.source().sameAs(cc.source())) {
                filterEnv.error("The class " + cc.userClassName() +
                                " from " + cc.sourceName() +
                                " is already entered from " + old.sourceName() +
                                ".");
                return;
            }
            else if (cc.persistType() == 0 ||
                     old.persistType() == 1 ||
                     (old.persistType() == 2 &&
                      cc.persistType() != 1)) {
                // Cases where no change occurs.
                return;
            }
        }

        // The "Adding class" message appears only for a first entry with a known source name,
        // never for a mode upgrade.
        if (old == null && cc.sourceName() != null) {
            filterEnv.message("Adding class " + cc.userClassName() +
                              " from " + cc.sourceName());
        }
        filterEnv.classMap.put(vmName, cc);
    }

    /**
     * Walks the superclass chain of every class that is persistence-capable when the vector is
     * collected. Superclasses promoted during a walk are not in this vector, but their own
     * ancestors are still reached by the walk of the subclass that promoted them.
     */
    private void augmentClasses()
    {
        Vector persistentClasses = filterEnv.collectClasses(1);
        Enumeration classes = persistentClasses.elements();
        while (classes.hasMoreElements()) {
            augmentClass((ClassControl) classes.nextElement());
        }
    }

    /**
     * Climbs from cc's direct superclass toward java/lang/Object, making superclasses
     * persistence-capable where the rules allow. The climb ends quietly at java/lang/Object or at
     * the first superclass already of type 1, and ends with one error at a superclass that cannot
     * be found or made persistent. For capable p/B extending p/A extending Object, if p/A has type
     * 0 and no IPersistent, p/A is included as capable and the walk stops at Object.
     */
    private void augmentClass(ClassControl cc)
    {
        String currClassName = cc.classFile().className().asString();
        String superName = cc.classFile().superName().asString();

        // The loop advances only at its bottom, so every branch that does not return must fall
        // through to the superName update.
        while (true) {
            ClassControl superControl = filterEnv.findClass(superName);
            // findClass runs before the Object test, so java/lang/Object itself must be
            // resolvable, or every chain ends in this error.
            if (superControl == null) {
                filterEnv.error("Unable to locate class " +
                               ClassControl.userClassFromVMClass(superName));
                return;
            }
            else if (superName.equals("java/lang/Object")) {
                // No need to augment java/lang/Object.
                return;
            }
            else {
                String currPkg = superControl.pkg();
                // The base package must match exactly, while the listed subpackages match by
                // prefix. Superclasses here are never promoted; they pass only if they already
                // implement IPersistent, and the climb then continues above them.
                if (currPkg.equals("com/zenvenix")
                        || currPkg.startsWith("com/zenvenix/imp")
                        || currPkg.startsWith("com/zenvenix/jcpp")
                        || currPkg.startsWith("com/zenvenix/coll")
                        || currPkg.startsWith("com/zenvenix/filter")
                        || currPkg.startsWith("com/zenvenix/odmg")
                        || currPkg.startsWith("com/zenvenix/osji")
                        || currPkg.startsWith("com/zenvenix/tools")
                        || currPkg.startsWith("com/zenvenix/util")) {
                    // Superclasses in the com.zenvenix packages are not modified;
                    // they must already implement com.zenvenix.IPersistent.
                    if (!superControl.implementsIPersistent(filterEnv)) {
                        filterEnv.error("Sorry, " +
                                         ClassControl.userClassFromVMClass(currClassName) +
                                         " extends " +
                                         ClassControl.userClassFromVMClass(superName) +
                                         " which can not be made persistent.");
                        return;
                    }
                }
                else {
                    // A java/ superclass passes this test when it implements IPersistent or
                    // -modifyjava was given. It then goes through the same persist-type rules as
                    // user classes below.
                    if (superName.startsWith("java/") &&
                               !superControl.implementsIPersistent(filterEnv) &&
                               !filterEnv.modifyJavaClasses()) {
                        // Don't allow augmentation of java classes unless we've
                        // been told to modify them.
                        filterEnv.error("Sorry, java types can not be made persistent.  " +
                                         "Class " +
                                         ClassControl.userClassFromVMClass(currClassName) +
                                         " extends " +
                                         ClassControl.userClassFromVMClass(superName) +
                                         ".  See the -modifyjava" +
                                         " option if you really want to do this.");
                        return;
                    }
                    else if (superName.startsWith("com/ms/com/")) {
                        // Disallow augmenting MS COM classes.
                        filterEnv.error("Sorry, Microsoft COM types can not be made persistent.  " +
                                         "Class " +
                                         ClassControl.userClassFromVMClass(currClassName) +
                                         " extends " +
                                         ClassControl.userClassFromVMClass(superName) +
                                         ".");
                        return;
                    }
                    else if (superName.equals("com/zenvenix/jcpp/CPlusPlus")) {
                        // Java peer classes can be neither postprocessed nor
                        // manually extended.
                        filterEnv.error("Class " +
                                         ClassControl.userClassFromVMClass(currClassName) +
                                         " extends com.zenvenix.jcpp.CPlusPlus but " +
                                         "Java peer classes may not be postprocessed or manually extended.");
                        return;
                    }

                    // The order of these tests matters. An already capable superclass ends the
                    // climb, and one implementing IPersistent is promoted in any package. A
                    // superclass of any other non-copy type, such as aware (2), is refused. Only a
                    // copy-mode (0) superclass in cc's own package is included implicitly.
                    if (superControl.persistType() == 1) {
                        // Okay, we've hit existing persistence.
                        break;
                    }
                    else if (superControl.implementsIPersistent(filterEnv)) {
                        // Class explicitly implements IPersistent.  This is ok.
                        filterEnv.message("Promoting " + superControl.userClassName() +
                                          " to persistence-capable.");
                        // Promotion changes the ClassControl object that classMap holds, so later
                        // phases see it as capable, and a later walk through this class stops at
                        // it.
                        superControl.setPersistType(1);
                        superControl.setImplicitlyPersistent(true);
                    }
                    else if (superControl.persistType() != 0) {
                        // The superclass cannot be made persistent implicitly.
                        filterEnv.error("Class " +
                                        superControl.userClassName() + " must be persistent to allow " +
                                        cc.userClassName() + " to be persistent.");
                        return;
                    }
                    else if (!superControl.pkg().equals(cc.pkg())) {
                        // Only implicitly include the superclass if it is in
                        // the same package as the one that is explicitly named.
                        // User must explicitly qualify and include classes in
                        // a different package.
                        filterEnv.error("Class " +
                                        superControl.userClassName() + " must be persistent to allow " +
                                        cc.userClassName() + " to be persistent.");
                        return;
                    }
                    else {
                        // Implicitly include a superclass from the same package.
                        filterEnv.message("Including class " + superControl.userClassName() +
                                          " as a persistence capable class.");
                        superControl.setPersistType(1);
                        superControl.setImplicitlyPersistent(true);
                    }
                }
            }
            
            // Search up the chain.
            superName = superControl.classFile().superName().asString();
        }
    }

    /**
     * Runs the modification phases over one snapshot of all classes: scan1 records intended
     * changes, retargeting renames packages, scan2 computes annotations, augmentInterfaces changes
     * inheritance, and annotate applies the changes. Each phase finishes for every class before
     * the next begins. After retargeting, scan2 and augmentInterfaces, the method returns if any
     * error has been reported.
     */
    private void modifyClasses()
    {
        filterEnv.message("scanning classes");

        Vector classesToMod = filterEnv.collectAllClasses();
        Enumeration classEnum = classesToMod.elements();

        // Make all the classControls do an initial scan to record (but not
        // commit to) what changes they want to make.
        while (classEnum.hasMoreElements()) {
            ((ClassControl)classEnum.nextElement()).scan1(filterEnv);
        }

        // Retargeting sits between scan1 and scan2, so scan2 and every later phase run on the
        // renamed classes.
        retargetClasses();
        if (filterEnv.errorCount() > 0) {
            return;
        }

        filterEnv.message("computing annotations");
        // elements() starts a fresh pass over the same snapshot each time it is called.
        classEnum = classesToMod.elements();

        while (classEnum.hasMoreElements()) {
            ((ClassControl)classEnum.nextElement()).scan2(filterEnv);
        }
        if (filterEnv.errorCount() > 0) {
                return;
        }
        filterEnv.message("modifying inheritance");
        classEnum = classesToMod.elements();
        while (classEnum.hasMoreElements()) {
            ((ClassControl)classEnum.nextElement()).augmentInterfaces(filterEnv);
        }
        if (filterEnv.errorCount() > 0) {
                return;
        }

        filterEnv.message("annotating classes");
        classEnum = classesToMod.elements();
        while (classEnum.hasMoreElements()) {
            ((ClassControl)classEnum.nextElement()).annotate(filterEnv);
        }

        // Build a type summary object if one has been requested.
        if (filterEnv.getSummary() != null) {
            filterEnv.message("generating type summary");
            // The summary lists only explicitly named persistence-capable classes. The generated
            // ClassFile is entered through filterEnv.addClass, and the result is kept so
            // writeClasses can write it via getSummaryClass.
            ClassFile classFile = TypeSummaryBuilder.makeTypeSummary(
                            filterEnv.getSummary(),
                            computePersistentClasses(filterEnv),
                            filterEnv.getIncludedSummaries(),
                            filterEnv);
            filterEnv.setSummaryClass(filterEnv.addClass(classFile));
        }
    }

    /**
     * Collects the user-form names of classes that were named on the command line and report
     * persistCapable. Superclasses included only implicitly are left out. Order follows classMap's
     * enumeration, not the command line.
     */
    private Vector computePersistentClasses(FilterEnv filterEnv)
    {
        Vector persistentClasses = new Vector();
        Enumeration classes = filterEnv.classMap.elements();
        while (classes.hasMoreElements()) {
            ClassControl cc = (ClassControl)classes.nextElement();
            if (cc.isExplicitlyNamed()) {
                if (cc.persistCapable(filterEnv)) {
                    persistentClasses.addElement(cc.userClassName());
                }
            }
        }
        return persistentClasses;
    }

    /**
     * Applies -translatepackage by giving each class in a translated package a new name and
     * rehoming it in classMap. With the translation p/q to r, p/q/C becomes r/C; with an empty
     * target it becomes plain C. If any new name collides with an existing class, nothing is
     * renamed.
     */
    private void retargetClasses()
    {
        // Create a new set of class names that have the new package name.
        if (filterEnv.translations.size() == 0) {
            return;
        }

        // locateTranslatedClasses() locates all of the classes in the packages
        // that will be translated and enters them into classMap if they are
        // not already there.
        locateTranslatedClasses();

        // Classes in translated packages are entered into classMap first, so classes nobody named
        // are renamed together with the named ones.
        if (filterEnv.classMap.size() > 0) {

            // Build a list of all classes that have been selected for
            // processing in the specified package.  Also construct a table
            // that maps the old class name to the new class name.
            Vector classesToChangePackages = new Vector();
            Hashtable classNameMap = new Hashtable();
            Enumeration classEnum = filterEnv.classMap.elements();
            ClassControl currClass;
            while (classEnum.hasMoreElements()) {
                currClass = (ClassControl)classEnum.nextElement();

                // Include currClass if we are translating its package OR
                // if there is something unique about currClass that makes
                // it unavoidable.
                String currPackageName = currClass.pkg();
                String newPackageName = (String)
                    filterEnv.translations.get(currPackageName);
                boolean unavoidable = false;
                // A class with no translation is kept only when annotateable() is true. It is then
                // marked unavoidable, gets no new name, and is listed only so that retarget() is
                // also called on it with the name map.
                if (newPackageName == null) {
                    if (!currClass.annotateable(filterEnv)) {
                        continue;
                    }
                    else {
                        unavoidable = true;
                    }
                }

                // Don't try to commit retargeting yet.  Just build a list
                // of classes for which it is possible.
                classesToChangePackages.addElement(currClass);

                if (!unavoidable) {
                    String newClassName;
                    // An empty target package puts classes in the unnamed package, so no slash is
                    // added.
                    if (newPackageName.length() == 0) {
                        newClassName = currClass.unpackagedName();
                    }
                    else {
                        newClassName =
                            newPackageName + "/" + currClass.unpackagedName();
                    }
                    if (!newClassName.equals(currClass.className())) {
                        // The clash test looks only at names already in classMap. A match is an
                        // error, and that class gets no classNameMap entry.
                        ClassControl otherClass = (ClassControl)filterEnv.classMap.get(newClassName);
                        if (otherClass != null) {
                            // Cannot change the package name of currClass
                            // because there is already another class with the
                            // same unpackaged name.
                            filterEnv.error("The package translations specified would cause " +
                                             currClass.userClassName() + " to be translated to " +
                                             otherClass.userClassName() +
                                             " which already exists.");
                        }
                        else {
                            classNameMap.put(currClass.className(), newClassName);
                        }
                    }
                }
            }

            if (filterEnv.errorCount() > 0) {
                return;
            }

            // When every translation leaves names unchanged, only a warning is issued and no class
            // is moved.
            if (classNameMap.size() == 0) {
                filterEnv.warning("No package name translations are being applied");
            }
            else {
                // We must correct the className in the ClassControl objects.
                filterEnv.message("doing package name translations");
                classEnum = classesToChangePackages.elements();
                while (classEnum.hasMoreElements()) {
                    currClass = (ClassControl)classEnum.nextElement();
                    String oldClassName = currClass.className();
                    // className() is read before and after retarget() because both names are
                    // needed to move the entry in classMap.
                    currClass.retarget(filterEnv, classNameMap);
                    String newClassName = currClass.className();

                    // Need to move the ClassControl object in the hash table so
                    // that it sorts under the new name.
                    filterEnv.classMap.remove(oldClassName);
                    // Save record of any old names somebody might come looking
                    // for.
                    filterEnv.renamedMap.put(oldClassName, currClass);
                    // The old name stays in renamedMap, pointing at the same object, so lookups by
                    // a pre-translation name can still reach it. Only the new name remains in
                    // classMap.
                    filterEnv.classMap.put(newClassName, currClass);
                }
            }
        }
    }

    /**
     * For each source package of a translation, lists the class names that classPathOption reports
     * in that package and calls findClass on each. The return value is unused; only the entries
     * findClass makes matter.
     */
    private void locateTranslatedClasses()
    {
        // Call findClass() on all classes that are in one of the packages
        // being translated.  Otherwise they will not be translated.
        Enumeration packages = filterEnv.translations.keys();
        String currPackageToTrans;
        while (packages.hasMoreElements()) {
            currPackageToTrans = (String)packages.nextElement();

            // Retrieve class names from all of the existing class path
            // elements that are in the package.
            Enumeration classNames = filterEnv.classPathOption.classesInPackage(currPackageToTrans);
            while (classNames.hasMoreElements()) {
                String className = (String)classNames.nextElement();

                // If the class is not in classMap yet, findClass()
                // will find and enter it.
                filterEnv.findClass(className);
            }
        }
    }

    private void checkIndexableFields()
    {
        // Warnings only: -indexablefield entries that had no effect are reported here.
        checkFields(filterEnv.indexableFields.entries(), "-indexablefield");
    }

    private void checkEmbeddableFields()
    {
        // Same checks as for indexable fields, applied to -embeddedmaxlengthfield entries.
        checkFields(filterEnv.addedEmbeddedField.entries(),
                "-embeddedmaxlengthfield");
    }

    /**
     * Warns, without failing the run, about each unmarked field spec whose class is not being
     * processed, whose class has no such field, or whose field is not persistent; only the first
     * failing test is reported per entry. A class counts as processed only when getClass finds it
     * and annotateable() is true. Marked entries are skipped, but nextField() runs for every entry
     * so the loop always advances.
     */
    private void checkFields(FieldMap.Enumerator fields, String optionName)
    {
        String className;
        String vmClassName;
        String fieldName;
        String userFieldName;
        ClassControl cc;

        while (fields.hasMoreElements()) {
            if (!fields.isMarked()) {
                className = fields.className();
                // This converted class name is used only inside the warning texts.
                vmClassName = ClassControl.userClassFromVMClass(className);
                fieldName = fields.fieldName();
                userFieldName = fields.userFieldName();

                cc = filterEnv.getClass(className);
                if (cc != null && cc.annotateable(filterEnv)) {
                    // We are processing the class in which the
                    // field occurred.
                    if (cc.classFile().findField(fieldName) == null) {
                        // The field does not exist
                        filterEnv.warning("The " + optionName +
                                " option was specified for " + userFieldName +
                                " but class " + vmClassName +
                                " has no field named " + fieldName);
                    }
                    else if (!cc.action().fieldIsPersistent(fieldName, filterEnv)) {
                        filterEnv.warning("The " + optionName +
                                " option was specified for " + userFieldName +
                                " but the field is not a persistent field.");
                    }
                }
                else {
                    // The specification is unproductive because the
                    // class to which it refers was not processed.
                    filterEnv.warning("The " + optionName +
                            " option was specified for " + userFieldName +
                            " but " + vmClassName +
                            " is not being processed.");
                }
            }
            fields.nextField();
        }
    }

    /**
     * Writes in three passes so no file is touched until every destination is known. First each
     * class gets a canonical output file and clashes are reported. Then, outside in-place mode,
     * existing outputs are checked and deleted. Classes are written only if no error has been
     * reported. A class is written when it is explicitly named or updated and filterRequired() is
     * true; the type summary goes last.
     */
    private void writeClasses()
    {
        filterEnv.message("writing updated classes");

        // Try to determine if any two classes will write to the same
        // file, and if so, complain.  Also delete otherwise valid classes
        // that would otherwise be overwritten.
        ClassControl clsObj;
        ClassControl clsObj2;
        Hashtable destFile = new Hashtable();
        Hashtable usedFiles = new Hashtable();
        Hashtable processedClasses = new Hashtable(11);    // size is small to save memory
        Enumeration classEnum = filterEnv.classMap.elements();
        String destFilePath;
        while (classEnum.hasMoreElements()) {
            clsObj = (ClassControl)classEnum.nextElement();
            if (clsObj.isExplicitlyNamed() || clsObj.updated()) {
                if (clsObj.filterRequired(filterEnv)) {
                    try {
                        // In updateInPlace mode, classes that are neither
                        // zipped nor renamed are written back to their source file.
                        File outputFile;
                        // In in-place mode, a class read from a directory and not renamed goes
                        // back to the file it came from. Archive members and renamed classes still
                        // go under -dest.
                        if (filterEnv.updateInPlace() && !clsObj.source().isZipped() &&
                                !clsObj.renamed()) {
                            outputFile =
                                new File(clsObj.source().containingFilePath());
                        }
                        else {
                            outputFile =
                                clsObj.source().computeDestination(filterEnv.destinationDirectory);
                        }

                        // The destFilePath is for use in error messages and
                        // must be canonicalized so as not to be confusing.
                        outputFile = new File(FilePath.canonicalize(outputFile));
                        // destFile maps each class to its output and usedFiles maps each path to
                        // the class that claimed it. A second class with the same path is reported
                        // by both names, and the first keeps the path.
                        destFile.put(clsObj, outputFile);
                        destFilePath = outputFile.getPath();
                        clsObj2 = (ClassControl)usedFiles.get(destFilePath);
                        if (clsObj2 != null) {
                            filterEnv.error(clsObj.userClassName() + " and " +
                                             clsObj2.userClassName() +
                                             " would both be written to " +
                                             destFilePath);
                        }
                        else {
                            usedFiles.put(destFilePath, clsObj);
                        }
                    }
                    catch (FileNotFoundException e) {
                        filterEnv.error("FileNotFoundException occurred");
                    }
                    catch (IOException e) {
                        filterEnv.error("IOException occurred");
                    }
                }
            }
        }

        // Skipped in in-place mode, where writing over the input file is the intended result.
        if (!filterEnv.updateInPlace()) {
            // Make sure that we aren't about to overwrite a file that
            // belongs the persistent version of a class that would not
            // be written (as opposed to a new copy of a class that is
            // updated).
            classEnum = destFile.keys();
            File inputFile;
            File outputFile;
            String inputFilePath;
            while (classEnum.hasMoreElements()) {
                clsObj = (ClassControl)classEnum.nextElement();
                inputFilePath = clsObj.source().containingFilePath();
                // Sources without a containing file path are not checked here.
                if (inputFilePath != null) {
                    inputFile = new File(inputFilePath);
                    inputFilePath = FilePath.canonicalize(inputFile);
                    outputFile = (File)destFile.get(clsObj);
                    if (outputFile.exists()) {
                        // Input and output count as the same file when their canonical names match
                        // or, as a second test, when both have the same modification time. Either
                        // case is an error instead of a delete.
                        if (FilePath.canonicalNamesEqual(inputFilePath, outputFile.getPath()) ||
                                inputFile.lastModified() == outputFile.lastModified()) {
                            filterEnv.error("The rewritten version of " + inputFilePath +
                                       " would overwrite itself.");
                        }
                        else {
                            // Any other existing output file is deleted now. A false return from
                            // delete() is an error, and that error blocks all writing below.
                            if (!outputFile.delete()) {
                                filterEnv.error("Unable to remove old version of " + outputFile.getPath());
                            }
                        }
                    }
                }
            }
        }

        // Any error so far, including path clashes and failed deletes, stops the run before a
        // single class is written.
        if (filterEnv.errorCount() > 0) {
            return;
        }

        classEnum = destFile.keys();
        while (classEnum.hasMoreElements()) {
            clsObj = (ClassControl)classEnum.nextElement();
            File outputFile = (File)destFile.get(clsObj);
            // A failed write is reported, and the loop goes on with the remaining classes.
            try {
                filterEnv.message("writing class " + clsObj.userClassName() +
                                  " to " + outputFile.getPath());
                clsObj.write(outputFile);
            }
            catch (FileNotFoundException e) {
                filterEnv.error("FileNotFoundException occurred");
            }
            catch (IOException e) {
                filterEnv.error("IOException occurred");
            }
        }

        // Deal with the type summary if there is one.
        if (filterEnv.getSummaryClass() != null) {
            filterEnv.message("writing type summary");

            // The summary class is never written in place; its destination is always computed
            // under -dest.
            ClassControl classObj = filterEnv.getSummaryClass();
            try {
                File file = classObj.source().computeDestination(filterEnv.destinationDirectory);
                classObj.write(file);
            }
            catch (IOException e) {
                filterEnv.error("IOException occurred");
            }
        }
    }

    /**
     * Prints the option summary to standard error. Each caller follows it with its own error,
     * except filter() when there are no arguments at all.
     */
    private void usage()
    {
        System.err.println("Usage: osjcfp <options>");
        System.err.println("  { -copyclass | -cc }");
        System.err.println("  { -persistaware | -pa }");
        System.err.println("  { -persistcapable | -pc }");
        System.err.println("  { -verbose | -v }");
        System.err.println("  { -force | -f }");
        System.err.println("  { -quiet | -q }");
        System.err.println("  { -quietfield | -qf } <qualified field name>");
        System.err.println("  { -quietclass | -qc } <qualified class name>");
        System.err.println("  { -indexablefield | -index } <qualified field name>");
        System.err.println("  { -ignoretransient | -it } <qualified field name>");
        System.err.println("  { -transientfield | -tf } <qualified field name>");
        System.err.println("  { -noannotatetransientfields | -natf }");
        System.err.println("  { -embeddedmaxlengthfield | -emlf } <qualified field name> <max length>");
        System.err.println("  { -annotatefield | -af } <qualified field name>");
        System.err.println("  { -noannotatefield | -naf } <qualified field name>");
        System.err.println("  { -nodefaulthashcode | -ndhc}");
        System.err.println("  -hashcode <qualified class name>");
        System.err.println("  -inplace");
        System.err.println("  -noarrayopt");
        System.err.println("  -nothisopt");
        System.err.println("  -noinitializeropt");
        System.err.println("  -noopt");
        System.err.println("  -modifyjava");
        System.err.println("  -nowrite");
        System.err.println("  { -optimizeclassinfo | -oci }");
        System.err.println("  { -nooptimizeclassinfo | -noci }");
        System.err.println("  -summary <generated summary class name>");
        System.err.println("  -includesummary <included summary class name>");
        System.err.println("  { -dest | -d } <destination directory>");
        System.err.println("  { -translatepackage | -tp } <orig pkg name> <new pkg name>");
        System.err.println("  { -classpath | -cpath } <classpath for lookup>");
        System.err.println("  { -sysclasspath | -syscpath } <system classpath for lookup>");
        System.err.println("  { -classinfosuffix | -cis } <suffix for ClassInfo files>");
        System.err.println("  @<cmd-arg-file>");
    }

    /**
     * Reports the verbose flag, which -verbose sets and -quiet clears.
     */
    private boolean verbose()
    {
        return filterEnv.verbose();
    }
}
