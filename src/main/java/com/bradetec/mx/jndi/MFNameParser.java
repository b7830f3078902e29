package com.bradetec.mx.jndi;

import java.util.Enumeration;
import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses the names of the directory-backed JNDI contexts: slash-separated paths, left to right
 * ("a/b/c"; a leading slash is dropped).
 */
public final class MFNameParser implements NameParser
{
    private static final MFNameParser INSTANCE = new MFNameParser();
    private static final Properties SYNTAX = new Properties();

    /**
     * Blanks are not trimmed, so spaces around components are part of the names.
     */
    static
    {
        SYNTAX.put("jndi.syntax.direction", "left_to_right");
        SYNTAX.put("jndi.syntax.separator", "/");
        SYNTAX.put("jndi.syntax.trimblanks", "false");
    }

    private MFNameParser()
    {
    }

    /**
     * One shared parser; it holds no per-call state.
     */
    public static MFNameParser getInstance()
    {
        return INSTANCE;
    }

    public Name parse(String name) throws NamingException
    {
        // Every leading slash is removed: "//a/b" parses as "a/b".
        while (name.startsWith("/"))
            name = name.substring(1);
        return new CompoundName(name, SYNTAX);
    }

    /** The name's components joined by slashes. */
    public String convertToString(Name name)
    {
        StringBuffer sb = new StringBuffer();
        for (Enumeration components = name.getAll(); components.hasMoreElements(); )
        {
            // An empty name gives "".
            if (sb.length() > 0)
                sb.append('/');
            sb.append(components.nextElement());
        }
        return sb.toString();
    }
}
