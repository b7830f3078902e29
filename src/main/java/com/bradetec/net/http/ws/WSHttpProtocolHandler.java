/*
 * Bridges inbound HTTP SOAP traffic to JMS through Apache Axis server chains. A GET that asks for
 * WSDL gets the WSDL fetched, its SOAP address URLs rewritten to point back here, and returned. A
 * POST is forwarded to a neighbor broker when its internally generated address belongs there;
 * otherwise it is wrapped in an Axis MessageContext and invoked on m_engine, whose service ends in
 * the inner HttpInBrokerHandler that turns the SOAP request into a JMS message and sends it. The
 * MessageContext properties carry shared state between these steps: this handler, the client
 * context, the request, the destination override, the WSDL context and the HttpRequestContext
 * recorded after sending. A second engine and service replay buffered messages using a copied
 * context, and static helpers serialize HTTP header fields as a size-prefixed key/value stream for
 * forwarding.
 */
package com.bradetec.net.http.ws;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.DestinationLookupException;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpRequestContext;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;
import com.bradetec.net.http.WSDLLookupException;
import com.bradetec.net.http.direct.DirectHttpInConfig;
import com.bradetec.net.http.soap.SoapHttpProtocolHandler;
import com.bradetec.ws.addressing.AddressingUtils;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.axis.handlers.WSBufferedMessageDeliveryService;
import com.bradetec.ws.axis.handlers.WSService;
import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.ws.rm.common.CreateOperationContext;
import com.bradetec.ws.rm.common.RMUtils;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.util.WSAClusteringHelper;
import com.bradetec.wsdl.WSDLContext;
import com.bradetec.wsp.OperationContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.addressing.Action;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.server.AxisServer;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;
import org.mortbay.http.HttpConnection;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.w3c.dom.NodeList;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.msg.IMgram;
import progress.message.net.https.server.SonicHttpsConnection;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;

/**
 * HTTP protocol handler whose service() entry point splits on method: GET goes to serviceGet, POST
 * goes to servicePost and then dispatch, and any other method gets a 501 response.
 */
public class WSHttpProtocolHandler extends SoapHttpProtocolHandler
{
    /**
     * Key of the Axis property that, when true together with a response message, marks that
     * response as a fault Axis has already produced; sendToSOAPStack,
     * sendBufferedMessageToSOAPStack, dispatch and dispatchWSA all test it.
     */
    private String CAUGHTFAULT_PROPERTY = "org.apache.axis.SimpleChain.caughtFaultInResponse";
    /**
     * The constructor argument cast to its concrete type; it supplies the trust store, X509
     * identity and SOAP roles copied onto each request, and it is passed to WSDL address
     * rewriting.
     */
    private WSHttpConfigInfo m_configInfo = null;

    /**
     * Service for live traffic, ending in a non-buffered HttpInBrokerHandler; it is set on every
     * context built by createAxisMessageContext and establishContext.
     */
    private WSService m_wsService = null;
    /**
     * Service for replayed buffered messages, ending in a HttpInBrokerHandler built with the
     * buffered flag, which only changes the delivery debug text.
     */
    private WSBufferedMessageDeliveryService m_wsBufferedMessageDeliveryService = null;
    /**
     * Engine paired with the buffered service; only sendBufferedMessageToSOAPStack invokes it.
     */
    private AxisServer m_bufferedMessageEngine = null;

    /**
     * Engine that sendToSOAPStack always invokes, whatever engine the passed context was built
     * with.
     */
    private AxisServer m_engine = null;
    /**
     * Clustering helper fetched once at construction; when it is null, forwardWSA never forwards.
     */
    private WSAClusteringHelper m_wsaClusteringHelper = null;


    /**
     * Requires config to be a WSHttpConfigInfo, otherwise the cast further down throws
     * ClassCastException.
     */
    public WSHttpProtocolHandler(HttpConfigInfo config)
    {
        super(config);
        // Replaces the inherited config with a DirectHttpInConfig wrapper; createJmsMessage relies
        // on its clonedCopy and destination fields, while the unwrapped object stays available
        // through m_configInfo.
        this.config = new DirectHttpInConfig(config);
        
        if (DebugState.GLOBAL_DEBUG_ON)
            debugName("WSHttpProtocolHandler " + config.toString());
            
        m_configInfo = (WSHttpConfigInfo) config;
        
        // Each service gets its own handler instance; the one built with true tags its delivery
        // debug output as coming from the re-order buffer.
        m_wsService = new WSService(new WSHttpProtocolHandler.HttpInBrokerHandler());
        m_wsBufferedMessageDeliveryService = new WSBufferedMessageDeliveryService(new WSHttpProtocolHandler.HttpInBrokerHandler(true));

        // Separate engines keep buffered replays off the engine that serves live requests.
        m_engine = createAxisServer();
        m_wsService.setEngine(m_engine);

        m_bufferedMessageEngine = createAxisServer();
        m_wsBufferedMessageDeliveryService.setEngine(m_bufferedMessageEngine);

        m_wsaClusteringHelper = WSAClusteringHelper.getWSAClusteringHelper();
    }

    /**
     * service, serviceGet, servicePost and dispatch cast their arguments to the WS request and
     * response types, so any request reaching them must have been created through these factories.
     */
    public HttpInRequest getInRequest(HttpRequest req)
    {
        return new WSHttpInRequest(req);
    }

    public HttpInResponse getInResponse(HttpResponse res)
    {
        return new WSHttpInResponse(res);
    }
	
