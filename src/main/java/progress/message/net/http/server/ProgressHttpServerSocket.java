/*
 * Adapts an embedded SonicHttpServer to the ProgressServerSocket interface. Construction creates
 * and starts the server. accept then takes sockets from the server's connection queue and wraps
 * each as a ProgressHttpSocket. close stops the server and queues an EOFSocket marker, so a thread
 * waiting in accept throws an IOException.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.util.Properties;

import progress.message.broker.Config;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.http.client.ProgressHttpSocket;
import progress.message.net.http.server.tunnel.HttpConnectionSocket;

class ProgressHttpServerSocket extends ProgressServerSocket
{
    private SonicHttpServer server = null;

    ProgressHttpServerSocket (Principal p, int port, int backlog, ProgressInetAddress bindAddr)
        throws IOException
    {
       this(p, port, 0, bindAddr, null);
    }

    ProgressHttpServerSocket (Principal p, int port, int backlog, ProgressInetAddress bindAddr,
                              Properties properties)
        throws IOException
    {
       if (Config.DS_DEBUG) {
           System.out.println("ProgressHttpServerSocket.ctor: properties = " + properties);
       }
       try
       {
            server = new SonicHttpServer(bindAddr, port, properties);
            server.start();
       }
       catch(Exception e)
       {
            // Any startup failure becomes an IOException that copies only the original stack
            // trace.
            IOException ioe = new IOException();

            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
       }
    }

    /**
     * Marker socket with no handler and port -1; accept recognizes it only by its type.
     */
    private final class EOFSocket extends HttpConnectionSocket
    {
        EOFSocket()
        {
            super(null, -1);
        }
    }

    public final ProgressSocket accept () throws IOException
    {
        Socket s = server.acceptHttpConnection();

        if(s instanceof EOFSocket)
        {
            throw new IOException("Socket instance of " + EOFSocket.class.getName());
        }
        return new ProgressHttpSocket(s);
    }

    public final void close () throws IOException
    {
         try
         {
            if(server != null)
            {
                server.stop();
                // Queued after stop so that a thread waiting for a connection receives the marker.
                server.addHttpConnection(new EOFSocket());
            }
         }
         catch(InterruptedException ie)
         {
         }
    }
}
