/*
 * Wraps an incoming request from the org.mortbay HTTP server so the Http2Mgram parent can turn it
 * into a message. The constructor sorts the request method into m_method once, and
 * handleEncodedContent then uses isGet to decide whether the body is read at all. Header lookups
 * go through typed getters that share one rule for missing values. The handle methods copy
 * headers, the request URL, the method and identity data onto the inherited m_message as string
 * properties. Identity, mapped URL and client address appear in those properties only if the
 * notify and set methods supplied them before the handle methods ran.
 */
package com.bradetec.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.jms.Destination;
import javax.jms.JMSException;

import org.mortbay.http.HttpRequest;

import progress.message.security.cert.X509Certificate;
import progress.message.zclient.EMsgTooBigException;
import progress.message.zclient.SessionConfig;

/**
 * Class to wrap an HttpRequest and give it the common methods
 * of the Http2Mgram parent
 *
 *
 */
public class HttpInRequest extends Http2Mgram {
    /**
     * The wrapped request; every header, body and URL read goes through it.
     */
    protected HttpRequest req = null;
    /**
     * Holds one of the METHOD_ constants, fixed by the constructor from the request line.
     */
    protected int m_method;
    /**
     * Identity data stored by notifySetCertificate and notifySetAuthUser; propagateUserID writes
     * each one out only when it is non-null.
     */
    protected X509Certificate m_certificate = null;
    protected String m_basicAuthUser = null;
    protected String m_userAgentAddress = null;
    protected String m_cipher = null;
    /**
     * Set through notifySetMappedURL; handleRequestURL adds X-HTTP-MappedURL only when this is
     * non-null.
     */
    protected String m_mappedURL = null;
    protected Destination m_jmsDestination = null;

    public static final int METHOD_OTHER = 0;
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;


    /**
     * The method is sorted here, so isGet and isPost always reflect the request line as it was
     * received.
     */
    public HttpInRequest(HttpRequest req) {
        this.req = req;
        setRequestMethod(req.getMethod());
    }

    public boolean isGet() {
        return (m_method == METHOD_GET);
    }

    public boolean isPost() {
        return (m_method == METHOD_POST);
    }

    public HttpRequest getRequest() {
        return req;
    }


    /**
     * Returns the raw header value; a missing header gives null unless required is true, in which
     * case PropertyMissingException names the header.
     */
    public String getProperty(String name, boolean required) throws PropertyMissingException {
        String value = req.getField(name);
        if (required && value == null) {
            throw new PropertyMissingException(name);
        }
        return value;
    }

