package progress.message.net.http.client;

import java.net.Socket;

import progress.message.net.ProgressSocket;

/**
 * A connection tunnelled through HTTP: the socket is the tunnel's end (the client's
 * HttpClientSocket, or a connection the broker's HTTP server accepted).
 */
public class ProgressHttpSocket extends ProgressSocket
{
    public ProgressHttpSocket(Socket tunnel)
    {
        // The tunnel is held as the wrapped socket; nothing else is set up here.
        m_impl = tunnel;
    }
}