	/**
	 * Each call builds a new AxisServer over an empty SimpleProvider configuration; it is
	 * protected so a subclass can supply a differently configured engine.
	 */
	protected AxisServer createAxisServer()
	{
		SimpleProvider axiscfg = new SimpleProvider();
		return new AxisServer(axiscfg);
	}

    /**
     * Builds a context on a fresh engine rather than on m_engine, with the live-traffic service
     * attached.
     */
    public MessageContext establishContext() throws AxisFault
    {
        MessageContext mctx = new MessageContext(createAxisServer());
        mctx.setService(m_wsService);
    
        return mctx;
    }

    /**
     * Builds the context that carries one HTTP request through Axis; HttpInBrokerHandler.invoke
     * and createJmsMessage later read back the handler, client context and request stored here
     * under their class-name keys.
     */
    protected MessageContext createAxisMessageContext(
    	AxisServer engine, HttpClientContext hctx, WSHttpInRequest request)
    	throws AxisFault
    {
        MessageContext mctx = new MessageContext(engine);
        mctx.setProperty("enableNamespacePrefixOptimization", new Boolean(false));
        // The SOAPAction header may be absent, in which case a null action URI is set.
        String soapActionURI = request.getRequest().getField("SOAPAction");
        mctx.setSOAPActionURI(soapActionURI);

        // set info we need placed in message context
        mctx.setProperty("com.bradetec.net.http.ws.WSHttpProtocolHandler",  this);
        mctx.setProperty("com.bradetec.net.http.HttpClientContext",  hctx);
        mctx.setProperty("com.bradetec.net.http.HttpInRequest",  request);
		mctx.setService(m_wsService);
        
        // dispatch and dispatchWSA call createSoapMessage beforehand, so by the time they get here
        // the request already holds its parsed message; the cast below requires that message to be
        // an Axis Message.
        SOAPMessage soapMessage = request.getSoapMessage();
        mctx.setRequestMessage((Message) soapMessage);
        
        // The cipher suite is recorded only when suite checking is enabled and the connection is
        // an HTTPS connection reporting a non-null suite; for plain HTTP the property is never
        // set.
        if (HttpHelper.ENABLE_TRANSPORTBINDING_SUITE_CHECKING) {
	        // check if connection is secure, if so, add ciphersuite info and pass in mc.
	       String cipherSuite = null;
	       HttpConnection conn = request.getRequest().getHttpConnection();
	       
	       if (conn instanceof SonicHttpsConnection) {
	        	cipherSuite = ((SonicHttpsConnection)conn).getCipherSuite();
	        	if (cipherSuite != null) {
	        	      mctx.setProperty("X-HTTPS-WS-BindingCipherSuite", cipherSuite);
	        	}
	       }
        }
        
        return mctx;
    }

    /**
     * Copies a live context so that a buffered message can be replayed through the buffered engine
     * and service.
     */
    protected MessageContext createAxisBufferedMessageContext(
    	MessageContext      orig)
        throws AxisFault
    {
    	MessageContext mctx = new MessageContext(m_bufferedMessageEngine);
        mctx.setSOAPActionURI(orig.getSOAPActionURI());
        mctx.setSOAPConstants(orig.getSOAPConstants());
        
        // Every property of the original is copied by reference, so handler state such as the
        // request, the client context and the RM capsule carries over into the replay.
        if (orig.getAllPropertyNames() != null) {
            Iterator ite = orig.getAllPropertyNames();
            while (ite.hasNext()) {
                String str = (String) ite.next();
                mctx.setProperty(str, orig.getProperty(str));
            }
        }
        // The removal flag is dropped so that HttpInBrokerHandler.invoke does not return early on
        // the replay, and the old request context is dropped so that the replay records its own.
        mctx.removeProperty("COM_SONIC_RM_REMOVE_MESSAGE");
        mctx.removeProperty("com.bradetec.net.http.HttpRequestContext");
        mctx.setService(m_wsBufferedMessageDeliveryService);
        mctx.setRequestMessage(orig.getRequestMessage());
        return mctx;
    }

