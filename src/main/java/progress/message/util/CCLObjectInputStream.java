package progress.message.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that loads classes through the current thread's context class loader,
 * for object messages whose classes the application's loader has but the library's has not.
 * Classes that loader does not find are loaded the default way.
 */
public class CCLObjectInputStream extends ObjectInputStream
{
    public CCLObjectInputStream(InputStream in) throws IOException
    {
        super(in);
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        ClassLoader ccl = Thread.currentThread().getContextClassLoader();
        if (ccl != null)
        {
            try
            {
                // Passing false leaves static initializers until the class is first used, as the
                // default lookup does.
                return Class.forName(desc.getName(), false, ccl);
            }
            catch (ClassNotFoundException e)
            {
                // fall through to the default lookup
            }
        }
        // Primitive names such as int also end up here, since Class.forName does not find them and
        // the default lookup does.
        return super.resolveClass(desc);
    }
}
