/*
 * Applies live configuration changes for one CRL distribution point to the static CRLCachePolicy
 * registry. The handler keeps the policy only to read its distribution point, and every update
 * goes through static CRLCachePolicy methods keyed by that point. itemModified walks the new
 * names, then the modified names, then the deleted names. The first two go through setAttribute,
 * and deleted names are reset to fixed defaults. itemDeleted drops the policy from the registry
 * and clears the field.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.net.ssl.CRLCachePolicy;

/**
 * handles updating CRLCachePolicy object Attributes
 *
 */
public class CRLCachePolicyChangeHandler implements IAttributeChangeHandler
{
	/**
	 * Set once by the constructor and cleared by itemDeleted; every update reads its distribution
	 * point from here.
	 */
	private CRLCachePolicy m_policy = null;	
	
	public CRLCachePolicyChangeHandler(CRLCachePolicy policy) {
		m_policy = policy;
	}
		
     /**
     * Called if the configuraton element is deleted.    
    */
    public void itemDeleted() {
    	// Removal is keyed by distribution point, so this must run before m_policy is cleared on
    	// the next line.
    	CRLCachePolicy.deletePolicy(m_policy.getDistributionPoint());
    	m_policy = null;    	
    }   
 
     /**
     * Called if the configration element is modified.    
    */    
    public void itemModified(Object newValue) {	
    	
		if(newValue == null) return;
		// New and modified names share setAttribute because both carry a new value in the delta;
		// names other than the two cache settings fall through setAttribute without effect.
		IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;
		String[] newAttributes = delta.getNewAttributesNames();
		
		// New attributes
		int len = newAttributes.length;
		String attributeName = null;
		for (int i = 0; i < len; i++) {
			attributeName = newAttributes[i];
			setAttribute(attributeName, delta);
		}
		
		// Modified attributes
		String[] modifiedAttributes = delta.getModifiedAttributesNames();
		len = modifiedAttributes.length;
		attributeName = null;
		for (int i = 0; i < len; i++) {
			attributeName = modifiedAttributes[i];
			setAttribute(attributeName, delta);
		}
		
		
		// Deleted attributes: restore the defaults
		String[] deletedAttributes = delta.getDeletedAttributesNames();
		len = deletedAttributes.length;
		attributeName = null;
		for (int i = 0; i < len; i++) {
			attributeName = deletedAttributes[i];
			// A deleted attribute has no new value, so it is reset directly: the refresh time goes
			// back to 86400 and the lifetime to -1.
			if (attributeName.equals("PERIODIC_CACHE_REFRESH_TIME"))
				CRLCachePolicy.updateRefreshInterval(m_policy.getDistributionPoint(), 86400L);
			else if (attributeName.equals("MAX_CACHE_LIFETIME"))
				CRLCachePolicy.updateCacheLifetime(m_policy.getDistributionPoint(), -1L);
		}
    }


    /**
     * Name: setAttribute  
     *
     * Sets a new value of an attribute
     *
     * @params attribute the name of the attribute to set 
     *		   delta
	 *         delta attribute set
     */
    private void setAttribute(String attributeName, IDeltaAttributeSet delta) {
		if (attributeName.equals("PERIODIC_CACHE_REFRESH_TIME")) {
			// A NotModifiedAttException from getNewValue is swallowed and a null value is skipped,
			// so either case leaves the current setting in place.
			try {
				Long interval = (Long)delta.getNewValue(attributeName);
				if(interval != null) CRLCachePolicy.updateRefreshInterval(m_policy.getDistributionPoint(), interval);
			}
			catch (NotModifiedAttException nmae) {} 			
		} 
		else if (attributeName.equals("MAX_CACHE_LIFETIME")) {
			try {
				Long lifetime = (Long)delta.getNewValue(attributeName);
				if(lifetime != null) CRLCachePolicy.updateCacheLifetime(m_policy.getDistributionPoint(), lifetime);
			}
			catch (NotModifiedAttException nmae) {} 			
		} 
	}   
	

}
