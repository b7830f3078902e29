package progress.message.net.ssl.jsafe;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs12.PKCS12;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.CipherSuiteLists;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLUtils;
import com.rsa.ssl.external.CertVerifier;
import com.rsa.ssl.external.Truster;
import com.bradetec.security.ssl.SSLUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.net.ESocketConfigException;
import progress.message.net.ssl.ISSLControl;
import progress.message.zclient.SessionConfig;

/**
 * Client-side SSL control implementing ISSLControl on top of the RSA SSL-J library.
 */
public class jsafeSSLClientControl implements ISSLControl
{
    public jsafeSSLClientControl() throws ESocketConfigException
    {
        try
        {
            // Field initializers run before this body, so context is always null here and each
            // control gets its own SSLParams.
            if (context == null)
            {
                context = new SSLParams();
            }

            // seed the PRNG
            context.getRandom().autoseed();
        }
        catch (SSLException ex)
        {
            if (DEBUG) { ex.printStackTrace(); }
            // A library failure surfaces as ESocketConfigException with the same message.
            ESocketConfigException sce = new ESocketConfigException(ex.getMessage());
            sce.fillInStackTrace();
            throw sce;
        }
    }

    public Object getContext() { return context; }

    /**
     * Configure private key and the certificate chain
     *
     * @param certificates  Comma separated string list of
     *              the certificate files (PEM encoded certificates).  This argument
     *		    is used only when the form is set to CERT or PKCS7.  For PKCS12 format this
     * 		    is the file name for the keystore
     * @param certForm	    Certificate format.  Supported formats are CERT, PKCS12 and PKCS7
     * @param key	    The private key file name (PEM encoded key file) or URL.
     * 		    This argument is used only when the form is set to CERT or PKCS7.
     *                      Ignored when the format is PKCS12
     * @param keyForm       Private key format (not used)
     * @param password      The passphrase used to encrypt the private key and the certificate
     * 		    chain when the form is of type CERT or PKCS7 ; keystore password when
     * 		    the form is PKCS12
     * @return true - success ; false - failure
     */
    public boolean configureKeyAndCertificate(String certificates,
                                              String certForm,
                                              String key,
                                              String keyForm,
                                              String password) 
    {
        if (context == null) { return false; }

        // Any exception in the chosen branch is logged and turns this to false, while a missing
        // argument returns false earlier without logging. certForm must not be null: it is
        // compared, ignoring case, with PKCS12 and PKCS7, and any other value is read as CERT.
        boolean loaded = true;
        // if certificate format is PKCS12
        // we do not want to use the certificates parameter
        if (certForm.equalsIgnoreCase("PKCS12"))
        {
            if (certificates == null || password == null) { return false; }
                
            try
            {
                // certificates names the PKCS12 file here, and password opens it.
                PKCS12 p12 = new PKCS12(new CertJ(), null, password.toCharArray(), certificates);
                Certificate[] certChain = p12.getCertificates();
                if (certChain == null) {return false;}
                // convert Certificate [] to X509Certificate []
                X509Certificate[] chain = new X509Certificate[certChain.length];
                // An entry that is not an X509Certificate throws ClassCastException, which is
                // caught and logged below, giving false.
                for (int k = 0; k < certChain.length; k++) { chain[k] = (X509Certificate)certChain[k]; }
                if (DEBUG)
                {
                    System.out.println("Loading certificate chain from PKCS12 :");
                    for (int i=0; i< chain.length; i++)
                    {
                        System.out.println("certificate[" + i + "] = " + chain[i].getSubjectName().toString());
                    }
                }
        
                // We need only one private key
                JSAFE_PrivateKey keys[] = p12.getKeys();
                // Exactly one key is accepted; any other count throws, and the exception is logged
                // below.
                if (keys.length != 1) { throw new Exception("More than one key exists in the specified PKCS12 object"); }
                if (keys == null || keys[0] == null){return false;}
                // The chain is used in the order the PKCS12 file gives it.
                context.addCertificateChainAndKey(chain, keys[0]);
            }
            catch(Exception ex) {  SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning()); loaded = false;  }

        } // if PKCS12
        else if (certForm.equalsIgnoreCase("PKCS7"))
        {
            FileInputStream fin = null;
            ByteArrayOutputStream bos = null;
            boolean result;

            if (certificates == null || key == null || password == null) { return false; }
            
            try
            {
                // load the cert chain
                Vector certs = jsafeX509Certificate.loadCertificateChain(certificates);
                // An empty chain returns false without a log message.
                if (certs == null || certs.size() == 0)
                {
                    result = false;
                    return result;
                }
                X509Certificate[] chain = new X509Certificate[certs.size()];
                certs.copyInto(chain);

                if (DEBUG)
                {
                    System.out.println("Loading certificate chain from PKCS7 :");
                    for (int i=0; i< chain.length; i++)
                    {
                        System.out.println("certificate[" + i + "] = " + chain[i].getSubjectName().toString());
                    }
                    // The password is never printed.
                    System.out.println("Loading private key from " + key + ", pwd = " + "********");
                
                }
                // now load the private key
                byte []privateKey = SSLUtils.loadKey(key.trim());
                // An empty key file gives false without a log message.
                if (privateKey == null || privateKey.length == 0)
                {
                    return false;
                }
                context.addCertificateChainAndKey(chain, privateKey, password.toCharArray());
            }
            catch(Exception ex) { SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning()); loaded = false;; }
            finally
            {
                try
                {
                    if (fin != null) { fin.close(); }
                    if (bos != null) { bos.close(); }
                }
                catch (IOException ex)
                {
                }
            }
        } // if PKCS7
        else
        {
            // The CERT form reads a comma-separated list of files. A null certificate list, key or
            // password raises an exception that is caught and logged, giving false.
            try
            {
                // load the cert chain
                byte[][] certChain = loadCertificateChain(certificates);
                // now load the private key
                byte []privateKey = SSLUtils.loadKey(key.trim());
                // now add the certificate chain and the private key
                context.addCertificateChainAndKey(certChain, privateKey, password.toCharArray());
            }
            catch(Exception ex) {  SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning()); loaded = false; }
        }


        return loaded;
    }

    /**
     * Configure cipher suites used by this SSL peer
     *
     * @param ciphers Vector containing list of cipher suites.  If this
     *     parameter is null, all cipher suites are enabled by default
     * @return true - success ; false - failure
     */
    public boolean configureCipherSuites(Vector ciphers) 
    {
        if (context == null) { return false; }
        
        // enable specified cipher suites
        CipherSuite cs[] = null;
        
        // enable all cipherSuites by default if null is specified
        if (ciphers == null)
        {
            // Null enables every suite the library lists. Otherwise, unknown names are dropped by
            // verifyCiphers without failing.
            cs = CipherSuiteLists.All_Ciphers();
        }
        else
        {
            cs = verifyCiphers(ciphers);
        }

        try
        {
            // A rejected list is logged and gives false.
            context.setCipherSuites(cs);
        }
        catch(SSLException ex) {  SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning()); return false; }

        // Reads the suites back from the library, so the output shows what was accepted rather
        // than what was asked for.
        if (DEBUG)
        {
            try
            {
                CipherSuite rcs[] = context.getCipherSuites();
                System.out.println("Enabling cipher suite(s) :");
                for (int i=0; i < rcs.length; i++)
                {
                    System.out.println(rcs[i]);
                }
            }
            catch(SSLException ex) {  SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning()); }
            
        }
        
        return true;
    }

   /**
    * Configure trust decider for peer authentication
    *
    * @param  caCerts Comma separated list of CA Certificates names or URLs, a directory,
    *                 or NONE
    * @param  trustDecider class name of a Truster implementation, or null
    * @return true - success ; false - failure
    */
    public boolean configureTrustDecider(String caCerts,
                                         String trustDecider) throws ESocketConfigException 
    {
        if (context == null) { return false; }

        X509Certificate [] certs;

        // Set truster specification
        if (caCerts == null)
        {
            // With no CA setting, an info message is logged and no truster is set at all.
            SessionConfig.logMessage(prAccessor.getString("STR001"), SessionConfig.getLevelInfo());
            return false;
        }

        // "NONE" (case-sensitive) skips loading CA certificates, but a truster is still set below.
        if (!caCerts.equals("NONE"))
        {
            try
            {
                // Load trusted certificates
                certs = loadCACertificates(caCerts);
                // Fails only when no certificate loaded at all; if some entries failed, the ones
                // that loaded are still used.
                if (certs == null || certs.length == 0) { return false; }

                if (DEBUG) { System.out.println("total CA certificate count = " + certs.length); }

                for (int i=0; i< certs.length; i++)
                {
                    context.addCACertificate(certs[i]);
                }
            }
            catch(Exception ex) {  SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning()); return false; }
                
        }
        // Without a trust decider, SonicCertVerifier is installed. It accepts any chain while no
        // CA certificate has been added, as with NONE, and otherwise uses the library's
        // verification against the added CAs.
        if (trustDecider != null)
        {
            try
            {
                // The class is found by name and needs a public no-argument constructor.
                Class trustClass = Class.forName(trustDecider);
                Object truster = trustClass.newInstance();
                // An object that is not a Truster goes through the same logged failure path and
                // gives false.
                if ((truster instanceof Truster))
                {
                    context.setTruster((Truster)truster);
                }
                else { throw new Exception(trustDecider + " is not an instance of com.rsa.ssl.external.Truster"); } 
            }
            catch(Exception ex)
            {
                String formatString = prAccessor.getString("STR004");
                Object [] formatArgs =
                    {
                        trustDecider,
                        ex + ex.getMessage()
                    };
                SessionConfig.logMessage(MessageFormat.format(formatString,
                        formatArgs), ex, SessionConfig.getLevelWarning());
                return false;
            }
        }
        else
        {
            // we trust all certs if no CA certs are specified
            context.setTruster(new SonicCertVerifier());
        }

        return true;
    }

    public String toString() { return context == null ? null : context.toString(); }

    /**
     * retrieve URL content;
     *
     * @param	urlName	URL to read
     * @return	Content of URL
     */
    private static byte[] getUrlData(String urlName) throws MalformedURLException, IOException  
    {
      // A plain file path throws MalformedURLException here, which loadCACertificates uses to fall
      // back to loading a file.
      URL  url = new URL(urlName);
      InputStream input = url.openStream();

      // The buffer starts at 512 bytes and doubles when full. For 1300 bytes it grows 512 → 1024 →
      // 2048, and the result is trimmed to 1300.
      byte bytes[] = new byte[512];	
      int len = 0;
    while(true)
        {
          int nbytes = input.read(bytes, len, bytes.length - len);
      // At least one byte of space is always free when reading, so only end of stream (-1) ends
      // the loop.
      if (nbytes <= 0)break;
      len += nbytes;
      if(bytes.length - len < 1)	{
                    byte bigger[] = new byte[bytes.length * 2];
                    System.arraycopy(bytes, 0, bigger, 0, len);
                    bytes = bigger;
                  }
        }
    input.close();
    // The result is trimmed to the bytes actually read.
    if(len != bytes.length) {
                byte ret[] = new byte[len];
                System.arraycopy(bytes, 0, ret, 0, len);
                bytes = ret;
              }
    return bytes;
    }


    /**
     * Loads an array of certificates from a string that is a comma
     * separated list of filenames.
     *
     * @param certChain Comma separated string list of
     *                  the certificate files (PEM encoded certificates)
     *
     * @return An array of certificates that have been loaded (in order)
     *  from the given string of filenames.
     */
    protected byte[][] loadCertificateChain(String certChain)
      throws Exception
    {
        if (certChain == null || certChain.trim().length() == 0)
            throw new Exception( "Certificate chain is not specified" );
        // StringTokenizer skips empty entries between commas, and each entry is trimmed before
        // use.
        StringTokenizer tok = new StringTokenizer(certChain, ",");
        Vector certs = new Vector();
        byte[] buffer = new byte[2048];
        if (DEBUG) { System.out.println("Loading certificate chain from a list of files/urls :"); }
        String next;
        int i =0;
        while (tok.hasMoreElements())
        {
            next = tok.nextToken();
            next = next.trim();
            
            if (DEBUG) { System.out.println("reading certificate"+"[" +i +"]" + " from " + next); }
            i++;
            // Entries are file paths only, not URLs as in the CA list. The raw bytes are handed to
            // the library unparsed.
            InputStream in = new FileInputStream(new File(next));
            ByteArrayOutputStream out = new ByteArrayOutputStream(2048);

            //write it to memory
            try
            {
                int len;
                while ((len = in.read(buffer)) >= 0)
                {
                    out.write(buffer, 0, len);
                }
            }
            catch (EOFException eof)
            {
            }

            certs.addElement(out.toByteArray());
            in.close();
            out.close();
        }

        // Empty only when the string held nothing but commas, as in ",,".
        if (certs.size() != 0)
        {
            // convert the certificates into a byte [][]
            byte [][]chain = new byte[certs.size()][];
            certs.copyInto(chain);
            return chain;
        }

        throw new Exception("Unable to load the cert chain "+certChain);
    }


    /**
     * Loads an array of certificates from a directory or a list of files/urls that is
     * is a comma separated list of filenames or urls.
     *
     * @param caCerts Comma separated list of
     *		          the certificate files (PEM encoded certificates) and/or urls or a
     *                directory that contains list of CA certificates
     *
     * @return An array of certificates that have been loaded (in order)
     *  from the given string of filenames.
     */
    protected X509Certificate[] loadCACertificates(String caCerts)
    {
        // An existing directory is loaded whole; anything else is read as a comma-separated list.
        File certDir = new File(caCerts);
        
        // if caCerts is a directory name we must load all certs in the directory
        if (certDir.isDirectory())
        {
            try
            {
                if (DEBUG) { System.out.println("Loading CA Certificates from directory " + caCerts + " :"); }

                return SSLUtils.loadCertificateDirectory(caCerts);
            }
            catch(Exception ex) {  SessionConfig.logMessage(ex.getMessage(), ex, SessionConfig.getLevelWarning()); return null; }
        }
        else
        {
            // caCerts must be a list of filenames or urls
            StringTokenizer st = new StringTokenizer(caCerts, ",");
            int count = st.countTokens() == 0 ? 1 : st.countTokens();

            int trustedCA = 0;
            X509Certificate cert = null;
            // load trusted certificates
            Vector temp = new Vector();
            for (int i=0; i<count; i++)
            {
                String certFile = st.nextToken();
           // trusted certificates can be specified as filename or URL
                try
                {
                    // Each entry is tried as a URL first.
                    cert = new X509Certificate(getUrlData(certFile), 0, 0);
                    temp.addElement(cert);
                    trustedCA++;
                }
                catch(MalformedURLException e)
                {
                    // if it is not a URL try File
                    try
                    {
                        cert = SSLUtils.loadCertificate(certFile);
                        temp.addElement(cert);
                        trustedCA++;
                    }
                    catch(SSLException ex)
                    {
                        String formatString = prAccessor.getString("STR003");
                        Object [] formatArgs =
                            {
                                certFile,
                                ex.getMessage()
                            };
                        SessionConfig.logMessage(MessageFormat.format(formatString,
                                formatArgs), SessionConfig.getLevelWarning());                
                    }
                }
                catch(Exception e)
                {
                    String formatString = prAccessor.getString("STR003");
                        Object [] formatArgs =
                        {
                            certFile,
                                e + e.getMessage()
                        };
                    SessionConfig.logMessage(MessageFormat.format(formatString,
                                formatArgs), e, SessionConfig.getLevelWarning());                
                }
            }

            // Holds only the certificates that loaded, in list order.
            X509Certificate[] certs = new X509Certificate[temp.size()];
            temp.copyInto(certs);
            return certs;
        }
    }
    
    /**
     * Validate all of the cipher suites before making them available
     * for use.
     *
     * @return CipherSuite[] - array of Cipher Suites used for this connection
     */
    protected CipherSuite[] verifyCiphers(Vector ciphers)
    {
        // Sized for every name and trimmed below to the suites found.
        CipherSuite csTemp[] = new CipherSuite[ciphers.size()];
        int i = 0;

        for (Enumeration csNames = ciphers.elements();
            csNames.hasMoreElements();)
        {
            String className = (String)csNames.nextElement();
            // The static cache is keyed by upper-cased name, but Class.forName uses the name as
            // given. So a name in the wrong case loads only if another case of it was cached
            // earlier.
            CipherSuite cipher = (CipherSuite)
                cipherSuites.get(className.toUpperCase());

            if (cipher == null)
            {
                try
                {
                    cipher =
                        (CipherSuite)Class.forName("com.rsa.ssl.ciphers." +
                            className).newInstance();

                    cipherSuites.put(className.toUpperCase(), cipher);
                }
                catch (Exception ex)
                {
                    // Unknown names are dropped, and they are reported only in debug mode.
                    if(DEBUG) { System.out.println("Unknown cipher specified: " + className); }
                }
            }
            if (cipher != null) { csTemp[i++] = cipher; }
        }

        CipherSuite cs[] = new CipherSuite[i];
        System.arraycopy(csTemp, 0, cs, 0, i);
        return cs;
    }

    /**
     * Checks if debug is set for this class.  If yes, more logging is displayed
     * to the console.
     *
     * @param on
     */
    public void setDebug(boolean on)
    {
    // Turning debug off clears only this flag; the library's tracing stays on once it has been
    // enabled.
    DEBUG = on;
        if (DEBUG)
        {
            context.setDebug(1);
            context.setDebugOutput(System.out);
        }
    }


    /**
     * Sets the protocol version based upon the ENABLE_TLSV1_ONLY
     * and ENABLE_SSLV3_ONLY properties
     *
     * @param properties property object
     */
    protected void setProtocolVersions(Object properties)
    {
        try{
            // The local variable shadows the field but refers to the same object.
            SSLParams context = (SSLParams)getContext();
            // set tlsV1Only property
            String tlsV1Property = SSLUtil.getProperty(properties, "ENABLE_TLSV1_ONLY", "false");

            // Boolean.valueOf is true only for "true" in any case; any other text counts as false.
            boolean tlsV1Only = Boolean.valueOf(tlsV1Property.trim()).booleanValue();

            // set sslV3Only property
            String sslV3Property = SSLUtil.getProperty(properties, "ENABLE_SSLV3_ONLY", "false");

            boolean sslV3Only = Boolean.valueOf(sslV3Property.trim()).booleanValue();

            //determine protocol version (768 = SSL 3.0, 769 = TLS 1.0)
            int[] versions;

            if(!sslV3Only && !tlsV1Only)
            {
                // neither protocol specified, so use both
                versions =  new int[]{768,
                    769};
            }
            else if(sslV3Only && !tlsV1Only)
            {
                // sslV3 Only
                versions = new int[]{768};
            }
            else if(!sslV3Only && tlsV1Only)
            {
                // tlsV1 Only
                versions = new int[]{769};
            }
            else
            {
                // both are specified - log warning and set to both
                SessionConfig.logMessage("Conflicting values set for " +
                    "ENABLE_SSLV3_ONLY and ENABLE_TLSV1_ONLY properties.  " +
                        "Ignoring both",
                    SessionConfig.getLevelWarning());


                versions =  new int[]{768,
                    769};
            }

            // If the library rejects the list, its own defaults stay in force and a warning is
            // logged.
            context.setVersions(versions);
        }
        catch(SSLException ex)
        {
            if(DEBUG)
            {
                ex.printStackTrace();
            }
            SessionConfig.logMessage("Unable to set specified protocol versions.  " +
                "Using default - both SSLV3 and TLSV1 enabled.", SessionConfig.getLevelWarning());

        }
    }

    /**
     * Static, so it is shared by every control in the process.
     */
    private static Hashtable cipherSuites = new Hashtable();

    protected SSLParams context = null;

    /**
     * One flag per control, set by setDebug.
     */
    protected boolean DEBUG = false;

    /**
     * Override the default SSL certificate verifier
     */
    class SonicCertVerifier extends CertVerifier
    {
        /**
         * The CA list is read at each check, so CA certificates added after this verifier was set
         * still count.
         */
        public int verifyCertificate(SSLParams params,
                                     X509Certificate[] certChain,
                                     CipherSuite cipherSuite)
            throws AlertException, SSLException
        {
            // if no CA certificats are specified, there is no trusted
            // CA so just return 0
            X509Certificate CAs[] = params.getCACertificates();

            if (CAs == null || CAs.length == 0) return 0;
            
            // verify certificate
            return super.verifyCertificate(params, certChain, cipherSuite);
        }
    }
}
