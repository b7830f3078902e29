/*
 * Abstract base for HTTP acceptor protocol handlers that turn HTTP requests into broker messages.
 * handle() runs once per request: it checks the per-IP limit, wraps the raw request and response
 * through the subclass, authenticates, connects an HttpClientContext keyed by user and app id, and
 * enforces the message size limit. It then runs the HTTP interceptors around the subclass
 * service(), turns exceptions into status codes, and always traces and commits the response.
 * Subclasses inject messages through sendMessageReusableLock, which can rewrite the reply-to to a
 * unique temporary queue or topic and block on an ack lock for the reply. receiveMessageAndWait
 * instead pulls from a queue and waits with a timeout.
 */
package com.bradetec.net.http;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pass.broker.ConnectionException;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.broker.UnauthenticatedException;
import com.bradetec.security.pass.client.IPasswordUser;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;

import org.mortbay.http.HttpConnection;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.broker.AMPScratchPad;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Authorize;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IClientContext;
import progress.message.broker.QueueAttributes;
import progress.message.broker.SubscribeEvt;
import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.jclient.Message;
import progress.message.msg.IMgram;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.net.https.server.SonicHttpsConnection;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

public abstract class HttpProtocolHandler extends HttpBaseHandler implements
        IHttpRequestHandler {

    /**
     * Embedded in every unique reply destination name built in sendMessageReusableLock, between
     * the original reply-to name and the tracking number, so such names can be recognised by this
     * marker.
     */
    public static final String CONTENT_REPLY_TEMP_DESTINATION_PREFIX =
        "HttpProtocolHandlerResponse";
    public static final int CONTENT_REPLY_TEMP_DESTINATION_PREFIX_LENGTH =
        CONTENT_REPLY_TEMP_DESTINATION_PREFIX.length();

    /**
     * Stays true unless RequestMode is ContentReply or WS, compared ignoring case; consulted only
     * when a send uses STYLE_CONFIG.
     */
    private boolean m_oneway = true;
    /**
     * Default of 60, overwritten from config only in content-reply mode; each ack lock in
     * sendAndWait gets this value when a content reply is expected.
     */
    private int m_contentReplyTimeout = 60;

    /**
     * Fetched once per handler; handle() reads its trace mask on every request.
     */
    private BrokerComponent m_brokerComponent = BrokerComponent.getBrokerComponent();

    /**
     * Send styles for sendMessageReusableLock: CONFIG defers to m_oneway, ONEWAY forces one-way,
     * and any other value, REQRESP included, makes the send wait for a reply.
     */
    public static final int STYLE_CONFIG = 0;
    public static final int STYLE_ONEWAY = 1;
    public static final int STYLE_REQRESP = 2;

    /**
     * When set and non-empty in reply mode, handle() makes one global subscription per client
     * context to that client's temporary topics.
     */
    private String m_destinationTopic = null;
    private static final String DESTINATION_T = "DestinationTopic";

    /**
     * Built once in the constructor and passed to every context connect, so contexts are kept
     * apart per acceptor, protocol and config entry.
     */
    private String m_appId = null;

    /**
     * Constructor
     *
     * @param config protocol specific config
     */
    public HttpProtocolHandler(HttpConfigInfo config) {
        super(config);
        m_oneway = true;
        // Any mode other than ContentReply or WS, including an unknown one, leaves the handler
        // one-way.
        String requestMode = m_config.getStringElement(
                "RequestMode", "Oneway");
        if (requestMode != null) {
            if (requestMode.equalsIgnoreCase(
                    "ContentReply") ||
                requestMode.equalsIgnoreCase(
                    "WS")) {
                m_oneway = false;
            }
        }
        if (!m_oneway) {
            // Read only in reply mode, because a one-way handler never waits for content.
            m_contentReplyTimeout = m_config.getIntElement(
                    "ContentReplyTimeout",
                    60);
        }

        m_destinationTopic = m_config.getStringElement(DESTINATION_T);

        HttpProtocolHandlerFactory factory = (HttpProtocolHandlerFactory) config.getFactoryInstance();
        // Example: acceptor "My Acceptor", protocol "Http Direct" and config name "a/b" give
        // getAppIdPrefix() + "My_Acceptor$Http_Direct$a$b"; spaces become underscores and slashes
        // become '$'.
        m_appId = getAppIdPrefix() + factory.getAcceptorName().replace(' ', '_') + "$" +
                  factory.getProtocolName().replace(' ', '_') + "$" +
                  config.getName().replace('/', '$');
    }  // constructor

    private String getAppId() {
        return m_appId;
    }

    /**
     * Subclasses wrap the raw request and response; handle() calls both before authenticating.
     */
    public abstract HttpInRequest getInRequest(HttpRequest req);
    public abstract HttpInResponse getInResponse(HttpResponse res);

    /**
     * Invoked by handle() only after authentication, context connect and the size check have
     * passed, and between the two interceptor calls.
     */
    public abstract void service(HttpInRequest req, HttpInResponse res,
            HttpClientContext httpContext);

    /**
     * Only an HTTPS connection carries a peer certificate, so plain HTTP always yields null here.
     */
    protected X509Certificate getCertificate(HttpInRequest inReq) {
        X509Certificate cert = null;
        HttpRequest req = inReq.getRequest();
        HttpConnection conn = req.getHttpConnection();
        if (conn instanceof SonicHttpsConnection) {
            cert = ((SonicHttpsConnection) conn).getPeerCertificate();
        }
        return cert;
    }

    /**
     * Same rule as getCertificate: null unless the connection is HTTPS.
     */
    protected X509Certificate[] getCertificateChain(HttpInRequest inReq) {
        X509Certificate[] certs = null;
        HttpRequest req = inReq.getRequest();
        HttpConnection conn = req.getHttpConnection();
        if (conn instanceof SonicHttpsConnection) {
            certs = ((SonicHttpsConnection) conn).getPeerCertificateChain();
        }
        return certs;
    }

    /**
     * The limit applies only when MAX_MSG_SIZE is positive. Example: a limit of 10485760 and a
     * size of 11000000 write a 413 response, log a warning and return false. An unknown length
     * reported as -1 always passes.
     */
    protected boolean checkMaxMessageSize(int size, HttpInRequest request,
            HttpInResponse response) throws JMSException {
        if ((SessionConfig.MAX_MSG_SIZE > 0) &&
            (size > SessionConfig.MAX_MSG_SIZE)) {
            response.create413MessageTooLargeResponse();
            logLargeMessageWarning(request);
            return false;
        }
        return true;
    }  // checkMaxMessageSize()

    protected static void logLargeMessageWarning(HttpInRequest request) {
        // Integer division gives whole megabytes: 10485760 prints as 10, and a limit under 1048576
        // prints as 0.
        String msg = "Rejected HTTP acceptor request/response exceeding " +
                     (SessionConfig.MAX_MSG_SIZE / (1024 * 1024)) +
                     "Mb message size limit.";
        if (request != null) {
            // A length of zero or less is reported as unknown rather than as a byte count.
            int size = request.getContentLength();
            msg += (" Request size " +
                    (size > 0 ? Integer.toString(size) + " bytes" : "unknown") +
                    ", client ip " + request.getRequest().getRemoteAddr() +
                    ", url " + request.getRequest().getRequestURL());
        }
        BrokerComponent.getComponentContext().logMessage(msg,
                2);
    }  // logLargeMessageWarning()

    protected void setRequestReplyTo(Message message, String type)
    {
        // Variant without a client context, so topic replies go to a temporary topic that has no
        // client id segment.
        setRequestReplyTo(message, type, null);
    }

    // queue messages reply to a queue, topic messages to a client temporary topic
    protected void setRequestReplyTo(Message message,
                                     String type, HttpClientContext httpCC)
    {
        // The cast means only the broker's own Message implementation can be passed here; any
        // other JMS Message fails with ClassCastException.
        Envelope envelope = ((progress.message.jimpl.Message)message).getEnvelope();

        if (envelope.isQueueMessage()) {
            // Queue messages reply to a queue: type "resp" gives "$Q.resp".
            envelope.setReplyTo("$Q."+type);
	} else {
            // Topic messages reply to "TEMPORARYTOPIC.42.resp" for client id 42, or to
            // "TEMPORARYTOPIC.resp" without a context. sendMessageReusableLock strips these same
            // prefixes off again before it builds a unique name.
            String tempTopic =
                "TEMPORARYTOPIC.";

            if (httpCC != null)
                tempTopic += httpCC.getClientId() + ".";

            envelope.setReplyTo(tempTopic+type);
        }
    }

    //----------------------------------------------------------------------
    // Authentication
    //----------------------------------------------------------------------

    public abstract ProgressPasswordUser authenticate(HttpInRequest request);

    /**
     * Chooses the scheme of the 401 challenge that handle() sends when authentication fails.
     */
    public abstract boolean isBasicAuthSupported();

    /**
     * Mechanisms are tried in a fixed order: JMS headers, then Basic auth, then the preconfigured
     * user, then the client certificate. The first one that finds a user name returns, whether it
     * succeeds or fails, so later mechanisms never run after that. The name "AUTHENTICATED" stands
     * for certificate identity and is refused unless allowCertificate is set. A null result makes
     * handle() answer 401.
     */
    protected ProgressPasswordUser authenticate(HttpInRequest request,
            String configUser,
            boolean jmsHeaderAuthentication,
            boolean basicAuthentication,
            boolean userPreconfigured,
            boolean allowCertificate) {

        ProgressPasswordUser user = null;
        // Read up front and passed to every attempt; it is null on plain HTTP.
        X509Certificate cert = getCertificate(request);
        String clientIP = request.getRequest().getRemoteAddr();
        Exception authException = null;

        // With security disabled no password is checked, and a null configUser gives a null user,
        // which handle() still answers with 401.
        if (Config.ENABLE_SECURITY == false) {
            // no authentication required; return configured user, if any
            if (configUser != null) {
                user = new ProgressPasswordUser(configUser, "");
            }
            return user;
        }

        // Function: Authenticate using JMS headers

        if (jmsHeaderAuthentication) {
            // A PropertyMissingException raised while reading the headers, or a null X-JMS-User,
            // drops through to the next mechanism instead of failing.
            try {
                String username = request.getProperty("X-JMS-User", false);
                if (username != null) {
                    if ("AUTHENTICATED".equals(username) && (allowCertificate == false)) {
                        // be safe - these roles should not be allowed to authenticate
                        logUnauthorized(clientIP, username, null, null);
                        return null;
                    }
                    // we have the username, try to authenticate with it
                    String password = request.getProperty("X-JMS-Password", false);

                    HttpConstants.DEBUG("Authenticating with X-JMS-User[X-JMS-Password]: " +
                        username + "[" + "****" + "]", 0);
                    try {
                        // A null user and a thrown exception are treated the same way: both are
                        // logged as unauthorized and null is returned.
                        user = authenticate(username, password, cert);
                    } catch (Exception e) {
                        authException = e;
                    }
                    if (user == null) {
                        logUnauthorized(clientIP, username, cert, authException);
                    }

                    // Socket bound to HttpContext object if cert-username matches
                    else if ((cert != null) && (cert.getSubjectCommonName().equals(user.getName()))) {
                        // Reached only when the certificate's common name equals the authenticated
                        // name, for example CN "alice" with user "alice". A mismatched certificate
                        // is not bound, but the user is still returned.
                        request.notifySetCertificate(cert);
                    }
                    return user;
                }
            } catch (PropertyMissingException pme) {
                // in this case - fall through to the other mechanisms
            }
        }

        // Function: Authenticate using Basic Authentication

        if (basicAuthentication) {
            // Basic Authentication support
            request.handleAuthHeader(); // make sure HttpRequest handles the Auth header
            // handleAuthHeader() runs first so that the Basic credentials are parsed before
            // getAuthUser() reads them.
            String userName = request.getAuthUser();
            if (userName != null) {
                HttpConstants.DEBUG("Authenticating with Basic auth user[pass]: " +
                    userName + "[" + "****" + "]", 0);
                // For a real name, the user name is passed to the request before the password is
                // checked. For "AUTHENTICATED", the certificate is bound instead, and only when
                // one is present.
                if ("AUTHENTICATED".equals(userName) == false) {
                    // We were given a valid username; set the certificate
                    // on the socket to this username as the principal.
                    request.notifySetAuthUser(userName);
                }
                else {
                    // Attempt to authenticate using a certificate
                    // instead of username/password
                    if (allowCertificate == false) {
                        // be safe - these roles should not be allowed to authenticate
                        logUnauthorized(clientIP, configUser, null, null);
                        return null;
                    }
                    if (cert != null) {
                        request.notifySetCertificate(cert);
                    }
                }
                try {
                    // The Basic password is checked even for "AUTHENTICATED", because this
                    // overload always requires a password.
                    user = authenticate(userName, request.getAuthPassword(), cert);
                } catch (Exception e) {
                    authException = e;
                }
                if (user == null) {
                    logUnauthorized(clientIP, userName, cert, authException);
                }
                return user;
            }
        }

        // Function: Pre-configured Identity/User

        if (userPreconfigured)
        {
            // we have a preconfigured user
            HttpConstants.DEBUG("Authenticating with configured user: " +
                configUser, 0);
            if (configUser == null) {
                // The default name is also the one that makeTraceMessage leaves out of its trace
                // lines.
                configUser = "HTTP_DEFAULT_USER";
            }
            if (configUser.equals("AUTHENTICATED")) {
                // Sockets bound to different Principal if auth'd by certificate
                if (allowCertificate == false) {
                    // be safe - these roles should not be allowed to authenticate
                    logUnauthorized(clientIP, configUser, null, null);
                    return null;
                }
                if (cert != null) {
                    request.notifySetCertificate(cert);
                }
            }
            try {
                // A preconfigured user is checked without a password; only the name and any
                // certificate are passed on.
                user = authenticate(configUser, null, false, cert);
            } catch (Exception e) {
                authException = e;
            }
            if (user == null) {
                logUnauthorized(clientIP, configUser, cert, authException);
            }
            return user;
        }

        // Function: Attempt to Authenticate using a certificate

        if (allowCertificate) {
            HttpConstants.DEBUG("Authenticating with client certificate",
                0);
            try {
                // On plain HTTP the certificate is null here, so the outcome depends entirely on
                // how the controller and any external provider treat a null certificate.
                user = authenticate("AUTHENTICATED", null, cert);
            } catch (Exception e)
            {
                authException = e;
            }
            if (user == null) {
                logUnauthorized(clientIP, "AUTHENTICATED",
                                cert, authException);
                return null;
            }

            // Sockets bound to different Principal if auth'd by certificate
            request.notifySetCertificate(cert);
            // The certificate is bound only after a successful certificate login; failures return
            // before this point.
            return user;
        }

        // Reached when no mechanism is enabled, or when the enabled ones found no name; the null
        // result leads to a 401.
        return user;
    }  // authenticate()

    private ProgressPasswordUser authenticate(String name, String password, X509Certificate cert)
        throws ConnectionException, UnauthenticatedException {

        // Password-based login: the password is required.
        return authenticate(name, password, true, cert);
    }

    /**
     * The broker's AccessController is asked first. The external provider registered with
     * AgentRegistrar is consulted only if that returns null and a provider exists. Exceptions from
     * either one propagate to the caller, which logs them as unauthorized.
     */
    private ProgressPasswordUser authenticate(String name,
                                              String password,
                                              boolean reqPassword,
                                              X509Certificate cert)
        throws ConnectionException, UnauthenticatedException {

        ProgressPasswordUser user = null;
        AccessController ac = AccessController.getController();
        IAuthentication externalProvider = AgentRegistrar.getAuthenticationSPI();

        user = ac.authenticate(name, password, reqPassword, cert);

        // if we don't have a Sonic authenticated user, check for external one
        if ((user == null) && (externalProvider != null)) {
            // The password is turned into bytes with the platform default charset. The certificate
            // is converted to a Java chain, which becomes null if conversion fails.
            IPasswordUser externalUser =
                externalProvider.authenticate(name,
                        (password == null) ? null : password.getBytes(),
                        (cert == null) ? null : toJavaCertificates(cert) );
            if (externalUser != null) {
                // convert to ProgressPasswordUser for use within broker,
                // replacing all '.' in the name by '$'

                String[] externalGroups = externalUser.getGroups();
                // Copies the external groups into a list; a null or empty array gives an empty
                // list.
                ArrayList newExternalGroups = new ArrayList();

                if (null != externalGroups && externalGroups.length > 0) {
                    for (int i = 0; i < externalGroups.length; i++) {
                        newExternalGroups.add(externalGroups[i]);
                    }
                }

                // Dots in the external name become '$': "john.doe" becomes "john$doe".
                user = new  ProgressPasswordUser(
                    externalUser.getName().replace('.', '$'),
                    externalUser.getPassword());
                //Mark the principal NOT to be managed by internal principal manager
                user.setInternalPrincipal(false);
                // The user is marked as external and registered with its groups through
                // AgentRegistrar, so the broker knows its group membership.
                user.setExternalGroups(newExternalGroups);
                //Add groups to the buckets
                AgentRegistrar.getAgentRegistrar().processExternalUsersAndGroupMap(user);
            }
        }

        return user;
    }  // authenticate()

    /**
     * The certificate as the Java certificate chain the authentication SPI takes; null when it
     * cannot be decoded.
     */
    private static java.security.cert.X509Certificate[] toJavaCertificates(X509Certificate cert) {
        // Parses the certificate's encoded bytes with the standard X.509 CertificateFactory. Any
        // failure yields null, so the provider then receives no certificate.
        try {
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            return new java.security.cert.X509Certificate[] {
                (java.security.cert.X509Certificate) cf.generateCertificate(
                    new java.io.ByteArrayInputStream(cert.getEncoded())) };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks the IP limit.
     * @param request
     * @param response
     * @return true if below the limit (OK); false if over the limit (not OK)
     */
    private boolean checkIPLimit(HttpRequest request, HttpResponse response) {
        String remoteAddress = request.getRemoteAddr();

        // The broker's license manager decides per remote address; false makes handle() answer
        // 403.
        return Broker.getBroker().getBrokerLicenseMgr().
                checkIPAddressLimit(remoteAddress);
    }

    //----------------------------------------------------------------------
    // Service
    //----------------------------------------------------------------------

    public void handle(HttpRequest req, HttpResponse res,
            SonicHttpServer server, Socket socket) throws IOException
    {
        // Declared outside the try block so that the catch handlers and finally can use them; user
        // feeds the trace line.
        HttpInRequest inReq = null;
        HttpInResponse inRes = null;
        ProgressPasswordUser user = null;

        try {
            // Rejected before any wrapping or authentication; finally still traces and commits the
            // 403.
            if (! this.checkIPLimit(req, res)) {
                res.setStatus(403);
                return;
            }

            inReq = getInRequest(req);
            inRes = getInResponse(res);

            // InetAddress.getHostName() may perform a reverse DNS lookup for the peer address.
            inReq.setUserAgentAddress(socket.getInetAddress().getHostName());

            user = authenticate(inReq);
            if (user == null) {

                // The challenge scheme follows the subclass: Basic when it supports Basic auth,
                // otherwise the custom scheme.
                if (isBasicAuthSupported()) {
                    inRes.setProperty("WWW-Authenticate",
                            "Basic realm=\"SonicMQ Broker HTTP(S) Authentication Realm\"");
                }
                else {
                    inRes.setProperty("WWW-Authenticate",
                            "Sonic realm=\"SonicMQ Broker HTTP(S) Authentication Realm\"");
                }
                inRes.createResponse(401);
                return;
            }

            // One context per user and app id; a null result is answered with 500 instead of
            // serving the request.
            HttpClientContext httpContext =
                    HttpClientContextManager.getInstance().connect(user, getAppId());
            if (httpContext == null) {
                inRes.create500InternalErrorResponse("Service temporarily unavailable.");
                return;
            }

            // The size is checked after authentication, so an unauthenticated oversized request
            // gets 401 rather than 413.
            if (!checkMaxMessageSize(inReq.getContentLength(), inReq, inRes)) {
                // above limit, an error response has been returned
                return;
            }

            if ((!m_oneway) &&
                (null != m_destinationTopic) && (!m_destinationTopic.equals(""))) {

                if (DEBUG) {
                    debug("isTopicReplyGlobal ? " +
                        httpContext.isInterBrokerHttpTopicReplyEnabled() +
                        " for topic =" + m_destinationTopic);
                }

                // The flag on the context makes the wildcard subscription to
                // "TEMPORARYTOPIC.<clientId>.*" happen only once per context; it is made with the
                // global route limit.
                if (!httpContext.isInterBrokerHttpTopicReplyEnabled()) {
                    // subscribe once, globally, to all of this client's temporary topics
                    handleSubscribe(
                        "TEMPORARYTOPIC." + httpContext.getClientId() + ".*",
                        httpContext, true);

                    httpContext.setInterBrokerHttpTopicReplyEnabled(true);
                }
            }

            // the interceptors of the HTTP pointcut see the request before it is served and the response after
            com.bradetec.interceptor.SimpleContext event = new com.bradetec.interceptor.SimpleContext();
            // The same event object goes to both advisor calls, so response interceptors can also
            // see the request. If service() throws, onServerResponse is skipped.
            event.setProperty("HttpInRequest", inReq);
            event.setProperty("HttpInResponse", inRes);
            com.bradetec.interceptor.advisors.HTTPAdvisor.getInstance().onServerRequest(event);
            service(inReq, inRes, httpContext);
            com.bradetec.interceptor.advisors.HTTPAdvisor.getInstance().onServerResponse(event);
        }
        catch (ConfigurationException e) {
            // A configuration error becomes a 500 that carries the exception message.
            inRes.createResponse(500,
                    e.getMessage());
        }
        catch (HttpServiceException e) {
            // A service error becomes a 503 that carries the exception message.
            inRes.createResponse(503,
                    e.getMessage());
        }
        catch (Throwable t) {
            // Any other failure becomes a generic 500 that does not expose the exception text.
            inRes.createResponse(500,
                    "Internal server error");
        }
        finally {
            // A trace line is logged only when bit 0x10 of the trace mask is set; the status it
            // shows is whatever the response holds by then.
            int traceMask = m_brokerComponent.getTraceMask();
            if ((traceMask & 0x10) > 0) {
                String msg = makeTraceMessage(req, res,
                              user == null ? " " : user.getName(),
                              res.getStatus(), traceMask);
                BrokerComponent.getComponentContext().logMessage(
                        msg, 7);
            }
            // Commit and mark the request handled in finally, so every path, including the early
            // returns, completes the response.
            res.commit();
            req.setHandled(true);
        }
    }  // handle()

    private String makeTraceMessage(HttpRequest request,
                                    HttpResponse response,
                                    String authuser,
                                    int returnCode,
                                    int traceMask)
    {
        // Bit 1 of the mask adds every request and response header that the filters do not ignore.
        boolean traceVerbose = (traceMask & 1) > 0;

        StringBuffer sb = new StringBuffer(
            "Received HTTP Direct inbound message,"+
            " containing"+(traceVerbose ? " details" : ""));

        sb.append("...");


        String remoteAddr = request.getRemoteAddr();
        sb.append("\n\t").append("Client IP=").append(remoteAddr);

        // A null user arrives here as " ", which is still printed; only the default configured
        // user is left out.
        if (!authuser.equals("HTTP_DEFAULT_USER"))
            sb.append("\n\t").append("User=").append(authuser);

        String requestLine = request.getRequestLine();
        sb.append("\n\t").append("Request Line=").append(requestLine);

        sb.append("\n\t").append("Status Code=").append(returnCode);

        // The request's Content-Length header is shown in every trace, verbose or not.
        String reqContentLenth = request.getField("Content-Length");
        if (reqContentLenth != null)
            sb.append("\n\t[req]Content-Length=").append(reqContentLenth);

        Enumeration enumeration;
        String key;
        if (traceVerbose)
        {
            enumeration = request.getFieldNames();

            while (enumeration.hasMoreElements())
            {
                key = (String)enumeration.nextElement();
                // skip over trace-filtered
                if (HttpHelper.isIgnoredHTTPRequestTraceProperty(key) == false) {
                    String value = request.getField(key);
                    sb.append("\n\t[req]").append(key).append("=").append(value);
                }
            }
        }

        String respContentLenth = response.getField("Content-Length");
        if (respContentLenth != null)
            sb.append("\n\t[resp]Content-Length=").append(respContentLenth);

        if (traceVerbose)
        {
            enumeration = response.getFieldNames();

            while (enumeration.hasMoreElements())
            {
                key = (String)enumeration.nextElement();
                // skip over content-length and trace-filtered
                if (!key.equalsIgnoreCase("Content-Length")
                    && HttpHelper.isIgnoredHTTPResponseTraceProperty(key) == false) {
                String value = response.getField(key);
                sb.append("\n\t[resp]").append(key).append("=").append(value);
                }
            }
        }

        return sb.toString();
    }  // makeTraceMessage()

    //----------------------------------------------------------------------
    // Send message
    //----------------------------------------------------------------------

    private int getMessagePriority(Message m) throws JMSException {
        // This will use the priority specified in JMS, or the
        // default priority of 4 if JMS priority is not set

        int priority;
        // When no priority can be read, 4 is used and written back into the message so that later
        // reads agree.
        try {
            priority = m.getJMSPriority();
        } catch(JMSException jmse) {
            priority = 4;
            m.setJMSPriority(priority);
        }
        return priority;
    }  // getMessagePriority()

    private boolean checkPubSubFlowControl(Message message, HttpClientContext httpCC,
            HttpLock lock) throws JMSException {

        // Checked for every message, queue or topic. Example: with a minimum of 6, a message of
        // priority 4 sets error 507 with an explanatory text on the lock and returns false.
        int priority = getMessagePriority(message);
        if (priority < httpCC.getMinTopicPriority()) {
            lock.setError(507);
            lock.setMessage("Destination is flow controlled, " +
                "msg priority = " + priority + ", " +
                "must send with priority >= " + httpCC.getMinTopicPriority());
            return false;
        }

        return true;
    }  // checkPubSubFlowControl()

    public HttpRequestContext sendMessageReusableLock(
            Message message, HttpClientContext hcctx) {
        // Uses STYLE_CONFIG, so the handler's configured RequestMode decides whether the send
        // waits for a reply.
        return sendMessageReusableLock(message, hcctx, HttpProtocolHandler.STYLE_CONFIG);
    }

    /**
     * Sends a message into the broker on behalf of the context. In reply mode with a non-empty
     * reply-to, it points the reply-to at a unique temporary destination. Depending on
     * persistence, type and reply mode, it waits for the ack and any reply. Errors are returned as
     * contexts over a lock carrying a status code. The passed context is released on every path.
     */
    public HttpRequestContext sendMessageReusableLock(
            Message message, HttpClientContext httpCC, int style) {

        HttpRequestContext reqContext = null;
        // A fresh lock used only to carry errors or to wrap a send that does not wait; waiting
        // sends use the context's ack lock instead.
        HttpLock lock = new HttpLock(0);
        boolean contentReply = false;
        String tempDest = null;
        boolean ptp = false;

        try {
            getMessagePriority(message);

            if (!checkPubSubFlowControl(message, httpCC, lock)) {
                reqContext = new HttpRequestContext(lock);
                return reqContext;
            }

            AMPScratchPad scratch = new AMPScratchPad();
            scratch.setClientContext(httpCC);

            ClientSecurityContext csc = httpCC.getCSC();

            Envelope envelope = ((progress.message.jimpl.Message)message).getEnvelope();
            // The timestamp and message id are overwritten on every send, whatever the client set.
            envelope.setTimestamp(System.currentTimeMillis());
            envelope.setMessageID(getBrokerID(), getNextMessageID(), "");

            // One tracking id per send: it names the ack lock, is stamped on the mgram, and ends
            // the unique reply name.
            long tracking = getNextTrackingId();

            boolean oneway = false;
            if (style == HttpProtocolHandler.STYLE_CONFIG) {
                oneway = m_oneway;
            }
            else {
                oneway = (style == HttpProtocolHandler.STYLE_ONEWAY);
            }

            // The reply-to is rewritten only when the message has a non-empty one; otherwise the
            // send waits just for the ack.
            if (! oneway) { // asynch, message producer
                String replyTo = envelope.getReplyTo();
                if ((replyTo != null) && (!replyTo.equals(""))) {
                    contentReply = true;
                    String tempTopicPrefix = "TEMPORARYTOPIC." + httpCC.getClientId() + ".";
                    ptp = envelope.isQueueMessage();

                    if (ptp) {
                        // Strips the prefix that setRequestReplyTo added: "$Q.resp" becomes
                        // "resp", and "TEMPORARYTOPIC.42.resp" becomes "resp" for client 42. A
                        // reply-to without the prefix is kept whole.
                        int pos = replyTo.indexOf("$Q.");
                        if (pos != -1) {
                            replyTo = replyTo.substring(pos+"$Q.".length());
                        }
                    }
                    else {
                        int pos = replyTo.indexOf(tempTopicPrefix);
                        if (pos != -1) {
                            replyTo = replyTo.substring(pos+tempTopicPrefix.length());
                        }
                    }

                    // Example: broker "B1", random value -17, reply "resp" and tracking 9 give
                    // "B1-17respHttpProtocolHandlerResponse9"; the random value can be negative.
                    int uniqueId = ProgressSecureRandom.theSecureRandom().nextInt();
                    String uniqueReplyTo = Config.BROKER_NAME +
                                           uniqueId +
                                           replyTo +
                                           CONTENT_REPLY_TEMP_DESTINATION_PREFIX +
                                           String.valueOf(tracking);

                    // With routing node "N", the reply-to gains a node prefix: "$Q.N::<unique>"
                    // for queues, or "N::TEMPORARYTOPIC.42.<unique>" for topics.
                    String node = Config.ROUTING_NODE_NAME;
                    boolean hasNode = (node != null) && (!node.equals(""));

                    if (ptp) {
                        String newReplyTo = null;
                        if (hasNode) {
                            String queueNodeReplyTo = "$Q." + node +
                                                "::" + uniqueReplyTo;
                            newReplyTo = queueNodeReplyTo;
                        } else {
                            String queueReplyTo = "$Q." + uniqueReplyTo;
                            newReplyTo = queueReplyTo;
                        }

                        envelope.setReplyTo(newReplyTo);
                        // The temporary queue is created and one get is issued before the send, so
                        // that the reply can be pulled. Its name is kept so that sendAndWait can
                        // remove it afterwards.
                        handleGet(uniqueReplyTo, httpCC);
                        tempDest = uniqueReplyTo;
                    } else {
                        String topicReplyTo = tempTopicPrefix + uniqueReplyTo;
                        // The local subscription is made before the send so that a reply cannot
                        // arrive unheard; tempDest holds the name without the node prefix.
                        handleSubscribe(topicReplyTo, httpCC);

                        if (hasNode) {
                            String topicNodeReplyTo = node + "::" +
                                                tempTopicPrefix + uniqueReplyTo;
                            envelope.setReplyTo(topicNodeReplyTo);
                        } else {
                            envelope.setReplyTo(topicReplyTo);
                        }

                        tempDest = topicReplyTo;
                    }
                }
            }

            // Runs after every envelope change above and before the mgram is read below.
            sync(csc, envelope, s_mp);

            IMgram mgram = envelope.getMgram();

            boolean isPersistent = mgram.isJMSPersistent();
            int mgramType = mgram.getType();

            // set the end-to-end tracking number
            mgram.setGuarenteed(tracking);
            // set the local client id
            mgram.getBrokerHandle().setSenderID(csc.getClientId());

            // set the unique User Id as a JMS Property in the Mgram
            if (null != mgram.getSidebandData()) {
                // JMSXUserID is set only when the mgram has sideband data and the context has a
                // uid; the updated table is written back.
                Hashtable table = mgram.getSidebandData().getProperties();

                String uid = csc.getUid();
                if (null != uid) {
                    table.put("JMSXUserID", uid);
                    mgram.getSidebandData().setProperties(table);
                }
            }

            // A non-persistent type 2 mgram without a content reply is handed to the processor
            // without waiting. Every other case goes through sendAndWait.
            if ((! isPersistent) && (mgramType == 2)) {
                if (contentReply) {
                    reqContext = sendAndWait(tracking, mgram, scratch, httpCC, true, ptp, tempDest);
                }
                else {
                    AgentRegistrar.getAgentRegistrar().getMsgProc().newMgram(mgram, scratch);
                    reqContext = new HttpRequestContext(lock);
                }
            }
            else {
                reqContext = sendAndWait(tracking, mgram, scratch, httpCC, contentReply, ptp, tempDest);
            }
        }
        catch(JMSException jmse) {
            HttpConstants.DEBUG(jmse, 1);
            // A JMS failure becomes a 500 carried on the fresh lock rather than an exception.
            lock.setError(500);
            lock.setMessage("Failed to send message due to internal error.");
            reqContext = new HttpRequestContext(lock);
            return reqContext;
        }
        catch(InterruptedException ioe) {
            HttpConstants.DEBUG(ioe, 1);
            // An interrupted wait or temp-queue setup is reported the same way as a JMS failure.
            lock.setError(500);
            lock.setMessage("Failed to send message due to internal error.");
            reqContext = new HttpRequestContext(lock);
            return reqContext;
        }
        finally {
            // Gives the context back on every path, including the early flow-control return.
            HttpClientContextManager.getInstance().release(httpCC);
        }

        return reqContext;
    }  // sendMessageReusableLock

    private void handleSubscribe(String dest, IClientContext cc) {
        // Local subscription, with route limit 0.
        handleSubscribe(dest, cc, false);
    }

    /**
     * Route limit 7 when global, 0 otherwise. Failures are printed to standard output and not
     * thrown, so callers carry on whether or not the subscription took effect.
     */
    protected void handleSubscribe(String dest, IClientContext cc, boolean global) {
        long senderID = ((HttpClientContext)cc).getCSC().getClientId();

        Label label = new Label();
        label.setPersistent(false);
        if (global) {
            label.setRouteLimit(7);
        }
        else {
            label.setRouteLimit(0);
        }

        SubscribeEvt se = new SubscribeEvt(null, senderID, new Subject(dest), label);
        try {
            AgentRegistrar.getAgentRegistrar().subscribe(se);
        } catch (ESecurityPolicyViolation spve) {
            System.out.println("Error - security policy violation, client id = " + senderID);
        } catch (EClientNotRegistered cnre) {
            System.out.println("Error - client not registered, client id = " + senderID);
        } catch (EOldVirtualClockException ovce) {
            System.out.println("Error - virtual clock old, client id = " + senderID);
        } catch (EInvalidSubjectSyntax isse) {
            System.out.println("Error - invalid subject syntax, client id = " + senderID);
        } catch (ParseException pe) {
            System.out.println("Error - parse exception while subscribing, client id = " + senderID);
        }
    }  // handleSubscribe

    private int handleGet(String qname, IClientContext cc)
        throws InterruptedException {

        // Creates a global temporary queue of unbounded size owned by the sender, then issues a
        // single get on it.
        long senderID = ((HttpClientContext)cc).getCSC().getClientId();

        // create RPC-style temp dest
        QueueAttributes attributes = new QueueAttributes(qname);
        attributes.setGlobal(true);
        attributes.setMaxQSize(Integer.MAX_VALUE);
        AgentRegistrar.getAgentRegistrar().getQueueProc().
                createTempQueue(senderID, attributes);

        return handleGet(qname, senderID, 1, cc);
    }  // handleGet

    /**
     * Returns status-like codes: 505 when the queue does not exist, 401 when pulling is not
     * permitted, and 200 once the get is issued. Queues of type 1 skip the permission check.
     */
    private int handleGet(String qname, long senderID, int prefetchCount, IClientContext cc) {

        IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().
            getAgentQueue(qname);
        if (iaq == null) {
            return 505;
        }

        if (iaq.getQueueType() != 1) {
            if (! okToPull(qname, cc.getPrincipal())) {
                return 401;
            }
        }

        // Requests one message; the last argument is true when the context is a remote broker or
        // an interbroker connection.
        iaq.get(senderID, (short)1, 1, cc.isRemoteBroker() || cc.isInterbroker());
        return 200;
    }  // handleGet

    private boolean okToPull(String qName, Principal p) {

        // Without access mediation every pull is allowed.
        if (! Config.ENABLE_ACCESS_MEDIATION) {
            return true;
        }

        // Example: queue "orders" is checked as subject "$Q.orders".
        String subject = "$Q." + qName;
        if (subject.equals("$Q.SonicMQ.deadMessage")) {
            // the dead message queue is checked against the match-all queue subject
            subject = "$Q.#";
        }

        // just to create the components
        SubjectUtil.computeMatchVector(subject);

        // Checks the principal for permission 2 on the queue subject.
        return Authorize.checkPermission(p, new Subject(subject), 2);
    }  // okToPull

    /**
     * Registers the ack lock under the tracking id before the mgram is sent, so an ack cannot
     * arrive before its lock exists. Then it blocks for the ack or reply, acknowledges a
     * persistent reply, and removes a queue-style temporary destination. The lock is always
     * released.
     */
    protected HttpRequestContext sendAndWait(
        long tracking, IMgram mgram, AMPScratchPad scratch, HttpClientContext httpCC,
        boolean isContentReply, boolean ptp, String tempDest) throws InterruptedException {

        HttpRequestContext reqContext = null;
        HttpLock lock = null;
        try {
            lock = httpCC.setAckLock(tracking);

            if (isContentReply) {
                // These lock settings tell the waiter to expect content within
                // m_contentReplyTimeout and name the temporary destination to clean up.
                lock.setContentReplyExpected(true);
                lock.setContentReplyTimeout(m_contentReplyTimeout);
                lock.setTempDest(tempDest);
                if (ptp) {
                    lock.setPTP();
                }
            }

            AgentRegistrar.getAgentRegistrar().getMsgProc().newMgram(mgram, scratch);

            // Blocks until the ack or reply arrives; the returned context can be null.
            reqContext = httpCC.waitForAck(lock);

            // ack message

            if ((reqContext != null) &&
                (isContentReply) && (reqContext.getMgram() != null)) {

                IMgram responseMgram = reqContext.getMgram();
                // A persistent reply is acknowledged; any failure while acknowledging is ignored
                // so that the reply is still returned.
                if (responseMgram.isJMSPersistent()) {
                    try {
                        ack(responseMgram);
                    }
                    catch(Exception e) {
                        // noop
                    }
                }

                // Only queue replies are cleaned up here; clearing tempDest keeps the lock from
                // naming a removed queue.
                if (lock.isPTP()) {
                    String qname = lock.getTempDest();
                    if (qname != null) {
                        long clientID = httpCC.getCSC().getClientId();
                        AgentRegistrar.getAgentRegistrar().getQueueProc().
                            removeTemporaryQueue(clientID, qname);
                        lock.setTempDest(null);
                    }
                }
            }
        }
        finally {
            // Released even when the wait is interrupted, so the context does not keep a stale
            // lock for this tracking id.
            httpCC.releaseAckLock(lock);
        }

        return reqContext;
    }  // sendAndWait()

    /**
     * Polls a queue for one message. The tracking id comes from the context for this destination.
     * A permission or missing-queue error is recorded on the lock before the wait with timeout.
     * Both the lock and the context are released on every path.
     */
    protected HttpRequestContext receiveMessageAndWait(String dest,
                                                       HttpClientContext httpCC, int timeout) {

        HttpRequestContext reqContext = null;
        // Fresh lock so the interrupt handler has something to carry the error; it is replaced
        // once setAckLock succeeds.
        HttpLock lock = new HttpLock(0);
        try {
            Long identity = httpCC.extractPollingReceiveTracking(dest);
            lock = httpCC.setAckLock(identity);
            lock.setContentReplyExpected(true);

            int rc = handleGet(dest,
                               httpCC.getCSC().getClientId(), 1, httpCC);
            // The get's status is copied onto the lock, and the wait below still runs in that
            // case.
            if (rc == 401) {
                lock.setError(401);
                lock.setMessage("User not permitted to access this resource.");
            }
            else if (rc == 505) {
                lock.setError(505);
                lock.setMessage("The JMS Queue does not exist.");
            }

            reqContext = httpCC.waitForAck(lock, timeout);
        }
        catch (InterruptedException ioe) {
            HttpConstants.DEBUG(ioe, 1);
            lock.setError(500);
            lock.setMessage("Failed to send message due to internal error.");
            reqContext = new HttpRequestContext(lock);
            return reqContext;
        }
        finally {
            httpCC.releaseAckLock(lock);
            HttpClientContextManager.getInstance().release(httpCC);
        }

        return reqContext;
    }  // receiveMessageAndWait()

    private void logUnauthorized(String clientIP, String userName, X509Certificate cert, Exception e) {

        // "HTTPS" when a certificate is present, "HTTP" otherwise.
        String protocol = "HTTP";
        if (cert != null) {
            protocol += "S";
        }

        StringBuffer sb = new StringBuffer("Unauthorized ");
        sb.append(protocol).append(" access");
        if (e != null) {
            sb.append(" due to " + e.toString());
        }
        sb.append(", Client IP=").append(clientIP);
        // Without a certificate the user name is logged, with null shown as empty. With one, its
        // subject and hexadecimal serial number are logged: serial 255 shows as 0xff.
        if (cert == null) {
            sb.append(", UserName=").append(userName==null? "" : userName);
        }
        else {
            sb.append(", Certificate Subject=\"").append(cert.getSubjectName().toString()).append("\"");
            sb.append(", Certificate Serial Number=0x").append(cert.getSerialNumber().toString( 16 ));
        }

        BrokerComponent.getComponentContext().logMessage(
                sb.toString(), 2);
    }  // logUnauthorized()

    public boolean isBestMatch(HttpRequest req) {
        // Delegates path matching for the request to the handler's config.
        return getConfigInfo().isBestMatch(req.getPath());
    }  // isBestMatch()

}  // class HttpProtocolHandler
