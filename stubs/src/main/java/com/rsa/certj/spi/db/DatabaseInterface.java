// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.spi.db;

import java.util.Date;
import java.util.Vector;

import com.rsa.certj.NotSupportedException;
import com.rsa.certj.cert.CRL;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

/**
 * A certificate database plug-in: stores and finds CRLs, certificates and private keys. The
 * select methods add what they find to the Vector and return how many they added.
 */
public interface DatabaseInterface
{
    void insertCRL(CRL crl) throws NotSupportedException, DatabaseException;

    int selectCRLByIssuerAndTime(X500Name issuerName, Date time, Vector crlList) throws NotSupportedException, DatabaseException;

    boolean isCRLIteratorSetup() throws NotSupportedException, DatabaseException;

    void setupCRLIterator() throws NotSupportedException, DatabaseException;

    CRL firstCRL() throws NotSupportedException, DatabaseException;

    CRL nextCRL() throws NotSupportedException, DatabaseException;

    boolean hasMoreCRLs() throws NotSupportedException, DatabaseException;

    void deleteCRL(X500Name issuerName, Date lastUpdate) throws NotSupportedException, DatabaseException;

    void insertCertificate(Certificate crt) throws NotSupportedException, DatabaseException;

    void insertPrivateKeyByCertificate(Certificate crt, JSAFE_PrivateKey key) throws NotSupportedException, DatabaseException;

    void insertPrivateKeyByPublicKey(JSAFE_PublicKey publicKey, JSAFE_PrivateKey privateKey) throws NotSupportedException, DatabaseException;

    int selectCertificateByIssuerAndSerialNumber(X500Name issuerName, byte[] serialNumber, Vector crtList) throws NotSupportedException, DatabaseException;

    int selectCertificateBySubject(X500Name subject, Vector crtList) throws NotSupportedException, DatabaseException;

    int selectCertificateByExtensions(X500Name subject, X509V3Extensions extensions, Vector crtList) throws NotSupportedException, DatabaseException;

    boolean isCertificateIteratorSetup() throws NotSupportedException, DatabaseException;

    void setupCertificateIterator() throws NotSupportedException, DatabaseException;

    Certificate firstCertificate() throws NotSupportedException, DatabaseException;

    Certificate nextCertificate() throws NotSupportedException, DatabaseException;

    boolean hasMoreCertificates() throws NotSupportedException, DatabaseException;

    JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate crt) throws NotSupportedException, DatabaseException;

    JSAFE_PrivateKey selectPrivateKeyByPublicKey(JSAFE_PublicKey key) throws NotSupportedException, DatabaseException;

    boolean isPrivateKeyIteratorSetup() throws NotSupportedException, DatabaseException;

    void setupPrivateKeyIterator() throws NotSupportedException, DatabaseException;

    JSAFE_PrivateKey firstPrivateKey() throws NotSupportedException, DatabaseException;

    JSAFE_PrivateKey nextPrivateKey() throws NotSupportedException, DatabaseException;

    boolean hasMorePrivateKeys() throws NotSupportedException, DatabaseException;

    void deleteCertificate(X500Name issuerName, byte[] serialNumber) throws NotSupportedException, DatabaseException;

    void deletePrivateKeyByCertificate(Certificate crt) throws NotSupportedException, DatabaseException;

    void deletePrivateKeyByPublicKey(JSAFE_PublicKey publicKey) throws NotSupportedException, DatabaseException;
}