	/**
	 * Answers only WSDL queries, with the rewritten WSDL as text/xml; every other GET gets 501.
	 */
	public void serviceGet(HttpInRequest req, HttpInResponse resp, HttpClientContext httpContext)
	{
        String requestPath = req.getRequest().getPath();
        
		if (DEBUG) debug("serviceGet() " + requestPath);
		
		WSHttpInRequest wsreq = (WSHttpInRequest) req;
		WSHttpInResponse wsresp = (WSHttpInResponse) resp;

		if (!wsreq.isWSDLQuery())
		{
		    if (DEBUG) debug("GET is not WSDL query, not supported");
			resp.createResponse(HttpURLConnection.HTTP_NOT_IMPLEMENTED);
			return;
		}
		
		// Exceptions map as follows: a malformed URL gives a 404 with a formatted configuration
		// message, an MFRuntimeException or a missing WSDL location gives a 404 with the exception
		// text, and anything else goes to the generic createResponse.
		try
        {
            String wsdlURL = wsreq.getWSDLLocation(config, requestPath);
            
            // get the WSDL from the original location
            InputStream wsdlis = wsreq.getWSDLInputStream(wsdlURL);
            
            // re-write the SOAP address location urls so that all
            // messages are sent back to us.
            WSDLHelper wsdlHelper = new WSDLHelper(wsdlis);
            // Rewrites the WSDL's SOAP address locations to the URL this request arrived on, so
            // that clients reading the WSDL send their messages back through this handler.
            wsdlHelper.rewriteSoapAddressUrls(
                requestPath, 
                req.getRequest().getRequestURL().toString(),
                m_configInfo);

            ByteArrayOutputStream wsdlOS = new ByteArrayOutputStream();
            wsdlHelper.writeWSDL(wsdlOS);
            wsresp.createByteArrayContentResponse(wsdlOS.toByteArray(), "text/xml");
        } 
        catch (MalformedURLException e)
        {
            // assuming a malformed URL in the WSDL location
            if (DEBUG) debug("MalformedURLException: " + e.getMessage());
            String emsg = prMessageFormat.format(
                prAccessor.getString("CONFIGURED_URL_INVALID"),
                new Object[] { e.getMessage() });
            resp.create404FileNotFoundResponse(emsg);
            return;
        }
		catch (MFRuntimeException e)
		{
            if (DEBUG) debug("MFRuntimeException: " + e.getMessage());
		    wsresp.create404FileNotFoundResponse(e.getMessage());
		}
		catch (WSDLLookupException e)
		{
		    // no WSDL location could be found for the request path
            if (DEBUG) debug("WSDLLookupException: " + e.getMessage());
            wsresp.create404FileNotFoundResponse(e.getMessage());
		}
		catch (Exception e)
		{
            if (DEBUG) debug("Exception: " + e.getMessage());
			wsresp.createResponse(e);
			return;
		}
	}

	/**
	 * Service the post request.
	 */
    public void servicePost(HttpInRequest req, HttpInResponse resp, HttpClientContext httpContext)
	{
		// Stays null when getWSDLContext finds an RM or fault message, or an internally generated
		// address.
		WSDLContext wctx = null;
        String requestPath = req.getRequest().getPath();

		if (DEBUG) debug("servicePost() " + requestPath);
		
		WSHttpInRequest wsreq = (WSHttpInRequest) req;
		WSHttpInResponse wsresp = (WSHttpInResponse) resp;
		
		try 
        {
            // The mapped URL, trust store, service identity and SOAP roles are set on the request
            // before getWSDLContext examines the body and before dispatch builds the JMS message;
            // any exception from these steps becomes an error response.
            wsreq.setXHTTPMappedURL(config, req.getRequest().getRequestLine());
            setTrustStore(wsreq);
            setServiceIdentity(wsreq);
            setSoapActor(wsreq);

            wctx = getWSDLContext(wsreq, requestPath);
            dispatch(req, resp, httpContext, wctx);
		}
		catch (Exception e)
		{
			wsresp.createResponse(e);
		}
        
	}

	/**
	 * True when the message is an RM protocol message or a fault, so it needs no WSDL. A non-empty
	 * SOAPAction decides on its own: for example, a non-RM action returns false without the body
	 * being looked at. Only an absent, empty or literally quoted-empty action (the two characters
	 * "") makes the method inspect the body.
	 */
	private boolean nonWSDLOperation(WSHttpInRequest wsreq) throws Exception
	{
		String action = wsreq.getRequest().getField("SOAPAction");
		if (action != null && action.length() > 0 && !action.equalsIgnoreCase("\"\""))
		{
            return RMUtils.isRMAction(action) || AddressingUtils.isFaultURI(action);
        }
		else
		{
			return hasRMOperation(wsreq);
		}
	}

	/**
	 * Parses the body if the request has not done so yet.
	 */
	private boolean hasRMOperation(WSHttpInRequest wsreq) throws Exception
	{
		SOAPMessage soapmsg = wsreq.getSoapMessage();
		if (soapmsg == null)
			soapmsg = wsreq.createSoapMessage();

		// The six checks cover CreateSequence, TerminateSequence and CreateSequenceResponse in
		// both RM namespaces; any match returns true, and when none match the WS-Addressing Action
		// header decides.
		SOAPPart part = soapmsg.getSOAPPart();

		// look for RM sequence elements in the body first, then fall back to the addressing action
		if (!existsTag("http://schemas.xmlsoap.org/ws/2005/02/rm", "CreateSequence", part) && !existsTag("http://schemas.xmlsoap.org/ws/2004/03/rm", "CreateSequence", part)
			&& !existsTag("http://schemas.xmlsoap.org/ws/2005/02/rm", "TerminateSequence", part) && !existsTag("http://schemas.xmlsoap.org/ws/2004/03/rm", "TerminateSequence", part)
			&& !existsTag("http://schemas.xmlsoap.org/ws/2005/02/rm", "CreateSequenceResponse", part) && !existsTag("http://schemas.xmlsoap.org/ws/2004/03/rm", "CreateSequenceResponse", part))
	    {
			AddressingHeaders ah = new AddressingHeaders(part.getEnvelope());
			Action action = ah.getAction();
            return (action != null && (RMUtils.isRMAction(action.toString()) || AddressingUtils.isFaultURI(action.toString())));
		}
		else
			return true;
	}

	/**
	 * True when at least one element with this namespace and local name appears anywhere in the
	 * SOAP part.
	 */
	private boolean existsTag(String ns, String tag, SOAPPart part)
	{
		NodeList list = part.getElementsByTagNameNS(ns, tag);
		return (list != null && list.getLength() > 0);
	}

