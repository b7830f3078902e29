/*
 * Applies configuration changes to the default certificate in a key store and to the WS-Security
 * username-token fields in the broker Config. itemModified collects the username, the password,
 * the certificate alias and the alias password from a change delta. It then resets the store's
 * default certificate with the alias and alias password, and copies the username and password into
 * Config. itemDeleted resets the default certificate with a null alias and a null password. The
 * delta is read in three passes, new then modified then deleted, so a later pass overrides an
 * earlier one for the same name.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.security.cert.BrokerKeyStore;

import java.security.KeyStoreException;

import progress.message.broker.Config;

/**
 *Used to handle changes to the broker credentials
 */
public class BrokerCredentialsChangeHandler implements IAttributeChangeHandler {

    /**
     * Store whose default certificate is reset; the constructor sets it and nothing here replaces
     * it.
     */
    private BrokerKeyStore m_store = null;

    public BrokerCredentialsChangeHandler(BrokerKeyStore store) {
        m_store = store;
    }


    /**
     * A KeyStoreException from the reset is caught and dropped, so a failed reset is not logged.
     */
    public void itemDeleted() {
        try {
            m_store.resetDefaultCertificate(null, null);
        } catch (KeyStoreException kse) {
        }
    }


    /**
     * newValue must be an IDeltaAttributeSet, or the cast throws ClassCastException. Names absent
     * from the delta stay null and are still applied. For example, a delta that only changes
     * X509TOKEN_ALIAS also sets both username-token Config fields to null.
     */
    public void itemModified(Object newValue) {

        IDeltaAttributeSet delta = ((IDeltaAttributeSet) newValue);
        String newAttributes[] = delta.getNewAttributesNames();
        String modifiedAttributes[] = delta.getModifiedAttributesNames();
        String deletedAttributes[] = delta.getDeletedAttributesNames();

        String utUsername = null;
        String utPassword = null;
        String x509TokenAlias = null;
        String x509TokenPassword = null;

        // Names match case-insensitively, and a NotModifiedAttException leaves the variable as it
        // was.
        for (int i = 0; i < newAttributes.length; i++) {
            if (newAttributes[i].equalsIgnoreCase("USERNAMETOKEN_USERNAME")) {
                try {
                    utUsername = ((String) delta.getNewValue(newAttributes[i]));
                } catch (NotModifiedAttException natex) {
                }
            }

            if (newAttributes[i].equalsIgnoreCase("USERNAMETOKEN_PASSWORD")) {
                try {
                    utPassword = ((String) delta.getNewValue(newAttributes[i]));
                } catch (NotModifiedAttException natex) {
                }
            }

            if (newAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS")) {
                try {
                    x509TokenAlias = ((String) delta.getNewValue(newAttributes[i]));
                } catch (NotModifiedAttException natex) {
                }
            }

            if (newAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD")) {
                try {
                    x509TokenPassword = ((String) delta.getNewValue(newAttributes[i]));
                } catch (NotModifiedAttException natex) {
                }
            }
        }

        // Runs after the new-attribute pass, so a name listed in both arrays ends with the value
        // read here.
        for (int i = 0; i < modifiedAttributes.length; i++) {
            if (modifiedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_USERNAME")) {
                try {
                    utUsername = ((String) delta.getNewValue(modifiedAttributes[i]));
                } catch (NotModifiedAttException natex) {
                }
            }

            if (modifiedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_PASSWORD")) {
                try {
                    utPassword = ((String) delta.getNewValue(modifiedAttributes[i]));
                } catch (NotModifiedAttException natex) {
                }
            }

           if (modifiedAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS")) {
                try {
                    x509TokenAlias = ((String) delta.getNewValue(modifiedAttributes[i]));
                } catch (NotModifiedAttException natex) {
                }
            }

            if (modifiedAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD")) {
                try {
                    x509TokenPassword = ((String) delta.getNewValue(modifiedAttributes[i]));
                } catch (NotModifiedAttException natex) {
                }
            }
        }

        // Runs last, so a name listed as deleted ends as null whatever the earlier passes read.
        for (int i = 0; i < deletedAttributes.length; i++) {
            if (deletedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_USERNAME")) {
                utUsername = null;
            }

            if (deletedAttributes[i].equalsIgnoreCase("USERNAMETOKEN_PASSWORD")) {
                utPassword = null;
            }

            if (deletedAttributes[i].equalsIgnoreCase("X509TOKEN_ALIAS")) {
                x509TokenAlias = null;
            }

            if (deletedAttributes[i].equalsIgnoreCase("X509TOKEN_PASSWORD")) {
                x509TokenPassword = null;
            }
        }

        BrokerComponent.getComponentContext().logMessage("Reloading broker default certificate", 3);

        // The Config fields are set only if resetDefaultCertificate returns normally. If it
        // throws, the message is logged at level 2 and the previous username and password stay in
        // Config.
        try {
            m_store.resetDefaultCertificate(x509TokenAlias, x509TokenPassword);
            Config.WS_SECURITY_UT_USER = utUsername;
            Config.WS_SECURITY_UT_PASSWORD = utPassword;
        } catch (Exception e) {
            BrokerComponent.getComponentContext().logMessage(e.getMessage(), 2);
        }

    }

}
