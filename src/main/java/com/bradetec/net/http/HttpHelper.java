/*
 * Static helpers for an HTTP-to-JMS bridge. They decide which HTTP headers and JMS properties are
 * dropped or left out of traces, edit the charset and boundary parameters of a Content-Type value,
 * build Basic auth headers and test URL schemes. They also rewrite sonic: URLs into JNDI names and
 * resolve those names through the broker component context into JMS destinations or WSDL
 * locations. The three ignore tables are built on their first query, each under its own lock, and
 * are then shared by every caller. The two feature flags are set once, at class load, from system
 * properties.
 */
package com.bradetec.net.http;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.jms.Destination;
import javax.naming.Context;
import javax.naming.NamingException;

import org.mortbay.util.B64Code;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMsgTooBigException;

public class HttpHelper {

    private static final String DEBUG_NAME = "HttpHelper";
    private static final String SCHEMESEP = "://";
    private static final int SCHEMESEP_LEN = SCHEMESEP.length();

    /**
     * Public and shared by all callers; the pattern is applied in the static block below, where kk
     * is the 1–24 hour of day, so midnight prints as 24.
     */
    public static SimpleDateFormat  SIMPLE_DATE_FORMAT = new SimpleDateFormat();

    static {
        // define output format and default time module using local time.
        SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
    }

    public static boolean ENABLE_TRANSPORTBINDING_SUITE_CHECKING = false;
    public static boolean ENABLE_SECURE_CONVERSATION = false;
    
    static {
        try {
            // The flag turns on when the property is present with any value, even an empty one;
            // only its presence is tested.
            ENABLE_TRANSPORTBINDING_SUITE_CHECKING = 
                    System.getProperty("ENABLE_TRANSPORTBINDING_SUITE_CHECKING") != null;
        }
        catch(SecurityException sex) {
            // property access denied, keep the default
        }
    }
    
    static {
        try {
            ENABLE_SECURE_CONVERSATION = 
                    System.getProperty("ENABLE_SECURE_CONVERSATION") != null;
        }
        catch(SecurityException sex) {
            // property access denied, keep the default
        }
    }
    
    /**
     * Matched case-insensitively through isIgnoredHTTPProperty, which also serves
     * isIgnoredHTTPRequestTraceProperty, so request traces skip the same headers.
     */
    private static final String[] s_ignoreHTTP = { // do not allow HTTP client to take request controls
        "Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language",   // HTTP request headers - preferences
        "Allow",                                                            // HTTP entity headers - meta info
        "Authorization",                                                    // HTTP request header - auth credentials
        "Cache-Control",                                                    // HTTP General headers - directives
        "Connection",                                                       // HTTP General header - transaction controls
        "Cookie", "Cookie2",                                                // HTTP request headers - transaction info
        "Date",                                                             // HTTP General header - transaction info
        "Expect",                                                           // HTTP request headers - preferences
        "From",                                                             // HTTP request header
        "Host",                                                             // HTTP request header
        "If-Match", "If-Modified-Since", "If-None-Match",                   // HTTP request headers
        "If-Range", "If-Unmodified-Since",                                  // HTTP request headers
        "Max-Forwards",                                                     // HTTP request header
        "Pragma",                                                           // HTTP General headers - directives
        "Proxy-Authorization",                                              // HTTP request header - auth credentials
        "Range",                                                            // HTTP request headers
        "Referer",                                                          // HTTP request headers
        "TE",                                                               // HTTP request headers - preferences
        "Trailer",                                                          // HTTP General header - transaction info
        "Transfer-Encoding",                                                // HTTP General header - transaction info
        "Upgrade",                                                          // HTTP General header - transaction controls
        "User-Agent",                                                       // HTTP request headers - client id
        "Warning"                                                           // HTTP General headers - warnings
    };

    // Response headers that are left out of the response trace.
    private static final String[] s_ignoreHTTPInResponseTrace = new String[] {
        "Date", "Server", "Servlet-Engine"
    };