	/**
	 * Returns the DOM node value of the first element matching the namespace and tag, or null when
	 * none matches.
	 */
	private String getNodeValue(String ns, String tag, SOAPPart part)
	{
		NodeList list = part.getElementsByTagNameNS(ns, tag);
		if (list != null && list.getLength() > 0)
			return list.item(0).getNodeValue();
		else
			return null;
	}


	/**
	 * Returns null for RM and fault messages and for internally generated addresses; otherwise
	 * returns the rewritten WSDL context for the request path, taking it from the broker cache
	 * when the cache is present.
	 */
	private WSDLContext getWSDLContext(WSHttpInRequest wsreq, String requestPath)
        throws MalformedURLException, IOException, Exception
	{
		if (!nonWSDLOperation(wsreq) && !AddressBinder.isInternallyGeneratedWSAAddress(requestPath))
		{
			String wsdlURL = wsreq.getWSDLLocation(config, requestPath);

			// A request path with no configured WSDL location fails with an IOException, which
			// servicePost turns into an error response.
			if (wsdlURL == null)
			{
			    String emsg = prMessageFormat.format(
                    prAccessor.getString("WS_INBOUND_NO_WSDL"),
                    new Object[] { requestPath });
                throw new IOException(emsg);
			}
			
			WSDLContext ctx = null;
            
            // try getting from cache
            WSDLCache wsdlCache = AgentRegistrar.getAgentRegistrar().getWSDLCache();
            // Without a cache, every POST rereads and rewrites the WSDL.
            if (wsdlCache != null) {
                ctx = wsdlCache.getWSDL(wsdlURL, requestPath);
            }

            // not in cache, do full read from URL
            if (ctx == null) {
    			// get the WSDL from the original location
    			InputStream wsdlis = wsreq.getWSDLInputStream(wsdlURL);

    			// re-write the SOAP address location urls so that all
    			// messages are sent back to us.
    			WSDLHelper wsdlHelper = new WSDLHelper(wsdlis);
    			// Rewrites address locations against the incoming request URL, the same way
    			// serviceGet does for WSDL queries.
    			wsdlHelper.rewriteSoapAddressUrls(requestPath, 
                    wsreq.getRequest().getRequestURL().toString(),
                    m_configInfo);

    			ByteArrayOutputStream wsdlOS = new ByteArrayOutputStream();
    			wsdlHelper.writeWSDL(wsdlOS);
    		
    	        // keep the parsed definition and the rewritten WSDL bytes together
    			ctx = new WSDLContext(wsdlURL, wsdlHelper.getDefinition(), wsdlOS.toByteArray());

                // insert into wsdl cache
                if (wsdlCache != null) {
                    // Cached under both the WSDL URL and the request path, because the rewritten
                    // addresses depend on the path.
                    wsdlCache.addWSDL(wsdlURL, requestPath, ctx);
                }
            }
            
			return ctx;
                
		}
		return null;
	}
		
	/**
	 * Returns false for addresses that are not internally generated, so that dispatch continues
	 * with the normal path. Otherwise it handles the request locally and returns true, including
	 * when it has already written an error response.
	 */
	private boolean dispatchWSA(WSHttpInRequest wsreq, WSHttpInResponse wsresp, HttpClientContext httpContext)
	{
		String fullRequestURL = wsreq.getRequest().getPath();
		try
		{
			if (! AddressBinder.isInternallyGeneratedWSAAddress(fullRequestURL))
					return false;

			// A null destination leaves DEST unset, so createJmsMessage falls back to the
			// configured destination.
			Destination dest = AddressBinder.getWSADestination(fullRequestURL);

			SOAPMessage soapmsg = wsreq.getSoapMessage();
			if (soapmsg == null)
				soapmsg = wsreq.createSoapMessage();

			MessageContext mctx = createAxisMessageContext(m_engine, httpContext, wsreq);
			if (dest != null)
				mctx.setProperty("DEST", dest);

			sendToSOAPStack(mctx, httpContext);

			// A fault response that the handler did not mark as processed becomes a 500 status;
			// the fault body is still written below.
			if (mctx.getResponseMessage() != null)
			{
				if (mctx.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") == null &&
					mctx.isPropertyTrue(CAUGHTFAULT_PROPERTY))
				{
					wsresp.create500InternalErrorResponse(null);
				}
				else
				{
					// if a response action was set in the addressing headers, use it
					// instead (for services and rejection faults)
					String responseAction = (String)mctx.getProperty("addressing.responseAction");

					if (responseAction != null)
					{
						// override the HTTP SOAPAction header with the quoted response action
						String httpSOAPActionHdr = responseAction;

						// Quotes a bare action, so urn:a becomes "urn:a"; an action that already
						// starts with a quote is sent unchanged.
						if (!responseAction.startsWith("\""))
						{
							httpSOAPActionHdr = "\""  + responseAction + "\"";;
						}

						wsresp.setProperty("SOAPAction", httpSOAPActionHdr);
					}
				}

				OutputStream os = wsresp.getOutputStream();
				mctx.getResponseMessage().writeTo(os);
				os.flush();
			}
			else
			{
				// No response message means a one-way delivery, answered with 202 Accepted.
				wsresp.setCode(HttpURLConnection.HTTP_ACCEPTED);
			}

		}
        catch (MessageHandlingException e)
        {
            wsresp.createResponse(e);
        }
		catch (SOAPException e)
		{
			wsresp.createResponse(e);
		}
		catch (AxisFault e)
		{
			wsresp.createResponse(e);
		}
		catch (IOException e)
		{
			wsresp.createResponse(e);
		}
		return true;
	}

