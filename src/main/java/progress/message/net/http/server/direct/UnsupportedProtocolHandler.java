/*
 * Answers every request it is handed with an HTTP error response and then marks the request
 * handled. The status code defaults to 501 and can be replaced through the HTTP_ERROR_CODE entry
 * of the Properties passed to the constructor. The message text is looked up by key through
 * prAccessor. UnsupportedProtocolHandlerFactory builds a new instance from its own properties.
 */
package progress.message.net.http.server.direct;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;

public class UnsupportedProtocolHandler implements IHttpRequestHandler
{
    //----------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------
    public static int DEFAULT_HTTP_ERROR_CODE = 501;

    //----------------------------------------------------------------------
    // Properties that configure this particular URL mapping.
    //----------------------------------------------------------------------
    public int m_errorCode = DEFAULT_HTTP_ERROR_CODE;

    //----------------------------------------------------------------------
    // Private variables
    //----------------------------------------------------------------------
    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    static {
      SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
    }


    //----------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------

    public UnsupportedProtocolHandler()
    {
       m_errorCode = DEFAULT_HTTP_ERROR_CODE;
    }

    public UnsupportedProtocolHandler(Properties props)
    {
      super();

      // Set the default before reading props, so a null props or a missing key leaves the code at
      // 501.
      m_errorCode = DEFAULT_HTTP_ERROR_CODE;
      if (props != null)
      {
        String code = props.getProperty("HTTP_ERROR_CODE");
        // Integer.parseInt throws NumberFormatException on a non-numeric value, so a bad setting
        // fails construction; for example, "404" makes handle send 404.
        if (code != null)
          m_errorCode = Integer.parseInt(code);
      }
    }

    public void handle (HttpRequest req, HttpResponse resp, SonicHttpServer server, Socket socket)
    throws IOException
    {
      //----------------------------------------------------------------------
      // 1) Generate an error response.
      //----------------------------------------------------------------------
      String msg = prAccessor.getString("HTTP_X_PROTOCOL_NOT_SUPPORTED");
      // If the resource bundle cannot be loaded or the key is missing, prAccessor returns the key
      // itself, so the body then reads HTTP_X_PROTOCOL_NOT_SUPPORTED.
      resp.sendError( m_errorCode, msg);
      // Flagging the request as handled tells the Jetty server not to offer it to further handlers
      // after the error is sent.
      req.setHandled(true);
    }
}
