// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.pkcs7;

public class PKCS7Exception extends Exception
{
    public PKCS7Exception(String message)
    {
        super(message);
    }
}
