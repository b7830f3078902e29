/*
 * Holds the web-service settings for one inbound HTTP request on top of the SOAP request it
 * extends: trust store, certificate-to-uid flag, service key alias and password, SOAP actor and
 * signing certificate. The setters are package-private, so only code in this package fills them,
 * while the getters are public. The class also finds the WSDL for the request through the listener
 * config and keeps the first non-null location it finds. For Sonic destination URLs it builds the
 * mapped URL from the request line, and it tells whether the query string asks for the WSDL.
 */
package com.bradetec.net.http.ws;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.direct.DirectHttpInConfig;
import com.bradetec.net.http.soap.SoapHttpInRequest;
import com.bradetec.security.cert.TrustStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import javax.jms.Destination;

import org.mortbay.http.HttpRequest;

import progress.message.zclient.DebugObject;

/** 
 * @see HttpInRequest
 */
public class WSHttpInRequest extends SoapHttpInRequest
{
    private static final String DEBUG_NAME = "WSHttpInRequest";
    private static final String WSDL_QUERY = "WSDL";

    /**
     * Cached result of getWSDLLocation; while it stays null, each call resolves the location
     * again.
     */
    private String         m_wsdlLocation = null;
    private Destination    m_jmsDestination = null;
    private TrustStore     m_trustStore = null;
    /**
     * Stays true unless setTrustStore passes false.
     */
    private boolean        m_cert2uid = true;
    private String         m_serviceAlias = null;
    private char []        m_servicePrivateKeyPwd = null;
    private String         m_soapActor = null;
    private X509Certificate m_signingCert = null;    

    public WSHttpInRequest(HttpRequest req)
    {
        super(req);
    }

    /**
     * The trust store and the cert-to-uid flag are always set together, so a caller that only sets
     * a store must also choose the flag.
     */
    void setTrustStore(TrustStore ts, boolean cert2uid)
    {
        m_trustStore = ts;
        m_cert2uid = cert2uid;
    }


    void setServiceIdentity(String alias, char [] pwd)
    {
        m_serviceAlias = alias;
        m_servicePrivateKeyPwd = pwd;
    }


    void setSoapActor(String actor)
    {
        m_soapActor = actor;
    }


    public TrustStore getTrustStore()
    {
        return m_trustStore;
    }

    
    public boolean isCertificateToUidEnabled()
    {
        return m_cert2uid;
    }


    public String getServiceAlias()
    {
        return m_serviceAlias;
    }

    /**
     * Returns the stored array itself, the same one passed to setServiceIdentity.
     */
    public char [] getServicePrivateKeyPwd()
    {
        return m_servicePrivateKeyPwd;
    }


    public void setSigningCertificate(X509Certificate cert)
    {
        m_signingCert = cert;
    }
    
    
    public X509Certificate getSigningCert()
    {
        return m_signingCert;
    }    

    
    public String getSoapActor()
    {
        return m_soapActor;
    }

    
    /**
     * Only sonicfs URLs are read; any other URL throws IllegalArgumentException instead of
     * returning null.
     */
    InputStream getWSDLInputStream(String wsdlURL)
    throws IOException
    {
        InputStream is = null;
        
        if (HttpHelper.isSonicfs(wsdlURL))
        {
            return HttpHelper.getSonicfsFile(wsdlURL);
        }

        throw new IllegalArgumentException ("WSDL URL " + wsdlURL + " not supported.");
    }

    
    /**
     * Resolution order: the cached value, then the config's wsdlLocation, then a Sonic
     * destinationURL. Each candidate gets the request-path suffix applied before use.
     */
    String getWSDLLocation(DirectHttpInConfig config, String requestPath) 
        throws MalformedURLException, Exception
    {
        if (m_wsdlLocation != null) 
        {
            return m_wsdlLocation;
        }
        
        if (config.wsdlLocation != null)
        {
            // A wsdlLocation that is not a Sonic URL after the suffix is applied is cached and
            // returned as is, with no lookup.
            m_wsdlLocation = HttpHelper.applySuffix(config.urlEntryName, config.wsdlLocation, requestPath);
            if (HttpHelper.isSonic(m_wsdlLocation))
            {
                m_wsdlLocation = HttpHelper.jndiWsdlLookup(this, HttpHelper.sonicToJndiWSDL(m_wsdlLocation));
                return m_wsdlLocation;
            }
        }
        else if (config.destinationURL != null && HttpHelper.isSonic(config.destinationURL))
        {
        	// With no wsdlLocation configured, the WSDL is looked up through JNDI from the Sonic
        	// destination URL with the request suffix applied.
        	String sonicURL = HttpHelper.applySuffix(config.urlEntryName, config.destinationURL, requestPath); 
            m_wsdlLocation = HttpHelper.jndiWsdlLookup(this, HttpHelper.sonicToJndiWSDL(sonicURL));
        }


        return m_wsdlLocation;
    }
    
    
    /**
     * Sets X-HTTP-MappedURL to the mapped URL.
     * @param config The direct listener's config information
     * @param requestLine The request line, parsed here to get the complete request
     */
    void setXHTTPMappedURL(DirectHttpInConfig config, String requestLine)
        throws MalformedURLException, Exception
    {
        // A mapped URL is only set for Sonic destination URLs; every other config leaves the
        // header alone.
        if (config.destinationURL == null || !HttpHelper.isSonic(config.destinationURL))
        {
            return;
        }
    
        String completeRequest = getCompleteRequest(requestLine); // Get the original
        if (completeRequest == null)
        {
            return;
        }        
        
        // The suffix comes from the full request target, so any query string in the request line
        // goes into the mapped URL too.
        String mappedURL = HttpHelper.applySuffix(config.urlEntryName, config.destinationURL, completeRequest);
        if (mappedURL != null)
        {
            notifySetMappedURL(mappedURL);

            DebugObject.class_debug( DEBUG_NAME, 
                                     "set X-HTTP-MappedURL to " + mappedURL
                                   );
        }
    }
    
    /**
     * Returns the second space-separated token of the request line. For "GET /svc/a?x=1 HTTP/1.1"
     * that is "/svc/a?x=1". A line with fewer than two tokens throws NoSuchElementException.
     */
    private String getCompleteRequest(String requestLine)
    {
        StringTokenizer st = new StringTokenizer(requestLine, " ");
        st.nextToken(); // Skip the command
        return st.nextToken(); // This reads the "complete request"
    }
    
    /**
     * Return whether this HTTP Request contains a WSDL query
     * @return true if this is a WSDL query; false otherwise
     */
    public boolean isWSDLQuery()
    {
        String queryString = req.getQuery();
        if (queryString == null)
        {
            return false;
        }
        else
        {
            // Needs an exact match ignoring case: "?wsdl" and "?WSDL" are true, but "?wsdl&x=1" is
            // false.
            return queryString.equalsIgnoreCase(WSHttpInRequest.WSDL_QUERY);
        }
    }

}
