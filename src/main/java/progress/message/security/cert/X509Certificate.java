package progress.message.security.cert;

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

/**
 * An X.509 certificate as the SSL providers hand it out, independent of the toolkit that read it.
 */
public abstract class X509Certificate
{
    /** The exception an implementation raises for an operation it does not support. */
    protected ECertificateException getECertificateException(String operation)
    {
        // For example "progress.message.net.ssl.jsse.jsseX509Certificate: getKeyUsage is not
        // supported"; the runtime class name shows which implementation refused.
        return new ECertificateException(getClass().getName() + ": " + operation + " is not supported");
    }

    /**
     * Every accessor may throw the unchecked ECertificateException when the implementation lacks
     * the operation.
     */
    public abstract Principal getIssuerDN() throws ECertificateException;

    /**
     * The JSSE implementation gives the leftmost CN value, or null when the name has none.
     */
    public abstract String getIssuerCommonName() throws ECertificateException;

    public abstract Principal getSubjectDN() throws ECertificateException;

    /** The subject's distinguished name (as getSubjectDN). */
    public Principal getSubjectName() throws ECertificateException
    {
        // Implementations need only override getSubjectDN.
        return getSubjectDN();
    }

    public abstract String getSubjectCommonName() throws ECertificateException;

    public abstract int getVersion() throws ECertificateException;

    public abstract BigInteger getSerialNumber() throws ECertificateException;

    public abstract Date getNotBefore() throws ECertificateException;

    public abstract Date getNotAfter() throws ECertificateException;

    public abstract byte[] getTBSCertificate() throws ECertificateException, CertificateEncodingException;

    public abstract byte[] getSignature() throws ECertificateException;

    public abstract String getSigAlgName() throws ECertificateException;

    public abstract String getSigAlgOID() throws ECertificateException;

    public abstract byte[] getSigAlgParams() throws ECertificateException;

    /**
     * Null when the certificate has no such field, as in the JSSE implementation.
     */
    public abstract boolean[] getIssuerUniqueID() throws ECertificateException;

    public abstract boolean[] getSubjectUniqueID() throws ECertificateException;

    public abstract boolean[] getKeyUsage() throws ECertificateException;

    public abstract int getBasicConstraints() throws ECertificateException;

    /**
     * Returns normally when now lies between notBefore and notAfter; otherwise throws the matching
     * exception.
     */
    public abstract void checkValidity()
        throws ECertificateException, CertificateExpiredException, CertificateNotYetValidException;

    public abstract void checkValidity(Date date)
        throws ECertificateException, CertificateExpiredException, CertificateNotYetValidException;

    public abstract byte[] getEncoded() throws ECertificateException, CertificateEncodingException;

    public abstract PublicKey getPublicKey() throws ECertificateException;

    /**
     * Returns normally when the signature checks out against key; any failure is an exception.
     */
    public abstract void verify(PublicKey key)
        throws ECertificateException, CertificateException, NoSuchAlgorithmException,
               InvalidKeyException, NoSuchProviderException, SignatureException;

    public abstract void verify(PublicKey key, String sigProvider)
        throws ECertificateException, CertificateException, NoSuchAlgorithmException,
               InvalidKeyException, NoSuchProviderException, SignatureException;

    public abstract boolean hasUnsupportedCriticalExtension() throws ECertificateException;

    /**
     * oid is in dotted-decimal form; the result is null when the certificate has no such
     * extension.
     */
    public abstract byte[] getExtensionValue(String oid) throws ECertificateException;

    public abstract Set getCriticalExtensionOIDs() throws ECertificateException;

    public abstract Set getNonCriticalExtensionOIDs() throws ECertificateException;
}
