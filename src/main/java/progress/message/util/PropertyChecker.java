package progress.message.util;

/**
 * Reads a message property value as a given type, by the JMS conversion table: a value converts
 * to a wider type of its kind and to and from String. A String that does not parse throws the
 * parser's NumberFormatException; a missing (null) value reads as false, as null for String,
 * and otherwise throws as the parser does.
 */
public final class PropertyChecker
{
    private PropertyChecker() {}

    /**
     * Reached only with a non-null p, since every caller deals with null first.
     */
    private static EPropertyCheckFailed fail(Object p, String type)
    {
        return new EPropertyCheckFailed(p.getClass().getName() + " cannot be read as " + type);
    }

    public static boolean checkBooleanProperty(Object p) throws EPropertyCheckFailed
    {
        // Boolean.valueOf(null) is false, and any text other than "true", ignoring case, is false
        // too.
        if (p == null || p instanceof String)
            return Boolean.valueOf((String)p).booleanValue();
        if (p instanceof Boolean)
            return ((Boolean)p).booleanValue();
        throw fail(p, "boolean");
    }

    public static byte checkByteProperty(Object p) throws EPropertyCheckFailed
    {
        // parseByte throws NumberFormatException for null and for text out of range such as "200".
        if (p == null || p instanceof String)
            return Byte.parseByte((String)p);
        if (p instanceof Byte)
            return ((Byte)p).byteValue();
        throw fail(p, "byte");
    }

    public static short checkShortProperty(Object p) throws EPropertyCheckFailed
    {
        if (p == null || p instanceof String)
            return Short.parseShort((String)p);
        // Only Byte widens to short; an Integer is refused even when its value fits.
        if (p instanceof Byte || p instanceof Short)
            return ((Number)p).shortValue();
        throw fail(p, "short");
    }

    public static int checkIntProperty(Object p) throws EPropertyCheckFailed
    {
        if (p == null || p instanceof String)
            return Integer.parseInt((String)p);
        if (p instanceof Byte || p instanceof Short || p instanceof Integer)
            return ((Number)p).intValue();
        throw fail(p, "int");
    }

    public static long checkLongProperty(Object p) throws EPropertyCheckFailed
    {
        if (p == null || p instanceof String)
            return Long.parseLong((String)p);
        if (p instanceof Byte || p instanceof Short || p instanceof Integer || p instanceof Long)
            return ((Number)p).longValue();
        throw fail(p, "long");
    }

    public static float checkFloatProperty(Object p) throws EPropertyCheckFailed
    {
        // Float.valueOf(null) throws NullPointerException rather than NumberFormatException.
        if (p == null || p instanceof String)
            return Float.valueOf((String)p).floatValue();
        // Integer types do not convert to float or double.
        if (p instanceof Float)
            return ((Float)p).floatValue();
        throw fail(p, "float");
    }

    public static double checkDoubleProperty(Object p) throws EPropertyCheckFailed
    {
        if (p == null || p instanceof String)
            return Double.valueOf((String)p).doubleValue();
        if (p instanceof Float || p instanceof Double)
            return ((Number)p).doubleValue();
        throw fail(p, "double");
    }

    /** Any value reads as its text; a byte array does not. */
    public static String checkStringProperty(Object p) throws EPropertyCheckFailed
    {
        if (p == null)
            return null;
        if (p instanceof byte[])
            throw fail(p, "String");
        return p.toString();
    }

    /**
     * A destination value as it is; a String as the queue of that name (undelivered-message
     * destinations are queues).
     */
    public static javax.jms.Destination checkDestinationProperty(Object p) throws EPropertyCheckFailed
    {
        if (p == null || p instanceof javax.jms.Destination)
            return (javax.jms.Destination)p;
        if (p instanceof String)
        {
            try
            {
                // Loaded by name at run time; a missing class or constructor, or one that throws,
                // becomes EPropertyCheckFailed.
                return (javax.jms.Destination)Class.forName("progress.message.jimpl.Queue")
                       .getConstructor(String.class).newInstance(p);
            }
            catch (Exception | LinkageError e)
            {
                throw new EPropertyCheckFailed("cannot make a queue of " + p + ": " + e);
            }
        }
        throw fail(p, "Destination");
    }
}
