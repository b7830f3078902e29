// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Listens for SSL clients; accept gives an SSLSocket whose handshake runs on first use. */
public class SSLServerSocket extends ServerSocket
{
    private final SSLParams m_params;

    public SSLServerSocket(int port, int backlog, InetAddress bindAddr, SSLParams params) throws IOException
    {
        super(port, backlog, bindAddr);
        m_params = params;
        params.createContext();
    }

    public Socket accept() throws IOException
    {
        Socket plain = super.accept();
        try
        {
            return new SSLSocket(plain, m_params, true);
        }
        catch (IOException e)
        {
            plain.close();
            throw e;
        }
    }
}