	/**
	 * Client id of this broker, computed when the class loads; forwardWSA compares it with the
	 * broker id embedded in an internal address to decide whether the request is local.
	 */
	public static long BROKER_ID = AddrUtil.stringToClientId(Config.BROKER_NAME,"Broker");
	
	/**
	 * Collects the request's header fields into a table, skipping null keys, fields HttpHelper
	 * marks as ignored, and fields with null values.
	 */
	public static Hashtable getJMSPropertySetFromHTTPFields(HttpRequest req)
	{
		Hashtable set = new Hashtable();
		
		for (Enumeration enumeration=req.getFieldNames(); enumeration.hasMoreElements(); )
        {
            String key = (String)enumeration.nextElement();
            if (key == null || HttpHelper.isIgnoredHTTPProperty(key))
                continue;
            
            String value = req.getField(key);
            if (value != null)
                set.put(key,value);
        }
        
        return set;
	}

	/**
	 * Writes the entry count followed by a UTF key and value for each entry; every value must be a
	 * String or the cast fails.
	 */
	public static void writePropertySetToStream(Hashtable ht, progress.message.zclient.Message m) throws IOException
	{
		m.writeInt(ht.size());
		Enumeration en = ht.keys();
		while (en.hasMoreElements())
		{
			String key = (String) en.nextElement();
			m.writeUTF(key);
			m.writeUTF((String)ht.get(key));
		}
	}

	/**
	 * Reverses writePropertySetToStream: the stream must be positioned at the count, and it reads
	 * exactly that many key/value pairs.
	 */
	public static Hashtable readPropertySetFromStream(progress.message.zclient.Message m) throws IOException
	{
		int sz = m.readInt();
		Hashtable ht = new Hashtable(sz);
		for (int i = 0; i < sz; i++)
			ht.put(m.readUTF(), m.readUTF());
		return ht;
	}

	/**
	 * Forwards a request whose internal address belongs to another broker. It returns false,
	 * leaving the request to dispatchWSA, when the address is not internal, when it names this
	 * broker (node == BROKER_ID), when no clustering helper exists, or when the owner is not a
	 * neighbor.
	 */
	private boolean forwardWSA(WSHttpInRequest wsreq, WSHttpInResponse wsresp, HttpClientContext hctx)
	{
		String fullRequestURL = wsreq.getRequest().getPath();
		
		if (! AddressBinder.isInternallyGeneratedWSAAddress(fullRequestURL))
		{
			return false;
		}
		
		long node = AddressBinder.getWSABrokerId(fullRequestURL);
		
		if (node == BROKER_ID || m_wsaClusteringHelper == null)
		{
			return false; 
		}
		
		if (! m_wsaClusteringHelper.isNeighbor(node))
		{
			return false;
		}
			
		try
		{
			// Message layout: a leading short 0, this broker's name, the request URL, path,
			// content length, encoding, content type, method, SOAPAction (each null string written
			// as an empty string), the header property set, the client context's getCSC() data,
			// and finally the SOAP message.
			progress.message.zclient.Message m = new progress.message.zclient.Message();
			m.writeShort(0);

			String s = null;			
			m.writeUTF(Config.BROKER_NAME);

			HttpRequest hr = wsreq.getRequest();
			m.writeUTF(hr.getRequestURL().toString());
			m.writeUTF(hr.getPath());
			m.writeInt(hr.getContentLength());
			m.writeUTF((s = hr.getCharacterEncoding())!= null ? s : "");
			m.writeUTF((s = hr.getContentType())!= null ? s : "");
			m.writeUTF((s = hr.getMethod()) != null ? s : "");
			m.writeUTF((s = hr.getField("SOAPAction")) != null ? s  : "") ;
			writePropertySetToStream(getJMSPropertySetFromHTTPFields(hr), m);			
			hctx.getCSC().writeToStream(m,(short)-1);	
			
			SOAPMessage soapmsg = wsreq.getSoapMessage();
			if (soapmsg == null)
				soapmsg = wsreq.createSoapMessage();
		
			WSAClusteringHelper.soapToSonicMessage((Message)soapmsg, m);
			m_wsaClusteringHelper.forward(node,  m);
			
		}
		catch (Exception ex)
		{
			// A failed forward is printed and reported to the HTTP caller as an error response.
			ex.printStackTrace();
			// Returns true even after a failure so that dispatch does not also process the request
			// locally.
			wsresp.createResponse(ex);
			return true;
		}

		// Once an internally generated address belongs to a neighbor broker and the request has
		// been forwarded to it, the request is accepted.
		wsresp.setCode(HttpURLConnection.HTTP_ACCEPTED);
		return true;
	}
	
