/*
 * Processes one HTTP request; instances come from HttpXProtocolHandlerFactory.createHandler and
 * are run by HttpConnectionHandler.handle.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

public interface IHttpRequestHandler
{
    public void handle(
              HttpRequest req,
              HttpResponse resp,
              SonicHttpServer server,
              Socket socket) throws IOException;
}
