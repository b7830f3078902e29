package com.bradetec.net.http.ws;

import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.ws.axis.DebugObjects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.soap.SOAPConstants;

import progress.message.msg.IMgram;

/**
 * The pivot of the outbound web-service chain: posts the request message of the context to the
 * message's URL through the outbound handler's connection (proxy and timeouts included), records
 * the status in the request's HttpLock and makes a SOAP reply the context's response message.
 * Transport failures are thrown as an AxisFault whose cause is the IOException.
 */
public class HTTPSender extends BasicHandler
{
    public void invoke(MessageContext mc) throws AxisFault
    {
        // The handler and the message must be in the context. A missing one fails with a
        // NullPointerException, which the catch below turns into an AxisFault.
        HttpOutboundHandler handler = (HttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        IMgram mgram = (IMgram) mc.getProperty("progress.message.msg.IMgram");
        HttpLock lock = (HttpLock) mc.getProperty("com.bradetec.net.http.HttpLock");
        Hashtable properties = (Hashtable) mc.getProperty("HTTP_OUT_REQUEST_PROPERTIES");

        HttpURLConnection conn = null;
        try
        {
            URLConnection uc = handler.openConnection(mgram);
            if (!(uc instanceof HttpURLConnection))
                throw new IOException("Not an HTTP URL: " + uc.getURL());
            conn = (HttpURLConnection) uc;
            int timeout = handler.getHttpRequestTimeout(mgram);
            // Zero or less leaves the connection's defaults. A positive value bounds both the
            // connect and each read separately.
            if (timeout > 0)
            {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            if (properties != null)
            {
                for (Enumeration e = properties.keys(); e.hasMoreElements(); )
                {
                    Object key = e.nextElement();
                    Object value = properties.get(key);
                    // Non-String keys and null values are skipped. The Content-Type and SOAPAction
                    // set below replace any property of the same name.
                    if (key instanceof String && value != null)
                        conn.setRequestProperty((String) key, value.toString());
                }
            }

            Message request = mc.getRequestMessage();
            SOAPConstants sc = mc.getSOAPConstants();
            conn.setRequestProperty("Content-Type", request.getContentType(sc));
            String action = mc.getSOAPActionURI();
            // SOAPAction is sent only for SOAP 1.1, and always quoted: urn:op becomes "urn:op".
            // The constants are compared by identity.
            if (action != null && sc == SOAPConstants.SOAP11_CONSTANTS)
                conn.setRequestProperty("SOAPAction", action.startsWith("\"") ? action : "\"" + action + "\"");

            // The body is buffered so its exact length is known. Fixed-length streaming then sends
            // a Content-Length header and no chunks.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            request.writeTo(body);
            byte[] bytes = body.toByteArray();
            conn.setFixedLengthStreamingMode(bytes.length);

            if (DebugObjects.getHandlerDebug().getDebug())
                DebugObjects.getHandlerDebug().debug("HTTPSender: POST " + conn.getURL() + ", " + bytes.length + " bytes");

            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();

            // An HTTP error status does not throw here. It is recorded in the lock and handled
            // below.
            int code = conn.getResponseCode();
            if (lock != null)
            {
                lock.setError(code);
                lock.setMessage(conn.getResponseMessage());
            }

            // For 4xx and 5xx the body is on the error stream, which is null when the server sent
            // none; getInputStream would throw for these codes.
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            byte[] reply = (is == null) ? new byte[0] : is.readAllBytes();
            if (is != null)
                is.close();

            String replyType = conn.getContentType();
            // Any non-empty XML reply becomes the response, including a SOAP fault sent with 500.
            // Only an empty or non-XML error reply throws. A non-XML success reply leaves no
            // response set.
            if (reply.length > 0 && replyType != null && replyType.toLowerCase().indexOf("xml") >= 0)
            {
                Message response = new Message(reply, false, replyType, null);
                mc.setResponseMessage(response);
            }
            else if (code >= 400)
            {
                throw new AxisFault("HTTP " + code + " " + conn.getResponseMessage());
            }
        }
        catch (AxisFault af)
        {
            // The fault is also kept in the context, so it can be read there after the chain has
            // returned.
            mc.setProperty("COM_SONIC_WS_AXISFAULT", af);
            throw af;
        }
        catch (Exception e)
        {
            AxisFault af = new AxisFault(e.getMessage(), e);
            mc.setProperty("COM_SONIC_WS_AXISFAULT", af);
            throw af;
        }
        finally
        {
            // This runs on failure too. disconnect may close the socket instead of keeping it for
            // reuse.
            if (conn != null)
                conn.disconnect();
        }
    }
}
