package com.bradetec.security.cert;

/**
 * The broker's own trust store (BROKER_TRUSTSTORE), used where no per-service trust store is
 * configured.
 */
public class BrokerTrustStore extends TrustStore
{
    /**
     * Created lazily under the class lock, so all callers share one store.
     */
    private static BrokerTrustStore s_trustStore = null;

    /**
     * Returns the singleton; only the type of the first call is used.
     * @param type  the keystore type
     */
    public static synchronized BrokerTrustStore getInstance(String type)
    {
        if (s_trustStore == null)
            s_trustStore = new BrokerTrustStore(type);
        return s_trustStore;
    }

    /**
     * The constructor is private, so getInstance is the only way to obtain the store.
     */
    private BrokerTrustStore(String type)
    {
        super(type);
    }
}