    /**
     * Also consulted by isIgnoredHTTPResponseTraceProperty, so these names are left out of
     * response traces as well.
     */
    private static final String[] s_ignoreJMS = {
        "JMS_SonicMQ_ExtendedType", "JMS_SonicMQ_preserveUndelivered",
        "JMS_SonicMQ_destinationUndelivered", "JMS_SonicMQ_notifyUndelivered",
        "JMS_SonicMQ_undeliveredReasonCode", "JMS_SonicMQ_undeliveredTimestamp",
        "JMS_SonicMQ_perMessageEncryption", "JMS_SonicMQ_channel",
        "JMSXGroupID", "JMSXGroupSeq",
        "JMSXUserID",
        "X-HTTP-DestinationURL", "X-HTTP-ReceiveURL", "X-HTTP-RequestMethod", 
        "X-HTTP-AuthUser", "X-HTTP-AuthPassword",
        "X-HTTP-RequestTimeout", "X-HTTP-Retries",
        "X-HTTP-RetryInterval", "Content-Length", "X-HTTP-ContentLength",
        "X-HTTP-ReplyAsSOAP",
        "X-WS-SuppressWSAHeaders", "X-WS-MessagePolicy", "X-WS-MessagePolicy-Out",
        "X-WS-MessagePolicy-Fault",  "X-WS-MessageExchangeCorrelator",
        "X-WS-SequenceFaultDestination",
        "JMS_SonicMQ_lastMessageInGroup",
        "X-HTTP-GroupID",
        "LG_PARENT_SITE_STUB"
    };

    /**
     * Each table stays null until its first query; keys equal values, upper-cased for the HTTP and
     * JMS tables and lower-cased for the response-trace table.
     */
    private static Hashtable<String,String> s_ignoreHTTPTable = null;
    private static Hashtable<String,String> s_ignoreHTTPInResponseTraceTable = null;
    private static Hashtable<String,String> s_ignoreJMSTable = null;

    /**
     * One lock per table, so building or reading one table never waits on another.
     */
    private static Object s_initIgnoreHTTPTableLock = new Object();
    private static Object s_initIgnoreHTTPInResponseTraceTableLock = new Object();
    private static Object s_initIgnoreJMSTableLock = new Object();

    public static boolean isIgnoredHTTPProperty(String value) {
        synchronized (s_initIgnoreHTTPTableLock) {
            // Lazy build under the lock; the table is filled before it is first read, and later
            // calls skip this branch.
            if (s_ignoreHTTPTable == null) {
                s_ignoreHTTPTable = new Hashtable<String,String>();
                for (int i = 0; i < s_ignoreHTTP.length; i++) {
                    String upper = s_ignoreHTTP[i].toUpperCase();
                    s_ignoreHTTPTable.put(upper, upper);
                }
            }
            // Hashtable.contains tests values, not keys, which works here only because each key
            // equals its value; a null argument throws NullPointerException from toUpperCase.
            return s_ignoreHTTPTable.contains(value.toUpperCase());
        }
    }

    public static boolean isIgnoredJMSProperty(String value) {
        synchronized (s_initIgnoreJMSTableLock) {
            if (s_ignoreJMSTable == null) {
                s_ignoreJMSTable = new Hashtable<String,String>();
                for (int i = 0; i < s_ignoreJMS.length; i++) {
                    String upper = s_ignoreJMS[i].toUpperCase();
                    s_ignoreJMSTable.put(upper, upper);
                }
            }
            return s_ignoreJMSTable.contains(value.toUpperCase());
        }
    }

    public static boolean isIgnoredHTTPRequestTraceProperty(String value) {
        return isIgnoredHTTPProperty(value);
    }

