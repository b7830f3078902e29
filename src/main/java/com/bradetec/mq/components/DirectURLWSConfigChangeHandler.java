/*
 * Applies runtime configuration changes for one HttpDirect inbound entry to that entry:
 * certificate-to-username mapping, a per-service trust store, and an X.509 identity given by alias
 * and password. itemModified first lets the parent handle URL renames, then walks the delta's new,
 * modified and deleted attribute names in that order. New nested sets arrive as full attribute
 * sets and go to setTrustStore or setIdentity, while modified nested sets arrive as their own
 * deltas and go to reloadTrustStore or resetIdentity. A deletion is signalled by calling
 * setAttribute with a null delta, which restores a default: mapping enabled, trust store deleted,
 * or alias and password cleared. Failures from the entry while building or deleting the trust
 * store are logged at level 2 rather than thrown.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;

/**
 * Config Change handler for the embedded HttpDirect URL entry from the Broker
 */
public class DirectURLWSConfigChangeHandler extends DirectURLConfigChangeHandler
{
    /**
     * The parent's entry field is private, so this class keeps its own reference to the same
     * entry, assigned in the constructor.
     */
    private HTTPDirectInboundEntry m_urlEntry = null;
    private IComponentContext m_context = BrokerComponent.getComponentContext();
    
    private boolean TRACE = false; // for debugging

    /**
     * Create a config change handler for a embedded HttpDirect URL entry.
     * 
     */
    public DirectURLWSConfigChangeHandler(HTTPDirectInboundEntry urlEntry, String protocolEntryName, HTTPAcceptor acceptor)
    {
        // The parent stores the entry, protocol name and acceptor for its own URL handling; the
        // entry is captured again on the next line for use here.
        super(urlEntry, protocolEntryName, acceptor);
        m_urlEntry = urlEntry;
        if ( TRACE ) {
            System.out.println("DirectURLWSConfigChangeHandler for URL "+urlEntry.getURL());
        }      
    }



