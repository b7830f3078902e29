package com.bradetec.blackbird.http.impl.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import com.bradetec.blackbird.evs.nio.nwlink.util.SelectableNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPClient;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;
import com.bradetec.blackbird.http.server.IHTTPServerResponse;

import progress.message.net.ProgressInetAddress;
import progress.message.net.evs.EVSNetworkLinkConfig;

/** The NIO HTTP server answering the NIO HTTP client, with a Basic authentication round. */
class HTTPServerTest {
    final SelectableNetworkLinkResult r = new SelectableNetworkLinkResult();

    <T> T drive(Selector sel, Callable<T> op) throws Exception {
        // Ten seconds per operation, so a stuck exchange fails the test rather than hanging it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            r.blockingOps = 0;
            r.maxMsBeforeRetry = 200;
            T v = op.call();
            // Only null and false mean not done here; unlike the tunnel test, 0 is taken as a
            // result.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            r.select(sel, false);
        }
        throw new AssertionError("timed out");
    }

    String get(IHTTPClient client, Selector sel, String path) throws Exception {
        IHTTPRequest req = client.createRequest();
        req.setMethod("GET");
        req.setRequestURI(URI.create(path));
        client.addRequest(req);
        // Each request is queued, written, its response head read, then its body; each step may
        // need several rounds.
        drive(sel, () -> client.writeRequests(r));
        IHTTPResponse resp = drive(sel, () -> client.getResponse(r));
        // 64 bytes fits these bodies; text is taken up to position, so an empty body leaves just
        // the status, as in "404 ".
        ByteBuffer body = ByteBuffer.allocate(64);
        drive(sel, () -> client.readResponseBody(body, r));
        // The same client serves the next get, so each response is marked handled first.
        resp.setHandled();
        return resp.getStatusCode() + " " + new String(body.array(), 0, body.position());
    }

    @Test
    void answersByPathAndAuthenticates() throws Exception {
        HTTPServer server = new HTTPServer(new EVSNetworkLinkConfig("http",
            new ProgressInetAddress(InetAddress.getLoopbackAddress()), 0, 5, new Properties()));
        // Without the expected Authorization header the handler answers 401 with a Basic
        // challenge; the first get must still end in 200, so the client answers the challenge
        // itself with the default credentials.
        server.registerHandler("/hello", request -> {
            IHTTPServerResponse resp = request.getHTTPServerResponse();
            if (!"Basic dTpw".equals(request.getHeaderValue("Authorization"))) {
                resp.setStatusCode((short) 401);
                resp.setReasonPhrase("Unauthorized");
                resp.setHeader("WWW-Authenticate", "Basic realm=\"test\"");
            } else {
                resp.setStatusCode((short) 200);
                resp.setReasonPhrase("OK");
                resp.setBody(ByteBuffer.wrap("hi".getBytes()));
            }
            resp.setHandled();
            request.setHandled();
            return null;
        });
        server.start();
        // The default credentials provider is global; the old one is restored in finally so other
        // tests are unaffected.
        IHTTPCredentialsProvider before = HTTPClientFactory.getDefaultCredentialsProvider();
        HTTPClientFactory.setDefaultCredentialsProvider(HTTPClientFactory.createCredentialsProvider("u", "p"));
        try (Selector sel = Selector.open()) {
            IHTTPClient client = HTTPClientFactory.createHTTPClient(new EVSNetworkLinkConfig("http", "127.0.0.1",
                server.getServerLink().getLocalPort(), new Hashtable(), null));
            drive(sel, () -> client.connect(r));
            assertEquals("200 hi", get(client, sel, "/hello"));
            // A path with no registered handler gets 404 and an empty body.
            assertEquals("404 ", get(client, sel, "/other"));
            client.close(r);
        } finally {
            HTTPClientFactory.setDefaultCredentialsProvider(before);
            server.close();
        }
    }
}
