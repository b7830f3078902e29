package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.apache.xerces.impl.dv.util.HexBin;

/**
 * Helpers of the config implementation: checking and converting attribute values against their
 * descriptions, defaults, lexical forms of values, and reference names in bean documents.
 */
public final class Util
{
    private static final String URL_PREFIX = "sonicfs://";

    private Util()
    {
    }

    /** The name of a referenced element from its form in a bean document. */
    public static String url2Name(String url)
    {
        if (url == null)
            return null;
        // Accepts both forms: with the prefix it is stripped, without it the name is returned as
        // is.
        return url.startsWith(URL_PREFIX) ? url.substring(URL_PREFIX.length()) : url;
    }

    /** The form in a bean document of a reference to the named element. */
    public static String name2Url(String name)
    {
        // Names are written without the prefix; url2Name() reads them back either way.
        return name;
    }

    /** The lexical (schema) form of a value. */
    public static String toString(Object value)
    {
        if (value == null)
            return null;
        if (value instanceof byte[])
            return HexBin.encode((byte[]) value);
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        if (value instanceof Date)
        {
            // A new format for each call, as SimpleDateFormat is not thread-safe; the result is
            // always in UTC with milliseconds and a trailing 'Z'.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format((Date) value);
        }
        if (value instanceof ConfigReference)
            return name2Url(((ConfigReference) value).getElementName());
        if (value instanceof IConfigElement)
            return name2Url(((IConfigElement) value).getName());
        return value.toString();
    }

    /**
     * A date from the fields the schema validator gives for a dateTime: year, month, day, hour,
     * minute, second, millisecond, timezone flag (UTC throughout).
     */
    public static Date convertToDate(int[] fields)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clears every field so milliseconds and anything not set below are zero rather than taken
        // from the current time.
        calendar.clear();
        // The month field is 1-based while Calendar months are 0-based: 1 maps to Calendar.JANUARY
        // (0).
        calendar.set(fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
        // Milliseconds are optional; when absent or zero they stay zero from clear().
        if (fields.length > 6 && fields[6] > 0)
            calendar.set(Calendar.MILLISECOND, fields[6]);
        return calendar.getTime();
    }

    /** Attribute names are non-empty strings. */
    public static void validateAttributeName(Object name) throws ConfigAttributeException
    {
        // Null, non-string names and "" are all rejected.
        if (!(name instanceof String) || ((String) name).length() == 0)
            throw new ConfigAttributeException(null, "config-attr-name-invalid", new Object[] { name });
    }

    /**
     * The description of the named member of a map or list described by containerDesc: the
     * single entry description for unenumerated maps and lists, else the one of that name.
     */
    static IAttributeDescription memberDescription(String name, IAttributeDescription containerDesc)
    {
        if (containerDesc == null)
            return null;
        // Unenumerated maps and lists describe every member with their single entry description,
        // whatever the member's name.
        if (containerDesc.getProperty("mx.config.unenumMap") != null || containerDesc.getType() == IAttributeList.class)
        {
            Iterator i = containerDesc.getAttributeDescriptionNames().iterator();
            // Null when the container describes no member at all.
            return i.hasNext() ? containerDesc.getAttributeDescription((String) i.next()) : null;
        }
        return containerDesc.getAttributeDescription(name);
    }

    public static Object validateAttributeValue(IConfigPath path, Object value, ConfigServer configServer,
                                                IAttributeDescription containerDesc)
        throws ConfigAttributeException
    {
        return validateAttributeValue(path, value, configServer, containerDesc, true);
    }

