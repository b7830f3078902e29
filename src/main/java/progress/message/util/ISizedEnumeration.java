package progress.message.util;

import java.util.Enumeration;

/**
 * An enumeration that knows how many elements it walks.
 */
public interface ISizedEnumeration<T> extends Enumeration<T>
{
    /**
     * The number of elements the enumeration walks in all.
     */
    int size();
}
