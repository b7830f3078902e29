/*
 * Adapts a toolkit X509 certificate to the program's abstract X509Certificate type and loads
 * certificates from files. Accessors the wrapped certificate supports forward to it and turn any
 * failure into ECertificateException; a null wrapped certificate fails the same way through
 * getECertificateException. Accessors it does not support throw that exception at once. Loading
 * first tries the file as a single certificate, then falls back to parsing it as a PKCS#7 chain,
 * using PEM-decoded bytes when the data decodes as PEM.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.pkcs7.ContentInfo;
import com.rsa.certj.pkcs7.Data;
import com.rsa.certj.pkcs7.PKCS7Exception;
import com.rsa.certj.pkcs7.SignedData;
import com.rsa.ssl.SSLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

import progress.message.security.cert.ECertificateException;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.ProgressPasswordUser;

public final class jsafeX509Certificate extends X509Certificate {
    /**
     * Assigned only by the constructor; when it is null, every forwarding accessor throws instead
     * of forwarding.
     */
    private com.rsa.certj.cert.X509Certificate m_impl = null;

    /**
     * Reachable only within this package, since the class is final and has no subclasses.
     */
    protected jsafeX509Certificate(com.rsa.certj.cert.X509Certificate x509cert) {
        m_impl = x509cert;
    }

    protected com.rsa.certj.cert.X509Certificate getX509CertificateImpl() {
        return m_impl;
    }

    public Principal getIssuerDN() throws ECertificateException {
        if(m_impl==null)
        throw getECertificateException("getIssuerDN");
        try {
	        // The issuer name is exposed as a ProgressPasswordUser principal whose name is the
	        // issuer name string and whose password is an empty byte array.
	        String uid = m_impl.getIssuerName().toString();
            return new ProgressPasswordUser(uid, new byte[]{});
        }
        catch (Exception ex) {
            throw new ECertificateException(ex.getMessage());
        }
    }
    
    public String getIssuerCommonName() throws ECertificateException {
        if(m_impl==null)
        throw getECertificateException("getIssuerCommonName");
        try {
            // Takes the string value of the first attribute of the issuer name, which is the
            // common name only when that attribute is CN; any failure, such as an empty name,
            // becomes ECertificateException.
            return m_impl.getIssuerName().getAttribute(0).getStringAttribute();
        }
        catch(Exception ex) {
	        throw new ECertificateException(ex.getMessage());
        }
    }

    public Principal getSubjectDN() throws ECertificateException {
        if(m_impl==null)
        throw getECertificateException("getSubjectDN");
        try {
	        // Same principal wrapping as getIssuerDN, applied to the subject name.
	        String uid = m_impl.getSubjectName().toString();
            return new ProgressPasswordUser(uid, new byte[]{});
        }
        catch(Exception ex) {
	        throw new ECertificateException(ex.getMessage());
        }
    }
    
    public String getSubjectCommonName() throws ECertificateException {
        if(m_impl==null)
        throw getECertificateException("getSubjectCommonName");
        try {
            return m_impl.getSubjectName().getAttribute(0).getStringAttribute();
        }
        catch(Exception ex) {
	        throw new ECertificateException(ex.getMessage());
        }
    }
    
    public int getVersion() throws ECertificateException {
        if(m_impl==null)
        throw getECertificateException("getVersion");
        try {
            return m_impl.getVersion();
        }
        catch(Exception ex) {
        throw new ECertificateException(ex.getMessage());
        }
    }

  
    public BigInteger getSerialNumber() throws ECertificateException {
      if(m_impl==null)
        throw getECertificateException("getSerialNumber");
        try {
            // The serial bytes go through BigInteger(byte[]), which reads them as big-endian two's
            // complement; for example, bytes {0x01, 0x00} give 256 and {0xFF} gives -1.
            return new BigInteger(m_impl.getSerialNumber());
        }
        catch(Exception e) {
            throw new ECertificateException(e.getMessage());
        }
    }

    public Date getNotBefore() throws ECertificateException {if(m_impl==null)
        throw getECertificateException("getNotBefore");
        try {
            return m_impl.getStartDate();
        }
        catch(Exception ex) {
            throw new ECertificateException(ex.getMessage());
        }
    }

    public Date getNotAfter() throws ECertificateException {if(m_impl==null)
        throw getECertificateException("getNotAfter");
        try {
            return m_impl.getEndDate();
        }
        catch(Exception ex) {
            throw new ECertificateException(ex.getMessage());
        }
    }

    public byte[] getTBSCertificate() throws ECertificateException,
