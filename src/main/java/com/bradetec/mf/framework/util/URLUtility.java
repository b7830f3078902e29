package com.bradetec.mf.framework.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Class path helpers.
 */
public final class URLUtility
{
    private URLUtility()
    {
    }

    /**
     * The entries of a class path as URLs: an entry with a URL scheme (file:, http:, ...) is
     * taken as it is, any other entry is a file path.
     * @param delimiter the characters separating the entries (";" for directory service paths)
     */
    public static URL[] classpathToURLArray(String classpath, String delimiter) throws MalformedURLException
    {
        ArrayList urls = new ArrayList();
        if (classpath != null)
        {
            // StringTokenizer skips runs of delimiters. An entry that is only blanks is dropped
            // after the trim.
            StringTokenizer tokens = new StringTokenizer(classpath, delimiter);
            while (tokens.hasMoreTokens())
            {
                String entry = tokens.nextToken().trim();
                if (entry.length() == 0)
                    continue;
                int colon = entry.indexOf(':');
                // "c:\x" is a drive letter, not a scheme
                if (colon > 1 && entry.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*"))
                    urls.add(new URL(entry));
                else
                    urls.add(new File(entry).toURI().toURL());
            }
        }
        return (URL[])urls.toArray(new URL[urls.size()]);
    }
}