    /**
     * Checks a value set under path in a map or list described by containerDesc and returns the
     * form kept in the map: directory attribute sets and lists become AttributeMapImpl and
     * AttributeListImpl, references and config elements become ConfigReferences. With a
     * description, the attribute must be declared and the value must meet its type and facets.
     */
    public static Object validateAttributeValue(IConfigPath path, Object value, ConfigServer configServer,
                                                IAttributeDescription containerDesc, boolean filterDefaults)
        throws ConfigAttributeException
    {
        if (value == null)
            throw new ConfigAttributeException(path, "config-attr-val-is-null");
        // Markers of removed attributes pass through unchecked.
        if (value instanceof AttributeMapImpl.RemovedAttribute)
            return value;

        IAttributeDescription desc = null;
        if (containerDesc != null)
        {
            desc = memberDescription(path.getLastComponent(), containerDesc);
            // With a container description, an undeclared member is an error rather than being
            // kept unchecked.
            if (desc == null)
                throw new ConfigAttributeException(path, "config-attr-not-defined", new Object[] { path.getLastComponent() });
        }
        try
        {
            // Directory sets and lists are wrapped together with the member description and
            // returned without the type check below.
            if (value instanceof IAttributeSet)
                return new AttributeMapImpl((IAttributeSet) value, desc, configServer, filterDefaults);
            if (value instanceof com.bradetec.mf.common.config.IAttributeList)
                return new AttributeListImpl((com.bradetec.mf.common.config.IAttributeList) value, desc, configServer);
            if (value instanceof Reference)
                value = new ConfigReference(((Reference) value).getElementName(), configServer);
            else if (value instanceof IConfigElement)
                value = new ConfigReference(((IConfigElement) value).getName(), configServer);

            // Without a description, the converted value is kept without any check.
            if (desc == null)
                return value;

            Class type = desc.getType();
            if (value instanceof IAttributeMap || value instanceof IAttributeList)
            {
                Class expected = (value instanceof IAttributeMap) ? IAttributeMap.class : IAttributeList.class;
                if (type != expected)
                    throw new ConfigAttributeException(path, "config-attr-val-incorrect-type",
                        new Object[] { path.getLastComponent(), expected.getName(), type == null ? null : type.getName() });
                // A map or list that has no description yet takes this member's one; one it
                // already has is kept.
                if (value instanceof AttributeMapImpl && ((AttributeMapImpl) value).m_attrDescription == null)
                    ((AttributeMapImpl) value).m_attrDescription = desc;
                else if (value instanceof AttributeListImpl && ((AttributeListImpl) value).m_attrDescription == null)
                    ((AttributeListImpl) value).m_attrDescription = desc;
                return value;
            }
            // Text given for a non-string type is parsed into that type, and the parsed value is
            // what gets checked and kept.
            if (value instanceof String && type != String.class && type != null)
                value = desc.validate((String) value);
            desc.validate(value);
            return value;
        }
        catch (ConfigAttributeException e)
        {
            // Exceptions that already name an attribute keep it; others are thrown again with this
            // path.
            if (e.getAttributeName() != null)
                throw e;
            throw new ConfigAttributeException(path, e.getKey(), e.getArgs(), e.getLinkedException());
        }
        catch (ConfigServiceException e)
        {
            throw new ConfigAttributeException(path, e.getKey(), e.getArgs(), e);
        }
        catch (RuntimeException e)
        {
            // Any runtime failure during conversion or checking is reported as an invalid value at
            // this path.
            throw new ConfigAttributeException(path, "config-attr-val-invalid", new Object[] { path.getLastComponent() }, e);
        }
    }

    /** True when the named member's description gives the value as its default. */
    public static boolean isDefaultValue(String name, Object value, IAttributeDescription containerDesc)
    {
        IAttributeDescription desc = memberDescription(name, containerDesc);
        if (desc == null || value == null)
            return false;
        Object def = desc.getProperty("mx.config.default");
        if (def == null)
            return false;
        // compareTo ignores scale: 1.0 and 1.00 count as equal, which equals() would deny.
        if (def instanceof BigDecimal && value instanceof BigDecimal)
            return ((BigDecimal) def).compareTo((BigDecimal) value) == 0;
        // Arrays compare by content; equals() on arrays compares identity.
        if (def instanceof byte[] && value instanceof byte[])
            return java.util.Arrays.equals((byte[]) def, (byte[]) value);
        return def.equals(value);
    }

    public static HashMap mapToHashMap(Map map)
    {
        // An existing HashMap is returned as is, not copied, so later changes show in the caller's
        // map.
        return (map == null) ? null : (map instanceof HashMap ? (HashMap) map : new HashMap(map));
    }

    /** Meta attribute under which the directory keeps the tools' meta attributes. */
    static final String TOOL_ATTRIBUTES = "TOOL_ATTRIBUTES";

    /**
     * The meta attributes as the directory keeps them: the directory's own ones (names starting
     * with "_") as they are, the tools' ones combined into TOOL_ATTRIBUTES as "k=v,k=v".
     */
    public static Map combineToolMetaAttributes(Map metaAttributes)
    {
        HashMap result = new HashMap();
        if (metaAttributes == null)
            return result;
        StringBuffer tools = new StringBuffer();
        // Sorted by key, so the combined string is the same whatever the map order: {b=2, a=1}
        // gives "a=1,b=2".
        for (Iterator i = new java.util.TreeMap(metaAttributes).entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            if (key.startsWith("_") || key.equals(TOOL_ATTRIBUTES))
                result.put(key, entry.getValue());
            else if (entry.getValue() != null)
            {
                if (tools.length() > 0)
                    tools.append(',');
                tools.append(key).append('=').append(entry.getValue());
            }
        }
        // A combined string replaces any TOOL_ATTRIBUTES value copied above.
        if (tools.length() > 0)
            result.put(TOOL_ATTRIBUTES, tools.toString());
        return result;
    }

    /** The meta attributes as the tools see them: TOOL_ATTRIBUTES split into its entries. */
    public static Map splitToolMetaAttributes(Map metaAttributes)
    {
        HashMap result = new HashMap();
        if (metaAttributes == null)
            return result;
        for (Iterator i = metaAttributes.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            // A TOOL_ATTRIBUTES value that is not a string is copied as is.
            if (TOOL_ATTRIBUTES.equals(entry.getKey()) && entry.getValue() instanceof String)
            {
                String[] pairs = ((String) entry.getValue()).split(",");
                for (int j = 0; j < pairs.length; j++)
                {
                    // Split at the first '=', so values may contain '=': "a=1,b=x=y" gives a to
                    // "1" and b to "x=y". Pairs with no '=' or an empty key are dropped.
                    int eq = pairs[j].indexOf('=');
                    if (eq > 0)
                        result.put(pairs[j].substring(0, eq), pairs[j].substring(eq + 1));
                }
            }
            else
                result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public static String txnToString(Object txn)
    {
        return String.valueOf(txn) + "\n";
    }
}
