package com.bradetec.net.http.jms;

import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpRoutingInfo;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.direct.DirectHttpOutResponse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;

/**
 * Outbound handler of HTTP-for-JMS routes: pushes each message as a "push-msg" request with
 * X-JMS-* headers and a unique id; when the receiver asks for a confirmation (X-JMS-Confirm), it
 * sends a "confirm-push" request naming that id.
 */
public class JmsHttpOutboundHandler extends HttpOutboundHandler
{
    public JmsHttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config)
        throws ConfigurationException, HttpServiceException
    {
        super(connectInfo, config);
    }

    /**
     * Every message goes out as a JMS request, whatever the mgram holds.
     */
    protected HttpOutRequest getHttpOutRequest(IMgram mgram)
    {
        return new JmsHttpOutRequest();
    }

    /**
     * The reply is read as in the direct protocol.
     */
    protected HttpOutResponse getHttpOutResponse(IMgram mgram)
    {
        return new DirectHttpOutResponse();
    }

    protected void handleResponse(HttpLock lock, IMgram mgram, URLConnection connection,
                                  HttpOutResponse response)
    {
        // Without a connection nothing was exchanged, so there is nothing to confirm.
        if (connection == null)
            return;
        // The error type is read as an HTTP status here; only a 2xx answer leads to a
        // confirmation.
        int code = lock.getErrorType();
        if (code < 200 || code >= 300)
            return;
        // Confirms only when the receiver answers with X-JMS-Confirm set to "true", in any case.
        if (!"true".equalsIgnoreCase(connection.getHeaderField("X-JMS-Confirm")))
            return;
        // Without the id the confirm request cannot name the pushed message.
        String ref = connection.getHeaderField("X-JMS-SonicMQ_ReferenceUniqueID");
        if (ref == null)
            return;

        URLConnection confirm = null;
        try
        {
            JmsHttpOutRequest request = new JmsHttpOutRequest();
            // A non-numeric id throws NumberFormatException, which is caught below, so no confirm
            // is sent.
            request.buildConfirmRequest(Long.parseLong(ref.trim()));
            HttpRoutingInfo routingInfo = getHttpRoutingInfo();
            String user = routingInfo.getUsername();
            // "AUTHENTICATED" means no credentials are added; otherwise they go both as X-JMS
            // headers and as HTTP authorization, with a null password sent as empty.
            if (user != null && !user.equals("AUTHENTICATED"))
            {
                String password = routingInfo.getPassword() == null ? "" : routingInfo.getPassword();
                request.setProperty("X-JMS-User", user);
                request.setProperty("X-JMS-Password", password);
                request.setAuthorization(user, password);
            }

            // The confirm goes to the same URL that answered the push.
            confirm = openConnection(connection.getURL().toString());
            Hashtable props = request.getProperties();
            for (Enumeration e = props.keys(); e.hasMoreElements(); )
            {
                String key = (String) e.nextElement();
                confirm.setRequestProperty(key, (String) props.get(key));
            }
            // The body is empty; reading the response code makes the exchange complete before the
            // connection is released.
            confirm.setDoOutput(true);
            OutputStream out = confirm.getOutputStream();
            out.close();
            if (confirm instanceof HttpURLConnection)
                ((HttpURLConnection) confirm).getResponseCode();
        }
        catch (Exception e)
        {
            // The message was delivered; only the receiver's record of its id stays.
            HttpConstants.DEBUG(e, 0);
        }
        finally
        {
            // Runs on every path, including when openConnection failed and confirm is still null.
            disconnect(confirm);
        }
    }
}