    public static boolean isIgnoredHTTPResponseTraceProperty(String value) {
        synchronized (s_initIgnoreHTTPInResponseTraceTableLock) {
            if (s_ignoreHTTPInResponseTraceTable == null) {
                s_ignoreHTTPInResponseTraceTable = new Hashtable<String,String>();
                for (int i = 0; i < s_ignoreHTTPInResponseTrace.length; i++) {
                    String lower = s_ignoreHTTPInResponseTrace[i].toLowerCase();
                    s_ignoreHTTPInResponseTraceTable.put(lower, lower);
                }
            }
            // Either table can match: "server" hits the lower-case list, and "X-HTTP-Retries" hits
            // the JMS table. The JMS lock is taken while the trace lock is held, always in that
            // order.
            return s_ignoreHTTPInResponseTraceTable.contains(value.toLowerCase()) || isIgnoredJMSProperty(value);
        }
    }

    public static boolean startsWithIgnoreCase(String str, String start) {
        // regionMatches returns false rather than throwing when start is longer than str, so
        // ("http", "https:") is simply false.
        return str.regionMatches(true, 0, start, 0, start.length());
    }

    public static String stripTrailingSlash(String path) {
        // At most one slash is removed: "a//" becomes "a/", and an empty string is returned
        // unchanged.
        if (!path.endsWith("/")) {
            return path;
        }
        return path.substring(0, path.length() - 1);
    }

    public static Element getFirstChildElement(Element elem) {
        // Text, comment and other non-element children are skipped; null means elem has no element
        // children.
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    public static Element getNextSiblingElement(Element elem) {
        for (Node n = elem.getNextSibling(); n != null; n = n.getNextSibling())  {
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        }
        return null;
    }
    public static String extractCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        // The search is case-sensitive, so "Charset=utf-8" is not found and the method returns
        // null.
        int startIndex = contentType.indexOf("charset");
        if (startIndex == -1) {
            return null;
        }
        int index = startIndex + "charset".length();
        String tmp = contentType.substring(index);
        // Quotes, spaces and '=' are all delimiters, so charset="utf-8" and charset = utf-8 both
        // yield utf-8. A semicolon is also a delimiter, so "charset=utf-8;x=y" yields "utf-8". If
        // nothing follows "charset", nextElement() throws NoSuchElementException.
        StringTokenizer st = new StringTokenizer(tmp, "\"\' =;", false);
        return (String)st.nextElement();
    }

    public static  String resetCharset(String contentType, String charset) {
        StringBuffer newContentType = new StringBuffer();
        // test for existing charsets first, reset or remove it.
        int startIndex = contentType.indexOf("charset");
        // With no charset present, everything from the first semicolon onward is cut, so
        // "text/xml; a=b" with charset utf-8 becomes "text/xml; charset=\"utf-8\"".
        if (startIndex == -1) {
            // found no existing charsets, append if any.
            int i = contentType.indexOf(";");
            if (i == -1) {
                newContentType.append(contentType);
            } else {
                newContentType.append(contentType.substring(0, i));
            }
            if (charset != null) {
                newContentType.append("; ").append("charset");
                newContentType.append("=\"").append(charset).append("\"");
            }
        } else {
            // found existing charsets, reset or remove it.
            if (charset != null) {
                // The charset parameter is replaced by the quoted new value; any later parameters
                // are kept.
                newContentType.append(contentType.substring(0, startIndex));
                newContentType.append("charset");
                newContentType.append("=\"").append(charset).append("\"");
                // Example: "text/xml; charset=utf-8; a=b" with "iso" gives "text/xml; " +
                // "charset=\"iso\"" + "; a=b".
                int end = contentType.indexOf(';', startIndex);
                if (end != -1) {
                    newContentType.append(contentType.substring(end));
                }
            } else {
                // Removal keeps only the text before the first semicolon, so every parameter is
                // dropped, not just charset.
                int i = contentType.indexOf(";");
                newContentType.append(contentType.substring(0, i));
            }
        }
        return newContentType.toString();
    }

