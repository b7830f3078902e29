package com.bradetec.security.ssl;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the cipher suite names of the earlier SSL toolkit (the names of its cipher classes, such
 * as RSA_With_RC4_SHA) to the standard names JSSE uses.
 */
public final class CipherSuiteUtil
{
    /**
     * Keys are stored upper-cased, and lookups trim and upper-case the name, so "
     * rsa_with_rc4_sha" finds SSL_RSA_WITH_RC4_128_SHA.
     */
    private static final Map RSA_TO_JSSE = new HashMap();

    static
    {
        // Toolkit RC4 names map to the 128-bit JSSE suites. AES suites carry the TLS_ prefix and
        // the older ones SSL_, as in the JSSE standard names.
        String[][] names = {
            { "RSA_With_Null_MD5", "SSL_RSA_WITH_NULL_MD5" },
            { "RSA_With_Null_SHA", "SSL_RSA_WITH_NULL_SHA" },
            { "RSA_Export_With_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_RC4_40_MD5" },
            { "RSA_With_RC4_MD5", "SSL_RSA_WITH_RC4_128_MD5" },
            { "RSA_With_RC4_SHA", "SSL_RSA_WITH_RC4_128_SHA" },
            { "RSA_Export_With_DES_40_CBC_SHA", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA" },
            { "RSA_With_DES_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA" },
            { "RSA_With_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA" },
            { "RSA_With_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA" },
            { "RSA_With_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA" },
            { "DHE_RSA_Export_With_DES_40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA" },
            { "DHE_RSA_With_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA" },
            { "DHE_RSA_With_3DES_EDE_CBC_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA" },
            { "DHE_RSA_With_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA" },
            { "DHE_RSA_With_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA" },
            { "DHE_DSS_With_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA" },
            { "DHE_DSS_With_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA" },
            { "DHE_DSS_With_AES_256_CBC_SHA", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA" } };
        for (int i = 0; i < names.length; i++)
            RSA_TO_JSSE.put(names[i][0].toUpperCase(), names[i][1]);
    }

    private CipherSuiteUtil()
    {
    }

    /**
     * The JSSE name of a toolkit cipher suite name (case ignored), or null when there is none,
     * for instance for a name that is already a JSSE name.
     */
    public static String getJSSECipherSuiteFromRSA(String rsaName)
    {
        // An unknown name gives null rather than an exception, so callers can fall back to using
        // the name as given.
        return rsaName == null ? null : (String) RSA_TO_JSSE.get(rsaName.trim().toUpperCase());
    }
}
