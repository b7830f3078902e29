/*
 * Keeps a broker certificate store in step with configuration in which each attribute name is a
 * certificate alias and each value is a URL string for an X.509 certificate. itemModified loads
 * new aliases first. It then replaces modified aliases by deleting the old token and reloading
 * from the new URL, and finally deletes removed aliases. Load and delete failures are logged at
 * level 2 instead of thrown, so one bad entry does not stop the rest of the delta. itemDeleted
 * resets the store and drops the reference.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.security.cert.BrokerCertificateStore;

import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateStoreChangeHandler implements IAttributeChangeHandler
{
    private IComponentContext m_context = null;
    private BrokerCertificateStore m_store = null; 
    /**
     * One X.509 factory, built in the constructor and reused for every certificate load.
     */
    private CertificateFactory certFactory = null;

    public CertificateStoreChangeHandler(IComponentContext context, BrokerCertificateStore store)
    {
        m_context = context;
        m_store = store; 
        try {
               certFactory = CertificateFactory.getInstance("X.509"); 
            }
        catch(CertificateException ex) {
                // A missing X.509 provider becomes an MFRuntimeException, so the handler cannot be
                // constructed without a working factory.
                throw new MFRuntimeException(ex.getMessage());
            }
        

    }

    
    public void itemDeleted() {
        m_store.reset();
        m_store = null;
    }
           
    public void itemModified(Object newValue) {


        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
        // The three name lists are read up front and processed in order: additions, then
        // replacements, then removals.
        String[] newAttributes = delta.getNewAttributesNames();
        // Added and deleted aliases change the store, and modified aliases are reloaded from
        // their new URL.
        String[] modifiedAttributes = delta.getModifiedAttributesNames();
        String[] deletedAttributes = delta.getDeletedAttributesNames();
       
        for(int i = 0; i < newAttributes.length; i++) {
            try {
            	// Assumes one-to-one correspondence between alias name and cert URL
                newCertificate(newAttributes[i], delta.getNewValue(newAttributes[i]));
            } catch(NotModifiedAttException ex) {               
            }
        }
        
        for(int i = 0; i < modifiedAttributes.length; i++) {
            try {
                // The new value is fetched before the old token is deleted, so a
                // NotModifiedAttException leaves the existing certificate untouched.
                Object val = delta.getNewValue(modifiedAttributes[i]);
                deletedCertificate(modifiedAttributes[i]);
                newCertificate(modifiedAttributes[i], val);
            } catch(NotModifiedAttException ex) {
            }
        }
        
        for(int i = 0; i < deletedAttributes.length; i++) {
        	deletedCertificate(deletedAttributes[i]);    	
        }
            

    }
                                
                         
    private void newCertificate(String attribute, Object val) {
    	// Assumes one-to-one correspondence between alias name and cert URL
        try {
        	// Opens the URL, parses one certificate from its stream and casts it to
        	// X509Certificate. A bad URL, a non-String value, an I/O error or a parse error all
        	// land in the catch below, and the alias is then not added.
        	X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new URL((String)val).openConnection().getInputStream());
				m_store.addToken(attribute, cert);
			} catch (Exception e) {
				m_context.logMessage("Unable to load certificate from " + val + " : " + e.getMessage(), 2);
			}
     }

    /**
     * Also serves as the first half of a replace for modified aliases.
     */
    private void deletedCertificate(String attribute) {
        try {
        	m_store.deleteToken(attribute);   
        } catch(Exception ex) {
       		m_context.logMessage("Unable to remove certificate " + attribute + " from the broker certificate store: " + ex.getMessage(), 2);
        }

    }
}