	/**
	 * Tries forwarding first, then local handling of internal addresses, and only then the normal
	 * route: the JMS destination is resolved from the configuration and request path, and the
	 * request goes through m_engine.
	 */
	private void dispatch(HttpInRequest req, HttpInResponse resp, HttpClientContext httpContext, WSDLContext wctx)
	{
		WSHttpInRequest wsreq = (WSHttpInRequest) req;
		WSHttpInResponse wsresp = (WSHttpInResponse) resp;
        String requestPath = req.getRequest().getPath();
		
		if (DEBUG) debug("dispatch1() " + requestPath);
		
		try
		{
			if (forwardWSA(wsreq, wsresp, httpContext))
				return;
			
			if (dispatchWSA(wsreq, wsresp, httpContext))
				return;

			SOAPMessage soapmsg = wsreq.getSoapMessage();
			if (soapmsg == null)
				soapmsg = wsreq.createSoapMessage();

			MessageContext mctx = createAxisMessageContext(m_engine, httpContext, wsreq);

			// A failed lookup throws DestinationLookupException, which is logged as a warning and
			// answered through createResponse.
			mctx.setProperty("DEST", wsreq.getJMSDestination(config, requestPath));

			if (wctx != null)
				mctx.setProperty("com.bradetec.wsdl.WSDLContext", wctx);

			HttpRequestContext reqContext = sendToSOAPStack(mctx, httpContext);
			
			if (mctx.getResponseMessage() != null)
			{
				if (mctx.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") == null &&
					mctx.isPropertyTrue(CAUGHTFAULT_PROPERTY))
				{
					// For an unprocessed fault, the status comes from the request's lock when it
					// recorded a non-OK error type, for example 404 with the lock's message;
					// otherwise it is 500 with a generic reason.
					if (reqContext != null && reqContext.getHttpLock() != null &&
						reqContext.getHttpLock().getErrorType() != HttpURLConnection.HTTP_OK)
					{
						resp.setCode(reqContext.getHttpLock().getErrorType());
						resp.setReason(reqContext.getHttpLock().getMessage());
					}
					else
					{
						resp.setCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
						resp.setReason(prAccessor.getString("WS_INBOUND_INTERNAL_ERROR"));
					}
				}
				else
				{
					// if a response action was set in the addressing headers, use it
					// instead (for services and rejection faults)
					String responseAction = (String)mctx.getProperty("addressing.responseAction");
					if (responseAction!=null)
					{
						// override the HTTP SOAPAction header with the quoted response action
						String httpSOAPActionHdr = responseAction;
						if (!responseAction.startsWith("\""))
							httpSOAPActionHdr = "\""  + responseAction + "\"";;
						resp.setProperty("SOAPAction", httpSOAPActionHdr);
					}
				}
                // Every written response is labelled text/xml with a utf-8 charset, whether it is
                // a fault or not.
                String cType = HttpHelper.resetCharset("text/xml", "utf-8");                
                resp.setContentType(cType);                
				OutputStream os = resp.getOutputStream();
				mctx.getResponseMessage().writeTo(os);
				os.flush();
			}
			else
			{
				resp.setCode(HttpURLConnection.HTTP_ACCEPTED);				
			}
		}
        catch (DestinationLookupException e)
        {
            BrokerComponent.getComponentContext().logMessage(e.getMessage(), BrokerComponent.getLevelWarning().intValue());
            wsresp.createResponse(e);
        }
        catch (Throwable e)
		{
            BrokerComponent.getComponentContext().logMessage(e, BrokerComponent.getLevelWarning().intValue());
            wsresp.createResponse(e);
		}

	}

	public void service(HttpInRequest req, HttpInResponse resp, HttpClientContext httpContext)
	{
		WSHttpInRequest request = (WSHttpInRequest) req;
		WSHttpInResponse response = (WSHttpInResponse) resp;

		if (request.isGet())
			serviceGet(req, resp, httpContext);
		else if (request.isPost())
			servicePost(req, resp, httpContext);
		else
			resp.create501NotSupportedResponse(null);
	}

	/**
	 * Helper method to send the request through the Axis stack.
	 * 
	 * @param request HTTP request parameters
	 * @param hctx HttpClientContext for thread
	 * @return HttpRequestContext
	 * @throws MessageHandlingException
	 * @throws AxisFault
	 */
    public HttpRequestContext sendToSOAPStack(WSHttpInRequest request, HttpClientContext hctx)
    	throws MessageHandlingException, AxisFault
	{
		MessageContext mctx = createAxisMessageContext(m_engine, hctx, request);

		return sendToSOAPStack(mctx, hctx); 
	}	

