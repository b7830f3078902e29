package com.bradetec.net.http;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.AMPScratchPad;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.MgramURLHelper;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.jclient.Message;
import progress.message.msg.IMgram;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.https.client.HTTPSURLConnection;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Envelope;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SessionConfig;

/**
 * A Handler for Outbound HTTP connectivity. Handles sending to a transport specific URL.
 */
public abstract class HttpOutboundHandler extends HttpBaseHandler
{

  /** Print Debug Info */
  private static final boolean DEBUG = false;

  private static long          s_uniqueID    = 1;

  /** Special URL handler to support previously unknown protocols like HTTPS. */
  protected static java.net.URLStreamHandler s_httpsHandler;

  static
  {
    s_httpsHandler = new progress.message.net.https.Handler();
  }

  // Config Properties
  protected int                m_retryInterval = 3000;
  protected int                m_onewayTimeout = 30000;
  protected int                m_onewayRetries = 0;
  protected int                m_contentReplyTimeout = 60000;
  protected int                m_contentReplyRetries = 0;
  protected boolean            m_oneway        = true;
  protected HttpRoutingInfo    m_httpRoutingInfo = null;
  protected Object             m_configLock = new Object();

  protected String             m_protocolPrefix = null;
  /**
   * the name used when logging (null == unknown).
   */
  protected String             m_nodeName = null;
  private String               m_contentReplyUsername = null;
  protected HttpClientContext  m_httpCC = null;
  protected Hashtable          m_contentMaps = null;
  
  private IHttpProxyConfig       m_httpProxyConfig;
  private RoutingConnectionInfo  m_routingConnectionInfo;