    public static  String resetBoundary(String contentType, String boundary) {
        StringBuffer newContentType = new StringBuffer();
        // remove an existing boundary parameter first.
        int startIndex = contentType.indexOf("boundary=");
        // Only an index above zero counts, so a value that starts with "boundary=" is treated as
        // having no boundary.
        if (startIndex > 0) {
            // Cuts from the semicolon before the old boundary up to the next semicolon.
            // "multipart/related; boundary=abc; type=x" becomes "multipart/related" + "; type=x".
            startIndex = contentType.lastIndexOf(';', startIndex);
            if (startIndex < 0) {
                newContentType.append(contentType);
            }
            else {
                newContentType.append(contentType.substring(0, startIndex));
                int endIndex = contentType.indexOf(';', startIndex + 1);
                if (endIndex > 0) {
                    newContentType.append(contentType.substring(endIndex, contentType.length()));
                }
            }
        }
        else {
            newContentType.append(contentType);
        }
        if (boundary != null) {
            // The check looks at the input contentType, not the rebuilt text. The new boundary is
            // appended unquoted, so the example above ends as "multipart/related; type=x;
            // boundary=xyz".
            if (!contentType.endsWith(";")) {
                newContentType.append(';');
            }
            newContentType.append(' ');
            newContentType.append("boundary").append("=");
            newContentType.append(boundary);
        }
        return newContentType.toString();
    }

    public static String makeBasicAuthKey(String user, String password) throws UnsupportedEncodingException {
        // Null credentials become empty strings: user "a" with a null password encodes "a:" and
        // yields "Basic YTo=".
        if (user == null) user = "";
        if (password == null) password = "";
        StringBuffer sbAuth = new StringBuffer(user).append(":").append(password);
        String auth = B64Code.encode(sbAuth.toString());
        StringBuffer sbBasic = new StringBuffer("Basic").append(" ").append(auth);
        return sbBasic.toString();
    }

    public static boolean isHttps(URLConnection connection) {
        return isHttps(connection.getURL());
    }

    public static boolean isHttps(URL url) {
        return isHttps(url.toExternalForm());
    }

    public static boolean isHttps(String path) {
        return startsWithIgnoreCase(path, "https:");
    }

    public static boolean isSonicfs(String url) {
        return startsWithIgnoreCase(url, "sonicfs:");
    }

    public static boolean isSonic(String url) {
        return startsWithIgnoreCase(url, "sonic:");
    }
    
    public static boolean isJndi(String url) {
        return startsWithIgnoreCase(url, "jndi:");
    }

    public static String applySuffix(String prefixPath,
        String targetURL, String requestPath) throws MalformedURLException {

        DebugObject.class_debug(DEBUG_NAME,
            "resolve() - E: " + prefixPath + ", T:" + targetURL + ", R:" + requestPath);

        // After one trailing slash is removed, a prefix of "/ws/" becomes "/ws". The startsWith
        // check is case-sensitive and throws IllegalArgumentException on a mismatch.
        prefixPath = stripTrailingSlash(prefixPath);

        if (!requestPath.startsWith(prefixPath)) {
            throw new IllegalArgumentException(prefixPath +
                " is not a prefix of " + requestPath);
        }

        // Removes a second trailing slash, which is left only when the prefix ended in "//".
        if (prefixPath.endsWith("/")) {
            prefixPath = prefixPath.substring(0,
                prefixPath.length() - 1);
        }

        String suffix = requestPath.substring(prefixPath.length());
        DebugObject.class_debug(DEBUG_NAME, "resolve(): suffix is " + suffix);

        // Do we need to strip a leading slash?
        if (suffix.startsWith("/") && targetURL.endsWith("/")) {
            String trimmedTarget = targetURL.substring(0, targetURL.length() - 1);
            if (!trimmedTarget.endsWith("/")) {
                // Strip double slash.
                suffix = suffix.substring(1, suffix.length());
            }
        }
        String result = targetURL + suffix;

        DebugObject.class_debug(DEBUG_NAME, "resolve(): result is " + result);
        return result;
    }

