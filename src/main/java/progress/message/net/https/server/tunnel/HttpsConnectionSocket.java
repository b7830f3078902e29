package progress.message.net.https.server.tunnel;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Principal;

import org.mortbay.http.HttpResponse;

import progress.message.net.ProgressInetAddress;
import progress.message.net.http.server.tunnel.HttpConnectionSocket;
import progress.message.net.https.IHttpsSocket;
import progress.message.net.https.server.SonicHttpsServer;
import progress.message.security.cert.X509Certificate;

/**
 * HttpsConnectionSocket is a connection between an HttpsServer and a client for
 * HTTPS tunneling.
 */
public class HttpsConnectionSocket extends HttpConnectionSocket implements IHttpsSocket
{
    /**
     * Popular utility to send arbitrary response code and body.
     */
    public static void sendReplyCode(HttpResponse r, int replyCode)
    {
        sendReplyCode(r, replyCode, -1);
    }

    public static void sendReplyCode(HttpResponse r, int replyCode, int cid)
    {
        try
        {
            //ensure nonzero length "body"
            r.setIntField("Content-Length", 1);
            r.setStatus(replyCode);
            r.commit();

            byte buf[] = new byte[1];
            r.getOutputStream().write(buf);
            r.getOutputStream().flush();
            // Committed a second time after writing so the body byte is pushed out as part of the
            // response.
            r.commit();
        }
        catch (Exception e)
        {
            if (SonicHttpsServer.getDebug())
            {
                System.out.println("HTTPS Connection " + cid
                    + ": error writing response " + replyCode);
                e.printStackTrace();
            }
        }
    }

    /**
     * Cached client's SSL certificate
     */
    private X509Certificate m_clientCert = null;

    /**
     * Cached client's X500 Subject DN
     * (DistingushingName (DN))
     */
    private String m_clientDN = null;
    /**
     * Overrides the superclass write size for every HTTPS tunnel connection.
     */
    private static int HTTPS_DEFAULT_WRITE_SIZE = 20000;
    
    public HttpsConnectionSocket(ProgressInetAddress address, int sequenceId, X509Certificate peerCert)
    {
        super(address, sequenceId);
        setMaxWriteSize(HTTPS_DEFAULT_WRITE_SIZE);
        m_clientCert = peerCert;
        // With no peer certificate the DN stays null, and isClient then accepts any client.
        if (peerCert != null)
        {
            Object subjectDN = peerCert.getSubjectDN();
            if (subjectDN instanceof Principal)
            {
                m_clientDN = ((Principal) subjectDN).getName();
            }
            else if (subjectDN instanceof String)
            {
                m_clientDN = (String) subjectDN;
            }
        }
    }// constructor
   
    public X509Certificate getPeerCertificate()
    {
        return m_clientCert;
    }
    
    public X509Certificate[] getPeerCertificateChain()
    {
    	// Always a one-element array holding the cached certificate, which may be null.
    	X509Certificate[] chain = {m_clientCert};
    	return chain;
    }  

    /**
     * If m_clientCert is null, any client can connect, otherwise match the
     * cached DN of the client.
     *
     * @return true if the client "matches" and the client could acceptably be
     *         using the socket.
     */
    public boolean isClient(X509Certificate clientCert)
    {

        // Only a connection created with a peer certificate restricts which clients may use it.
        if (m_clientCert != null)
        {
            // Compare DNs.
            String dn = null;
            Object dnObj = clientCert.getSubjectDN();

            if (dnObj instanceof Principal)
            {
                dn = ((Principal) dnObj).getName();
            }
            else if (dnObj instanceof String)
            {
                dn = (String) dnObj;
            }

            // DNs are compared ignoring case. If the subject DN is neither a Principal nor a
            // String, dn stays null and this throws NullPointerException.
            return dn.equalsIgnoreCase(m_clientDN);

        }// if m_clientCert...

        // If no m_clientCert, any client is OK.
        return true;
    }// isClient

    /**
     * overrides HttpConnectionSocket.
     * Closes the client side and writes -1 as the "body" to indicate an error.
     */
    @Override
    public void handleError(HttpResponse r, boolean bBadRequest, int mid)
        throws IOException
    {
        // The client side is closed before the error reply is written.
        this.clientClose();
        // The body is exactly the 4 bytes of -1, so the client reads 0xFF 0xFF 0xFF 0xFF.
        r.setIntField("Content-Length", 4);
        r.setStatus(200);
        r.commit();

        // Indicate error
        int finalResult = -1;
        OutputStream clientOutputStream = r.getOutputStream();
        clientOutputStream
            .write((byte) ((finalResult >>> 24) & 0xFF)); // big-endian
        clientOutputStream.write((byte) ((finalResult >>> 16) & 0xFF));
        clientOutputStream.write((byte) ((finalResult >>> 8) & 0xFF));
        clientOutputStream.write((byte) ((finalResult >>> 0) & 0xFF));

        clientOutputStream.flush();
        r.commit();
    }

    /**
     * overrides HttpConnectionSocket.
     * Writes the response header for a client read, followed by the content
     * length as a 4 byte big-endian int.
     * 
     * @throws IOException
     */

    @Override
    protected void prepareClientReadResponseHeader(HttpResponse r, int replyCode, int mid, int contentLength)
            throws IOException 
    {
        // HttpResponse processing
        r.setIntField(READ_SEQ_NUM, mid);
        r.setStatus(replyCode);
        // The 4-byte length prefix is counted in Content-Length; 100 bytes of data give
        // Content-Length 104 with prefix 0x00 0x00 0x00 0x64. Content is written by the caller
        // after this header, and no flush happens here.
        r.setIntField("Content-Length", contentLength + 4);
        r.commit();

        // Indicate success
        OutputStream clientOutputStream = r.getOutputStream();
        clientOutputStream
            .write((byte) ((contentLength >>> 24) & 0xFF)); // unsigned big-endian int.
        clientOutputStream.write((byte) ((contentLength >>> 16) & 0xFF));
        clientOutputStream.write((byte) ((contentLength >>> 8) & 0xFF));
        clientOutputStream.write((byte) ((contentLength >>> 0) & 0xFF));		
	}
	
    
    @Override
    protected void sendNoDataResponse(HttpResponse r) throws IOException
    {
    	    	
        // Content-Length is zero
        int contentLength = 0;
        
        // The body is just the 4-byte prefix with value 0, which tells the client there is no
        // data.
        r.setIntField("Content-Length", 4);
        r.setStatus(200);
        r.commit();

        // Indicate no data
        OutputStream clientOutputStream = r.getOutputStream();
        clientOutputStream
            .write((byte) ((contentLength >>> 24) & 0xFF)); // big-endian
        clientOutputStream.write((byte) ((contentLength >>> 16) & 0xFF));
        clientOutputStream.write((byte) ((contentLength >>> 8) & 0xFF));
        clientOutputStream.write((byte) ((contentLength >>> 0) & 0xFF));

        clientOutputStream.flush();
        
        r.commit();
      	
    }	

}// HttpsConnectionSocket
