/*
 * Describes how a message part is to be encrypted: the X.509 token reference fields, the data and
 * key encryption algorithms, a key list and a password, plus a parts container whose kind is
 * chosen by the policy version at construction. The copy constructor builds a 2005 instance from
 * another Encryption, carrying over references rather than copies.
 */
package com.bradetec.ws.security.action;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Holds description of the processed message part that should be encrypted.
 *
 */
public class Encryption extends com.bradetec.ws.security.action.EncryptionSignatureBase implements Action
{

    /**
     * Action type code 2; Signature uses 1, Timestamp 3, SupportingToken 4 and
     * TransportBindingAction 5.
     */
    public int getType()
    {
        return 2;
    }

    public String getX509TokenRefURI() {
        return m_X509TokenRefURI;
    }

    public void setX509TokenRefURI(String X509TokenRefURI) {
        m_X509TokenRefURI = X509TokenRefURI;
    }

    public String getX509TokenRefIssuer() {
        return m_X509TokenRefIssuer;
    }

    public void setX509TokenRefIssuer(String X509TokenRefIssuer) {
        m_X509TokenRefIssuer = X509TokenRefIssuer;
    }

    public String getX509TokenRefSerialNumber() {
        return m_X509TokenRefSerialNumber;
    }

    public void setX509TokenRefSerialNumber(String X509TokenRefSerialNumber) {
        m_X509TokenRefSerialNumber = X509TokenRefSerialNumber;
    }

    public String getSubjectKeyIdentifier() {
        return m_SKI;
    }

    public void setSubjectKeyIdentifier(String ski) {
        m_SKI = ski;
    }

    public QName getX509TokenRef() {
        return m_X509TokenRef;
    }

    public void setX509TokenRef(QName X509TokenRef) {
        m_X509TokenRef = X509TokenRef;
    }

    private String m_X509TokenRefURI;
    private String m_X509TokenRefIssuer;
    private String m_X509TokenRefSerialNumber;
    private String m_SKI;
    private QName m_X509TokenRef;

    /**
     * This pair and getAlgEncryption/setAlgEncryption read and write the same field, so either
     * pair sees values set through the other.
     */
    public String getEncryptionAlgorithm()
    {
        return m_algEncryption;
    }

    public void setEncryptionAlgorithm(String alg)
    {
        m_algEncryption = alg;
    }

    public String getAlgEncryption()
    {
        return m_algEncryption;
    }

    public void setAlgEncryption( String algEncryption )
    {
        this.m_algEncryption = algEncryption;
    }

    private String m_algEncryption = null;

    public String getKeyEncryptionAlgorithm()
    {
        return m_algKeyEncryption;
    }

    public void setKeyEncryptionAlgorithm(String alg)
    {
        m_algKeyEncryption = alg;
    }

    private String m_algKeyEncryption = null;

    public List getKeyList()
    {
        return m_keyList;
    }

    public void setKeyList(List keyList)
    {
        m_keyList = keyList;
    }

    private List m_keyList = null;

    public String getPassword()
    {
        return m_password;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    private String m_password = null;

    public Encryption()
    {
        this(2002);
    }

    /**
     * The parts container is chosen after super has run, so it follows whatever isSP2005 reports:
     * MessageParts2005 when true, MessageParts2002 otherwise.
     */
    public Encryption( int spVersion )
    {
        super( spVersion );
        if ( isSP2005() ) {
            m_parts = new MessageParts2005();
        } else {
            m_parts = new MessageParts2002();
        }
    }

    public Encryption( Encryption encrypt )
    {
        // The result is a 2005 instance whatever the source's version, and its parts container
        // starts out new and empty because the source's parts are not carried over.
        this( 2005 );
        setX509TokenRefURI( encrypt.getX509TokenRefURI() );
        setX509TokenRefIssuer( encrypt.getX509TokenRefIssuer() );
        setX509TokenRefSerialNumber( encrypt.getX509TokenRefSerialNumber() );
        setX509TokenRef( encrypt.getX509TokenRef() );
        setSubjectKeyIdentifier( encrypt.getSubjectKeyIdentifier() );
        setAlgEncryption( encrypt.getAlgEncryption() );
        setKeyEncryptionAlgorithm( encrypt.getKeyEncryptionAlgorithm() );
        // The key list is shared, not copied, so later changes to that list through either object
        // show in both.
        setKeyList( encrypt.getKeyList() );
        setPassword( encrypt.getPassword() );
        setInitiatorToken( encrypt.getInitiatorToken() );
        setRecipientToken( encrypt.getRecipientToken() );
        setMustSupportRefKeyIdentifier( encrypt.getMustSupportRefKeyIdentifier() );
        setMustSupportRefIssuerSerial( encrypt.getMustSupportRefIssuerSerial() );
    }
}
