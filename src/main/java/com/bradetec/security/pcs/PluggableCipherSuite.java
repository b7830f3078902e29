/*
 * Hands out one cached suite: getInstance validates the transformation and digest algorithm,
 * compares each non-null argument with the fields of the cached instance, discards it on any
 * mismatch, and builds a replacement through the private constructor. The method is static and
 * synchronized, so the check, the replacement and the assignment happen together for each call.
 * The instance it returns is also stored in s_cipherSuite.
 */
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
        // All settings go unchanged to the superclass, whose fields getInstance later reads to
        // decide whether the cached instance can be reused.
        super(cipherProviderName,
              cipherProviderVersion,
              transformation,
              secretKeyLength,
              digestProviderName,
              digestProviderVersion,
              digestAlgorithm);
    }

    static final synchronized PluggableCipherSuite getInstance(String cipherProviderName,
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
        PluggableCipherSuite cs = s_pluggableCipherSuite;
        // A null name or version counts as no preference and never forces a rebuild, and names are
        // compared ignoring case. Example: with a cached "AES/CBC/PKCS5Padding" at 128 bits, a
        // call with "aes/cbc/pkcs5padding", 128 and null providers reuses it, while the same call
        // with 256 builds a new one.
        if (cs != null  &&
            ((cipherProviderName != null  &&  !cipherProviderName.equalsIgnoreCase(cs.m_cipherProviderName)) ||
            (cipherProviderVersion != null  &&  !cipherProviderVersion.equalsIgnoreCase(cs.m_cipherProviderVersion)) ||
            (transformation != null  &&  !transformation.equalsIgnoreCase(cs.m_cipherTransformation))  ||
            secretKeyLength != cs.m_secretKeyLength  ||
            (digestProviderName != null  &&  !digestProviderName.equalsIgnoreCase(cs.m_digestProviderName)) ||
            (digestProviderVersion != null  &&  !digestProviderVersion.equalsIgnoreCase(cs.m_digestProviderVersion)) ||
            (digestAlgorithm != null  &&  !digestAlgorithm.equalsIgnoreCase(cs.m_digestAlgorithm)))) {
            // Clearing first means that if the constructor below throws, no cached instance
            // remains and s_cipherSuite is left as it was.
            s_pluggableCipherSuite = null;
        }
        if (s_pluggableCipherSuite == null) {
            s_pluggableCipherSuite = new PluggableCipherSuite(cipherProviderName,
                                                             cipherProviderVersion,
                                                             transformation,
                                                             secretKeyLength,
                                                             digestProviderName,
                                                             digestProviderVersion,
                                                             digestAlgorithm);
        }
        // This runs on reuse as well as after a rebuild, so s_cipherSuite always refers to the
        // instance returned.
        s_cipherSuite = s_pluggableCipherSuite;
        return s_pluggableCipherSuite;
    }
}
