/*
 * Gathers what a transport binding needs: token type, transport and HTTPS tokens, a supporting
 * token and an algorithm suite. Apart from getType, every method is a plain accessor for a
 * reference with no default, and the constructors only pass the policy version to AbstractAction.
 */
package com.bradetec.ws.security.action;

import com.bradetec.ws.security.policy.model.HttpsToken;
import com.bradetec.ws.security.policy.model.TransportToken;

import javax.xml.namespace.QName;

import org.apache.ws.security.policy.model.AlgorithmSuite;

/**
 * Holds all data required to support Transport binding assertions.
 *
 */
public class TransportBindingAction extends AbstractAction implements Action
{
    /**
     * Action type code 5, distinct from the codes 1 to 4 used by Signature, Encryption, Timestamp
     * and SupportingToken.
     */
    public int getType()
    {
        return 5;
    }

    public TransportBindingAction()
    {
        super();
    }

    public TransportBindingAction( int spVersion )
    {
        super( spVersion );
    }

    public QName getTokenType() 
    {
        return m_tokenType;
    }

    public void setTokenType( QName tokenName )
    {
        m_tokenType = tokenName;
    }
    private QName m_tokenType      = null;

    public TransportToken getTransportToken()
    {
        return m_transportToken;
    }

    public void setTransportToken( TransportToken transportToken )
    {
        m_transportToken = transportToken;
    }
    private TransportToken m_transportToken = null;

    /**
     * Reads the field written by setHttpsToken, although the getter and setter names differ.
     */
    public HttpsToken getHttpsTokenToken()
    {
        return m_httpsToken;
    }

    public void setHttpsToken( HttpsToken httpsToken )
    {
        m_httpsToken = httpsToken;
    }
    private HttpsToken m_httpsToken = null;

    public SupportingToken getSupportingToken()
    {
        return m_supportingToken;
    }

    public void setSupportingToken( SupportingToken supportingToken )
    {
        m_supportingToken = supportingToken;
    }
    /**
     * Held by reference, so changes made to the SupportingToken after it is set show through this
     * action.
     */
    private SupportingToken m_supportingToken      = null;

    public AlgorithmSuite getAlgorithmSuite() 
    {
        return m_algorithmSuite;
    }

    public void setAlgorithmSuite( AlgorithmSuite algorithmSuite ) 
    {
        m_algorithmSuite = algorithmSuite;
    }
    private AlgorithmSuite  m_algorithmSuite    = null;
}
