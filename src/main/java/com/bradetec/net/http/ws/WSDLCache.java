package com.bradetec.net.http.ws;

import com.bradetec.wsdl.WSDLContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The broker's cache of parsed WSDL documents, by WSDL location and request path (the served
 * addresses are rewritten for the request path).
 */
public class WSDLCache
{
    private final Map m_cache = new HashMap();

    public WSDLCache()
    {
    }

    private static String key(String wsdlURL, String requestPath)
    {
        // The newline separates location and path, so removeWSDL can match every entry of a
        // location by the prefix "<location>\n".
        return wsdlURL + '\n' + requestPath;
    }

    public synchronized WSDLContext getWSDL(String wsdlURL, String requestPath)
    {
        return (WSDLContext) m_cache.get(key(wsdlURL, requestPath));
    }

    public synchronized void addWSDL(String wsdlURL, String requestPath, WSDLContext ctx)
    {
        m_cache.put(key(wsdlURL, requestPath), ctx);
    }

    /** Drops every entry of a WSDL location. */
    public synchronized void removeWSDL(String wsdlURL)
    {
        String prefix = wsdlURL + '\n';
        // Removing through the key set removes the entries from the map itself.
        m_cache.keySet().removeIf(k -> ((String) k).startsWith(prefix));
    }

    public synchronized void clear()
    {
        m_cache.clear();
    }
}