    /**
     * Called by the configuration to inform that the item was modified.
     * @param newValue a delta set representing the difference between the old copy of the configured item and the new one.
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    @Override
    public void itemModified(Object newValue)
    {
        // The parent walks only the modified names, through its own private setAttribute, which
        // acts on URL alone, so a rename is applied before any of the attributes below.
        super.itemModified(newValue);

        // The parent's early return on null does not end this method, so the check is repeated
        // before the cast.
        if (newValue == null)
        {
            return;
        }
        
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
        
        // New attributes are those absent from the old configuration; their values are complete
        // attribute sets rather than deltas.
        String newAttributes[] = delta.getNewAttributesNames();
        int len = newAttributes.length;
        
        String attributeName = null;
        for(int i = 0; i < len; ++i)
        {
            attributeName = newAttributes[i];
            if ( TRACE ) {
                System.out.println("DirectURLWSConfigChangeHandler: new attributeName = "+attributeName);
            }
            setNewAttribute(attributeName, delta);
        }
        
        // Modified names go to this class's private setAttribute, which does not override the
        // parent's; URL is ignored here because the parent already handled it.
        String modifiedAttributes[] = delta.getModifiedAttributesNames();
        len = modifiedAttributes.length;
        
        attributeName = null;
        for(int i = 0; i < len; ++i)
        {
            attributeName = modifiedAttributes[i];
            if ( TRACE ) {
                System.out.println("DirectURLWSConfigChangeHandler: modified attributeName = "+attributeName);
            }
            setAttribute(attributeName, delta);
        }
        
        String deletedAttributes[] = delta.getDeletedAttributesNames();
        len = deletedAttributes.length;
        
        attributeName = null;
        for(int i = 0; i < len; ++i)
        {
            attributeName = deletedAttributes[i];
            if ( TRACE ) {
                System.out.println("DirectURLWSConfigChangeHandler: deleted attributeName = "+attributeName);
            }
            // A null delta is the signal setAttribute uses to tell a deletion from a modification.
            setAttribute(attributeName, null);
        }
    }

    /**
     * Handles attributes that did not exist before; names are matched case-sensitively, and names
     * outside the three listed are ignored.
     */
    private void setNewAttribute(String attributeName, IDeltaAttributeSet delta)
    {
        if (attributeName.equals("MAP_CERTIFICATE_TO_USERNAME")) {
            try
            {
                Boolean map = (Boolean) delta.getNewValue("MAP_CERTIFICATE_TO_USERNAME");
                
                // A null value leaves the current mapping setting untouched.
                if (map == null)
                    return;
                    
                boolean b = map.booleanValue();
                
                BrokerComponent.getComponentContext().logMessage(
                        (b ? "Enabling" : "Disabling") + " certificate to username mapping for " + m_urlEntry.getURL(),
                        3);
                
                m_urlEntry.setCertificateToUsernameMapping(b);
            }
            catch (NotModifiedAttException nmae)
            {
                // do nothing, the user didn't modify this
            }
        }
        else if (attributeName.equals("SERVICE_TRUST_STORE"))
        {
            try {
                // A newly added trust store is read as a whole IAttributeSet, unlike the modified
                // case, which reads an IDeltaAttributeSet.
                IAttributeSet serviceTrustStore = (IAttributeSet)delta.getNewValue("SERVICE_TRUST_STORE");
                setTrustStore(serviceTrustStore);
            }
            catch (NotModifiedAttException nmae)
            {
                // do nothing, the user didn't modify this
            }
        }
        else if (attributeName.equals("CREDENTIALS"))
        {
            try {
                // New credentials are read as a full set; setIdentity checks alias and password
                // before applying either.
                IAttributeSet serviceCredentials = (IAttributeSet)delta.getNewValue("CREDENTIALS");
                setIdentity(serviceCredentials);
            }
            catch (NotModifiedAttException nmae)
            {
                // do nothing, the user didn't modify this
            }
        }
    }
    
