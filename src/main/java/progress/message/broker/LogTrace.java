package progress.message.broker;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Names of the recovery log's event types, for traces and log dumps: the name of the LogEvent
 * constant that holds the type code.
 */
final class LogTrace
{
    private static final HashMap s_names = new HashMap();

    static {
        Field[] fields = LogEvent.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            int mod = f.getModifiers();
            // Only static final short fields count as type codes.
            if (f.getType() != Short.TYPE || !Modifier.isStatic(mod) || !Modifier.isFinal(mod))
                continue;
            try {
                // Makes private constants readable too.
                f.setAccessible(true);
                Short code = Short.valueOf(f.getShort(null));
                // When two constants share a code, the first field found keeps the name;
                // getDeclaredFields gives no fixed order.
                if (!s_names.containsKey(code))
                    s_names.put(code, f.getName());
            } catch (IllegalAccessException e) {
            }
        }
    }

    private LogTrace()
    {
    }

    static String typeToString(short type)
    {
        String s = (String) s_names.get(Short.valueOf(type));
        // Unknown codes read as "TYPE_" followed by the number, for example TYPE_42.
        return s != null ? s : "TYPE_" + type;
    }
}
