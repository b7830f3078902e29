/*
 * Applies configuration changes to a key store's location and password, then reloads the store.
 * itemModified calls setURL or setPassword for each matching name in the delta's new, modified and
 * deleted lists, in that order, so a later list overrides an earlier one. It reloads at most once,
 * after all the setters, and only if one of the two names was handled. itemDeleted resets the
 * whole store.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.security.cert.BrokerKeyStore;

/**
 *Used to handle changes to the broker keystore
 */
public class BrokerKeyStoreChangeHandler implements IAttributeChangeHandler {

    /**
     * Store that receives the setter calls, reset and reload; the constructor sets it.
     */
    private BrokerKeyStore m_store = null;

    public BrokerKeyStoreChangeHandler(BrokerKeyStore store) {
        m_store = store;
    }


    public void itemDeleted() {
        m_store.reset();
    }


    /**
     * Only matching names call a setter, so a value the delta does not mention keeps its current
     * setting in the store. A NotModifiedAttException skips the setter and leaves reload
     * unchanged.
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
                    // A null password is passed on as null, because toCharArray cannot be called
                    // on null.
                    m_store.setPassword((pwd == null) ? null : pwd.toCharArray());
                    reload = true;
                } catch (NotModifiedAttException natex) {
                }
            }
        }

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

        // A deleted location or password is set to null and always asks for a reload.
        for (int i = 0; i < deletedAttributes.length; i++) {
            if (deletedAttributes[i].equalsIgnoreCase("KEYSTORE_LOCATION")) {
                m_store.setURL(null);
                reload = true;
            } else if (deletedAttributes[i].equalsIgnoreCase("KEYSTORE_PASSWORD")) {
                m_store.setPassword(null);
                reload = true;
            }
        }

        // Reload runs once per delta, after every setter. An exception is logged at level 2 with
        // its message and is not rethrown to the caller.
        if (reload == true) {
            BrokerComponent.getComponentContext().logMessage("Reloading broker key store", 3);

            try {
                m_store.reload();
            } catch (Exception e) {
                BrokerComponent.getComponentContext().logMessage(e.getMessage(), 2);
            }
        }

        return;
    }

}