    protected static String sonicToJndi(String url) throws MalformedURLException {
        DebugObject.class_debug(DEBUG_NAME, "sonicToJndi() - url is " + url);

        if (!isSonic(url)) {
            throw new IllegalArgumentException(url + " is not a sonic: URL");
        }

        int index = url.indexOf(SCHEMESEP);
        if (index == -1) {
            throw new MalformedURLException(url);
        }

        // Domain segment follows the scheme separator
        int domainStart = index + SCHEMESEP_LEN;
        int domainEnd = url.indexOf('/', domainStart);
        if (domainEnd == -1) {
            throw new MalformedURLException(url);
        }
        String domain = url.substring(domainStart, domainEnd);
        DebugObject.class_debug(DEBUG_NAME, "sonicToJndi() - domain is " + domain);

        // Check validity of node based on url format
        int nodeStart = domainEnd + 1;
        int nodeEnd = url.indexOf('/', nodeStart);
        if (nodeEnd == -1) {
            throw new MalformedURLException(url + " missing service name");
        }
        String node = url.substring(nodeStart, nodeEnd);
        DebugObject.class_debug(DEBUG_NAME, "sonicToJndi() - node is " + node);

        // Check validity of service
        int serviceStart = nodeEnd + 1;
        int serviceEnd = url.indexOf('/', serviceStart);

        // a colon also ends the service name
        int colonIndex = url.indexOf(':', serviceStart);

        // Find the service name
        if (serviceEnd == -1) {
            serviceEnd = colonIndex;
        } else if (colonIndex != -1 && colonIndex < serviceEnd) {
            serviceEnd = colonIndex;
        }

        String service;
        if (serviceEnd == -1) {
            service = url.substring(serviceStart);
        } else {
            service = url.substring(serviceStart, serviceEnd);
        }
        DebugObject.class_debug(DEBUG_NAME, "sonicToJndi() - service is " + service);

        StringBuffer buf = new StringBuffer();
        buf.append("JNDI://");

        // Leave domain off
        buf.append("/SonicESB");

        buf.append('/').append(node);
        buf.append('/').append(service);

        String result = buf.toString();
        DebugObject.class_debug(DEBUG_NAME, "sonicToJndi() - result is " + result);

        return result;
    }


    public static String sonicToJndiEntry(String url) throws MalformedURLException {
        String base = sonicToJndi(url);
        StringBuffer buf = new StringBuffer();
        // Names the entry bound under the service's JNDI path; the WSDL variant below appends
        // "/WSDL_URL" instead.
        buf.append(base).append("/Entry");
        return buf.toString();
    }


    public static String sonicToJndiWSDL(String url) throws MalformedURLException {
        String base = sonicToJndi(url);
        StringBuffer buf = new StringBuffer();
        buf.append(base).append("/WSDL_URL");
        return buf.toString();
    }


    public static String sonicFromJndiWSDL(String jndi) {
        // Returns the segment before the last slash, so ".../N/S/WSDL_URL" gives "S". This matches
        // names built by sonicToJndiWSDL.
        int endser = jndi.lastIndexOf("/");
        int beginser = jndi.lastIndexOf("/", endser - 1);
        return jndi.substring(beginser + 1, endser);
    }

    /**
     * Opens an input stream on the given URL.
     * <p>
     *
     * @param urlString a url to a sonicfs file
     * @return the InputStream for this sonicfs file
     */
    public static InputStream getSonicfsFile(String urlString) throws IOException {
        InputStream is = null;
        // Any URL scheme with a registered handler is accepted. An unknown scheme throws
        // MalformedURLException, and the caller must close the returned stream.
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        is = connection.getInputStream();
        return is;
    }


