/*
 * Wraps an outgoing server response so the Mgram2Http parent can fill it from a message. Header
 * writes go through setProperty, which sends two pseudo-headers to the status line and replaces
 * other headers instead of appending to them. Content responses run the parent's steps in a fixed
 * order: copy properties, set the content type, load the content, then stream it to the response
 * output.
 */
package com.bradetec.net.http;

import java.io.OutputStream;

import org.mortbay.http.HttpResponse;

import progress.message.msg.IMgram;

/**
 * Class to wrap an HttpResponse and give it the common methods of the Mgram2Http parent
 *
 */
public class HttpInResponse extends Mgram2Http {
    protected HttpResponse m_res = null;


    public HttpInResponse(HttpResponse res) {
        m_res = res;
    }

    public HttpResponse getResponse() {
        return m_res;
    }

    /**
     * X-HTTP-ResponseCode and X-HTTP-ResponseMessage, matched ignoring case, set the status code
     * and reason instead of becoming headers. A non-numeric code throws NumberFormatException from
     * parseInt.
     */
    public void setProperty(String key, String value) {
        if (key.equalsIgnoreCase("X-HTTP-ResponseCode")) {
            setUserResponseCode(Integer.parseInt(value));
            return;
        }

        if (key.equalsIgnoreCase("X-HTTP-ResponseMessage")) {
            setUserResponseMessage(value);
            return;
        }

        // Removing before adding keeps one value per header. Failures from either call, including
        // IllegalStateException, are swallowed, so a header that cannot be set is dropped without
        // notice.
        try {
            m_res.removeField(key);
        } catch (IllegalStateException e1) {
        } catch (Exception e) {}

        try {
            m_res.addField(key, value);
        } catch (IllegalStateException e2) {
        } catch (Exception e1) {}
    }

    public void setProperty(String key, boolean value) {
        setProperty(key, String.valueOf(value));
    }
    public void setProperty(String key, long value) {
        setProperty(key, Long.toString(value));
    }
    public void setProperty(String key, int value) {
        setProperty(key, Integer.toString(value));
    }

    public void setCode(int code) {
        m_res.setStatus(code);
    }
    public void setReason(String message) {
        m_res.setReason(message);
    }

    public void createResponse(int code) {
        createResponse(code, null);
    }

    /**
     * A null message keeps whatever reason the response already has; only the code is set every
     * time.
     */
    protected void createResponseInternal(int code, String message) {
        if (message != null) {
            setReason(message);
        }
        setCode(code);

    }

    public void createResponse(int code, String message) {
        createResponseInternal(code,message);
        return;
    }

    public void create501NotSupportedResponse(String message) {
        createResponse(HttpResponse.__501_Not_Implemented, message);
    }

    public void create500InternalErrorResponse(String message) {
        createResponse(HttpResponse.__500_Internal_Server_Error, message);
    }

    public void create404FileNotFoundResponse(String message) {
        createResponseInternal(HttpResponse.__404_Not_Found, message);
    }

    public void create413MessageTooLargeResponse() {
        createResponse(HttpResponse.__413_Request_Entity_Too_Large,
                       "Message size larger than configured limit (max message size).");
    }

    /**
     * Uses ISO-8859-1 as the request encoding for the content.
     */
    public void createContentResponse(IMgram mgram)
            throws MessageHandlingException, Exception
    {
        createEncodedContentResponse(mgram, "ISO-8859-1");
    }

    /**
     * Properties, content type and content are all loaded into the parent before the stream write,
     * which comes last.
     */
    public void createEncodedContentResponse(IMgram mgram, String reqEncoding)
            throws MessageHandlingException, Exception
    {
        handleCopyAllProperties(mgram);
        handleEncodedContentType(mgram, reqEncoding);
        handleContent(mgram);
        contentToStream(getOutputStream());
    }

    public void createByteArrayContentResponse(byte[] data)
            throws Exception
    {
        createByteArrayContentResponse(data, "ISO-8859-1");
    }

    /**
     * A null array only sets a zero content length and writes nothing. Otherwise type, content and
     * length are set before the bytes are streamed.
     */
    public void createByteArrayContentResponse(byte[] data, String contentType)
            throws Exception
    {
        if (data == null) {
            setContentLength(0);
            return;
        }

        setContentType(contentType);
        setContent(data, 0, data.length);
        setContentLength(data.length);
        contentToStream(getOutputStream());
    }

    public OutputStream getOutputStream() {
        return m_res.getOutputStream();
    }

    private void setUserResponseCode(int responseCode) {
        setCode(responseCode);
    }

    private void setUserResponseMessage(String responseMessage) {
        setReason(responseMessage);
    }


}
