package com.bradetec.ws.security.action;

import java.util.List;

import org.apache.ws.security.policy.model.InitiatorToken;
import org.apache.ws.security.policy.model.ProtectionToken;
import org.apache.ws.security.policy.model.RecipientToken;

/**
 * What the Signature and Encryption actions share: the message parts they cover, the binding's
 * tokens and the token reference and entropy requirements.
 */
public abstract class EncryptionSignatureBase extends AbstractAction implements Action
{
    public EncryptionSignatureBase()
    {
        super();
    }

    /**
     * Version given explicitly; the no-argument form leaves the choice to AbstractAction.
     */
    public EncryptionSignatureBase( int spVersion )
    {
        super( spVersion );
    }

    /**
     * Set by the subclass constructor to the container that matches the version.
     */
    protected MessageParts m_parts = null;

    public MessageParts getParts()
    {
        return m_parts;
    }

    /**
     * Needs m_parts set by a subclass constructor; while it is still null, this throws
     * NullPointerException.
     */
    public void addPart( MessagePart part )
    {
        m_parts.addPart( part );
    }

    /**
     * The given parts are added to those already held; none are replaced.
     */
    public void addParts( List parts )
    {
        m_parts.addParts( parts );
    }

    /**
     * Binding tokens; each stays null until its setter is called.
     */
    private InitiatorToken m_initiatorToken = null;
    private RecipientToken m_recipientToken = null;
    private ProtectionToken m_protectionToken = null;

    public InitiatorToken getInitiatorToken()
    {
        return m_initiatorToken;
    }

    public void setInitiatorToken( InitiatorToken token )
    {
        m_initiatorToken = token;
    }

    public RecipientToken getRecipientToken()
    {
        return m_recipientToken;
    }

    public void setRecipientToken( RecipientToken token )
    {
        m_recipientToken = token;
    }

    public ProtectionToken getProtectionToken()
    {
        return m_protectionToken;
    }

    public void setProtectionToken( ProtectionToken token )
    {
        m_protectionToken = token;
    }

    /**
     * The token reference and entropy flags all default to false until a setter is called.
     */
    private boolean m_mustSupportRefKeyIdentifier = false;
    private boolean m_mustSupportRefIssuerSerial = false;

    public boolean getMustSupportRefKeyIdentifier()
    {
        return m_mustSupportRefKeyIdentifier;
    }

    public void setMustSupportRefKeyIdentifier( boolean value )
    {
        m_mustSupportRefKeyIdentifier = value;
    }

    public boolean getMustSupportRefIssuerSerial()
    {
        return m_mustSupportRefIssuerSerial;
    }

    public void setMustSupportRefIssuerSerial( boolean value )
    {
        m_mustSupportRefIssuerSerial = value;
    }

    private boolean m_requireClientEntropy = false;
    private boolean m_requireServerEntropy = false;

    public boolean getRequireClientEntropy()
    {
        return m_requireClientEntropy;
    }

    public void setRequireClientEntropy( boolean value )
    {
        m_requireClientEntropy = value;
    }

    public boolean getRequireServerEntropy()
    {
        return m_requireServerEntropy;
    }

    public void setRequireServerEntropy( boolean value )
    {
        m_requireServerEntropy = value;
    }
}
