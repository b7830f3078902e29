package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.SchemaException;
import com.zenvenix.util.BitSet;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps classes to the type codes stored with objects, and type codes to sizes, field offsets and
 * reference layouts. A storage implementation keeps the schema itself (subclass methods
 * server*), as a string of class encodings:
 *
 * <pre>
 * C&lt;class&gt;;{[B&lt;base class&gt;;]&lt;field&gt;...}     a class
 * S&lt;interface&gt;;                             an interface
 * field:  M&lt;name&gt;;&lt;type&gt;   (I instead of M for an indexable field)
 * type:   b d f h  byte short int long     k l m n  boolean char float double
 *         []o  String reference            T&lt;class&gt;; S&lt;interface&gt;;  references
 *         K L  lazy references (reference types 1 and 2)
 *         [] before a type: an array reference; E[n]&lt;type&gt; and ET&lt;class&gt;; embedded
 * </pre>
 *
 * Field offset maps hold the size at [0] and the offset of field i at [i]; reference maps hold
 * the size at [0] and then one entry per reference (see makeArrayMapEntry and
 * makeLazyRefMapEntry).
 */
public abstract class SchemaManager implements TypeCodeConstants {

    /** Marks a reference map entry that repeats the next entry n times. */
    private static final int ARRAY_ENTRY = 0x80000000;
    /** Marks a reference map entry for a lazy reference; bits 24-29 hold its reference type. */
    private static final int LAZY_ENTRY = 0x40000000;
    private static final int OFFSET_MASK = 0x00FFFFFF;

    protected Server sv;

    /** Codes of the classes this manager has placed in the schema, by name, and back. */
    private final Hashtable classNameToCode = new Hashtable(50);
    private final Hashtable codeToClassName = new Hashtable(50);

    protected SchemaManager() {
    }

    // ---- storage side ---------------------------------------------------------------------------

    protected abstract int serverGetAVTypeCode(int AFTypeCode);

    /** The name of a class whose entry is in the committed schema. */
    protected abstract String serverGetGTSClassName(int AFTypeCode);

    /** Adds a class encoding to the schema (or checks it against the entry there); its code. */
    protected abstract int serverAddClass(String classEncodingString);

    protected abstract int[] serverGetMappingTable(int AVTypeCode);

    protected abstract int[] getReferenceMap(int AFTypeCode);

    /** Makes the classes added in the transaction part of the database's schema. */
    protected abstract void commitTransaction();

    /** Number of class entries in the schema, pending ones included. */
    public abstract int getClassCount();

    /** Forgets what was learnt from the schema, when another database or schema comes in. */
    protected void discardSchemaCache() {
        classNameToCode.clear();
        codeToClassName.clear();
    }

    protected void adjustMapsForDeleteClass(int typeCode) {
        Object name = codeToClassName.remove(Integer.valueOf(typeCode));
        if (name != null) {
            classNameToCode.remove(name);
        }
    }

    protected void adjustMapsForClassBecome(int sourceTypeCode, int targetTypeCode) {
        adjustMapsForDeleteClass(sourceTypeCode);
        adjustMapsForDeleteClass(targetTypeCode);
    }

    // ---- encodings ------------------------------------------------------------------------------

    /** Encodes a field type given as a com.zenvenix.Field type number (1-14). */
    public static void encodePrimitiveType(byte type, StringBuffer sb) {
        switch (type) {
        case com.zenvenix.Field.ByteType: sb.append('b'); break;
        case com.zenvenix.Field.ShortType: sb.append('d'); break;
        case com.zenvenix.Field.IntType: sb.append('f'); break;
        case com.zenvenix.Field.LongType: sb.append('h'); break;
        case com.zenvenix.Field.BooleanType: sb.append('k'); break;
        case com.zenvenix.Field.CharType: sb.append('l'); break;
        case com.zenvenix.Field.FloatType: sb.append('m'); break;
        case com.zenvenix.Field.DoubleType: sb.append('n'); break;
        case com.zenvenix.Field.StringType: sb.append("[]o"); break;
        default:
            if (type > com.zenvenix.Field.ReferenceType && type <= com.zenvenix.Field.ReferenceTypeMax) {
                sb.append((char) ('J' + (type - com.zenvenix.Field.ReferenceType)));
            } else {
                throw new FatalInternalException("No encoding for the field type " + type);
            }
        }
    }

    public static void encodeClassType(String className, StringBuffer sb, boolean qualified) {
        sb.append('T').append(className).append(';');
    }

    public static void encodeInterfaceType(String interfaceName, StringBuffer sb) {
        sb.append('S').append(interfaceName).append(';');
    }

