package progress.message.resources;

import java.util.ListResourceBundle;

/**
 * Base of every package's prBundle: a list bundle whose values are TranslatableString entries.
 */
public abstract class ProgressResources extends ListResourceBundle
{
    /**
     * Returns the text kept under key. A missing key throws java.util.MissingResourceException;
     * the prAccessor classes catch it and fall back to the key.
     */
    public String getTranString(String key)
    {
        Object o = getObject(key);
        if (o instanceof TranslatableString)
            return ((TranslatableString)o).getString();
        // Values that are not TranslatableString entries come back as their String.valueOf text.
        return String.valueOf(o);
    }
}