    /**
     * Helper method to send the message context through the Axis stack.
     * 
     * @param mctx message context
     * @param hctx HttpClientContext for thread
     * @return HttpRequestContext
     * @throws MessageHandlingException
     * @throws AxisFault
     */
	public HttpRequestContext sendToSOAPStack(MessageContext mctx, HttpClientContext hctx)
		throws MessageHandlingException, AxisFault
	{
		try
		{
			m_engine.invoke(mctx);
		}
		catch (AxisFault af)
		{
		    
			if (mctx.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") == af)
			{
				DebugObjects.getHandlerDebug().debug("Fault Handled by Sonic");
			}
			else if (mctx.isPropertyTrue(CAUGHTFAULT_PROPERTY) && mctx.getResponseMessage() != null)
			{
				//
				// Axis has already handled the fault,
				// so don't rethrow but use it instead.
				//
				DebugObjects.getHandlerDebug().debug("Fault Handled and fault response set by Axis.");
			}
			else
			{
				throw af;
			}
		}
		
		HttpRequestContext reqContext = (HttpRequestContext) mctx.getProperty("com.bradetec.net.http.HttpRequestContext");

		return reqContext;
	}	
	
	/**
	 * Replays a message through the buffered engine on a copied context, then copies results back
	 * to the caller's context.
	 */
	public void sendBufferedMessageToSOAPStack(MessageContext mctx)
		throws MessageHandlingException, AxisFault
	{
		MessageContext mcp = createAxisBufferedMessageContext(mctx);
		try
		{
			m_bufferedMessageEngine.invoke(mcp);
			// The request context is copied back on success and again on fault, so the caller can
			// read the send outcome either way.
			mctx.setProperty("com.bradetec.net.http.HttpRequestContext", mcp.getProperty("com.bradetec.net.http.HttpRequestContext"));
		}
		catch (AxisFault af)
		{
			mctx.setProperty("com.bradetec.net.http.HttpRequestContext", mcp.getProperty("com.bradetec.net.http.HttpRequestContext"));
		    
			if (mcp.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") == af)
			{
				DebugObjects.getHandlerDebug().debug("Fault Handled by Sonic");
			}
			else if (mcp.isPropertyTrue(CAUGHTFAULT_PROPERTY) && mcp.getResponseMessage() != null)
			{
				//
				// Axis has already handled the fault,
				// so don't rethrow but use it instead.
				//
				mctx.setResponseMessage(mcp.getResponseMessage());
				DebugObjects.getHandlerDebug().debug("Fault Handled and fault response set by Axis.");
			}
			else
			{
				throw af;
			}
		}
	}


	/**
	 * Builds the JMS message for the request in the context, or returns the message the request
	 * already holds.
	 */
	public progress.message.jclient.Message createJmsMessage(MessageContext mctx)
		throws AxisFault, JMSException, MessageHandlingException, PropertyBadValueException, PropertyMissingException
	{			
		WSHttpInRequest request = (WSHttpInRequest)
			mctx.getProperty("com.bradetec.net.http.HttpInRequest");
            
        // A request that already has a message returns that message, so later invocations for the
        // same request reuse it instead of building a new one.
        if (request.getMessage() != null)
        {
            return request.getMessage();
        }

		DirectHttpInConfig cloner = null;

		// check if a topic or queue was overridden in the context
		if (mctx.getProperty("DEST") != null)
		{
			// With a DEST override, a cloned configuration targets that destination: a Queue sets
			// destinationQueue and clears the topic, and any other Destination is cast to Topic
			// and sets destinationTopic while clearing the queue.
			cloner = config.clonedCopy();
			Object d = mctx.getProperty("DEST");

			Destination dest = (Destination)d;

			if (dest instanceof Queue)
			{
				cloner.destinationQueue = ((Queue) dest).getQueueName();
				cloner.destinationTopic = null;
			}
			else
			{
				cloner.destinationTopic = ((Topic) dest).getTopicName();
				cloner.destinationQueue = null;
			}
		}
		progress.message.jclient.Message message = null;

        // Without an override, cloner stays null and the destination choice is left to
        // createJMSMessage.
        return request.createJMSMessage(cloner);
    }

	/**
	 * Copies the configured trust store and certificate-to-username mapping onto the request.
	 */
	private void setTrustStore(WSHttpInRequest request)
	{
		request.setTrustStore(m_configInfo.getConfigEntry().getTrustStore(),
			m_configInfo.getConfigEntry().getCertificateToUsernameMapping());
	}

	/**
	 * Copies the configured X509 alias and password onto the request as its service identity.
	 */
	private void setServiceIdentity(WSHttpInRequest request)
	{
		request.setServiceIdentity(m_configInfo.getConfigEntry().getX509Alias(),
			m_configInfo.getConfigEntry().getX509Password());
	}

	/**
	 * Copies the configured SOAP roles onto the request.
	 */
	private void setSoapActor(WSHttpInRequest request)
	{
		request.setSoapActor(m_configInfo.getConfigEntry().getSOAPRoles());	
	}

	/**
	 * Final Axis handler of both services: it converts the SOAP request in the context into a JMS
	 * message, sends it, and stores the outcome back into the context.
	 */
	private class HttpInBrokerHandler extends BasicHandler 
	{
		private boolean m_bufferedDeliveryHandler = false;

		private HttpInBrokerHandler(boolean buffered)
		{
			m_bufferedDeliveryHandler = buffered;
		}

		private HttpInBrokerHandler()
		{
		}
		
		public void invoke(MessageContext mctx) throws AxisFault
		{
			WSHttpInRequest request = (WSHttpInRequest)
				mctx.getProperty("com.bradetec.net.http.HttpInRequest");

			HttpClientContext hctx = (HttpClientContext)
				mctx.getProperty("com.bradetec.net.http.HttpClientContext");

			// An explicit HTTP_IN_REQUEST_PATH property takes precedence; the request's own path
			// is used only when that property is absent and a request exists.
			String fullRequestURL = (String) mctx.getProperty( "HTTP_IN_REQUEST_PATH" );
				
			WSDLContext.RequestDispatchContext rctx = (WSDLContext.RequestDispatchContext)
					mctx.getProperty("com.bradetec.wsdl.WSDLContext$DispatchContext");
			
			// send style: one-way or request/response
			int style = 0;
			
			if (fullRequestURL == null && request != null)
				fullRequestURL = request.getRequest().getPath();
			
			// Internally generated addresses and requests without a dispatch context are always
			// sent one-way.
			if (! AddressBinder.isInternallyGeneratedWSAAddress(fullRequestURL) && rctx != null)
			{								
				if (rctx.hasResponse())
				{
					style = STYLE_REQRESP;	
				}
				else
				{
					style = STYLE_ONEWAY;	
				}				
			}
			else
			{
				style = STYLE_ONEWAY;
			}
			
			SequenceCapsule cap = (SequenceCapsule) mctx.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");	
			CreateOperationContext coc = (CreateOperationContext)mctx.getProperty("com.bradetec.ws.rm.common.CreateOperationContext");
			Boolean anonymousReplyTo = (Boolean) mctx.getProperty("COM_SONIC_WS_ANONYMOUS_REPLYTO");
			Boolean removeMessage = (Boolean) mctx.getProperty("COM_SONIC_RM_REMOVE_MESSAGE");
			String mepCorrelator = (String) mctx.getProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR");

			// Nothing is sent for messages marked for removal, for RM requests already consumed by
			// the RM layer, or, further down, for requests without a SOAP envelope; in each case
			// no HttpRequestContext is stored.
			if (removeMessage != null && (removeMessage.booleanValue()))
			{
				// message is marked for removal, nothing to deliver
				return;
			}
            else if (RMUtils.hasConsumedRMRequestAction(mctx))
            {
                // Okay, no need to proceed, since we handle it by ourselves
                return;
            }

			try
			{
				if (!HandlerUtils.hasSOAPEnvelope(mctx.getRequestMessage()))
				{
					return;
				}
                progress.message.jclient.Message message = createJmsMessage(mctx);
				// A sequenced message carries its group id, sequence number and last-in-group
				// flag; for example, capsule number 3 becomes JMSXGroupSeq 3. Without a capsule,
				// the offer context id, if any, becomes the return group id.
				if (cap != null)
				{
					// set the correlator
					message.setStringProperty("JMSXGroupID", cap.getId());
					message.setIntProperty("JMSXGroupSeq", cap.getNr().intValue());
					message.setBooleanProperty("JMS_SonicMQ_lastMessageInGroup", cap.getLast());
					if (cap.getReturnId() != null)
						message.setStringProperty("X-WS-ReturnGroupID", cap.getReturnId());
					DebugObjects.getDeliveryDebug().debug("Delivering " + ((m_bufferedDeliveryHandler)?"from re-order buffer ":"") + cap);
				}
				else if (coc != null && coc.getOfferContext() != null)
				{
					message.setStringProperty("X-WS-ReturnGroupID", coc.getOfferContext().getId());					
				}
				
				// A SOAP version property already on the message is kept; otherwise it is set to
				// SOAP 1.2 for SOAP12Constants and to SOAP 1.1 in every other case, including when
				// no constants are set.
				if (!message.propertyExists("X-HTTP-SOAPVersion"))
				{
					String soapVersion="SOAP 1.1";
					// see if context has something else
					SOAPConstants sc = mctx.getSOAPConstants();
					if (sc != null && sc instanceof SOAP12Constants)
					{
						soapVersion="SOAP 1.2";
					}
					
					message.setStringProperty("X-HTTP-SOAPVersion", soapVersion);
				}
				
				if (mepCorrelator != null)
				{
					message.setStringProperty("X-WS-MessageExchangeCorrelator", mepCorrelator);
				}
				
				OperationContext oc = (OperationContext) 
					mctx.getProperty("COM_SONIC_WS_OPERATION_CONTEXT");

				if (oc != null && oc.getJMSCorrelationID() != null)
				{
					message.setJMSCorrelationID(oc.getJMSCorrelationID());					
				}

				// set the reply-to for request/response operations with an anonymous replyTo.
				if (style == STYLE_REQRESP && anonymousReplyTo != null && anonymousReplyTo.booleanValue())
				{
					setRequestReplyTo(message, "SOAP", hctx);
				}
				
				// The lock of the returned context records the delivery outcome and any reply,
				// which the checks below read.
				HttpRequestContext reqContext = sendMessageReusableLock(message, hctx, style);

				// save http request context if this thread has to wait for the response from processor
				mctx.setProperty("com.bradetec.net.http.HttpRequestContext", reqContext);
				HttpLock lock = reqContext.getHttpLock();
				
				// if a content reply is expected and a response arrived,
				// build the SOAP response message from it.
				if ((lock.getContentReplyExpected()) && reqContext.getMgram() != null)
				{
					IMgram responseMgram = reqContext.getMgram();
					mctx.setProperty("COM_SONIC_RESPONSEMGRAM", responseMgram);
					mctx.setProperty("progress.message.msg.IMgram", null);
					SOAPMessage soapResponse = SOAPUtils.createSOAPMessage(responseMgram);				
					mctx.setResponseMessage((Message) soapResponse);
				}
				else if (lock.getErrorType() == 507 && cap != null)
				{
					// not treated as a failure for sequenced messages
				}
				else if (lock.getErrorType() == HttpURLConnection.HTTP_OK || lock.getErrorType() == HttpURLConnection.HTTP_ACCEPTED)
				{
					// delivered
				}
				else
				{
                    // Any remaining error type becomes an AxisFault built from the code and the
                    // lock's message, which reaches sendToSOAPStack's fault handling through
                    // engine.invoke.
                    String emsg = prMessageFormat.format(
                        prAccessor.getString("WS_INBOUND_UNDELIVERABLE_TO_JMS"),
                        new Object[] { new Integer(lock.getErrorType()), lock.getMessage() });
                    throw new AxisFault(emsg);
				}
			}
			catch (PropertyBadValueException e)
			{
				// invoke may only throw AxisFault, so each checked exception is wrapped with its
				// message and cause.
				throw new AxisFault(e.getMessage(), e);
			}
			catch (PropertyMissingException e)
			{
				throw new AxisFault(e.getMessage(), e);
			}
			catch (MessageHandlingException e)
			{
				throw new AxisFault(e.getMessage(), e);
			}
			catch (JMSException e)
			{
				throw new AxisFault(e.getMessage(), e);
			}
		}
	}
}