    /**
     * Superclasses whose fields are not stored: Object, Persistent, and the base of the classes
     * built from a schema (util.DynamicPersistent).
     */
    public static boolean isPredefinedSuperClass(String className) {
        return className.equals("java.lang.Object") || className.equals("com.zenvenix.Persistent")
                || className.equals("com.zenvenix.util.DynamicPersistent");
    }

    /** Lazy reference type characters: K and L (reference types 1 and 2). */
    protected static boolean isRefTypeChar(char c) {
        return c >= 'K' && c <= 'N';
    }

    protected static ReferenceType getRefType(char c) {
        return ReferenceType.getReferenceType(c - 'J');
    }

    public static int makeArrayMapEntry(int count) {
        return ARRAY_ENTRY | count;
    }

    public static int makeLazyRefMapEntry(int offset, ReferenceType type) {
        return LAZY_ENTRY | (type.getEnumeratedValue() << 24) | offset;
    }

    /** The encoding of a class or interface for the schema. */
    String encodeClass(ClassInfo ci, String className) {
        Class c;
        try {
            c = ci.getClassDescriptor();
        } catch (ClassNotFoundException e) {
            throw new SchemaException(e.getMessage());
        }
        StringBuffer sb = new StringBuffer();
        if (c.isInterface()) {
            return sb.append('S').append(className).append(';').toString();
        }
        ci.initialize();
        sb.append('C').append(className).append(";{");
        Class superClass = c.getSuperclass();
        if (superClass != null && !isPredefinedSuperClass(superClass.getName())) {
            sb.append('B').append(superClass.getName()).append(';');
        }
        com.zenvenix.Field[] fields = ci.getFields();
        if (fields != null) {
            for (int i = 0; i < fields.length; i++) {
                ((Field) fields[i]).encode(sb, false);
            }
        }
        return sb.append('}').toString();
    }