    private static Object jndiLookup(HttpInRequest req, String jndiURL) throws NamingException, HttpInException {

        DebugObject.class_debug(DEBUG_NAME, "jndiLookup() - input URL is " + jndiURL);

        if (!isJndi(jndiURL)) {
            throw new HttpInException(req, "Invalid JNDI URL: " + jndiURL);
        }

        String url = jndiURL.substring("JNDI://".length());
        if (url.startsWith("/")) {
            url = url.substring(1);
        }

        // The initial context comes from the broker component context, and a null context is
        // reported as HttpInException rather than a naming error.
        IComponentContext context = BrokerComponent.getComponentContext();
        Context jndiContext = context.getInitialContext();
        if (jndiContext == null) {
            throw new HttpInException(req, "Failed to create JNDI context: " + url);
        }

        DebugObject.class_debug(DEBUG_NAME, "jndiLookup() getConfiguration for /_MFContext/" + url);
        // The raw bound object is returned unconverted; callers cast it or run it through a
        // factory.
        Object obj = jndiContext.lookup(url);
        DebugObject.class_debug(DEBUG_NAME, "jndiLookup() convert element to RefObj, " + obj);
        return obj;
    }


    public static Destination jndiDestinationLookup(HttpInRequest req, String jndiURL) throws DestinationLookupException {
        Destination jmsDestination = null;
        try {
            Object obj = jndiLookup(req, jndiURL);
            DebugObject.class_debug(DEBUG_NAME, "jndiDestinationLookup() get object, " + obj);

            // A null lookup result skips conversion, and the null check after the try block then
            // reports it.
            if (obj != null) {
                AdministeredObjectFactory fact = new AdministeredObjectFactory();
                // AdministeredObjectFactory turns the bound reference into a JMS Destination. A
                // result of another type fails the cast and is wrapped by the generic catch.
                jmsDestination = (Destination) fact.getObjectInstance(obj, null, null, null);
            }

        } catch (NamingException ex) {
            throw new DestinationLookupException(req, "Failed to look up JNDI destination: " + jndiURL, ex);
        } catch (Exception ex) {
            throw new DestinationLookupException(req, ex);
        }

        // This check sits outside the try block, so its exception is thrown as is and is not
        // rewrapped by the catches above.
        if (jmsDestination == null) {
            throw new DestinationLookupException(req, "The destination associated with: " + jndiURL + " is null");
        }
        DebugObject.class_debug(DEBUG_NAME, "jndiDestinationLookup() getJndiDestination " + jmsDestination.toString());

        return jmsDestination;
    }

    public static String jndiWsdlLookup(HttpInRequest req, String jndiURL) throws Exception {

        try {
            // The bound object must be a URL. A ClassCastException, or a NullPointerException from
            // a null binding, escapes uncaught, since only HttpInException and NamingException are
            // converted.
            URL wsdlURL = (URL) jndiLookup(req, jndiURL);
            DebugObject.class_debug(DEBUG_NAME, "jndiWsdlLookup() get wsdl, " + wsdlURL.getPath());

            // Only the URL path is kept and is prefixed with the SONICFS scheme, so host, query
            // and fragment are dropped.
            return "SONICFS://" + wsdlURL.getPath();

        } catch (HttpInException ex) {
            // The error names the service taken from the JNDI name, which assumes the
            // .../service/WSDL_URL shape.
            String serName = sonicFromJndiWSDL(jndiURL);
            throw new WSDLLookupException(req, "Failed to locate WSDL for Sonic service or process: " + serName, ex);
        } catch (NamingException ex) {
            String serName = sonicFromJndiWSDL(jndiURL);
            throw new WSDLLookupException(req, "Failed to locate WSDL for Sonic service or process: " + serName, ex);
        }
    }

    public static boolean isMsgTooBigException(Exception e) {
        // Walks the whole cause chain, so an EMsgTooBigException wrapped at any depth is found; e
        // itself is checked first.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof EMsgTooBigException) {
                return true;
            }
        }
        return false;
    }

}