  public HttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config) throws ConfigurationException,
                                                                                       HttpServiceException
  {
    super(config);

    m_routingConnectionInfo = connectInfo;

    // for event reporting in case of trouble
    this.m_nodeName = connectInfo.getRoutingNodeName();
    this.m_httpProxyConfig = connectInfo.getProxyConfig();
    // init the var based on routingConnectionInfo
    try
    {
      this.setHttpRoutingInfo( connectInfo );
    }
    catch (MalformedURLException e)
    {
      // use configuration exception for consistant message
      throw new ConfigurationException( e.getMessage() );
    }

    HttpRoutingInfo routingInfo = getHttpRoutingInfo();

    // The constructor rejects a routing config with no parsed URL. setHttpRoutingInfo normally
    // throws first, so this catches the case where it stored a null URL without throwing.
    if (routingInfo.getURL() == null)
    {
      Object[] obj = {
          this.m_nodeName,
          routingInfo.getUrlString(), HttpHelper.SIMPLE_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) )
          };
      String msg = prAccessor.getString( "HTTP_ROUTING_CONFIG_INVALID_URL" );
      throw new ConfigurationException( prMessageFormat.format( msg, obj ) );
    }

    if (config != null)
    {
     
      this.m_retryInterval= config.getIntElement("RetryInterval", 3);

      String requestMode     = config.getStringElement("RequestMode", "Oneway");	
    
      this.m_onewayTimeout    = config.getIntElement("OnewayTimeout", 30);
      this.m_onewayRetries    = config.getIntElement("OnewayRetries", 0);

      this.m_contentReplyUsername = config.getStringElement("ContentReplyUser",  null);  
      this.m_contentReplyTimeout = config.getIntElement("ContentReplyTimeout", 60);
      this.m_contentReplyRetries = config.getIntElement("ContentReplyRetries", 0);

      // Any RequestMode other than "ContentReply" (case-insensitive), including null, leaves the
      // handler in one-way mode.
      this.m_oneway = true;
      if (requestMode != null && requestMode.equalsIgnoreCase("ContentReply"))
      {
        m_oneway = false;
      }

      // The interval is clamped to at least 1 second and the timeouts to at least 10 seconds
      // before they are converted. A value above Integer.MAX_VALUE/1000 is kept unconverted as
      // milliseconds, so that the multiplication can't overflow. For example, 3 becomes 3000 ms,
      // and 0 becomes 1000 ms.
      this.m_retryInterval = Math.max(this.m_retryInterval, 1);
      if (m_retryInterval <= Integer.MAX_VALUE / 1000)
      {
        // converts seconds to msec
        m_retryInterval = m_retryInterval * 1000;
      }
      
      this.m_onewayTimeout = Math.max(this.m_onewayTimeout, 10);
      if (this.m_onewayTimeout <= Integer.MAX_VALUE / 1000)
      {
        // converts seconds to msec
        this.m_onewayTimeout = this.m_onewayTimeout * 1000;
      }
      this.m_contentReplyTimeout = Math.max(this.m_contentReplyTimeout, 10);
      if (this.m_contentReplyTimeout <= Integer.MAX_VALUE / 1000)
      {
        // converts seconds to msec
        this.m_contentReplyTimeout = this.m_contentReplyTimeout * 1000;
      }

      this.m_contentMaps = config.getContentMappings();
    }

    // if SOAP content reply expected, create client context
    if ( !m_oneway )
    {
      // A failed reply-user login doesn't stop construction; m_httpCC stays null, and each
      // content-reply send then fails with code 612.
      try
      {
       createClientContext();
      }
      catch (HttpServiceException e)
      {
        // log warning and continue
        m_httpCC = null;
        HttpConstants.DEBUG ("Warning: unknown content reply user for node " + m_nodeName, 0);
      }
    }
  }

  public Hashtable getContentMappings()
  {
	  return this.m_contentMaps;
  }
  
  /**
   * Extracts HTTP-specific request properties from the mgram, to be set in the request header.
   * 
   * @param mgram a <code>progress.message.msg.IMgram</code>
   * @return <code>HttpOutRequest</code>
   */
  protected abstract HttpOutRequest getHttpOutRequest(IMgram mgram);

  /**
   * Extracts HTTP-specific response properties from the mgram, to be set in the JMS
   * message.
   * 
   * @param mgram a <code>progress.message.msg.IMgram</code>
   * @return <code>HttpOutResponse</code>
   */
  protected abstract HttpOutResponse getHttpOutResponse(IMgram mgram);

  /**
   * Opens an connection to the specified URL. This is the Local URL that this handler
   * provides service for.
   * 
   * @param url a <code>String</code>
   * @return <code>URLConnection</code>
   */
  public URLConnection openConnection(String url) throws ConfigurationException, IOException
  {
    HttpRoutingInfo routingInfo = getHttpRoutingInfo();
    URLWrapper w = new URLWrapper(url, routingInfo);
    return openConnection(w, routingInfo);
  }

  /**
   * Opens an connection to the MQ Message destination.
   * 
   * @param mgram a <code>progress.message.msg.IMgram</code>
   * @return <code>URLConnection</code>
   */
  public URLConnection openConnection(IMgram mgram) throws ConfigurationException, IOException
  {
    HttpRoutingInfo routingInfo = this.getHttpRoutingInfo();
    URLWrapper w = new URLWrapper(mgram, routingInfo);
    return openConnection (w, routingInfo);

  }
  
  private URLConnection openConnection(URLWrapper urlWrapper, HttpRoutingInfo routingInfo) throws ConfigurationException, IOException
  {
    IHttpProxyConfig pConfig = routingInfo.getHttpProxyConfig();
    if (pConfig == null)
    {
      pConfig = this.m_httpProxyConfig;
    }
    URL sendURL = prossesForProxy(urlWrapper, pConfig);
    return openConnection (sendURL, pConfig);
  }
  
  private URLConnection openConnection(URL sendURL, IHttpProxyConfig pConfig) throws ConfigurationException, IOException
  {
	if (pConfig == null)
	    {
	      pConfig = this.m_httpProxyConfig;
	    }
	URLConnection connection;  
    if (HttpHelper.isHttps(sendURL))
    {
      // special cast for httpsurl
      connection = new progress.message.net.https.client.HTTPSURLConnection(sendURL);
      // For HTTPS the proxy is handed to the custom connection itself, because prossesForProxy
      // never rewrites HTTPS URLs to the proxy.
      if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
      {
        ((progress.message.net.https.client.HTTPSURLConnection)connection).setProxyConfig(pConfig);
      }
      ((HTTPSURLConnection)connection).markSSLSocketAvailable();
    }
    else
    {
      connection = sendURL.openConnection();
    }
    // A non-blank proxy host with a non-blank user name adds Basic proxy credentials as base64 of
    // "user:password". A null password becomes the text "null", and the bytes use the platform's
    // default charset.
    if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
    {
      String uid = pConfig.getUserName();
      String psw = pConfig.getUserPassword();
      if (uid != null && uid.trim().length() > 0)
      {
        String password = uid + ":" + psw;
        String encodedPassword = java.util.Base64.getEncoder().encodeToString(password.getBytes());
        connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
      }
    }
    return connection;
  }
  
  /**
   * Tries to disconnect the given connection.
   * 
   * @param conn
   */
  protected void disconnect(URLConnection conn) 
  {
    if (conn != null)
    {
      // Any connection that isn't the custom HTTPS type is assumed to be an HttpURLConnection;
      // another URLConnection type would throw ClassCastException.
      if (conn instanceof progress.message.net.https.client.HTTPSURLConnection) 
      {
        ((progress.message.net.https.client.HTTPSURLConnection)conn).disconnect();
      }
      else 
      {
        ((HttpURLConnection)conn).disconnect();
      }
    }
  }
  
  /**
   * Sends an mgram to the http URL defined by the source destination address of the
   * mgram. This method blocks and tries to retry if unsuccessfull.
   * 
   * @param mgram a <code>progress.message.msg.IMgram</code>
   */
  public void sendMgram(IMgram mgram, Thread dispatchThread)
  {
    HttpLock lock = new HttpLock(610L);
    int responseCode = 610;
    String responseMessage = null;
    boolean isContentReply = isSyncRequest(mgram);
    lock.setContentReplyExpected(isContentReply);
    // determine time and retries
    int timeout = m_onewayTimeout;
    int retries = m_onewayRetries;
    int retryInterval = this.m_retryInterval;
    if (isContentReply)
    {
      timeout = m_contentReplyTimeout;
      retries = m_contentReplyRetries;
      int iRetries = -1;
      int iTimeout = -1;
      int iInterval = -1; // the value in seconds but setted as msec latter
      try
      {
        // A missing or non-Integer property throws here and leaves -1, so the configured value is
        // kept. These per-message values are only used for content-reply requests, and they are
        // given in seconds.
        Integer IRetries = (Integer) mgram.getSidebandData().getProperty("X-HTTP-Retries");
        iRetries = IRetries.intValue();
      }
      catch(Exception e)
      {
        // no property found, ignore it
      }
      try
      {
        Integer ITimeout = (Integer) mgram.getSidebandData().getProperty("X-HTTP-RequestTimeout");
        iTimeout = ITimeout.intValue();
      }
      catch(Exception e)
      {
        // no property found, ignore it
      }
      try
      {
        Integer IInterval = (Integer) mgram.getSidebandData().getProperty("X-HTTP-RetryInterval");
        iInterval = IInterval.intValue();
      }
      catch(Exception e)
      {
        // no property found, ignore it
      }
      if (iRetries >= 0)
      {
        retries = iRetries;
      }
      if (iTimeout >= 0)
      {
        // No lower bound or overflow guard is applied here, unlike the configured values; 0 is
        // accepted as it is.
        timeout = iTimeout * 1000;
      }
      if (iInterval >= 0)
      {
        retryInterval = iInterval * 1000;
      }
    }
    // need the conn if CR pending and need it save undel
    URLConnection connection = null;
    try
    {
      // can be null if there is no supported transport mapping.
      HttpOutRequest request = getHttpOutRequest(mgram);

      // can be null if there are no headers to add.
      HttpOutResponse response = getHttpOutResponse(mgram);

      URL sendURL = null;
      HttpResponseInfo responseInfo = null;
      try {
        HttpRoutingInfo routingInfo = this.getHttpRoutingInfo();
        URLWrapper urlWrapper = new URLWrapper(mgram, routingInfo);
        
        IHttpProxyConfig pConfig = routingInfo.getHttpProxyConfig();
        if (pConfig == null)
        {
          pConfig = this.m_httpProxyConfig;
        }
        sendURL = prossesForProxy(urlWrapper, pConfig);
        // if Content Reply expected for this mgram, make sure ClientContext created OK
        if (isContentReply && m_httpCC == null )
        {
          throw new HttpServiceException("Failed to authenticate reply-to user.");
        }

        // build XML HTTP Message from the given Mgram
        request.buildRequest(mgram, this);
  
        // send request, get response info
        responseInfo = handleRequest (request, getHttpRoutingInfo(), sendURL, timeout, retries, 
        retryInterval, (HttpDirectDispatchThreadPool.HttpDispatchThread) dispatchThread);
        connection = responseInfo.getConnection();
        responseCode = responseInfo.getResponseCode();
        responseMessage = responseInfo.getResponseMessage();
      } catch (ConfigurationException e) {
        responseCode = 614;
        lock.setMessage(e.getMessage());
      } catch (IOException ioe) { 
        // should never see since internal errors are captured and code set
        responseCode = 614;
        lock.setMessage(ioe.getMessage());
      } catch (HttpServiceException he) {
        responseCode = 612;
        lock.setMessage(he.getMessage());  // message set below
      } catch (UnsupportedJMSMessageTypeException jmse) {
        responseCode = 613;
        lock.setMessage(jmse.getMessage());  // message set below
      } catch (InvalidSoapContentException se) {
        responseCode = 615;
        lock.setMessage(se.getMessage());  // message set below
      } catch (MessageHandlingException mhe) {
        //this can be because of message filter.. not invalid
        responseCode = 610;
        lock.setMessage(mhe.getMessage());  // message set below
      } catch (Throwable t) {
        responseCode = 610;
        lock.setMessage(t.getMessage());
      } finally {
        if (responseInfo != null && response != null)
        {
          // If the request or the response couldn't be obtained, the reference may be null. A
          // failure in this block is not caught by the enclosing handlers.
          response.setIsInternal(!(responseInfo.isResponseReceived()));
        }
        // set response code into response
        if (response != null)
        {
          response.setResponseCode(responseCode);
        }
        if (responseMessage != null)
        {
          if (response != null)
          {
            response.setResponseMessage(responseMessage);
          }
          lock.setMessage(responseMessage);
        }
        // set response error into lock
        lock.setError(responseCode);
        // The normal case.  Requires response code set in lock.
        ackOrDmq(lock, mgram);
      }
      // handleResponse runs even after a failure so that subclasses can produce replies. Errors
      // from it and from closing the body are only traced.
      try {
        // save any headers that were invalid for later reuse during CP reply processing
        response.saveUndeliveredHeaders(request.getInvalidHeaders());
  
        // call handlerResponse to handle any sideband info modifications from response and dmq msg if appropriate.  We also may come here from earlier exception in order to run the method in an 
        // overridden process (e.g. CP), but in this case the responseCode will not be set and will just be the default.
        //
        handleResponse( lock, mgram,connection, response);
        if ( connection != null )
        {
          connection.getInputStream().close();
        }
      } catch (Throwable t) {
        // If can't read the body ignore it
        HttpConstants.DEBUG (t, 0);
      }
    } finally {
        
      // Only the connection of the last attempt is disconnected here; earlier retry connections
      // are not.
      disconnect(connection);
    }
  }

  /**
   * Determines if the request will trigger a synchronous content reply.
   */
  protected boolean isSyncRequest(IMgram mgram)
  {
    // A request counts as content-reply only in ContentReply mode and when the mgram has a
    // non-empty reply-to.
    String replyTo = mgram.getSidebandData().getReplyTo();
    if ((!m_oneway) && (replyTo != null) && !replyTo.equals(""))
    {
      return true;
    }
    return false;
  }

  /**
   * Resolves the destination <code>URL</code> either from the message or from the
   * routing configuration.
   */
  class URLWrapper
  {
    private URL m_url = null;
    private String m_urlFile = null;

    /**
     * Get the destination from the Mgram.
     */
    URLWrapper(IMgram mgram, HttpRoutingInfo routingInfo) 
        throws ConfigurationException
    {
      String messageURL = MgramURLHelper.getEffectiveURLDestination(mgram);
      if ( messageURL != null && !messageURL.equals("") )
      {
          init(messageURL, routingInfo);
      }
      else
      {
          init(null, routingInfo);
      }
    }
    
    URLWrapper(String messageURL, HttpRoutingInfo routingInfo)
        throws ConfigurationException
    {
        init(messageURL, routingInfo);       
    }
      
    void init(String messageURL, HttpRoutingInfo routingInfo)
        throws ConfigurationException
    {
      if( messageURL != null && !messageURL.equals("") )
      {
        try
        {
          // HTTPS URLs need the custom stream handler, because the JDK may not have a handler for
          // that scheme.
          if (HttpHelper.isHttps(messageURL)) {
            m_url = new URL(null, messageURL, s_httpsHandler);
          }
          else {
             m_url = new URL(messageURL);
          }
          
          // The raw string is kept so that a proxy rewrite can forward the destination exactly as
          // it was given.
          m_urlFile = messageURL;
        }
        catch ( MalformedURLException e)
        {
          Object[] obj = {
              m_nodeName,
              messageURL,
              HttpHelper.SIMPLE_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) )};
          String msg = prAccessor.getString( "HTTP_ROUTING_INVALID_DESTINATION_URL" );
          String errorText = prMessageFormat.format( msg, obj );
          throw new ConfigurationException( errorText );
        }
      }
      else
      {
        // messageURL is null so need to default to the routingInfo configuration
        m_url = routingInfo.getURL();
        m_urlFile = routingInfo.getUrlString();
        if (m_url == null)
        {
          Object[] obj = {
              m_nodeName,
              routingInfo.getUrlString(),
              HttpHelper.SIMPLE_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) )};
          String msg = prAccessor.getString( "HTTP_ROUTING_CONFIG_INVALID_URL" );
          String errorText = prMessageFormat.format( msg, obj );
          throw new ConfigurationException( errorText );
        }
      }
    }
  }

  /**
   * Manages all the request response circle. Will retry opening the connection.
   * Returns the response information of the last attempt.
   * 
   * @returns HttpResponseInfo
   */
  protected HttpResponseInfo handleRequest(HttpOutRequest request, HttpRoutingInfo routingInfo, URL sendURL, int timeout, int retries, int retryInterval, 
         HttpDirectDispatchThreadPool.HttpDispatchThread dispatchThread)
      throws ConfigurationException, IOException
  {
    int count = 0;
    HttpResponseInfo responseInfo = new HttpResponseInfo(610);
    IHttpProxyConfig pConfig = routingInfo.getHttpProxyConfig();
    if (pConfig == null)
    {
      pConfig = this.m_httpProxyConfig;
    }
    while(true)
    {
      // A new connection is opened on every attempt because a URLConnection can't be reused once a
      // request has been sent.
      URLConnection connection = openConnection(sendURL, pConfig);
      responseInfo = singleSendRequest(connection, request, routingInfo, timeout, dispatchThread);
      int responseCode = responseInfo.getResponseCode();        

      // only retries if unknown, timeout or service unavailable.
      if (isStandardResponseCode(responseCode) && responseCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT &&
         responseCode != HttpURLConnection.HTTP_UNAVAILABLE) {
        if (count > 0) {
          // second or later it success log the message
          String msgFmt = prAccessor.getString("HTTP_DIRECT_OUTBOUND_RETRY_SUCCESS");
          String[] obj = {sendURL.toString(), Integer.toString(count + 1), Integer.toString(retries + 1)};
          String msg = prMessageFormat.format(msgFmt, obj);
          BrokerComponent.getComponentContext().logMessage(msg, 3);
        }
        responseInfo.setResponseReceived(true);
        return responseInfo;
      }
      // need to stop loop without incrementing count in case sysout
      if (count >= retries) break;
      
      BrokerComponent brokerComponent = BrokerComponent.getBrokerComponent();
      int traceMask = brokerComponent.getTraceMask();
      
      // The retry notice is always logged for the first retry; later retries are logged only when
      // the 0x20 trace bit is set.
      if ((traceMask & 0x20) >0 || count == 0) {
        // output message unless both sysout and not first time through since would be duplicate of first message
        int secRetryInterval = retryInterval / 1000;
        String msgFmt = prAccessor.getString("HTTP_DIRECT_OUTBOUND_RETRY_ATTEMPT");
        String[] obj = {sendURL.toString(), Integer.toString(count + 1), Integer.toString(retries + 1), Integer.toString(secRetryInterval)};
        String msg = prMessageFormat.format(msgFmt, obj);
        BrokerComponent.getComponentContext().logMessage(msg, 3);
      }
      
      try
      {
        // An interrupt only shortens the wait; the retry still goes ahead and the thread's
        // interrupt flag is not restored.
        Thread.currentThread().sleep(retryInterval);
      }
      catch (InterruptedException ie)
      {
        // ignore
      }
      count++;
    }
    // This is reached only after every attempt failed. The last attempt's info is returned with
    // responseReceived left false, so callers treat the result as internal.
    String msgFmt = prAccessor.getString("HTTP_DIRECT_OUTBOUND_RETRY_FAILURE");
    String[] obj = {sendURL.toString()};
    String msg = prMessageFormat.format(msgFmt, obj);
    BrokerComponent.getComponentContext().logMessage(msg, 2);
    return responseInfo;
  }
  
  /**
  * Handles sending the request and returning the response information. It terminates
  * the timer waiting for response.
  */
  private HttpResponseInfo singleSendRequest(URLConnection connection, HttpOutRequest request, HttpRoutingInfo routingInfo, int timeout,
                 HttpDirectDispatchThreadPool.HttpDispatchThread dispatchThread)
  {
    // internal error until replaced with HTTP response code
    HttpResponseInfo responseInfo = new HttpResponseInfo(610);

    try
    {  
      String value = null;
      String key = null;
      Hashtable properties = request.getProperties();
      for (Enumeration enumeration = properties.keys(); enumeration.hasMoreElements(); )
      {
        key = (String) enumeration.nextElement();
        value = (String) properties.get(key);
        connection.setRequestProperty( key, value );
      }

      try
      {
        // GET sends no body; every other method, or a null method, writes the request content as a
        // body.
        if (request.m_method != null && request.m_method.equalsIgnoreCase("GET"))
        {
          connection.setDoOutput(false);
          if (connection instanceof HttpURLConnection)
          {
            ((HttpURLConnection)connection).setRequestMethod("GET");
          }
          else if (connection instanceof progress.message.net.https.client.HTTPSURLConnection)
          {
            ((progress.message.net.https.client.HTTPSURLConnection)connection).setRequestMethod("GET");
          }
        }
        else 
        {
          connection.setDoOutput(true);
          request.contentToStream (connection.getOutputStream());
        }
      }
      catch (IOException ioe)
      {
        // 611 marks a failure to write the request, for example an unreachable host. ackOrDmq
        // reports it as host unreachable.
        return new HttpResponseInfo(611);
      }

      // create a TimedUrlConnection
      TimedUrlConnection timedUrlConnection = new TimedUrlConnection();

      try
      {
       // If the timed read throws, the 610 internal result is kept and the retry loop treats it as
       // retryable.
       responseInfo = timedUrlConnection.getResponseInfo (connection, timeout,dispatchThread);
      }
      catch (Exception e)
      {
        HttpConstants.DEBUG (e, 0);
      }
    }
    finally
    {
      /* output trace info for HTTP Direct if tracing is enabled */
      BrokerComponent brokerComponent = BrokerComponent.getBrokerComponent();
      int traceMask = brokerComponent.getTraceMask();
      // The finally block traces even on an early 611 return; the trace still reports the 610 that
      // was held in responseInfo.
      if ((traceMask & 0x20) >0) 
      { 
        String msg = makeTraceMessage(request, connection, request.getAuthUser(),
           responseInfo.getResponseCode(), traceMask);
        BrokerComponent.getComponentContext().logMessage(msg, 7);
      }   
    }
    
    return responseInfo;
  }

  private String makeTraceMessage(HttpOutRequest request, URLConnection connection,
             String httpAuthUser, int responseCode, int traceMask)
  {
    
    boolean traceVerbose = (traceMask & 1) > 0;
    
    StringBuffer trace = new StringBuffer("Delivered HTTP Direct outbound message, containing");
    if (traceVerbose)
    {
      trace.append(" details");
    }
    trace.append("...");
    trace.append("\n\t").append("Destination URL=").append(connection.getURL().toString());
    trace.append("\n\t").append("User=").append(httpAuthUser);
    trace.append("\n\t").append("Status Code=").append(responseCode);
    String key = null;
    String value = null;
    
    // put out req length regardless of verbose
    Hashtable properties = request.getProperties();
    for (Enumeration enumeration = properties.keys(); enumeration.hasMoreElements(); )
    {
      key = (String) enumeration.nextElement();
      value = (String) properties.get(key);
      // Content-Length is always traced. The other request headers appear only when trace bit 1
      // (verbose) is set.
      if ( key.equalsIgnoreCase("Content-Length") ) 
      {
        trace.append("\n\t[req]").append(key).append("=").append(value);
      }
    }
    
    // put out rest of req only if verbose
    if (traceVerbose)
    {
      for (Enumeration enumeration = properties.keys(); enumeration.hasMoreElements(); )
      {
        key = (String) enumeration.nextElement();
        value = (String) properties.get(key);
        if ( key.equalsIgnoreCase("Content-Length") ) continue;
        trace.append("\n\t[req]").append(key).append("=").append(value);
      }
    }

    // put out response part only if real response (i.e. error not internal or timeout)
    if ( responseCode != 610 && 
         responseCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT && 
         responseCode != HttpURLConnection.HTTP_UNAVAILABLE )
    {
      int responseLength = connection.getContentLength();
      if ( responseLength > 0)
      {
        trace.append("\n\t[resp]Content-Length=").append(responseLength);
      }
    
      // only output response headers if verbose
      if (traceVerbose)
      {
        // Header index 0 is the status line and has no key, so the walk starts at 1 and stops at
        // the first missing key or value.
        for(int i = 1;;i++) 
        {
           key = connection.getHeaderFieldKey(i);
           value = connection.getHeaderField(i);
           if (key == null || value == null) break;
           if ( key.equalsIgnoreCase("Content-Length") ) continue;
           if (HttpHelper.isIgnoredHTTPResponseTraceProperty(key)) continue;
           trace.append("\n\t[resp]").append(key).append("=").append(value);        
        }
      }
    }  

    return trace.toString(); 
  }
  
  /**
   * Builds a JMS reply from the HTTP response, taking its properties from the
   * original request mgram, and delivers it to the reply-to destination using
   * the content reply client context.
   */
  protected void processContentReply(IMgram mgram, HttpOutResponse response)
               throws ConfigurationException, HttpServiceException
  {
    String msg;
    if (m_httpCC == null)
    {
      Object[] obj = {
          m_nodeName, HttpHelper.SIMPLE_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) )};
      msg = prAccessor.getString( "HTTP_DIRECT_INVALID_REPLYTO_USER" );
      String errorText = prMessageFormat.format( msg, obj );
      throw new ConfigurationException( errorText, "ContentReplyUser", null );
    }
    
    // get properties from mgram of the received HTTP message
    // and move them to the new HTTP response message of our JMS reply

    int prio = mgram.getPriority();
    // The TTL is the time left before the request expires and can be zero or negative if it has
    // already expired.
    long ttl = mgram.getTTE() - System.currentTimeMillis();
    mgram.getBrokerHandle().getSenderID();
    String deliveryMode = null;
    if (mgram.isJMSPersistent())
    {
        if (mgram.isNonPersistentReplicated())
          deliveryMode = "NON_PERSISTENT_REPLICATED";
        else
          deliveryMode = "PERSISTENT";
    }
    else
    {
      if (mgram.isDiscardable())
        deliveryMode = "DISCARDABLE";
      else
        deliveryMode = "NON_PERSISTENT";
    }

    // Get the outbound message replyTo
    String replyTo = mgram.getSidebandData().getReplyTo();
    // Get and set the correlation id
    String corrID = mgram.getSidebandData().getCorrelationID();

    // Undelivered handling is driven by these message properties:
    // 1. JMS_SonicMQ_preserveUndelivered (boolean)
    // 2. JMS_SonicMQ_notifyUndelivered (boolean)
    // 3. JMS_SonicMQ_destinationUndelivered
    //  express dest for undelivered: type "$Q.name" or "Name" 
    boolean notifyUndeliv = getBooleanProperty(mgram, "JMS_SonicMQ_preserveUndelivered");
    boolean preserveUndeliv = getBooleanProperty(mgram, "JMS_SonicMQ_notifyUndelivered");
       
    // Get Destination Undelivered property, if present
    // (may be null if not found)
    String destinationUndeliv = getStringProperty(mgram, "JMS_SonicMQ_destinationUndelivered");
    String destinationUndelivType = null;
    String destinationUndelivName =null;
    
    // if an  undelivery destination has been specified, use it.
    if ( destinationUndeliv != null)
    {
      // An undelivered destination starting with "$Q." is a queue named by the rest of the string;
      // anything else is taken as a topic name.
      if (destinationUndeliv.startsWith("$Q."))
      {
        // queue specified
        destinationUndelivType = "QUEUE";
        destinationUndelivName = destinationUndeliv.substring("$Q.".length());
      }
      else
      {
        // topic specified
        destinationUndelivType = "TOPIC";
        destinationUndelivName = destinationUndeliv;
      }
    }

    // Now the response :
    // set up the required properties on our response
    // so that it will be streamed out with the correct headers.
    response.setMessageProperties( replyTo, deliveryMode, prio, ttl, corrID, notifyUndeliv, preserveUndeliv, destinationUndelivType, destinationUndelivName);

    // The message is complete. Now we can send it to the message Processor.
    try
    {
      deliverResponseMgram(createMgramFromResponse(response));
    }
    catch (InterruptedException ie)
    {
      throw new HttpServiceException(ie.getMessage());
    }
  }

  public void processContentReply(HttpOutResponse response,
       String replyTo) throws ConfigurationException, HttpServiceException
  {
    String msg;
    if (m_httpCC == null)
    {
      Object[] obj = {
          m_nodeName, HttpHelper.SIMPLE_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) )};
      msg = prAccessor.getString( "HTTP_DIRECT_INVALID_REPLYTO_USER" );
      String errorText = prMessageFormat.format( msg, obj );
      throw new ConfigurationException( errorText, "ContentReplyUser", null );
    }
    
    String deliveryMode = null;
    // Replies built without a request mgram are always persistent and carry no priority, TTL,
    // correlation ID or undelivered settings.
    deliveryMode = "PERSISTENT";

    // Now the response :
    // set up the required properties on our response
    // so that it will be streamed out with the correct headers.
    response.setMessageProperties( replyTo, deliveryMode, -1, -1, null, false, false, null, null);

    // The message is complete. Now we can send it to the message Processor.
    try
    {
      deliverResponseMgram(createMgramFromResponse(response));
    }
    catch (InterruptedException ie)
    {
      throw new HttpServiceException(ie.getMessage());
    }
  }
  
  private IMgram createMgramFromResponse(HttpOutResponse response)
  {
    IMgram mgram;
    Message msg = response.getMessage();
    
    ClientSecurityContext  csc = m_httpCC.getCSC();
    Envelope e = ((progress.message.jimpl.Message)msg).getEnvelope();
    e.setTimestamp(System.currentTimeMillis());
    // The message ID, timestamp and sender ID come from the reply user's context, so the reply
    // appears to be sent by that user.
    e.setMessageID(getBrokerID(), getNextMessageID(), "");
 
    sync(csc, e, s_mp);
    mgram = e.getMgram();
    mgram.getType(); 
    long tracking = getNextTrackingId();
    mgram.setGuarenteed(tracking);
    mgram.getBrokerHandle().setSenderID (csc.getClientId());
 
    return mgram;
  }

  private void deliverResponseMgram(IMgram mgram) throws InterruptedException
  {
    AMPScratchPad sp = new AMPScratchPad();
    sp.setClientContext(m_httpCC);
    // A fresh tracking ID replaces the one set in createMgramFromResponse; the ack lock is keyed
    // on this second ID.
    long tracking = getNextTrackingId();
    mgram.setGuarenteed(tracking);
    HttpRequestContext reqContext = null;
    HttpLock lock = null;
    try
    {
      // The lock must be registered before newMgram so that a fast ack is not missed.
      lock = m_httpCC.setAckLock(tracking);
      AgentRegistrar.getAgentRegistrar().getMsgProc().newMgram(mgram, sp);
      reqContext = m_httpCC.waitForAck(lock);
    }
    finally
    {
      // If setAckLock throws, lock is still null here and getErrorType throws
      // NullPointerException. Otherwise a return code above 300 DMQs the reply.
      m_httpCC.releaseAckLock(lock);
      int returnCode = lock.getErrorType();
      if (returnCode > 300)
      {
        ackOrDmq(lock, mgram);
      }
    }
  }


  
  private void createClientContext()
      throws ConfigurationException, HttpServiceException
  {

    // Get the Access Controller. 
    AccessController ac = AccessController.getController();
    ProgressPasswordUser user = ac.authenticate(m_contentReplyUsername,
                                                null, false, null);
    if (user == null)
    {
      throw new HttpServiceException("Failed to authenticate reply-to user.");
    }
    // establish persistent connection using http client context manager
    m_httpCC = HttpClientContextManager.getInstance().connect(user);
    // set the client context as per http direct outbound specifics
    m_httpCC.setHTTPDirectOutbound();
  }

  /**
   * A Boolean or a "true" string (any case) counts as true; a missing key or any other type counts
   * as false.
   */
  private boolean getBooleanProperty(IMgram mgram, String propertyName)
  {
    Hashtable props = mgram.getSidebandData().getProperties();
    if (props.containsKey(propertyName)) {
      Object value = props.get(propertyName);
      if (value instanceof Boolean ) return ((Boolean) value).booleanValue();
      else if (value instanceof String) return (Boolean.valueOf((String) value)).booleanValue();
      else return false;
    }
    return false;
  }

  private String getStringProperty(IMgram mgram, String propertyName)
  {  
    Hashtable props = mgram.getSidebandData().getProperties();
    if (props.containsKey(propertyName)) {
      Object value = props.get(propertyName);
      if (value instanceof String) return (String) value;
      else return null;
    }
    return null;
  }    

  /**
   * The method synchronizes on the instance, but the counter is static, so handlers on different
   * instances can race on it.
   */
  public synchronized long getUniqueID()
  {
    return s_uniqueID++;
  }

  /**
  * Method when a configuration change happens.
  */
  public void updateRoutingConfig(RoutingConnectionInfo newConfig,
                                  RoutingConnectionInfo oldConfig)
  {     
    // A null new config, or one that fails to parse, is ignored. setHttpRoutingInfo may still have
    // stored a route with a null URL before it threw.
    if (newConfig == null) return;
    try
    {
      this.setHttpRoutingInfo( newConfig );
    }
    catch (MalformedURLException e)
    {
      // ignore exceptions here.
    }
    catch (ConfigurationException e)
    {
      // ignore exceptions here.
    }
  }

  public HttpRoutingInfo getHttpRoutingInfo()
  {
    synchronized (m_configLock) { 
        return this.m_httpRoutingInfo; 
    }
  }

  private void setHttpRoutingInfo(RoutingConnectionInfo routingInfo) 
      throws ConfigurationException, MalformedURLException
  {
    synchronized(m_configLock)
    {
        String username = routingInfo.getUserName();
        String password = routingInfo.getPassword();
        String urlString = null;
        String [] urls = routingInfo.getArrayOfURLs();        
        // Only the first configured URL is used. An empty array throws
        // ArrayIndexOutOfBoundsException.
        if ( urls != null && urls[0] != null)
        {
            urlString = urls[0];
        }
        
        // A null or non-HTTP URL string is logged and then rejected. The routing info is still
        // replaced with one whose URL is null, so later sends fail with a configuration error
        // rather than going to the old URL.
        if ( HttpHelper.startsWithIgnoreCase(urlString, "https:") == false &&
             HttpHelper.startsWithIgnoreCase(urlString, "http:")  == false )
        {
            Object[] obj = {
                m_nodeName,
                urlString, HttpHelper.SIMPLE_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) )
                };
            String msg = prAccessor.getString( "HTTP_ROUTING_CONFIG_INVALID_URL" );
            BrokerComponent.getComponentContext().logMessage(prMessageFormat.format( msg, obj ), 2);
            
            this.m_httpRoutingInfo = new HttpRoutingInfo(urlString, null, routingInfo.getRouteType(), username, password,routingInfo.getProxyConfig());
            
            throw new ConfigurationException( prMessageFormat.format( msg, obj ));
        }
        
        try
        {
            URL url = null;                        
            if ( HttpHelper.isHttps(urlString) )
            {
                url = new URL(null, urlString, s_httpsHandler);
            }
            else
            {
                url = new URL(urlString);
            }
            
            this.m_httpRoutingInfo = new HttpRoutingInfo(urlString, url, routingInfo.getRouteType(), username, password,routingInfo.getProxyConfig());
        }
        catch ( MalformedURLException e )
        {
            Object[] obj = {
                this.m_nodeName,
                urlString,
                HttpHelper.SIMPLE_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) )
                };
            String msg = prAccessor.getString( "HTTP_ROUTING_CONFIG_INVALID_URL" );
            BrokerComponent.getComponentContext().logMessage(prMessageFormat.format( msg, obj ), 2);
            
            this.m_httpRoutingInfo = new HttpRoutingInfo(urlString, null, routingInfo.getRouteType(), username, password,routingInfo.getProxyConfig());
            throw e;
        }
        // The connection info is updated only after a successful parse; on failure it keeps the
        // previous value.
        m_routingConnectionInfo = routingInfo;
    }
  }

  /**
   * 100..599 are real HTTP statuses. Codes from 610 up are this handler's internal codes.
   */
  public static boolean isStandardResponseCode(int code)
  {
    /**
     * 400 - 499 HTTP_CLIENT_ERROR 500 - 599 HTTP_SERVER_ERROR 100 - 199
     * HTTP_INFORMATION 200 - 299 HTTP_SUCCESS 300 - 399 HTTP_REDIRECTION
     */
    if (code >= 100 && code < 600)
    {
      return true;
    }
    return false;
    
  }

  
  public static boolean isHttpErrorCode(int responseCode)
  {
    // Any code from 300 up counts as an error, including redirects and the internal 61x codes.
    return (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE);
  }
    

  /*
   * Interprets the HTTP errorCode, does the ack or dmq and sets specific undelivered reason if in the mgram to handle.
   */
  public void ackOrDmq( HttpLock lock, IMgram mgram)
  {
      int httpCode = lock.getErrorType();
      
      boolean ackTheMessage = this.shouldAckRequestMgram ( mgram, lock, httpCode );
      if (ackTheMessage)
      {
        ack( mgram );
      }
      else
      {
        // The mgram will be DMQed
        int dmqReason = 0;
        
        // look for msg in lock
        String msg = lock.getMessage();
        
        // decode httperroercode
        switch (httpCode)
        {
        case java.net.HttpURLConnection.HTTP_BAD_REQUEST:
          dmqReason = 12;
          break;
        case java.net.HttpURLConnection.HTTP_UNAUTHORIZED:
          dmqReason = 13;
          // Each standard HTTP status maps to a fixed DMQ reason; 408, 611 and 503 all share
          // reason 11, so they can't be told apart downstream by reason alone.
          break;
        case java.net.HttpURLConnection.HTTP_NOT_FOUND:
          dmqReason = 14;
          break;
        case java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT:
          dmqReason = 11;
          // override default message for standard 408
          if (msg == null)
          {
            msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_TIMEOUT");
          }
          break;
        // A resource string replaces the message only when the lock carries none, so a message set
        // by the sender or the response always wins.
        case java.net.HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
          // 413 (HTTP spec's name: "Request Entity Too Large") 
          dmqReason = 15;
          // override default message  
          if (msg == null)
          {
            msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_MESSAGE_TOO_LARGE");
          }
          break;
        case java.net.HttpURLConnection.HTTP_INTERNAL_ERROR:
          dmqReason = 16;
          // override default message  
          if (msg == null)
          {
            msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_SERVICE_UNAVAILABLE");
          }
          break;
        case java.net.HttpURLConnection.HTTP_NOT_IMPLEMENTED:
          // 501 (HTTP spec's name: "Not Implemented") 
          dmqReason = 17;
          // override default message
          if (msg == null)
          {
            msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_PROTOCOL_NOT_SUPPORTED");
          }
          break;
        case 611:
          // 611 host unreachable / io error
          dmqReason = 11;
          // override default message  
          if (msg == null)
          {
            msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_HOST_UNREACHABLE");
          }
          break;
        case java.net.HttpURLConnection.HTTP_UNAVAILABLE:
          // 503 
          dmqReason = 11;
          // override default message  
          if (msg == null)
          {
            msg = prAccessor.getString("HTTP_DIRECT_UNDELIVERABLE_SERVICE_UNAVAILABLE");
          }
          break;
        case java.net.HttpURLConnection.HTTP_VERSION:
          // 505 HTTP Version Not Supported
          dmqReason = 22;
          break;
        // For 612 and 613 the lock message is always replaced and logged, so the text of the
        // original exception never reaches the DMQ.
        case 612:
          // 612 unknown rep user or acl check failure
          dmqReason = 13;
          // override normal message
          Object[] obj12 = {
              m_nodeName, HttpHelper.SIMPLE_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) )};
          msg = prMessageFormat.format( prAccessor.getString( "HTTP_DIRECT_INVALID_REPLYTO_USER" ), obj12 );
          BrokerComponent.getComponentContext().logMessage(msg, 2);
          break;
       case 613:
         // 613 unsupported JMS message type
         dmqReason = 10;
         // override normal message
         Object[] obj13 = {
             m_nodeName, HttpHelper.SIMPLE_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) )};
         msg = prMessageFormat.format( prAccessor.getString( "HTTP_ROUTING_UNSUPPORTED_JMS_MESSAGE_TYPE" ), obj13 );
         BrokerComponent.getComponentContext().logMessage(msg, 2);
         break;
       case 615:
         // 615 problem with SOAP msg (i.e. a SOAP non-conforming msg)
          dmqReason = 21;
          // override normal message
          msg = lock.getMessage();   // this was already formatted by reader
          break;
       case 616:
         // 616 SOAP received a fault response
         dmqReason = 16;
         break;
       // Codes with no case, including 610, 614 and any other status, fall to reason 10 and log
       // their message if there is one.
       default:
          // log message, if any
          dmqReason = 10;
          if (msg != null)
          {
            BrokerComponent.getComponentContext().logMessage(msg, 2);
          }
          break;
        } // end switch
        
           
        // if we will be sending a reply, save these in the reply lock.  The
        // msg from the HTTP receiver lock can be reused, if any, otherwise
        // the error reason string is used.
        if ( shouldReplySimpleMessage (lock, mgram) )
        {
          lock.setDmqReason(dmqReason);
          lock.setDmqMessage(msg);
        }
        try
        {
          dmq( mgram, dmqReason, msg );
        }
        catch (InterruptedException ie)
        {
             // An interrupt during DMQ returns quietly and leaves the mgram neither acked nor
             // DMQed by this call.
             return;
         }
      } // end else (mgram will be dmq'ed.
    } // end ackOrDmq

    /**
     * Actual errorCode will be set in the <code>HttpLock</code>.
     *
     */
     protected boolean shouldAckRequestMgram( IMgram mgram, HttpLock lock, int responseCode )
     {
         // Only codes below 300 (1xx, 2xx, or anything negative) count as success and are acked.
         // The internal default 610 is above 300, so internal failures are never acked.
         if ( responseCode < 300 )
         {
           return( true );
         }
         else
         {
           // There were problems. The mgram will be DMQed by caller.
           return( false );
         }
     }

     /**
     * @return true if the response requires an SOAP fault response
     */
     public boolean shouldReplyFault( HttpLock lock, IMgram m )
     {
         return( false );
     }

     /*
     * Returns true if the DMQ reason and message should be saved in the lock so
     * that a simple reply message can be sent; false in this base class.
     */
    public boolean shouldReplySimpleMessage ( HttpLock lock, IMgram m )
    {
      return (false);
    }

     /**
     * Handles the HTTP response for the given request mgram.
     */
     protected abstract void handleResponse(
         HttpLock lock, IMgram mgram, URLConnection connection, HttpOutResponse response );


    /**
    * Returns the URL to send to: when running in the broker with an HTTP proxy
    * configured for a non-HTTPS destination, the proxy URL carrying the original
    * destination as its file part; otherwise the original URL.
    */
   private URL prossesForProxy(URLWrapper urlWrapper, IHttpProxyConfig pConfig)
        throws MalformedURLException
   {
      URL originalUrl = urlWrapper.m_url;
       
      // The proxy rewrite applies only inside the broker, with a proxy config that has a non-blank
      // host, and for plain HTTP URLs.
      if ( SessionConfig.IN_BROKER == false )
      {
          return ( originalUrl );
      }
      
      if ( pConfig == null )
      {
          return ( originalUrl );
      }
       
      if ( HttpHelper.isHttps(originalUrl) ) 
      {
          return ( originalUrl );   // cannot use proxy for https
      }

       if ( pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0 )
       {
           String proxyProtocol = pConfig.getProtocol();
           String proxyHost = pConfig.getHost();
           int proxyPort = pConfig.getPort();
           originalUrl.getProtocol();
           String urlFile = urlWrapper.m_urlFile;
           originalUrl = new URL( proxyProtocol, proxyHost, proxyPort, urlFile );
       }
       
       return ( originalUrl );
    }

    public RoutingConnectionInfo getRoutingConnectionInfo()
    {
      synchronized (m_configLock) { 
          return this.m_routingConnectionInfo; 
      }
    }
    
    public boolean isContentReply( IMgram mgram )
    {
      return this.isSyncRequest( mgram );
    }
    
    /**
     * This mirrors the timeout override in sendMgram; an override value is taken as seconds, so 5
     * gives 5000 ms.
     */
    public int getHttpRequestTimeout( IMgram mgram )
    {
      if (mgram != null && isContentReply( mgram )) {
        int timeout = m_contentReplyTimeout;
        try {
          Integer intValue = (Integer) mgram.getSidebandData().getProperty("X-HTTP-RequestTimeout");
          if (intValue != null && intValue.intValue() >= 0) {
            timeout = intValue.intValue() * 1000;
          }
        } catch(Exception e) {
          // no property found, ignore it
        }
        return timeout;
        
      }
      else {
        return m_onewayTimeout;
      }
    }
    
    public int getHttpRequestRetry( IMgram mgram )
    {
      if (mgram != null && isContentReply( mgram )) {
        int retry = m_contentReplyRetries;
        try {
          Integer intValue = (Integer) mgram.getSidebandData().getProperty("X-HTTP-Retries");
          if (intValue != null && intValue.intValue() >= 0) {
            retry = intValue.intValue();
          }
        } catch(Exception e) {
          // no property found, ignore it
        }
        return retry;
      }
      else {
        return m_onewayRetries;
      }
    }
    
    /**
     * Unlike timeout and retries, a per-message interval is honoured even for one-way mgrams here,
     * though sendMgram applies it only to content replies.
     */
    public int getHttpRetryInterval( IMgram mgram )
    {
      int retryInterval = this.m_retryInterval;
      if (mgram == null) {
        return retryInterval;
      }
      
      try {
        Integer intValue = (Integer) mgram.getSidebandData().getProperty("X-HTTP-RetryInterval");
        if (intValue != null && intValue.intValue() >= 0) {
          retryInterval = intValue.intValue() * 1000;
        }
      } catch(Exception e) {
        // no property found, ignore it
      }
      return retryInterval;
    }
    
    /*
     * Logs a warning based on the response size and url for the specified connection
     * when the response exceeds the message size limit.
     */
    protected static void logLargeMessageWarning(HttpOutResponse response, URLConnection connection) 
    {
      // The limit is reported in whole MB by integer division, so a limit below 1 MB shows as 0.
      String msg = "Rejected HTTP routing response exceeding " + (SessionConfig.MAX_MSG_SIZE / (1024 * 1024)) + "Mb message size limit."; 
      if (response != null) {
        int size = response.getContentLength();
        msg += " Response size " + ((size > 0 ? (Integer.toString(size) + " bytes") : "unknown"));
      }
      if (connection != null) {
        msg += ", url " + connection.getURL();
      }
      BrokerComponent.getComponentContext().logMessage(msg, 2);
    }
}