CertificateEncodingException {
        if(m_impl==null)
        throw getECertificateException("getTBSCertificate");
        try {
            // Sizes the buffer from the inner DER length, then fills it from offset 0; that inner
            // DER is what is returned as the to-be-signed part.
            byte[] ret = new byte[m_impl.getInnerDERLen()];
            m_impl.getInnerDER(ret, 0);
            return ret;
        }
        catch(Exception ex) {
            throw new ECertificateException(ex.getMessage());
        }
    }

    public byte[] getSignature() throws ECertificateException {
        if(m_impl==null)
        throw getECertificateException("getSignature");
        try {
            return m_impl.getSignature();
        }
        catch(Exception ex) {
            throw new ECertificateException(ex.getMessage());
        }
    }

    public String getSigAlgName() throws ECertificateException {
        // This and the other unsupported accessors below throw immediately whatever m_impl holds,
        // so callers must be ready for ECertificateException.
        throw getECertificateException("getSigAlgName");
    }

    public String getSigAlgOID() throws ECertificateException {
        throw getECertificateException("getSigAlgName");
    }

    public boolean[] getIssuerUniqueID() throws ECertificateException {
        throw getECertificateException("getIssuerUniqueID");
    }

    public boolean[] getSubjectUniqueID() throws ECertificateException {
        throw getECertificateException("getSubjectUniqueID");
    }

    public boolean[] getKeyUsage() throws ECertificateException {
        throw getECertificateException("getKeyUsage");
    }

    public int getBasicConstraints() throws ECertificateException {
        throw getECertificateException("getBasicConstraints");
    }

    public void checkValidity() throws ECertificateException,
CertificateExpiredException,
CertificateNotYetValidException {
        if(m_impl==null)
        throw getECertificateException("checkValidity");
        try {
            // Checks against the current time; any exception from the check, including expiry,
            // surfaces as ECertificateException rather than as the declared expiry types.
            m_impl.checkValidityDate(new Date());
        }
        catch(Exception e) {
            throw new ECertificateException(e.getMessage());
        }
    }

    public byte[] getSigAlgParams() throws ECertificateException {
    throw getECertificateException("getSigAlgParams");
    }

    public void checkValidity(Date date) throws ECertificateException,
