// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl;

import java.io.IOException;

/** An SSL failure: bad settings, or a handshake or record error. */
public class SSLException extends IOException
{
    public SSLException(String message)
    {
        super(message);
    }
}
