package progress.message.net.http;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;

/**
 * Makes the listening sockets of the broker's HTTP acceptors.
 */
public interface IHttpServerSocketFactory
{
    /**
     * Opens the listening socket of an HTTP acceptor on port, with the given backlog and bind
     * address.
     */
    ProgressServerSocket createProgressServerSocket(Principal p, int port, int backlog, ProgressInetAddress bindAddress)
        throws IOException;

    /**
     * Like the form above, with the acceptor's properties as well.
     */
    ProgressServerSocket createProgressServerSocket(Principal p, int port, int backlog, ProgressInetAddress bindAddress,
                                                    Properties props)
        throws IOException;
}
