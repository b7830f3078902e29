package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.PolicyEngineData;

/**
 * Per-message override of an X509Token: the key store alias and private key password of the
 * signing key.
 */
public class KeyStoreEntry extends PolicyEngineData {

    /**
     * Both start null and are set independently; nothing here checks that the alias exists in a
     * key store.
     */
    private String alias = null;
    private String privateKeyPassword = null;

    public KeyStoreEntry() {
        super();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public void setPrivateKeyPassword(String privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
    }
}