    /**
     * An absent optional header returns -1, the same result as a header carrying "-1". A value
     * such as "12a" fails parseInt and is reported as PropertyBadValueException with both name and
     * value.
     */
    public int getPropertyInt(String name, boolean required) throws PropertyMissingException, PropertyBadValueException {
        String value = req.getField(name);
        if (required && value == null) {
            throw new PropertyMissingException(name);
        }
        if (value == null) {
            return -1;
        }

        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            throw new PropertyBadValueException(name, value);
        }
    }

    /**
     * Follows the same rules as getPropertyInt over the long range, so "5000000000" parses here
     * but would fail as an int.
     */
    public long getPropertyLong(String name, boolean required) throws PropertyMissingException, PropertyBadValueException {
        String value = req.getField(name);
        if (required && value == null) {
            throw new PropertyMissingException(name);
        }
        if (value == null) {
            return -1;
        }

        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            throw new PropertyBadValueException(name, value);
        }
    }

    /**
     * An absent optional header gives null rather than a default. A present value maps to TRUE
     * only when it equals "true" ignoring case; anything else maps to FALSE.
     */
    public Boolean getPropertyBoolean(String name, boolean required) throws PropertyMissingException, PropertyBadValueException {
        String value = req.getField(name);
        if (required && value == null) {
            throw new PropertyMissingException(name);
        }
        if (value == null) {
            return null;
        }

        try {
            return Boolean.valueOf(value);
        } catch (Exception e) {
            throw new PropertyBadValueException(name, value);
        }
    }

    /**
     * Builds a fresh name-to-value table of the headers, skipping null names and headers with no
     * value, because Hashtable rejects null keys and values.
     */
    public Hashtable getPropertySet() {
        Hashtable set = new Hashtable();
        Enumeration enumeration = req.getFieldNames();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            if (key == null) {
                continue;
            }

            String value = req.getField(key);
            if (value != null) {
                set.put(key,value);
            } else {
                continue;
            }
        }

        return set;
    }

    /******************************************************************************
     *
     *  HTTP Content general methods
     *
     ******************************************************************************/

    private byte[] getContent() throws IOException {
        // to see if we have chunked or non chunked
        String transferEncoding = req.getField("Transfer-Encoding");
        // Chunked bodies are refused here with null, which handleSinglepartContent passes on as an
        // absent body.
        if (transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked")) {
            System.out.println("Chunked content is not currently supported");
            return null;
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = req.getInputStream();
            byte [] buf = new byte [2048];
            int totalRead = 0;
            int len = 0;
            // read returns -1 at end of stream, which ends the loop. The size check runs before
            // each write, so an oversized body is never fully buffered. With MAX_MSG_SIZE 4096,
            // two full 2048-byte reads reach 4096 and pass, and one more byte makes 4097 and
            // throws.
            while ((len = in.read(buf)) >= 0) {
                totalRead += len;
                // A MAX_MSG_SIZE of zero or less turns the limit off.
                if (SessionConfig.MAX_MSG_SIZE > 0 && totalRead > SessionConfig.MAX_MSG_SIZE) {
                    throw new EMsgTooBigException(-1,SessionConfig.MAX_MSG_SIZE);
                }
                out.write(buf,0,len);
            }
            return out.toByteArray();
        }
    }

    protected InputStream getInputStream() {
        return req.getInputStream();
    }


    protected void handleMultipartContent()
            throws JMSException, MessageHandlingException
    {
        super.handleMultipartContent(getInputStream());
    }

    /**
     * Only the size-limit error escapes, wrapped in MessageHandlingException; any other read
     * failure becomes a null body.
     */
    protected void handleSinglepartContent()
            throws PropertyBadValueException, JMSException, MessageHandlingException,
            UnsupportedEncodingException
    {

        byte [] buffer = null;
        try {
            buffer = getContent();
        } catch (EMsgTooBigException e) {
            throw new MessageHandlingException(e);
        } catch (Exception e) {
            buffer = null;
        }

        super.handleSinglepartContent(buffer);
    }

    /**
     * Multipart content is checked first, so a multipart GET is still parsed; otherwise a GET
     * never has its body read.
     */
    public void handleEncodedContent()
            throws PropertyBadValueException, JMSException, MessageHandlingException,
            UnsupportedEncodingException
    {
        if (m_multipart) {
            handleMultipartContent();
        } else
        if(!isGet()) {
            handleSinglepartContent();
        }
    }


    /**
     * Copies each header not filtered by isIgnoredHTTPProperty onto the message, and also writes
     * Content-Length as X-HTTP-ContentLength. If one header fails, the error is printed and the
     * loop moves on. Identity and client address are added afterwards in a separate try, so header
     * errors do not stop them.
     */
    protected void handleCopyAllProperties() {
        Enumeration enumeration = req.getFieldNames();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            try {
                if (isIgnoredHTTPProperty(key)) {
                    continue;
                }

                String value = req.getField(key);
                // When char 255 appears after the first position of a key, every char 255 in that
                // key becomes ':' before the key is written.
                if (key.indexOf(String.valueOf((char)255)) > 0 ) {
                    key = key.replace((char)255, ':');
                }

                if (key.equalsIgnoreCase("Content-Length"))
                    writeProperty("X-HTTP-ContentLength", value);
                writeProperty(key, value);
            } catch(Exception e) {
                e.printStackTrace() ;
            }
        }

        try {
            propagateUserID();
            writeProperty("X-HTTP-UserAgentAddrress", m_userAgentAddress);
        } catch(Exception e) {
            e.printStackTrace() ;
        }
    }

    private void writeProperty(String key, String value)
            throws JMSException
            {
        m_message.setStringProperty(key, value);
            }

    /**
     * Rebuilds the URL the client used, adding "?" and the query only when the query is non-empty;
     * ".../path" with query "a=1" gives ".../path?a=1".
     */
    protected void handleRequestURL() throws JMSException {
        String receiveURL = req.getRequestURL().toString();
        String reqQuery = req.getQuery();
        if(reqQuery != null && !reqQuery.equals("")) {
            receiveURL = receiveURL + "?" + reqQuery;
        }

        if (receiveURL != null) {
            m_message.setStringProperty("X-HTTP-ReceiveURL", receiveURL);
        }

        if (m_mappedURL != null) {
            m_message.setStringProperty("X-HTTP-MappedURL", m_mappedURL);
        }
    }

    protected void handleRequestMethod() throws JMSException {
        String requestMethod = req.getMethod();
        if (requestMethod != null) {
            m_message.setStringProperty("X-HTTP-RequestMethod", requestMethod);
        }
    }

    /**
     * The first non-null result is cached in m_charset, and later calls return it without asking
     * the request again.
     */
    public String getCharacterEncoding() throws UnsupportedEncodingException {
        if (m_charset != null) {
            return m_charset;
        }

        String ce = req.getCharacterEncoding();
        if (ce != null) {
            // Splitting on quote characters strips surrounding quotes, so "\"UTF-8\"" yields
            // UTF-8.
            StringTokenizer st = new StringTokenizer(ce,"\"'",false);
            m_charset = (String) st.nextElement();
        }

        return m_charset;
    }

    /**
     * Certificate subject and issuer names may come back as a Principal or a String, and each is
     * turned into a String. Any other type leaves that property value null.
     */
    private void propagateUserID() throws JMSException {
        if (m_basicAuthUser != null) {
            m_message.setStringProperty("X-HTTP-AuthUser", m_basicAuthUser);
        }
        if (m_certificate != null) {
            m_message.setStringProperty("X-HTTPS-CertificateCN", m_certificate.getSubjectCommonName());

            String s = null;
            Object o = m_certificate.getSubjectDN();
            if (o instanceof Principal)
                s = ((Principal) o).getName();
            else if (o instanceof String)
                s = (String) o;
            m_message.setStringProperty("X-HTTPS-CertificateDN", s);

            s = null;
            o = m_certificate.getIssuerDN();
            if (o instanceof Principal)
                s = ((Principal) o).getName();
            else if (o instanceof String)
                s = (String) o;
            m_message.setStringProperty("X-HTTPS-CACertificateDN", s);
        }
    }

    /**
     * The comparison ignores case, so "post" counts as POST. Methods such as PUT or HEAD become
     * METHOD_OTHER, and handleEncodedContent reads their body as single-part content, as it does
     * for POST.
     */
    private void setRequestMethod(String method) {
        if (method.equalsIgnoreCase("POST")) {
            m_method = METHOD_POST;
        } else
        if (method.equalsIgnoreCase("GET")) {
            m_method = METHOD_GET;
        } else {
            m_method = METHOD_OTHER;
        }
    }

    void notifySetAuthUser(String basicAuthUser) {
        m_basicAuthUser = basicAuthUser;
    }

    void notifySetCertificate(X509Certificate certificate) {
        m_certificate = certificate;
    }

    public void notifySetMappedURL(String mappedURL) {
        m_mappedURL = mappedURL;
        HttpConstants.DEBUG("request.m_mappedURL =   "+m_mappedURL,0);
    }

    public String getMappedURL() {
        return m_mappedURL;
    }

    public Destination getJMSDestionation() {
        return m_jmsDestination;
    }

    /**
     * The stored value is written as X-HTTP-UserAgentAddrress by handleCopyAllProperties.
     */
    public void setUserAgentAddress(String addr) {
        m_userAgentAddress = addr;
    }

    public String getUserAgentAddress() {
        return m_userAgentAddress;
    }
}
