package progress.message.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Rough memory sizes of objects, for the broker's and client's memory accounting.
 */
public final class MemoryUtil
{
    private static final int OBJECT_HEADER = 12;
    private static final int REFERENCE = 4;

    private MemoryUtil() {}

    /**
     * The shallow size of an instance of c: an object header plus every instance field of c and
     * its superclasses (references counted as compressed, 4 bytes), rounded up to 8 bytes.
     * Arrays and objects the fields point to are not counted.
     */
    public static int estimateBaseSize(Class<?> c)
    {
        int size = OBJECT_HEADER;
        // Fields of every superclass count too; Object adds none.
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            for (Field f : k.getDeclaredFields())
            {
                if (Modifier.isStatic(f.getModifiers()))
                    continue;
                size += fieldSize(f.getType());
            }
        }
        // Rounds up to a multiple of 8: PriorityQueueElement's 12 + 4 + 4 = 20 bytes becomes 24.
        return (size + 7) & ~7;
    }

    private static int fieldSize(Class<?> t)
    {
        if (t == long.class || t == double.class)
            return 8;
        if (t == int.class || t == float.class)
            return 4;
        if (t == short.class || t == char.class)
            return 2;
        if (t == byte.class || t == boolean.class)
            return 1;
        return REFERENCE;
    }
}