    /**
     * The names of the classes of a type summary together with their persistent superclasses,
     * superclasses first.
     */
    public static String[] closeOverTypeSummary(PersistentTypeSummary summary) {
        Vector names = new Vector();
        String[] classes = summary.getPersistentClasses();
        for (int i = 0; classes != null && i < classes.length; i++) {
            addWithSuperclasses(classes[i], names);
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    private static void addWithSuperclasses(String name, Vector names) {
        if (names.contains(name)) {
            return;
        }
        try {
            Class c = Utilities.findClass(name);
            Class s = c.getSuperclass();
            if (s != null && !isPredefinedSuperClass(s.getName()) && IPersistent.class.isAssignableFrom(s)) {
                addWithSuperclasses(s.getName(), names);
            }
        } catch (ClassNotFoundException e) {
            // the class is still named; it fails later when it is looked up
        }
        names.addElement(name);
    }

    // ---- type codes -----------------------------------------------------------------------------

    /** The type code of a class, adding the class to the schema when it is not there yet. */
    public synchronized int getClassAFTypeCode(String className) {
        Integer code = (Integer) classNameToCode.get(className);
        if (code != null) {
            return code.intValue();
        }
        ClassInfo ci = ClassInfo.get(className);
        int c = serverAddClass(encodeClass(ci, className));
        code = Integer.valueOf(c);
        classNameToCode.put(className, code);
        codeToClassName.put(code, className);
        return c;
    }

    public int getAFTypeCode(IPersistent object) {
        if (object instanceof com.zenvenix.UnregisteredType) {
            return object.ODIgetRef().getAFTypeCode();
        }
        return getClassAFTypeCode(object.getClass().getName());
    }

    public int getAFTypeCode(Object object) {
        if (object instanceof IPersistent) {
            return getAFTypeCode((IPersistent) object);
        }
        if (object instanceof String) {
            return Utilities.getStringTypeCode();
        }
        Class c = object.getClass();
        if (c.isArray()) {
            int dims = 0;
            while (c.isArray()) {
                dims++;
                c = c.getComponentType();
            }
            if (c == String.class) {
                return Utilities.makeArrayTypeCode(dims + 1, FTC_osutf8);
            }
            return Utilities.makeArrayTypeCode(dims, elementTypeCode(c));
        }
        int code = JavaPrimInfo.findTypeCode(c);
        if (code == 0) {
            code = JavaBuiltinInfo.findTypeCode(c);
        }
        if (code == 0) {
            throw new ObjectNotPersistenceCapableException(object);
        }
        return code;
    }

    /** The code of the elements of an array whose component (non-array) class is c. */
    private int elementTypeCode(Class c) {
        int code = JavaPrimInfo.findTypeCode(c);
        if (code == 0) {
            code = JavaBuiltinInfo.findTypeCode(c);
        }
        if (code != 0) {
            return code;
        }
        if (IPersistent.class.isAssignableFrom(c) && !c.isInterface()
                && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
            return getClassAFTypeCode(c.getName());
        }
        return FTC_Object;
    }

    public int getDefaultAVTypeCode(int AFTypeCode) {
        return serverGetAVTypeCode(AFTypeCode);
    }

    /** The name of the type with this code, as written in Java ("int[]", "java.lang.String"...). */
    public synchronized String getTypeName(int typeCode) {
        if (Utilities.isArrayTypeCode(typeCode)) {
            int dims = Utilities.arrayDimensions(typeCode);
            int element = Utilities.arrayElementTypeCode(typeCode);
            if (element == FTC_osutf8) {
                return Utilities.makeArrayClassName("java.lang.String", dims - 1);
            }
            return Utilities.makeArrayClassName(getTypeName(element), dims);
        }
        if (typeCode >= FTC_First_User_Type) {
            String name = (String) codeToClassName.get(Integer.valueOf(typeCode));
            return (name != null) ? name : serverGetGTSClassName(typeCode);
        }
        if (typeCode >= FTC_Object) {
            String name = (typeCode - FTC_Object < knownObjectNames.length)
                    ? knownObjectNames[typeCode - FTC_Object] : null;
            return (name != null) ? name : "java.lang.Object";
        }
        if (typeCode == FTC_osutf8) {
            return "java.lang.String";
        }
        String name = (typeCode >= 0 && typeCode < primitiveTypeNames.length) ? primitiveTypeNames[typeCode] : null;
        return (name != null) ? (name.equals("bool") ? "boolean" : name) : "unknown type " + typeCode;
    }

    /** The ClassInfo of a class, initialized, so that its field numbering is known. */
    public ClassInfo getClassInfo(int typeCode) {
        ClassInfo ci = ClassInfo.get(getTypeName(typeCode));
        ci.initialize();
        return ci;
    }

    /** The Java class of the type with this code. */
    public Class getClassDescriptor(int typeCode) throws ClassNotFoundException {
        if (!Utilities.isArrayTypeCode(typeCode) && typeCode < FTC_Object) {
            switch (typeCode) {
            case FTC_os1s: return byte.class;
            case FTC_os2s: return short.class;
            case FTC_os4s: return int.class;
            case FTC_os8s: return long.class;
            case FTC_osbool: return boolean.class;
            case FTC_osunicode: return char.class;
            case FTC_IEEEsp: return float.class;
            case FTC_IEEEdp: return double.class;
            case FTC_osutf8: return String.class;
            default: throw new ClassNotFoundException("type code " + typeCode);
            }
        }
        String name = getTypeName(typeCode);
        if (Utilities.isArrayTypeCode(typeCode)) {
            Class c = getClassDescriptor(Utilities.arrayElementTypeCode(typeCode));
            int dims = Utilities.arrayDimensions(typeCode);
            if (c == String.class) {
                dims--;
            }
            return java.lang.reflect.Array.newInstance(c, new int[dims]).getClass();
        }
        return Utilities.findClass(name);
    }

    // ---- sizes and layouts ----------------------------------------------------------------------

    /** Field offset map of a class: size at [0], offset of field i at [i]; null for other types. */
    public int[] getMappingTable(int typeCode) {
        if (typeCode < FTC_First_User_Type || Utilities.isArrayTypeCode(typeCode)) {
            return null;
        }
        return serverGetMappingTable(serverGetAVTypeCode(typeCode));
    }

    /** Size in bytes of an object of the type; elementCount counts array elements. */
    public int linearRepSize(int typeCode, int elementCount) {
        if (Utilities.isArrayTypeCode(typeCode)) {
            return sv.getObjectAccess().arrayElementSize(typeCode) * elementCount;
        }
        if (typeCode >= FTC_First_User_Type) {
            return getMappingTable(typeCode)[0];
        }
        if (Utilities.isWrapperTypeCode(typeCode)) {
            return Utilities.wrapperLinearRepSize(typeCode);
        }
        if (Utilities.isBuiltinTypeCode(typeCode)) {
            return Utilities.BUILTIN_REP_SIZE;
        }
        if (Utilities.isPrimitiveTypeCode(typeCode)) {
            return Utilities.primitiveLinearRepSize(typeCode);
        }
        return 0;
    }

    /** The places of the references in an object of the type, or null when it has none. */
    public ObjectReferencesEnumeration getObjectReferencesEnumeration(int typeCode, int elementCount) {
        int refSize = sv.getObjectAccess().referenceSize;
        if (Utilities.isArrayTypeCode(typeCode)) {
            int element = Utilities.arrayElementTypeCode(typeCode);
            if (elementCount <= 0
                    || (Utilities.arrayDimensions(typeCode) == 1 && Utilities.isPrimitiveTypeCode(element))) {
                return null;
            }
            return new MapEnumeration(new int[] {0, makeArrayMapEntry(elementCount), 0}, refSize);
        }
        if (typeCode < FTC_First_User_Type) {
            return null;
        }
        int[] map = getReferenceMap(typeCode);
        return (map == null || map.length <= 1) ? null : new MapEnumeration(map, refSize);
    }

    /**
     * Walks a reference map: plain entries are offsets, an array entry repeats the following
     * entry, a lazy entry carries its reference type.
     */
    static final class MapEnumeration implements ObjectReferencesEnumeration {
        private final int[] map;
        private final int refSize;
        private int index;
        private int repeat;
        private int step;
        private int base;
        private boolean lazy;
        private ReferenceType lazyType;

        MapEnumeration(int[] map, int refSize) {
            this.map = map;
            this.refSize = refSize;
            reset();
        }

        public void reset() {
            index = 1;
            repeat = 0;
            step = 0;
        }

        public void initialize(int betIndex, int elemNum) {
            base = betIndex;
            reset();
        }

        public boolean hasMoreElements() {
            return repeat > 0 || index < map.length;
        }

        public int nextElement() {
            if (repeat > 0) {
                repeat--;
                int e = map[index - 1];
                return base + (e & OFFSET_MASK) + (++step) * (lazy ? lazyType.size() : refSize);
            }
            int e = map[index++];
            int count = 1;
            if ((e & ARRAY_ENTRY) != 0) {
                count = Math.max(e & ~ARRAY_ENTRY, 1);
                e = map[index++];
            }
            lazy = (e & LAZY_ENTRY) != 0;
            lazyType = lazy ? ReferenceType.getReferenceType((e >>> 24) & 0x3F) : null;
            repeat = count - 1;
            step = 0;
            return base + (e & OFFSET_MASK);
        }

        public boolean isLazyRef() {
            return lazy;
        }

        public ReferenceType getLazyRefType() {
            return lazyType;
        }
    }

    // ---- extents --------------------------------------------------------------------------------

    /** The codes of the stored types whose objects are instances of ofType. */
    public BitSet getAFTSubClasses(Class ofType, Database db) {
        BitSet codes = new BitSet();
        extendAFTSubClasses(ofType, codes, db);
        return codes;
    }

    /** Adds the codes of types (such as ones new in the schema) whose objects are instances of ofType. */
    public void extendAFTSubClasses(Class ofType, BitSet codes, Database db) {
        Class c = ofType;
        if (c.isArray()) {
            // objects are then matched by their element type
            c = c.getComponentType();
            while (c.isArray()) {
                c = c.getComponentType();
            }
        }
        if (c == String.class || c == Object.class) {
            codes.set(FTC_osutf8);
        }
        int prim = JavaPrimInfo.findTypeCode(c);
        if (prim != 0) {
            codes.set(prim);
        }
        int builtin = JavaBuiltinInfo.findTypeCode(c);
        if (builtin != 0) {
            codes.set(builtin);
        }
        if (c == Object.class) {
            for (int code = FTC_Object; code <= FTC_Builtin_End; code++) {
                codes.set(code);
            }
        }
        int n = getClassCount();
        for (int code = FTC_First_User_Type; code < FTC_First_User_Type + n; code++) {
            String name;
            try {
                name = getTypeName(code);
            } catch (RuntimeException e) {
                continue;
            }
            if (name.startsWith("-")) {
                continue;
            }
            try {
                if (c.isAssignableFrom(Utilities.findClass(name))) {
                    codes.set(code);
                }
            } catch (ClassNotFoundException e) {
                // a class of the database this program does not have: not an instance
            }
        }
    }

    /** The distinct sizes of the objects of the given (non-array) type codes. */
    public int[] getAFTSizes(BitSet codes) {
        Vector sizes = new Vector();
        for (int code = 0; code <= codes.length(); code++) {
            if (codes.get(code) && code != FTC_osutf8 && (code >= FTC_First_User_Type
                    || Utilities.isWrapperTypeCode(code) || Utilities.isBuiltinTypeCode(code))) {
                Integer size;
                try {
                    size = Integer.valueOf(linearRepSize(code, 0));
                } catch (RuntimeException e) {
                    continue;
                }
                if (!sizes.contains(size)) {
                    sizes.addElement(size);
                }
            }
        }
        int[] result = new int[sizes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) sizes.elementAt(i)).intValue();
        }
        return result;
    }
}