    /**
     * Handles modified attributes when delta is non-null and deleted ones when it is null; each
     * branch tests for the deletion case first.
     */
    private void setAttribute(String attributeName, IDeltaAttributeSet delta)
    {
        if (attributeName.equals("MAP_CERTIFICATE_TO_USERNAME")) {
            // Deleting the mapping attribute switches mapping on, not off.
            if (delta == null)
            {
                BrokerComponent.getComponentContext().logMessage(
                        "Enabling certificate to username mapping for " + m_urlEntry.getURL(),
                        3);
                m_urlEntry.setCertificateToUsernameMapping(true);
                return;
            }
            
            try
            {
                Boolean map = (Boolean) delta.getNewValue("MAP_CERTIFICATE_TO_USERNAME");
                
                // A null new value leaves the mapping as it is.
                if (map == null)
                {
                    return;
                }
                    
                boolean b = map.booleanValue();
                
                BrokerComponent.getComponentContext().logMessage(
                        (b ? "Enabling" : "Disabling") + " certificate to username mapping for " + m_urlEntry.getURL(),
                        3);
                m_urlEntry.setCertificateToUsernameMapping(b);
            }
            catch (NotModifiedAttException nmae)
            {
                // do nothing, the user didn't modify this
            }
        }
        else if (attributeName.equals("SERVICE_TRUST_STORE"))
        {
            // Removing the whole trust store deletes it from the entry; a failure is logged with
            // the exception message and no rebuild follows.
            if (delta == null)
            {
                BrokerComponent.getComponentContext().logMessage(
                        "Deleting per-service trust store for " + m_urlEntry.getURL(),
                        3);
                try {
                    m_urlEntry.deleteTrustStore();
                }
                catch (Exception ex)
                {
                    BrokerComponent.getComponentContext().logMessage(
                            ex.getMessage(),
                            2);
                }
                return;
            }
            
            IDeltaAttributeSet serviceTrustStoreDelta = null;
            String[] deletedAttributes = null;
            String[] modifiedAttributes = null;
            String[] newAttributes = null;
           
            if (delta != null)
            {
                try {
                    // If the trust store set is reported as not modified, this delta and all three
                    // arrays stay null, and reloadTrustStore then does nothing because it reads
                    // the arrays only when the delta is non-null.
                    serviceTrustStoreDelta = (IDeltaAttributeSet)delta.getNewValue("SERVICE_TRUST_STORE");
                    deletedAttributes = serviceTrustStoreDelta.getDeletedAttributesNames();
                    modifiedAttributes = serviceTrustStoreDelta.getModifiedAttributesNames();
                    newAttributes = serviceTrustStoreDelta.getNewAttributesNames();
                }
                catch (NotModifiedAttException nmae)
                {
                    // do nothing, the user didn't modify this
                }
            }
            
            reloadTrustStore(serviceTrustStoreDelta, deletedAttributes, modifiedAttributes, newAttributes);
        }
        else if (attributeName.equals("CREDENTIALS"))
        {
            if (delta == null)
            {
                BrokerComponent.getComponentContext().logMessage(
                        "Resetting per-service identity for " + m_urlEntry.getURL(),
                        3);
                try {
                    // Alias and password share one try block, so if clearing the alias throws, the
                    // password is not cleared and only the message is logged.
                    m_urlEntry.setX509Alias(null);
                    m_urlEntry.setX509Password(null);
                }
                catch (Exception ex)
                {
                    BrokerComponent.getComponentContext().logMessage(
                            ex.getMessage(),
                            2);
                }
                return;
            }
            
            IDeltaAttributeSet serviceCredentialsDelta = null;
            String[] deletedAttributes = null;
            String[] modifiedAttributes = null;
            String[] newAttributes = null;
           
            try {
                // The credentials delta is itself split into new, modified and deleted names,
                // mirroring the trust store branch above.
                serviceCredentialsDelta = (IDeltaAttributeSet)delta.getNewValue("CREDENTIALS");
                deletedAttributes = serviceCredentialsDelta.getDeletedAttributesNames();
                modifiedAttributes = serviceCredentialsDelta.getModifiedAttributesNames();
                newAttributes = serviceCredentialsDelta.getNewAttributesNames();
            }
            catch (NotModifiedAttException nmae)
            {
                // do nothing, the user didn't modify this
            }
            
            // resetIdentity changes only the alias and password and rebuilds nothing.
            resetIdentity(serviceCredentialsDelta, deletedAttributes, modifiedAttributes, newAttributes);
        }
    }

