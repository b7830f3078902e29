// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.spi.db;

public class DatabaseException extends Exception
{
    public DatabaseException(String message)
    {
        super(message);
    }
}
