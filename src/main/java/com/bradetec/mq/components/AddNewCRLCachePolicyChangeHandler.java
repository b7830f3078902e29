package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import progress.message.net.ssl.CRLCachePolicy;

/**
 * Handles attribute changes for the CRL Cache Policy.
 * This class is intended to be a support class for the ConfigurationChangeBindHelper.
 *
 * It is used to create a new policy for the CRL Cache in the broker.
 *
 * @see com.bradetec.mq.components.ConfigurationChangeBindHelper
 */

public class AddNewCRLCachePolicyChangeHandler implements IAttributeChangeHandler
{
    /**
     * These statics are shared by all instances, and each constructor call replaces s_bindHelper.
     */
    private static IComponentContext s_context              = null;
    private static ConfigurationChangeBindHelper s_bindHelper        = null;

    /**
     *  Sets the component context.
     */
    public static void init( IComponentContext context )
    {
    	s_context = context;
    }

    /**
     * Construct a new AddNewCRLCachePolicyChangeHandler object
     */
    public AddNewCRLCachePolicyChangeHandler ( ConfigurationChangeBindHelper bindHelper)
    {
        s_bindHelper = bindHelper;
    } /* END Constructor */

    /**
     * Required implementation for the IAttributeChangeHandler interface
     * Return no meaningful implementation
     */
    public void itemDeleted()
    {
    }

    /**
     * Received a notification about a change in the handler attributes
     */
    public void itemModified( Object newValue )
    {
        // Only newly added policy sets are handled. Changes to existing policies go through the
        // handler bound in the loop below.
        if( newValue == null ) return;

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

        // get the new IAttributeSets for CRL cache policies
        String[] newPolicies = delta.getNewAttributesNames();

        for (int i = 0; i < newPolicies.length; i++)
        {
            String name = newPolicies[i];
            try
            {
                // The cast assumes each new attribute is an IAttributeSet. A null set throws a
                // NullPointerException at the LDAP_DN lookup.
                IAttributeSet policyAttributes =
                    (IAttributeSet)delta.getNewValue(name);

                //
                // ldap dn
                //
                String ldapDn = (String)policyAttributes.getAttribute(
                    "LDAP_DN");

                //
                // refresh interval
                //
                long refreshInterval = 86400;   // default
                // A missing refresh time falls back to 86400.
                Long interval =
                    (Long)policyAttributes.getAttribute(
                        "PERIODIC_CACHE_REFRESH_TIME");
                if (interval != null) {
                    refreshInterval = interval.longValue();
                }

                //
                // cache lifetime
                //
                long cacheLifeTime = -1;   // used when not configured
                // A missing MAX_CACHE_LIFETIME stays -1.
                Long lifetime =
                    (Long)policyAttributes.getAttribute(
                        "MAX_CACHE_LIFETIME");
                if (lifetime != null) {
                    cacheLifeTime = lifetime.longValue();
                }

                //
                // add the new policy
                //
                CRLCachePolicy policy =
                    CRLCachePolicy.addPolicy( null,
                                              ldapDn,
                                              refreshInterval,
                                              cacheLifeTime );
                //
                // register to handle change to policy
                //
                s_bindHelper.bindCRLCachePolicyChangeHandler( policy, policyAttributes );

            }
            catch (NotModifiedAttException nmae)
            {
            }
        }
    } /* END itemModified */


} /* END public class AddNewCRLCachePolicyChangeHandler */