    /**
     * Applies new and modified values first, then deletions, and builds the trust store again
     * once, only if a location, format or password changed. For example, a password-only change still
     * causes one reload.
     */
    private void reloadTrustStore(IDeltaAttributeSet delta,
            String[] deletedAttributes, String[] modifiedAttributes,
            String[] newAttributes) {

        // Holds the last password string read so it can be turned into a char array, with null
        // passed through as null.
        String pwd = null;
        
        if (delta != null)
        {
            boolean reload = false;
            
            // Nested names are matched ignoring case, unlike the top-level names in
            // setNewAttribute and setAttribute.
            for (int i = 0; i < newAttributes.length; i++)
            {
                if (newAttributes[i].equalsIgnoreCase("KEYSTORE_LOCATION"))
                {
                    try {
                        m_urlEntry.setKeystoreLocation((String)delta.getNewValue(newAttributes[i]));
                        reload = true;
                    }
                    catch (NotModifiedAttException e) {
                        // ignore
                    }
                }
                else if (newAttributes[i].equalsIgnoreCase("KEYSTORE_FORMAT"))
                {
                    try {
                        m_urlEntry.setKeystoreFormat((String)delta.getNewValue(newAttributes[i]));
                        reload = true;
                    }
                    catch (NotModifiedAttException e) {
                        // ignore
                    }
                }
                else if (newAttributes[i].equalsIgnoreCase("KEYSTORE_PASSWORD"))
                {
                    try {
                        pwd = (String)delta.getNewValue(newAttributes[i]);
                        // For example, a new password "abc" becomes the array of 'a', 'b', 'c' and
                        // sets reload, so createTrustStore runs once after all three loops.
                        m_urlEntry.setKeystorePassword(pwd == null ? null : pwd.toCharArray());
                        reload = true;
                    }
                    catch (NotModifiedAttException e) {
                        // ignore
                    }
                }
            }

            // Modified values run after new ones; if a name appears in both lists, the modified
            // value is the one the entry keeps.
            for (int i = 0; i < modifiedAttributes.length; i++)
            {
                if (modifiedAttributes[i].equalsIgnoreCase("KEYSTORE_LOCATION"))
                {
                    try {
                        m_urlEntry.setKeystoreLocation((String)delta.getNewValue(modifiedAttributes[i]));
                        reload = true;
                    }
                    catch (NotModifiedAttException e) {
                        // ignore
                    }
                }
                else if (modifiedAttributes[i].equalsIgnoreCase("KEYSTORE_FORMAT"))
                {
                    try {
                        m_urlEntry.setKeystoreFormat((String)delta.getNewValue(modifiedAttributes[i]));
                        reload = true;
                    }
                    catch (NotModifiedAttException e) {
                        // ignore
                    }
                }
                else if (modifiedAttributes[i].equalsIgnoreCase("KEYSTORE_PASSWORD"))
                {
                    try {
                        pwd = (String)delta.getNewValue(modifiedAttributes[i]);
                        m_urlEntry.setKeystorePassword(pwd == null ? null : pwd.toCharArray());
                        reload = true;
                    }
                    catch (NotModifiedAttException e) {
                        // ignore
                    }
                }
            }

            // Deletions run last, so a name also listed as new or modified ends up null; deleted
            // names other than location and password are skipped.
            for (int i = 0; i < deletedAttributes.length; i++)
            {
                if (deletedAttributes[i].equalsIgnoreCase("KEYSTORE_LOCATION"))
                {
                    m_urlEntry.setKeystoreLocation(null);
                    reload = true;
                }
                else if (deletedAttributes[i].equalsIgnoreCase("KEYSTORE_PASSWORD"))
                {
                    m_urlEntry.setKeystorePassword(null);
                    reload = true;
                }
            }

            // Setting the three values above does not rebuild anything; the store is built only
            // here, after every change is applied, so it sees a consistent set.
            if (reload)
            {
                BrokerComponent.getComponentContext().logMessage(
                        "Reloading per-service trust store for " + m_urlEntry.getURL(),
                        3);
                try {
                    m_urlEntry.createTrustStore();
                }
                catch (Exception e) {
                    // A failed rebuild is logged with only the exception message and does not stop
                    // the handler.
                    BrokerComponent.getComponentContext().logMessage(
                            e.getMessage(),
                            2);
                }
            }
        }
    }

