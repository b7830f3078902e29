package com.bradetec.net.http;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;

/**
 *  Factory class to create instances of {@link HttpProtocolHandler}, map
 *  an HttpRequest to the corresponding HttpProtocolHandler, and determine
 *  if a handler is valid for a client request
 */
public abstract class HttpProtocolHandlerFactory
extends HttpXProtocolHandlerFactory

{

  private String m_protocol = null;

  private HttpConfigManager m_configMgr = null;

  private String m_mgrName = null;

  private String m_acceptorName = null;

  /**
   *  @see HttpXProtocolHandlerFactory#HttpXProtocolHandlerFactory(Properties,
   *  HttpXProtocolHandlerFactory)
   *  @param next HttpXProtocolHandlerFactory the next Factory in the chain
   *  @param protocol String the HTTP protocol revision for the handlers created
   *  by this factory 
   */
  public HttpProtocolHandlerFactory(HttpXProtocolHandlerFactory next, String protocol, Properties properties)
  {
    super(properties, next);
    m_protocol = protocol;
    // The properties must hold an HTTPDirectInboundProtocolHolder under "HTTP_INBOUND_HOLDER";
    // without it construction fails.
    HTTPDirectInboundProtocolHolder p = (HTTPDirectInboundProtocolHolder)properties.get("HTTP_INBOUND_HOLDER");
    HTTPAcceptor acceptor = (HTTPAcceptor)AcceptorHolder.getAcceptorHolder().getAcceptor(p.getAcceptorID());
    m_acceptorName = acceptor.getAcceptorName();
    m_mgrName = p.getEntryName();
    // May be null; findMatchConfig then treats this factory as unusable and matches nothing.
    m_configMgr = acceptor.getConfigManager(m_mgrName);
  }
  
  String getProtocolName() { return m_mgrName;}
  String getAcceptorName() { return m_acceptorName;}
  /**
   *  @see HttpXProtocolHandlerFactory#createHandler
   */
  public IHttpRequestHandler createHandler(
    HttpRequest request,
    HttpResponse response,
    SonicHttpServer server,
    Socket socket)
  {
    HttpConfigInfo configInfo = findMatchConfig(request);
    {
      if (configInfo != null)
      {
        // The handler is created once per configuration and reused for every later request that
        // matches it.
        if (configInfo.getInstance() == null)
        {
          configInfo.setInstance(createHandler(configInfo));
        }
        return (HttpProtocolHandler)configInfo.getInstance();
      }
      else
      {
        return null;
      }
    }
  }

  /**
   *  Tests a Request for a match in the configuration. 
   *  @param request the Request to test for a match
   *  @return HttpConfigInfo the HttpConfigInfo for the configuration if a match is
   *  found, null otherwise
   */
  public HttpConfigInfo findMatchConfig(HttpRequest request)
  {
    // A missing or inactive configuration manager makes this factory match no request.
    if (m_configMgr != null && m_configMgr.isActive())
    {
      String path = request.getPath();
      {
        if (DEBUG)
        {
          debug(m_protocol + " handler try to match for " + path);
          m_configMgr.printAllUrl();
        }
        HttpConfigInfo configInfo = m_configMgr.getBestByName(path);
        if (configInfo != null)
        {
          if (DEBUG) debug(m_protocol + " handler found match for " + path + " with " + configInfo.getName());
          // The first factory to match a configuration records itself as its owner, and getHandler
          // later uses that factory to create the handler.
          if (configInfo.getFactoryInstance() == null)
          {
            configInfo.setFactoryInstance(this);
            if (DEBUG)
            {
            	debug(" factory register itself for config " + 
            		configInfo.getName() + " this fac is " + m_mgrName);
            }
          }
          return configInfo;
        }
      }
    }
    else
    {
      if (DEBUG) debug(" handler factory unusable, mgr name  " + m_mgrName);
    }
    return null;
  }
  /**
   *  Find the handler whose configuration best matches the request path
   *  among the factories in the chain
   *  @param request an HttpRequest to evaluate
   *  @return the best matching handler, or null if none was found
   */
  public IHttpRequestHandler getHandler(
    HttpRequest request,
    HttpResponse response,
    SonicHttpServer server,
    Socket socket)
    throws IOException
  {
    if (DEBUG) debug("trying to find best handler for " + request.getPath());

    HttpConfigInfo bestConfig = null;
    HttpXProtocolHandlerFactory factory = this;
    // This factory itself is also checked, since getNextHttpFactory returns its argument when that
    // argument already is an HttpProtocolHandlerFactory.
    while ((factory = getNextHttpFactory(factory)) != null)
    {
      HttpConfigInfo config = ((HttpProtocolHandlerFactory)factory).findMatchConfig(request);
      if (config != null)
      {
        if (bestConfig == null)
        {
          bestConfig = config;
        }
        else
        if (config.getUrlLength() > bestConfig.getUrlLength())
        {
          bestConfig = config;
        }
        // An exact match ends the search early, even if later factories might match.
        if (config.isBestMatch(request.getPath()))
        {
          break;
        }
      }
      // Moves past the factory just checked so the next getNextHttpFactory call does not return it
      // again.
      factory = factory.getNext();
    }
    if (bestConfig == null)
    {
      if (DEBUG) debug("Http handler not found for " + request.getPath());
      return null;
    }

    // The handler is created by the factory that owns the configuration, which may not be this
    // one.
    if (bestConfig.getInstance() == null)
    {
      HttpProtocolHandlerFactory fac = (HttpProtocolHandlerFactory)bestConfig.getFactoryInstance();
      bestConfig.setInstance(fac.createHandler(bestConfig));
    }

    HttpProtocolHandler bestHandler = (HttpProtocolHandler)bestConfig.getInstance();
    if (DEBUG) debug(" FIND best handler for " + request.getPath()
                         + " configName: " + bestHandler.getConfigInfo().getName());
    return bestHandler;
  } 

  private HttpProtocolHandlerFactory getNextHttpFactory(HttpXProtocolHandlerFactory factory)
  {
    HttpXProtocolHandlerFactory xfact = factory;
    
    while (xfact != null)
    {
      // Links that are not HttpProtocolHandlerFactory instances are skipped, but the chain is
      // still followed through them.
      if (xfact instanceof HttpProtocolHandlerFactory)
        return (HttpProtocolHandlerFactory)xfact;
      else
        xfact = xfact.getNext();
    }
    return null;
  }
  
  /**
   *  Return the HTTP protocol this factory's handlers support
   *  @return String the protocol given at construction
   */
  public String getProtocol()
  {
    return m_protocol;
  }

  /**
   *  Creates an instance of HttpProtocolHandler that supports the same
   *  protocol revision as this Factory
   *  @param configInfo HttpConfigInfo the configuration for this instance
   *  @return HttpProtocolHandler a new instance of a HttpProtocolHandler 
   *  that supports the HTTP revision for this Factory
   */
  public abstract HttpProtocolHandler createHandler(HttpConfigInfo configInfo);
}
