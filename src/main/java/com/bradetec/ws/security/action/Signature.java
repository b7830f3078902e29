/*
 * Describes how a message part is to be signed: canonicalization, digest, signature and transform
 * algorithms, a token list, a flag for signing the entire header and body, and X.509 token
 * reference and key-lookup fields. Construction picks a parts container that matches the policy
 * version. Apart from getType and the constructors, every member is a plain field accessor that
 * stores what it is given.
 */
package com.bradetec.ws.security.action;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Holds description of the processed message part that should be signed.
 *
 */
public class Signature extends com.bradetec.ws.security.action.EncryptionSignatureBase implements Action
{

    /**
     * Action type code 1, against 2 for Encryption.
     */
    public int getType()
    {
        return 1;
    }

    public String getAlgCanonicalization()
    {
        return m_algCanonicalization;
    }

    public void setAlgCanonicalization( String alg )
    {
        m_algCanonicalization = alg;
    }

    private String m_algCanonicalization = null;

    public String getAlgDigest()
    {
        return m_algDigest;
    }

    public void setAlgDigest( String alg )
    {
        m_algDigest = alg;
    }

    private String m_algDigest = null;

    public String getAlgSignature()
    {
        return m_algSignature;
    }

    public void setAlgSignature( String alg )
    {
        m_algSignature = alg;
    }

    private String m_algSignature = null;

    public String getAlgTransform()
    {
        return m_algTransform;
    }

    public void setAlgTransform( String alg )
    {
        m_algTransform = alg;
    }

    private String m_algTransform = null;

    /**
     * The list is stored and returned by reference, so callers share and can change the same list.
     */
    public List getTokenList()
    {
        return m_tokenList;
    }

    public void setTokenList( List tokenList )
    {
        m_tokenList = tokenList;
    }

    private List m_tokenList = null;

    public boolean getEntireHeaderAndBodySignatures()
    {
        return m_EntireHeaderAndBodySignatures;
    }

    public void setEntireHeaderAndBodySignatures( boolean signEntire )
    {
        m_EntireHeaderAndBodySignatures = signEntire;
    }

    /**
     * Defaults to false until set explicitly.
     */
    private boolean m_EntireHeaderAndBodySignatures = false;

    public Signature()
    {
        // Without a version the action follows the 2002 policy and gets a MessageParts2002
        // container.
        this( 2002 );
    }

    public Signature( int spVersion )
    {
        super( spVersion );
        // The container is chosen after super has run, so it follows isSP2005: MessageParts2005
        // when true, otherwise MessageParts2002, whose single-part add, remove and clear throw.
        if ( isSP2005() ) {
            m_parts = new MessageParts2005();
        } else {
            m_parts = new MessageParts2002();
        }
    }


     public QName getX509TokenRef() {
         return m_X509TokenRef;
     }
     public String getX509TokenRefURI() {
         return m_X509TokenRefURI;
     }
     public String getX509TokenRefIssuer() {
         return m_X509TokenRefIssuer;
     }
     public String getX509TokenRefSerialNumber() {
         return m_X509TokenRefSerialNumber;
     }
     public String getX509TokenAlias() {
         return m_X509TokenAlias;
     }
     public String getX509TokenPrivateKeyPassword() {
         return m_X509TokenPrivateKeyPassword;
     }

     public void setX509TokenRef(QName X509TokenRef) {
         m_X509TokenRef = X509TokenRef;
     }
     public void setX509TokenRefURI(String X509TokenRefURI) {
         m_X509TokenRefURI = X509TokenRefURI;
     }
     public void setX509TokenRefIssuer(String X509TokenRefIssuer) {
         m_X509TokenRefIssuer = X509TokenRefIssuer;
     }
     public void setX509TokenRefSerialNumber(String X509TokenRefSerialNumber) {
         m_X509TokenRefSerialNumber = X509TokenRefSerialNumber;
     }
     public void setX509TokenAlias(String X509TokenAlias) {
         m_X509TokenAlias = X509TokenAlias;
     }
     public void setX509TokenPrivateKeyPassword(String X509TokenPrivateKeyPassword) {
         m_X509TokenPrivateKeyPassword = X509TokenPrivateKeyPassword;
     }

    /**
     * None of the token reference fields has a default; each stays null until its setter is
     * called.
     */
    private QName m_X509TokenRef;
    private String m_X509TokenRefURI;
    private String m_X509TokenRefIssuer;
    private String m_X509TokenRefSerialNumber;
    private String m_X509TokenAlias;
    private String m_X509TokenPrivateKeyPassword;
}
