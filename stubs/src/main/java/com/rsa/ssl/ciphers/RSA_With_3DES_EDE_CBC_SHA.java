// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl.ciphers;

import com.rsa.ssl.CipherSuite;

/** The toolkit's cipher suite of this name, loaded by name from the configured list. */
public class RSA_With_3DES_EDE_CBC_SHA extends CipherSuite
{
    public RSA_With_3DES_EDE_CBC_SHA()
    {
        super("RSA_With_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
    }
}
