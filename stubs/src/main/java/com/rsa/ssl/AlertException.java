// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl;

/** An SSL alert: the peer or its certificate was refused. */
public class AlertException extends SSLException
{
    public AlertException(String message)
    {
        super(message);
    }
}