CertificateExpiredException,
CertificateNotYetValidException {
        if(m_impl==null)
        throw getECertificateException("checkValidity");
        try {
            // Same as checkValidity() but checked against the given date.
            m_impl.checkValidityDate(date);
        }
        catch(Exception e) {
            throw new ECertificateException(e.getMessage());
        }
    }

    public byte[] getEncoded() throws ECertificateException,
    CertificateEncodingException {
        throw getECertificateException("getEncoded");
    }

    public String toString() throws ECertificateException {
        if(m_impl==null)
        throw getECertificateException("toString");
        try {
            return m_impl.toString();
        }
        catch(Exception e) {
            throw new ECertificateException(e.getMessage());
        }
    }

    public PublicKey getPublicKey() throws ECertificateException {
        throw getECertificateException("getPublicKey");
    }

    public void verify(PublicKey key) throws
    ECertificateException,
    CertificateException,
    NoSuchAlgorithmException,
    InvalidKeyException,
    NoSuchProviderException,
    SignatureException {
        throw getECertificateException("verify");
    }

    public void verify(PublicKey key, String sigProvider) throws
    ECertificateException,
    CertificateException,
    NoSuchAlgorithmException,
    InvalidKeyException,
    NoSuchProviderException,
    SignatureException {
        throw getECertificateException("verify");
    }

    public boolean hasUnsupportedCriticalExtension() throws ECertificateException {
        throw getECertificateException("hasUnsupportedCriticalExtension");
    }

    public byte[] getExtensionValue(String oid) throws ECertificateException {
        throw getECertificateException("getExtensionValue");
    }

  public Set getCriticalExtensionOIDs() throws ECertificateException {
    throw getECertificateException("getCriticalExtensionOIDs");
  }

  public Set getNonCriticalExtensionOIDs() throws ECertificateException {
    throw getECertificateException("getNonCriticalExtensionOIDs");
  }

    public static Vector loadCertificateChain(String file)
        throws PKCS7Exception, IOException {
        // Reads the named file through the stream overload and closes it after a successful parse.
        FileInputStream fis = new FileInputStream(file);
        Vector certvector = loadCertificateChain(fis);
        fis.close();
        return certvector;
    }

    /**
     * Reads the whole stream into memory, decodes it as PEM where possible, then parses it as
     * PKCS#7 SignedData and returns that object's certificate vector. The caller keeps ownership
     * of the stream: it is read to the end but not closed here.
     */
    public static Vector loadCertificateChain(InputStream file)
        throws PKCS7Exception, IOException {

        // read certificate file data
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
        byte[] filedata = new byte[1024];
        int len;
        // Copies up to 1024 bytes at a time until read returns -1; a zero-length read just loops
        // again.
        while ((len = file.read(filedata)) >= 0) {
            bos.write(filedata, 0, len);
        }

        filedata = bos.toByteArray();
        bos.close();

        try {
            // Try first to read the data as PEM; otherwise use the raw bytes
            ByteArrayInputStream bufis = new ByteArrayInputStream(filedata);
            // When doReadPEM throws an IOException the raw bytes are kept, so both PEM and plain
            // binary input are accepted.
            byte[] pembuf = jsafeKeyStore.doReadPEM(bufis);
            filedata = pembuf;
        }
        catch (IOException ioe) {
            // Ignore
        }

        // create SignedData object (content type 2)
        SignedData pkcs7data = (SignedData) ContentInfo.getInstance(
        2, null, null);

        // The SignedData gets a Data content holding the bytes of this string before the file
        // bytes are parsed into it by readInit followed by readFinal.
        String contentstr = "No content.";
        // plain data content (content type 1)
        ContentInfo content = ContentInfo.getInstance(
        1, null, null);
        ((Data) content).setContent(contentstr.getBytes(), 0,
      contentstr.length());
        pkcs7data.setContentInfo(content);

        int filelen = filedata.length;
        pkcs7data.readInit(filedata, 0, filelen);
        pkcs7data.readFinal();

        // Get the certificates out of the SignedData object.
        return pkcs7data.getCertificates();
    }

    public static jsafeX509Certificate loadX509Certificate(String file) {
        try {
            // A single certificate file is tried first; any exception from it leads to the chain
            // fallback.
            return new jsafeX509Certificate(SSLUtils.loadCertificate(file));
        }
        catch (Exception ex) {
            // fall back to reading a PKCS#7 certificate chain;
            // if there are more than one, we will only return the first one since
            // that's what we are supposed to return (a single certificate)
            try {
                Vector certVector = jsafeX509Certificate.loadCertificateChain(file);
                // An empty chain gives null rather than a wrapper.
                if (certVector.size() <= 0) {
                    return null;
                }
                return new jsafeX509Certificate((com.rsa.certj.cert.X509Certificate) certVector.elementAt(0));
            }
            catch (Exception p7cEx) {
	      		// When both attempts fail, null is returned instead of an exception.
	      		return null;
            }
        }
    }

  public static jsafeX509Certificate loadX509Certificate(File file) {
    // Converts to an absolute path and uses the String form, so a relative File resolves against
    // the working directory.
    return jsafeX509Certificate.loadX509Certificate(file.getAbsolutePath());
  }

}
