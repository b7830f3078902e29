/*
 * Applies configuration changes to a trust store's location and password, then reloads the store.
 * itemModified reads the delta's new, modified and deleted names in that order, so a later list
 * overrides an earlier setter call for the same name. The store is reloaded once, at the end, if
 * any of these calls was made. itemDeleted resets the whole store.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.security.cert.BrokerTrustStore;

/**
 *Used to handle changes to the broker truststore
 */
public class BrokerTrustStoreChangeHandler implements IAttributeChangeHandler {

    /**
     * Store that receives setURL, setPassword, reset and reload; the constructor sets it.
     */
    private BrokerTrustStore m_store = null;

    public BrokerTrustStoreChangeHandler(BrokerTrustStore store) {
        m_store = store;
    }


    public void itemDeleted() {
        m_store.reset();
    }


    /**
     * newValue must be an IDeltaAttributeSet, or the cast throws. Names other than the two handled
     * ones are ignored, and a value the delta does not mention keeps its current store setting.
     */
    public void itemModified(Object newValue) {

        IDeltaAttributeSet delta = ((IDeltaAttributeSet) newValue);
        String newAttributes[] = delta.getNewAttributesNames();
        String modifiedAttributes[] = delta.getModifiedAttributesNames();
        String deletedAttributes[] = delta.getDeletedAttributesNames();

        boolean reload = false;

        for (int i = 0; i < newAttributes.length; i++) {
            if (newAttributes[i].equalsIgnoreCase("KEYSTORE_LOCATION")) {
                try {
                    m_store.setURL((String) delta.getNewValue(newAttributes[i]));
                    reload = true;
                } catch (NotModifiedAttException natex) {
                }
            } else if (newAttributes[i].equalsIgnoreCase("KEYSTORE_PASSWORD")) {
                try {
                    String pwd = (String) delta.getNewValue(newAttributes[i]);
                    // A null password stays null instead of being converted, since toCharArray
                    // cannot be called on null.
                    m_store.setPassword((pwd == null) ? null : pwd.toCharArray());
                    reload = true;
                } catch (NotModifiedAttException natex) {
                }
            }
        }

        // A name listed as both new and modified ends with the value read in this pass.
        for (int i = 0; i < modifiedAttributes.length; i++) {
            if (modifiedAttributes[i].equalsIgnoreCase("KEYSTORE_LOCATION")) {
                try {
                    m_store.setURL((String) delta.getNewValue(modifiedAttributes[i]));
                    reload = true;
                } catch (NotModifiedAttException natex) {
                }
            } else if (modifiedAttributes[i].equalsIgnoreCase("KEYSTORE_PASSWORD")) {
                try {
                    String pwd = (String) delta.getNewValue(modifiedAttributes[i]);
                    m_store.setPassword((pwd == null) ? null : pwd.toCharArray());
                    reload = true;
                } catch (NotModifiedAttException natex) {
                }
            }
        }

        // Runs last, so a deleted location or password becomes null even if an earlier pass set
        // it.
        for (int i = 0; i < deletedAttributes.length; i++) {
            if (deletedAttributes[i].equalsIgnoreCase("KEYSTORE_LOCATION")) {
                m_store.setURL(null);
                reload = true;
            } else if (deletedAttributes[i].equalsIgnoreCase("KEYSTORE_PASSWORD")) {
                m_store.setPassword(null);
                reload = true;
            }
        }

        // Reload runs at most once per delta, after all the setters. A failure is logged at level
        // 2 with its message and is not rethrown.
        if (reload == true) {
            BrokerComponent.getComponentContext().logMessage("Reloading broker trust store", 3);

            try {
                m_store.reload();
            } catch (Exception e) {
                BrokerComponent.getComponentContext().logMessage(e.getMessage(), 2);
            }
        }

        return;
    }

}
