package com.bradetec.security.pcs;

/**
 * Keeps one shared suite and rebuilds it only when a requested setting differs from the current
 * one.
 */
public class PluggableCipherSuite extends AbstractCipherSuite {
    private static PluggableCipherSuite s_pluggableCipherSuite = null;

    /**
     * This is the constructor for PluggableCipherSuite.
     * @param cipherProviderName
     * @param cipherProviderVersion
     * @param transformation
     * @param secretKeyLength
     * @param digestProviderName
     * @param digestProviderVersion
     * @param digestAlgorithm
     * @exception EInvalidCipherSuiteException
     **/
    private PluggableCipherSuite (String cipherProviderName,
                                 String cipherProviderVersion,
                                 String transformation,
                                 int secretKeyLength,
                                 String digestProviderName,
                                 String digestProviderVersion,
                                 String digestAlgorithm) throws EInvalidCipherSuiteException {
        super(cipherProviderName,
              cipherProviderVersion,
              transformation,
              secretKeyLength,
              digestProviderName,
              digestProviderVersion,
              digestAlgorithm);
    }

    static final PluggableCipherSuite getInstance(String cipherProviderName,
                                                 String cipherProviderVersion,
                                                 String transformation,
                                                 int secretKeyLength,
                                                 String digestProviderName,
                                                 String digestProviderVersion,
                                                 String digestAlgorithm) throws EInvalidCipherSuiteException {
        // Only the transformation and digest algorithm are required; provider names and versions
        // may be null.
        if (transformation == null  ||  transformation.trim().length() == 0  ||
            /* cipherProviderName null ok */  digestAlgorithm == null  ||  digestAlgorithm.trim().length() == 0) {

            throw new EInvalidCipherSuiteException("Invalid transformation or digest");
        }
        // Drop the cached instance when any requested setting differs from the current one
        if ((cipherProviderName != null  &&  !cipherProviderName.equalsIgnoreCase(m_cipherProviderName)) ||
            (cipherProviderVersion != null  &&  !cipherProviderVersion.equalsIgnoreCase(m_cipherProviderVersion)) ||
            (transformation != null  &&  !transformation.equalsIgnoreCase(m_cipherTransformation))  ||
            secretKeyLength != m_secretKeyLength  ||
            (digestProviderName != null  &&  !digestProviderName.equalsIgnoreCase(m_digestProviderName)) ||
            (digestProviderVersion != null  &&  !digestProviderVersion.equalsIgnoreCase(m_digestProviderVersion)) ||
            (digestAlgorithm != null  &&  !digestAlgorithm.equalsIgnoreCase(m_digestAlgorithm))) {
            s_pluggableCipherSuite = null;
        }
        // Access to the shared instance is not synchronized, so concurrent callers with different
        // settings may each build their own.
        if (s_pluggableCipherSuite == null) {
            s_pluggableCipherSuite = new PluggableCipherSuite(cipherProviderName,
                                                             cipherProviderVersion,
                                                             transformation,
                                                             secretKeyLength,
                                                             digestProviderName,
                                                             digestProviderVersion,
                                                             digestAlgorithm);
        }
        return s_pluggableCipherSuite;
    }
}
