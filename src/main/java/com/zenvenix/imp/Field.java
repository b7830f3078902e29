/*
 * Encodes a field's schema entry as a marker letter, the name, a semicolon and an encoded
 * primitive type, and maps type codes to readable names.
 */
package com.zenvenix.imp;

public class Field extends com.zenvenix.Field {

    public Field(String name, byte type) {
        super (name, type);
    }

    public void encode (StringBuffer sb, boolean annotated) {
        // For example, an indexable field named age writes "Iage;" before its type; a field that
        // is not indexable writes 'M' instead.
        if (isIndexable()) sb.append('I');
        else sb.append('M');
        sb.append(name).append(';');
        encodeType(sb, annotated);
    }

    void encodeType (StringBuffer sb, boolean annotated) {
        SchemaManager.encodePrimitiveType(type, sb);
    }

    protected boolean isGTSPrimitiveType(byte primType) {
        // True only for codes 1 through 14 inclusive; zero and negative codes fail.
        return ((primType > 0) && (primType <= 14));
    }

    /**
     * Answer the type name of this field.
     */
    public java.lang.String getTypeName() {
        return (getBasicTypeName(type));
    }

    /**
     * Answer the basic type name corresponding to the type code.
     */
    protected String getBasicTypeName (byte type) {
        String r = "";
        // Codes 1 to 9 map to names, such as 4 giving "int"; any other code leaves r empty.
        switch (type) {
         case 1: r = "byte";    break;
         case 2: r = "char";    break;
         case 3: r = "short";   break;
         case 4: r = "int";     break;
         case 5: r = "long";    break;
         case 6: r = "float";   break;
         case 7: r = "double";  break;
         case 8: r = "boolean"; break;
         case 9: r = "String";  break;
        }
        return (r);
    }

}
