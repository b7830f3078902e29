package progress.message.net.ssl.jsse;

import java.io.File;
import java.io.FileInputStream;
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
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import progress.message.security.cert.ECertificateException;
import progress.message.security.cert.X509Certificate;

/**
 * A JSSE (java.security.cert) X.509 certificate seen as the project's certificate type.
 */
public final class jsseX509Certificate extends X509Certificate
{
  /**
   * The certificate every accessor below delegates to; this class holds no other state.
   */
  private final java.security.cert.X509Certificate m_impl;

  public jsseX509Certificate(java.security.cert.X509Certificate impl)
  {
    m_impl = impl;
  }

  public java.security.cert.X509Certificate getImpl() { return m_impl; }

  /** Reads a DER or PEM certificate file; null when it cannot be read. */
  public static jsseX509Certificate loadX509Certificate(File file)
  {
    // The stream is closed whether parsing succeeds or fails.
    try (InputStream in = new FileInputStream(file))
    {
      // The "X.509" factory accepts DER or Base64 PEM and reads only the first certificate in the
      // file.
      return new jsseX509Certificate((java.security.cert.X509Certificate)
                                     CertificateFactory.getInstance("X.509").generateCertificate(in));
    }
    catch (Exception e)
    {
      // Any failure (missing file, read error, bytes that are not a certificate) gives null, so
      // callers must test for it.
      return null;
    }
  }

  /**
   * Returns the value of the leftmost CN in the RFC 2253 name, or null when there is none. A name
   * that fails to parse raises ECertificateException with the parser's message.
   */
  private static String commonName(javax.security.auth.x500.X500Principal p)
  {
    try
    {
      LdapName name = new LdapName(p.getName());
      // LdapName numbers RDNs from the right, so counting down from size() - 1 reads the string
      // left to right. For "CN=a,OU=b,CN=c" this finds "a".
      for (int i = name.size() - 1; i >= 0; i--)
      {
        Rdn rdn = name.getRdn(i);
        // The type is compared ignoring case, so "cn" matches as well.
        if (rdn.getType().equalsIgnoreCase("CN"))
          return rdn.getValue().toString();
      }
      return null;
    }
    catch (Exception e)
    {
      throw new ECertificateException(e.getMessage());
    }
  }

  public Principal getIssuerDN() { return m_impl.getIssuerX500Principal(); }
  public String getIssuerCommonName() { return commonName(m_impl.getIssuerX500Principal()); }
  public Principal getSubjectDN() { return m_impl.getSubjectX500Principal(); }
  public String getSubjectCommonName() { return commonName(m_impl.getSubjectX500Principal()); }
  public int getVersion() { return m_impl.getVersion(); }
  public BigInteger getSerialNumber() { return m_impl.getSerialNumber(); }
  public Date getNotBefore() { return m_impl.getNotBefore(); }
  public Date getNotAfter() { return m_impl.getNotAfter(); }
  public byte[] getTBSCertificate() throws CertificateEncodingException { return m_impl.getTBSCertificate(); }
  public byte[] getSignature() { return m_impl.getSignature(); }
  public String getSigAlgName() { return m_impl.getSigAlgName(); }
  public String getSigAlgOID() { return m_impl.getSigAlgOID(); }
  public byte[] getSigAlgParams() { return m_impl.getSigAlgParams(); }
  public boolean[] getIssuerUniqueID() { return m_impl.getIssuerUniqueID(); }
  public boolean[] getSubjectUniqueID() { return m_impl.getSubjectUniqueID(); }
  public boolean[] getKeyUsage() { return m_impl.getKeyUsage(); }
  /**
   * -1 when the certificate is not a CA; otherwise the path length limit, Integer.MAX_VALUE when
   * unlimited.
   */
  public int getBasicConstraints() { return m_impl.getBasicConstraints(); }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
  {
    m_impl.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
  {
    m_impl.checkValidity(date);
  }

  public byte[] getEncoded() throws CertificateEncodingException { return m_impl.getEncoded(); }
  public PublicKey getPublicKey() { return m_impl.getPublicKey(); }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
    InvalidKeyException, NoSuchProviderException, SignatureException
  {
    m_impl.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
    InvalidKeyException, NoSuchProviderException, SignatureException
  {
    m_impl.verify(key, sigProvider);
  }

  public boolean hasUnsupportedCriticalExtension() { return m_impl.hasUnsupportedCriticalExtension(); }
  public byte[] getExtensionValue(String oid) { return m_impl.getExtensionValue(oid); }
  public Set getCriticalExtensionOIDs() { return m_impl.getCriticalExtensionOIDs(); }
  public Set getNonCriticalExtensionOIDs() { return m_impl.getNonCriticalExtensionOIDs(); }

  public String toString() { return m_impl.toString(); }
}
