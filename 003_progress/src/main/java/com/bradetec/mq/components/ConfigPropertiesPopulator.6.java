package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.query.AttributeName;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.Config;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPSAcceptor;
import progress.message.broker.SSLAcceptor;
import progress.message.broker.TCPIPAcceptor;
import progress.message.net.ESocketConfigException;
import progress.message.zclient.SessionConfig;

public abstract class ConfigPropertiesPopulator {

    private static ConfigurationChangeBindHelper s_bindHelper = null;
    
	/**
	 * Builds one acceptor from its config element, registers it in the holder and fills its buffer
	 * and transport properties. The acceptor type picks the class and the URL scheme picks SSL or
	 * plain. An acceptor can be both primary and interbroker when both IDs match its config name.
	 */
	private static Acceptor processAcceptor(IComponentContext context, AcceptorHolder holder, IElement acceptorConfig, Properties mainProps, String primaryAcceptorConfigID, String interbrokerAcceptorConfigID, boolean isFTPeer) throws ESocketConfigException {
		
		IAttributeSet das = acceptorConfig.getAttributes();

		// common parameters
		String acceptorName          = (String) das.getAttribute("ACCEPTOR_NAME");
		String acceptorType          = (String) das.getAttribute("ACCEPTOR_TYPE");
		String acceptorURL           = (String) das.getAttribute("ACCEPTOR_URL");
		String acceptorExternalURL   = (String) das.getAttribute("ACCEPTOR_EXTERNAL_URL");
        String acceptorConfigID      = acceptorConfig.getIdentity().getName();
		boolean isPrimaryAcceptor    = false;
		boolean isInterbrokerAcceptor= false;
		if(acceptorConfigID.equals(primaryAcceptorConfigID)) {
			isPrimaryAcceptor = true;
		}
        if(acceptorConfigID.equals(interbrokerAcceptorConfigID)) {
            isInterbrokerAcceptor = true;
        }
		
		Acceptor acceptor = null;
		AttributeName an = null;
		Properties acceptorProps = new Properties();
		
		Object paramVal = null;
		
		Integer streamSendMax = null;	// max stream send buffer size
		Integer streamSendMin  = (Integer) mainProps.get("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE");  
		Integer streamSendInit = (Integer) mainProps.get("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE");
		Integer streamRcvMax = null;	// max stream recv buffer size
		Integer streamRcvMin = (Integer) mainProps.get("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE");
		Integer streamRcvInit= (Integer) mainProps.get("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE");

		acceptorProps.put("TCP_NODELAY",mainProps.get("TCP_NODELAY"));		
		Integer socketSendMax = (Integer) mainProps.get("TCP_SEND_BUFFER_SIZE"); // max socket send buffer size
		if(socketSendMax == null) {
			socketSendMax = new Integer(Config.SOCKET_MAX_SEND_BUFFER_SIZE);
		}
		Integer socketSendMin  = (Integer) mainProps.get("TCP_MIN_SEND_BUFFER_SIZE");  
		Integer socketSendInit = (Integer) mainProps.get("TCP_INITIAL_SEND_BUFFER_SIZE");
		Integer socketRcvMax = (Integer) mainProps.get("TCP_RECEIVE_BUFFER_SIZE"); // max socket recv buffer size
		if(socketRcvMax == null) {
			socketRcvMax = new Integer(Config.SOCKET_MAX_RCV_BUFFER_SIZE);
		}
		Integer socketRcvMin = (Integer) mainProps.get("TCP_MIN_RCV_BUFFER_SIZE");
		Integer socketRcvInit= (Integer) mainProps.get("TCP_INITIAL_RCV_BUFFER_SIZE");
		String value = (String) mainProps.get("ENABLE_TLSV1_ONLY");
		// Properties is a Hashtable and rejects null values, so optional keys are copied only when
		// present.
		if(value != null)
		    acceptorProps.put("ENABLE_TLSV1_ONLY",value);

        value = (String) mainProps.get("ENABLE_SSLV3_ONLY");
		if(value!=null)
		    acceptorProps.put("ENABLE_SSLV3_ONLY",value);
		
		String protocol = "tcp";
		int index = acceptorURL.indexOf("://");
		if(index > -1) {
			protocol = acceptorURL.substring(0, index);
		}
		// create acceptor
		if (acceptorType.equals("TCPS")) {
			streamSendMax = (Integer) das.getAttribute("MAX_CONNECTION_SEND_BUFFER_SIZE");
			if(streamSendMax == null) {
				streamSendMax = new Integer(8192);
			}
			streamRcvMax = (Integer) das.getAttribute("MAX_CONNECTION_RCV_BUFFER_SIZE");
			if(streamRcvMax == null) {
				streamRcvMax = new Integer(8192);
			}
			if(protocol.equalsIgnoreCase("ssl")) {
				an = new AttributeName("SSL_PARAMETERS");
				IAttributeSet spas = (IAttributeSet) das.getAttribute(an);
				getSSLAttributes(spas, acceptorProps, mainProps);
			    acceptor = new SSLAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
			    holder.addAcceptor(acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
			}
			else {
			    acceptor = new TCPIPAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
			    holder.addAcceptor(acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
			}
		}
		else if (acceptorType.equals("TUNNELING")) {
			// A plain "http" tunnel defaults to 128*1024 = 131072 bytes. Any other scheme,
			// including "https", defaults to 8192.
			streamSendMax = (Integer) das.getAttribute("MAX_CONNECTION_SEND_BUFFER_SIZE");
			if(streamSendMax == null) {
				if(protocol.equalsIgnoreCase("http")) {
					streamSendMax = new Integer(128*1024);
				}
				else
					streamSendMax = new Integer(8192);
			}
			streamRcvMax = (Integer) das.getAttribute("MAX_CONNECTION_RCV_BUFFER_SIZE");
			if (streamRcvMax == null) {
                if (protocol.equalsIgnoreCase("http")) 
					streamRcvMax = new Integer(128 * 1024);
                else
                    streamRcvMax = new Integer(8192);
            }
            
            // Tunneling defaults to the non-legacy HTTP server with pipelining on. DIRECT over
            // http forces the legacy server instead.
            paramVal = das.getAttribute("USE_LEGACY_HTTP_SERVER");
            if (paramVal == null) 
                paramVal = new Boolean(false);
            acceptorProps.put("USE_LEGACY_HTTP_SERVER", paramVal);
            
            paramVal = das.getAttribute("ENABLE_HTTP_PIPELINING");
            if (paramVal == null) 
                paramVal = new Boolean(true);
            acceptorProps.put("ENABLE_HTTP_PIPELINING", paramVal);
				
			// HTTPS tunneling keeps the TCP socket and stream minimum and initial values read
			// above. Only plain HTTP swaps them for the HTTP-specific keys.
			if(protocol.equalsIgnoreCase("https")) {
				an = new AttributeName("SSL_PARAMETERS");
				IAttributeSet spas = (IAttributeSet) das.getAttribute(an);
				getSSLAttributes(spas, acceptorProps, mainProps);
			    getHTTPAttributes(null, acceptorProps, mainProps);
                
			    acceptor = new HTTPSAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
			    holder.addAcceptor(acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
			}
			else
			{
				// Each HTTP-specific key replaces the TCP value. A missing maximum falls back to
				// the SessionConfig default, while a missing minimum or initial stays null and is
				// filled in by the clamping below.
				socketSendMax = (Integer) mainProps.get("HTTP_SOCKET_SEND_BUFFER_SIZE");
				if(socketSendMax == null) {
					socketSendMax = new Integer(SessionConfig.HTTP_SOCKET_MAX_SEND_BUFFER_SIZE);
				}
				
				socketSendMin  = (Integer) mainProps.get("HTTP_SOCKET_MIN_SEND_BUFFER_SIZE");  
				socketSendInit = (Integer) mainProps.get("HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE");
				
				socketRcvMax = (Integer) mainProps.get("HTTP_SOCKET_RECEIVE_BUFFER_SIZE"); 
				if (socketRcvMax == null) {
                    socketRcvMax = new Integer(SessionConfig.HTTP_SOCKET_MAX_RCV_BUFFER_SIZE);
                }

                socketRcvMin = (Integer) mainProps.get("HTTP_SOCKET_MIN_RCV_BUFFER_SIZE");
                socketRcvInit = (Integer) mainProps.get("HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE");
                
                streamSendMin  = (Integer) mainProps.get("AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE");  
                streamSendInit = (Integer) mainProps.get("AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE");
                streamRcvMin = (Integer) mainProps.get("AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE");
                streamRcvInit= (Integer) mainProps.get("AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE");
				
                getHTTPAttributes(null, acceptorProps, mainProps);
                
			    acceptor = new HTTPAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
			    holder.addAcceptor(acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
			}
		}
		else if (acceptorType.equals("DIRECT")) {
			// DIRECT takes its stream maxima from the broker-wide agent keys, not from the
			// acceptor element.
			streamSendMax = (Integer) mainProps.get("AGENT_SENDER_OUTPUT_BUFFER_SIZE");
			if(streamSendMax == null) {
				streamSendMax = new Integer(Config.MAX_SEND_IO_BUFFER_SIZE);
			}
			streamRcvMax = (Integer) mainProps.get("AGENT_LISTENER_INPUT_BUFFER_SIZE");
			if(streamRcvMax == null) {
				streamRcvMax = new Integer(Config.MAX_RCV_IO_BUFFER_SIZE);
			}
			if(protocol.equalsIgnoreCase("https")) {
			    getHTTPAttributes(null, acceptorProps, mainProps);
				an = new AttributeName("SSL_PARAMETERS");
				IAttributeSet spas = (IAttributeSet) das.getAttribute(an);
				getSSLAttributes(spas, acceptorProps, mainProps);
				acceptor = new HTTPSAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
                // Only DIRECT acceptors are marked with the fault-tolerant peer flag. The other
                // types ignore isFTPeer.
                acceptor.setFTPeerAcceptor(isFTPeer);
            } else {
                acceptorProps.put("USE_LEGACY_HTTP_SERVER", new Boolean(true));
                getHTTPAttributes(null, acceptorProps, mainProps);
                acceptor = new HTTPAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
                acceptor.setFTPeerAcceptor(isFTPeer);
            }
			an = new AttributeName("PROTOCOLS");
			IAttributeSet hdas = (IAttributeSet) das.getAttribute(an);
			// The cast covers both branches above, so each of them must yield an HTTPAcceptor.
			HTTPAcceptor httpAcceptor = (HTTPAcceptor) acceptor;
			httpAcceptor.setAcceptorConfigID(acceptorConfigID);
			// s_bindHelper starts as null and must be assigned before any DIRECT acceptor is
			// processed.
			s_bindHelper.bindAddNewAcceptorDirectProtocolHandler(hdas, httpAcceptor);
			holder.addAcceptor(acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
            getHTTPDirectParams(context, hdas, httpAcceptor);
		}
    
		// stream buffers setup
		acceptorProps.put("MAX_SEND_IO_BUFFER_SIZE", streamSendMax);
		if(streamSendMin == null || streamSendMin.intValue() > streamSendMax.intValue()) {
			streamSendMin = streamSendMax;
		}
		acceptorProps.put("MIN_SEND_IO_BUFFER_SIZE", streamSendMin);
		
		if(streamSendInit == null || streamSendInit.intValue() < streamSendMin.intValue()) {
			streamSendInit = streamSendMin;
		}
		acceptorProps.put("INITIAL_SEND_IO_BUFFER_SIZE", streamSendInit);

		acceptorProps.put("MAX_RCV_IO_BUFFER_SIZE", streamRcvMax);
		if(streamRcvMin == null || streamRcvMin.intValue() > streamRcvMax.intValue()) {
			streamRcvMin = streamRcvMax;
		}
		acceptorProps.put("MIN_RCV_IO_BUFFER_SIZE", streamRcvMin);
		
		if(streamRcvInit == null || streamRcvInit.intValue() < streamRcvMin.intValue()) {
			streamRcvInit = streamRcvMin;
		}
		acceptorProps.put("INITIAL_RCV_IO_BUFFER_SIZE", streamRcvInit);
						
		// socket buffers setup
		acceptorProps.put("SOCKET_MAX_SEND_BUFFER_SIZE", socketSendMax);
		if(socketSendMin == null || socketSendMin.intValue() > socketSendMax.intValue()) {
			socketSendMin = socketSendMax;
		}
		acceptorProps.put("SOCKET_MIN_SEND_BUFFER_SIZE", socketSendMin);
		
		if(socketSendInit == null || socketSendInit.intValue() < socketSendMin.intValue()) {
			socketSendInit = socketSendMin;
		}
		acceptorProps.put("SOCKET_INITIAL_SEND_BUFFER_SIZE", socketSendInit);

		acceptorProps.put("SOCKET_MAX_RCV_BUFFER_SIZE", socketRcvMax);
		if(socketRcvMin == null || socketRcvMin.intValue() > socketRcvMax.intValue()) {
			socketRcvMin = socketRcvMax;
		}
		acceptorProps.put("SOCKET_MIN_RCV_BUFFER_SIZE", socketRcvMin);
		
		if(socketRcvInit == null || socketRcvInit.intValue() < socketRcvMin.intValue()) {
			socketRcvInit = socketRcvMin;
		}
		acceptorProps.put("SOCKET_INITIAL_RCV_BUFFER_SIZE", socketRcvInit);
						
		return acceptor;
	}
	
	/**
	 * Copies the optional HTTP thread and timeout settings from hpas into mainProps, and hpas must
	 * not be null. The thread counts must be Integer, the timeouts Long and HTTP_DEBUG Boolean, or
	 * the casts throw.
	 */
	private static void getDefaultHTTPAttributes(IAttributeSet hpas, Properties mainProps) {

            // Each key is removed first so that a value left from an earlier call does not survive
            // when hpas no longer sets it.
            mainProps.remove("HTTP_MIN_THREADS");
            Integer httpMinThreads = (Integer) hpas.getAttribute("HTTP_MIN_THREADS");
            if(httpMinThreads != null)
                mainProps.put("HTTP_MIN_THREADS", httpMinThreads);

            mainProps.remove("HTTP_MAX_THREADS");
            Integer httpMaxThreads = (Integer) hpas.getAttribute("HTTP_MAX_THREADS");
            if(httpMaxThreads != null)
                mainProps.put("HTTP_MAX_THREADS", httpMaxThreads);

            mainProps.remove("HTTP_THREAD_IDLE_TIMEOUT");
            Long httpThreadIdleTimeout = (Long) hpas.getAttribute("HTTP_THREAD_IDLE_TIMEOUT");
            if(httpThreadIdleTimeout != null)
                mainProps.put("HTTP_THREAD_IDLE_TIMEOUT", httpThreadIdleTimeout);

            mainProps.remove("HTTP_CONNECTION_CLEANUP_INTERVAL");
            Long httpConnectionCleanupInterval = 
                (Long) hpas.getAttribute("HTTP_CONNECTION_CLEANUP_INTERVAL");
            if(httpConnectionCleanupInterval != null)
                mainProps.put("HTTP_CONNECTION_CLEANUP_INTERVAL", httpConnectionCleanupInterval);

            mainProps.remove("HTTP_CLIENT_IDLE_TIMEOUT");
            Long httpClientIdleTimeout = 
                (Long) hpas.getAttribute("HTTP_CLIENT_IDLE_TIMEOUT");
            if(httpClientIdleTimeout != null)
                mainProps.put("HTTP_CLIENT_IDLE_TIMEOUT", httpClientIdleTimeout);

            mainProps.remove("HTTP_CLIENT_READ_TIMEOUT");
            Long httpClientReadTimeout = (Long) hpas.getAttribute("HTTP_CLIENT_READ_TIMEOUT");
            if(httpClientReadTimeout != null)
                mainProps.put("HTTP_CLIENT_READ_TIMEOUT", httpClientReadTimeout);

            mainProps.remove("HTTP_BROKER_READ_TIMEOUT");
            Long httpBrokerReadTimeout = (Long) hpas.getAttribute("HTTP_BROKER_READ_TIMEOUT");
            if(httpBrokerReadTimeout != null)
                mainProps.put("HTTP_BROKER_READ_TIMEOUT", httpBrokerReadTimeout);

            mainProps.remove("HTTP_DEBUG");
            // HTTP_DEBUG always ends up present, stored as the string "true" or "false" and never
            // as a Boolean.
            Boolean httpDebug = (Boolean) hpas.getAttribute("HTTP_DEBUG");
            if(httpDebug != null)
                mainProps.put("HTTP_DEBUG", httpDebug.toString());
            else
                mainProps.put("HTTP_DEBUG", "false");
        }
	
}