    private void resetIdentity(IDeltaAttributeSet delta, String[] deletedAttributes, String[] modifiedAttributes,
            String[] newAttributes) {

        String pwd = null;
        // Uses the same new, modified, deleted order as reloadTrustStore, so a deletion overrides
        // a value set earlier in the same delta.
        if (delta != null)
        {
            for (int i = 0; i < newAttributes.length; i++)
            {
                if (newAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS"))
                {
                    try {
                        m_urlEntry.setX509Alias((String)delta.getNewValue(newAttributes[i]));
                    }
                    catch (NotModifiedAttException e) {
                        // ignore
                    }
                }
                else if (newAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD"))
                {
                    try {
                        pwd = (String)delta.getNewValue(newAttributes[i]);
                        // A null password string is passed as a null array, the same as a deletion
                        // would leave it.
                        m_urlEntry.setX509Password(pwd == null ? null : pwd.toCharArray());
                    }
                    catch (NotModifiedAttException e) {
                        // ignore
                    }
                }
            }

            for (int i = 0; i < modifiedAttributes.length; i++)
            {
                if (modifiedAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS"))
                {
                    try {
                        m_urlEntry.setX509Alias((String)delta.getNewValue(modifiedAttributes[i]));
                    }
                    catch (NotModifiedAttException e) {
                        // ignore
                    }
                }
                else if (modifiedAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD"))
                {
                    try {
                        pwd = (String)delta.getNewValue(modifiedAttributes[i]);
                        m_urlEntry.setX509Password(pwd == null ? null : pwd.toCharArray());
                    }
                    catch (NotModifiedAttException e) {
                        // ignore
                    }
                }
            }

            for (int i = 0; i < deletedAttributes.length; i++)
            {
                if (deletedAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS"))
                {
                    // The entry is updated at once; no rebuild step follows an identity change.
                    m_urlEntry.setX509Alias(null);
                }
                else if (deletedAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD"))
                {
                    m_urlEntry.setX509Password(null);
                }
            }
        }
    }
    
    /**
     * Copies all three trust store values from a newly added set, nulls included, and then builds
     * the store; a null set changes nothing.
     */
    private void setTrustStore(IAttributeSet serviceTrustStore) {
        if (serviceTrustStore != null)
        {
            String keyStoreFormat = (String)serviceTrustStore.getAttribute("KEYSTORE_FORMAT");
            String keyStoreLocation = (String)serviceTrustStore.getAttribute("KEYSTORE_LOCATION");
            String keyStorePassword = (String)serviceTrustStore.getAttribute("KEYSTORE_PASSWORD");
            
            m_urlEntry.setKeystoreFormat(keyStoreFormat);
            m_urlEntry.setKeystoreLocation(keyStoreLocation);
            m_urlEntry.setKeystorePassword(keyStorePassword == null ? null : keyStorePassword.toCharArray());
            BrokerComponent.getComponentContext().logMessage(
                    "Reloading per-service trust store for endpoint " + m_urlEntry.getURL(),
                    3);
            try {
                // Build errors are logged with the endpoint URL and the message, and the values
                // just set stay on the entry.
                m_urlEntry.createTrustStore();
            } catch (Exception e) {
                BrokerComponent.getComponentContext().logMessage(
                        "Failed to reload per-service trust store for endpoint " +
                        m_urlEntry.getURL() + ": " + e.getMessage(),
                        2);
            }
        }
    }

    /**
     * A new identity is applied only when both alias and password are non-empty; otherwise an
     * error is logged and the entry keeps its previous identity.
     */
    private void setIdentity(IAttributeSet credentials) {
        String x509Alias = null;
        String x509Pwd = null;
        if (credentials != null)
        {
            x509Alias = (String)credentials.getAttribute("X509TOKEN_ALIAS");
            // A null or empty alias stops the method before the password is even read.
            if (x509Alias == null || x509Alias.length() == 0)
            {
                BrokerComponent.getComponentContext().logMessage(
                        "Failed to set service identity: Alias for the X.509 token cannot be null or empty string.",
                        2);
                return;
            }
            
            if (x509Alias != null && x509Alias.length() > 0)
            {
                x509Pwd = (String)credentials.getAttribute("X509TOKEN_PASSWORD");
                if (x509Pwd == null || x509Pwd.length() == 0)
                {
                    BrokerComponent.getComponentContext().logMessage(
                            "Failed to set service identity: Private key password for the X.509 token cannot be null or empty string.",
                            2);
                    return;
                }
                // Both values are set only after both pass the checks, so this path never gives
                // the entry an alias without a password.
                m_urlEntry.setX509Alias(x509Alias);
                m_urlEntry.setX509Password(x509Pwd.toCharArray());
            }
        }
    }
}
