/*
 * Carries the settings of a supporting token: its type and issuer, subject name and match type,
 * password and password type, X.509 extension criteria, a token reference and a username token.
 * All state is per instance and is set through plain accessors; the policy version comes from
 * AbstractAction.
 */
package com.bradetec.ws.security.action;

import com.bradetec.ws.security.policy.WSSPConstants;

import javax.xml.namespace.QName;

import org.apache.ws.security.policy.model.UsernameToken;

/**
 * Holds headers of a supporting token.
 */
public class SupportingToken extends AbstractAction implements Action
{
    /**
     * Action type code 4, set apart from Timestamp's 3 and TransportBindingAction's 5.
     */
    public int getType()
    {
        return 4;
    }

    public QName getTokenType() 
    {
        return m_tokenType;
    }

    public void setTokenType( QName tokenType ) 
    {
        m_tokenType = tokenType;
    }
    private QName   m_tokenType         = null;

    public String getTokenIssuer() 
    {
        return m_tokenIssuer;
    }

    public void setTokenIssuer( String tokenIssuer ) 
    {
        m_tokenIssuer = tokenIssuer;
    }
    private String  m_tokenIssuer       = null;

    public QName getSubjectNameMatchType()
    {
        return m_subjectNameMatchType;
    }

    public void setSubjectNameMatchType( QName matchType )
    {
        m_subjectNameMatchType = matchType;
    }
    /**
     * Subject name matching defaults to the prefix match type until another is set.
     */
    private QName   m_subjectNameMatchType = WSSPConstants.QN_MATCHTYPE_PREFIX;

    public String getSubjectName()
    {
        return m_subjectName;
    }

    public void setSubjectName( String subjectName )
    {
        m_subjectName = subjectName;
    }
    private String  m_subjectName       = null;

    public QName getPasswordType() 
    {
        return m_passwordType;
    }

    public void setPasswordType( QName type ) 
    {
        m_passwordType = type;
    }
    /**
     * This field is per instance, so setPasswordType changes only the value this
     * SupportingToken returns.
     */
    private QName   m_passwordType     = null;

    public String getPassword() 
    {
        return m_password;
    }

    public void setPassword( String password ) 
    {
        m_password = password;
    }
    private String  m_password          = null;

    public QName getX509ExtensionMatchType()
    {
        return m_x509ExtensionMatchType;
    }

    public void setX509ExtensionMatchType( QName matchType )
    {
        m_x509ExtensionMatchType = matchType;
    }
    /**
     * The extension match type likewise defaults to the prefix match type.
     */
    private QName   m_x509ExtensionMatchType = WSSPConstants.QN_MATCHTYPE_PREFIX;

    public String getX509ExtensionOID()
    {
        return m_x509ExtensionOID;
    }

    public void setX509ExtensionOID( String oid )
    {
        m_x509ExtensionOID = oid;
    }
    private String  m_x509ExtensionOID  = null;

    public boolean isX509ExtensionCritical()
    {
        return m_x509ExtensionCritical;
    }

    public void setX509ExtensionCritical( boolean critical )
    {
        m_x509ExtensionCritical = critical;
    }
    /**
     * The extension is treated as non-critical unless setX509ExtensionCritical(true) is called.
     */
    private boolean m_x509ExtensionCritical = false;

    public String getX509Extension() 
    {
        return m_x509Extension;
    }

    public void setX509Extension( String value ) 
    {
        m_x509Extension = value;
    }
    private String  m_x509Extension = null;

    public QName getX509TokenRef() {
        return m_X509TokenRef;
    }

    public void setX509TokenRef(QName X509TokenRef) {
        m_X509TokenRef = X509TokenRef;
    }

    private QName m_X509TokenRef;

    public UsernameToken getUsernameToken() {
        return m_usernameToken;
    }

    public void setUsernameToken( UsernameToken token ) {
        m_usernameToken = token;
    }
    private UsernameToken m_usernameToken;

    public SupportingToken()
    {
        super();
    }

    public SupportingToken( int spVersion )
    {
        // AbstractAction stores any version other than 2005 as 2002.
        super( spVersion );
    }

    private static String getNSPrefix(String qname)
    {
        // Returns everything before the last colon, so wsse:Username gives wsse; for a name with
        // no colon, substring throws StringIndexOutOfBoundsException.
        return qname.substring(0, qname.lastIndexOf(':'));
    }

    private static String getLocalName(String qname)
    {
        // Returns everything after the last colon, so wsse:Username gives Username; with no colon,
        // lastIndexOf gives -1 and the whole string is returned.
        return qname.substring(qname.lastIndexOf(':') + 1);
    }

}
