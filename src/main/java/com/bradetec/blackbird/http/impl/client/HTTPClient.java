/*
 * Runs HTTP request/response exchanges over one network link built from an INetworkLinkConfig,
 * either directly or through a proxy. Callers queue requests with addRequest, then call
 * writeRequests and getResponse repeatedly with an EvsNetworkLinkResult; a false or null return
 * means the link is not ready yet and the call must be repeated. Queued requests are written in
 * order up to the pipeline limit, and each response is matched to the queue head. 100 and 401/407
 * responses are consumed internally, the latter with the auth manager. A response leaves the queue
 * once the caller marks it handled and calls getResponse again. I/O errors and response timeouts
 * close the link and resend started requests, up to the configured number of attempts.
 */
package com.bradetec.blackbird.http.impl.client;

import com.bradetec.blackbird.Version;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPMessage;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPAuthenticationException;
import com.bradetec.blackbird.http.client.IHTTPClient;
import com.bradetec.blackbird.http.impl.HTTPConnection;
import com.bradetec.blackbird.http.impl.HTTPConstants;
import com.bradetec.blackbird.http.impl.HTTPMessageQueue;
import com.bradetec.blackbird.http.impl.HTTPRequest;
import com.bradetec.blackbird.http.impl.HTTPResponse;
import com.bradetec.blackbird.http.impl.prAccessor;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

import progress.message.resources.prMessageFormat;

/**
 * @exclude
 */
public class HTTPClient
  implements IHTTPClient {
    /**
     * Put into the standard headers in the constructor, so it is set on every queued request
     * unless it is removed.
     */
    public static final String USER_AGENT = "Sonic/Java-" + Version.getFullVersion();
    
	private final static boolean DEBUG = HTTPConstants.DEBUG;
	private final static boolean DEBUG_UNEXPECTED = HTTPConstants.DEBUG_UNEXPECTED;

	/**
	 * connect moves INIT to CONNECTING to CONNECTED, close moves through CLOSE_WAIT to CLOSED, and
	 * resetConnection returns to INIT after closing the link so that the next connect builds a new
	 * one.
	 */
	private final static int STATE_INIT = 0;
	private final static int STATE_CONNECTING = 1;
	private final static int STATE_CONNECTED = 2;
	private final static int STATE_CLOSE_WAIT = 3;
	private final static int STATE_CLOSED = 4;

	private int m_state = STATE_INIT;
	/**
	 * Header name to value, applied with setHeader to each request in addRequest.
	 */
	public final HashMap m_standardHeaders = new HashMap();
	private final URI m_originServerURI;
	private final boolean m_usingProxy;
	private final HTTPConnection m_connection;
	private int m_connectAttempt = 0;
	private final INetworkLinkConfig m_config;
	private final String m_linkClass;
	/**
	 * Requests in send order; the first entry is the request whose response is expected next.
	 */
	private final HTTPMessageQueue m_requestPipeline = new HTTPMessageQueue();
	/**
	 * Requests handed to the connection and not yet answered; capped by getMaxPipelineLength and
	 * set back to 0 on every reset.
	 */
	private int m_requestsOnWire = 0;
    private final HTTPAuthManager m_authManager;
	private boolean m_pipelineDisabled = false;
	private int m_maxPipelineLength = Integer.MAX_VALUE;
	private int m_chunkingThreshold = 0;
	/**
	 * m_currentResponse is the response handed to the caller, while m_nextResponse is the one
	 * whose header is still being parsed.
	 */
	private HTTPResponse m_currentResponse = null;
	/**
	 * Failed attempts for the head request; writeRequests throws once this reaches
	 * MAX_REQUEST_ATTEMPTS.
	 */
	private int m_retryCount = 0;
	private HTTPResponse m_nextResponse = null;
	private IHTTPResponse m_lastResponse = null;
    private boolean m_responseTimeoutEnabled = false; // responses auto time out
    private int m_responseTimeout = 0; // default response timeout is 0ms
    /**
     * Time at which waiting for a write or a header began, with 0 meaning not waiting; checked
     * against m_responseTimeout in getResponse.
     */
    private long m_idleResponseTime = 0;
    private boolean m_isBlocking = false;
    
	/**
	 * Total attempts, which is the configured retries plus the first try.
	 */
	private final int MAX_REQUEST_ATTEMPTS; 

	/**
	 *
	 */
	public HTTPClient(INetworkLinkConfig config)
	  throws EEvsIOException {

		m_config = config;
		m_connection = new HTTPConnection();
		m_usingProxy = m_config.getHTTPProxyEnabled();

        // A negative retry setting falls back to 3 retries, giving 4 attempts; a setting of 2
        // gives 3 attempts.
        if (m_config.getHTTPRetryAttempts() < 0) {
            if (DEBUG_UNEXPECTED) {
                debug("Invalid Http Retry Attempts property: " + m_config.getHTTPRetryAttempts()
                  + "Using default instead: " + 3);
            }
            MAX_REQUEST_ATTEMPTS = 3 + 1; 
        }
        else {
            MAX_REQUEST_ATTEMPTS = m_config.getHTTPRetryAttempts() + 1; 
        }

        m_authManager = new HTTPAuthManager(m_config);
        setMaxPipelineLength(HTTPConstants.HTTP_MAX_PIPELINE_REQUESTS);

		// Maps the link type to the class name passed to EvsNetworkLinkFactory: http becomes tcp,
		// https becomes ssl, and any other value is used as given.
		if (m_config.getLinkType().equalsIgnoreCase("http")) {
			m_linkClass = "tcp";
		} else if (m_config.getLinkType().equalsIgnoreCase("https")) {
			m_linkClass = "ssl";
		} else {
			m_linkClass = m_config.getLinkType();
		}

		String originServerAddr = m_config.getRemoteInterfaceAddress();
		// When host-to-IP mapping is on, the resolved address replaces the host in both the URI
		// and the Host header; IPv6 literals are bracketed as URI syntax requires, for example
		// [::1]:8080.
		if (m_config.getHTTPMapHostToIp()) {
			InetAddress addr = EvsNetworkLink.LINK_INTERCEPTOR.getInetAddressByName(originServerAddr);
			if (addr instanceof Inet6Address) {
				originServerAddr = "[" + addr.getHostAddress() + "]";
			} else {
				originServerAddr = addr.getHostAddress();
			}
		}
		if (m_linkClass == "ssl") {
			m_originServerURI = URI.create(
			  "https://" + originServerAddr + ":" + m_config.getRemotePort());
			m_originServerURI.isAbsolute();
		} else {
			m_originServerURI = URI.create(
			  "http://" + originServerAddr + ":" + m_config.getRemotePort());
		}

		m_standardHeaders.put("User-Agent", USER_AGENT);
		m_standardHeaders.put("Host", originServerAddr + ":" + m_config.getRemotePort());
	}

	/**
	 * Set the max allowed length of the HTTP pipeline.
	 * @param length
	 */
	public void setMaxPipelineLength(int length) {
		// Lengths below 1, or any length when the pipeline constant is 1 or less, become 1, so
		// only one request is in flight at a time.
		if (length < 1 || !getPipelineEnabled()) {
			m_maxPipelineLength = 1;
		} else {
			m_maxPipelineLength = length;
		}
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#getMaxPipelineLength()
	 */
	public final int getMaxPipelineLength() {
		// While the auth manager expects a challenge, only one request may be in flight; connect
		// also turns pipelining off for blocking links.
		if (m_pipelineDisabled || m_authManager.expectingAuthChallenge()) {
			return 1;
		} else {
			return m_maxPipelineLength;
		}
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#setChunkingThreshold(
	 * int)
	 */
	public final void setChunkingThreshold(int length) {
		if (DEBUG) {
			debug("Chunking threshold set to: " + length);
		}
		m_chunkingThreshold = length;
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#getChunkingThreshold(
	 * int)
	 */
	public final int getChunkingThreshold(int length) {
		return m_chunkingThreshold;
	}

    /**
     * Set the response timeout. When a response is not read within the timeout the
     * connection is reset and the requests are retried until the retry limit is reached.
     * For blocking links the socket timeout is updated as well.
     * 
     * @param ms the timeout in milliseconds; zero or less disables the timeout
     */
    public final void setResponseTimeout(int ms) throws EEvsIOException {
        // For blocking links the socket timeout follows this value, and 0 clears it; non-blocking
        // links rely on the idle timer in getResponse instead.
        if (ms > 0) {
            m_responseTimeoutEnabled = true;                
            m_responseTimeout = ms;
            if (m_isBlocking) {
            	IEvsNetworkLink link = m_connection.getNetworkLink();
            	if (link != null) {
            		link.setSOTimeout(m_responseTimeout);
            	}
            }
        } else {
        	m_responseTimeoutEnabled = false;
        	m_responseTimeout = 0;
            if (m_isBlocking) {
            	IEvsNetworkLink link = m_connection.getNetworkLink();
            	if (link != null) {
            		link.setSOTimeout(m_responseTimeout);
            	}
            }            	
        }                            
    }

    /**
     * Get the response timeout.
     * 
     * @return the response timeout in milliseconds
     */
    public final long getResponseTimeout() {
        return m_responseTimeout;
    }

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#connect(
	 * com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult)
	 */
	public final boolean connect(EvsNetworkLinkResult result)
	  throws EEvsIOException, HTTPClientClosedException {

		// The cases fall through so that one call can go from INIT through CONNECTING to
		// CONNECTED; a false from the connection keeps CONNECTING for the next call.
		switch (m_state) {
			case STATE_INIT:
				m_connectAttempt ++;
				try {
					if (DEBUG) {
				  		debug("Connecting HTTP Client to " + m_originServerURI
						  + (m_usingProxy ?
						  " through proxy at " + m_config.getHTTPProxyProtocol() + "://" + m_config.getHTTPProxyHost() + ":"
						  + m_config.getHTTPProxyPort() + " Tunneling?: " + m_config.getHTTPProxyTunnel() : ""));
					}
					// Clears the previous connection state before a fresh link is attached.
					m_connection.reset();
					IEvsNetworkLink link = EvsNetworkLinkFactory.create(
						m_linkClass, 1, null, m_config);
					m_connection.setNetworkLink(link);
					// Blocking links get no pipelining and use the response timeout as their
					// socket timeout.
					m_pipelineDisabled = m_isBlocking = link.isBlocking();
					if (m_isBlocking) {
						link.setSOTimeout(m_responseTimeout);
					}                    
				} catch (EEvsIOException eeioe) {
					IOException ioe = new IOException(eeioe.getMessage());
					ioe.initCause(eeioe);
					throw eeioe;
				}
				m_state = STATE_CONNECTING;

			case STATE_CONNECTING:
				if (!m_connection.connect(result)) {
					return false;
				}
				m_state = STATE_CONNECTED;

			case STATE_CONNECTED:
				break;

			case STATE_CLOSE_WAIT:
			case STATE_CLOSED:
				throw new HTTPClientClosedException(prAccessor.getString("HTTP Client Closed!"));

			default:
				throw new IllegalStateException(prAccessor.getString("Illegal connect state for HTTP Client"));
			}
			

		//-- Reset connect attempt if successful
		m_connectAttempt = 0;
        //-- Notify Auth Manager of Connection
        m_authManager.onNewConnect();
		// Reached only in the CONNECTED state; the auth manager is notified on every successful
		// call, including calls where the client was already connected.
		return true;
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#getHTTPConnection(
	 * )
	 */
	public final IHTTPConnection getHTTPConnection() {
		return m_connection;
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#close(
	 * com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult)
	 */
	public final boolean close(EvsNetworkLinkResult result)
	  throws EEvsIOException {
		// Returns true at once when already CLOSED. A false return leaves CLOSE_WAIT, which makes
		// connect and getResponse reject further use, and the caller repeats the call until the
		// connection closes.
		switch(m_state) {
		case STATE_CLOSED:
			return true;
		
		default:
			m_state = STATE_CLOSE_WAIT;
			if (m_connection.close(result)) {
				m_state = STATE_CLOSED;
				return true;
			}
			return false;
		}
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#addStandardHeader(
	 * java.lang.String, java.lang.String)
	 */
	public final void addStandardHeader(String headerName, String headerVal) {
		m_standardHeaders.put(headerName, headerVal);
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#removeStandardHeader(java.lang.String)
	 */
	public final void removeStandardHeader(String headerName) {
		m_standardHeaders.remove(headerName);
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#createRequest()
	 */
	public final IHTTPRequest createRequest() {
		// The request is bound to the shared connection but is not sent until addRequest queues
		// it.
		IHTTPRequest request = new HTTPRequest(
		  m_connection, 0);
		// requests default to the POST method
		request.setMethod("POST");
		return request;
	}

	/**
	 * Determine if pipelining is allowed.
	 * @return true if pipelining is supported and enabled.
	 */
	public boolean getPipelineEnabled() {
		// Depends only on the constant, not on the link or on any setting.
		return HTTPConstants.HTTP_MAX_PIPELINE_REQUESTS > 1;
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#addRequest(
	 * com.bradetec.blackbird.http.IHTTPRequest)
	 */
	public final void addRequest(IHTTPRequest request) {
		if (!m_standardHeaders.isEmpty()) {
			Iterator i = m_standardHeaders.keySet().iterator();
			while (i.hasNext()) {
				String headerName = (String) i.next();
				request.setHeader(headerName,
				  (String) m_standardHeaders.get(headerName));
			}
		}

		// Through a proxy the request line must carry the absolute URI, so the origin's scheme,
		// host and port are merged with the request's path, query and fragment.
		if (m_usingProxy) {
			// update the URI to list the origin server details
			try {
				request.setRequestURI(
					new URI(
						m_originServerURI.getScheme(), m_originServerURI.getUserInfo(),
					  	m_originServerURI.getHost(), m_originServerURI.getPort(),
					  	request.getRequestURI().getPath(), request.getRequestURI().getQuery(),
						request.getRequestURI().getFragment()));
			} catch (URISyntaxException ex) {
				throw new IllegalArgumentException(ex.getMessage());
			}
		}

		// The request is only queued here; nothing is written until writeRequests runs.
		request.setHandled();
		m_requestPipeline.addMessage(request);
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#writeRequests(
	 * com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult)
	 */
	public final boolean writeRequests(EvsNetworkLinkResult result)
	  throws EEvsIOException {

		// Checked first, so a request that keeps failing ends in an exception naming the head
		// request and the last status seen; with 4 attempts, the call after the fourth counted
		// failure throws.
		if (m_retryCount >= MAX_REQUEST_ATTEMPTS) {
			IHTTPRequest first = (IHTTPRequest) m_requestPipeline.getFirst();
			throw new EEvsIOException(
			  prMessageFormat.format(
				prAccessor.getString("HTTP request retry limit reached for {0}, last response: {1}"),
				new Object[] {
					(first != null ? first.getMethod() + " " + first.getRequestURI() : "???"),
					(m_lastResponse == null ? " unavailable " : m_lastResponse.getStatusCode() + " " + m_lastResponse.getReasonPhrase())}));
		}

		// An empty queue counts as fully written, and no connection is made.
		if (m_requestPipeline.isEmtpy()) {
			return true;
		}

		// False means the connect is still in progress, and the caller repeats the call with the
		// same result.
		if (!connect(result)) {
			return false;
		}

		try {
			// The scan is skipped when the last queued request is already on the connection; only
			// the pending write then continues.
			if (!((HTTPRequest) m_requestPipeline.getLast()).isAddedToConnection()) {
				Iterator i = m_requestPipeline.iterator();
				loop:
				while (i.hasNext()) {
					HTTPRequest request = (HTTPRequest) i.next();
					if (!request.isAddedToConnection()) {
						// Stops at the pipeline limit; with a limit of 1, the second request waits
						// until the first has been answered and removed from the queue.
						if (m_requestsOnWire >= getMaxPipelineLength()) {
							break loop;
						}
						// Auth headers, the timestamp and the chunk threshold are applied only
						// before transport starts, so a request that resumes adding is not
						// prepared twice.
						if (!request.isTransportStarted()) {
							m_authManager.prepareAuthHeaders(request);
							if (DEBUG_UNEXPECTED) {
								request.addHeader("SonicTimeSent", ""+System.currentTimeMillis());
							}
							request.setChunkThreshold(m_chunkingThreshold);
						}
						if (request.addToConnection(result)) {
							if (DEBUG) debug("Added request to connection: " + request);
							m_requestsOnWire++;
							// A request with a close header ends the batch, since the connection
							// will close after it.
							if (request.hasCloseHeader()) {
								break loop;
							}
						} else {
							// The connection could not take the whole request yet, so later
							// requests wait.
							break loop;
						}
					}
				}
			}
			m_connection.write(result);
			// Done only when the last queued request has been fully written.
			return m_requestPipeline.getLast().isFinished();
		} catch (HTTPClientClosedException hcce) {throw hcce;
		} catch (HTTPAuthenticationException hae) {	throw hae;
		} catch (EEvsIOException ioe) {
			// A failure with nothing on the wire is counted here, and one with requests on the
			// wire is counted in resetConnection, so each failure adds exactly one.
			if (m_requestsOnWire == 0) {
				m_retryCount++;
			}
			// Reconnects and resends by recursion; the retry-limit check at the top of
			// writeRequests ends the recursion.
			resetConnection(true);

			//-- now repeat the requests with the newly created connection	
			return writeRequests(result);
		}
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#getResponse(
	 * com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult)
	 */
	public IHTTPResponse getResponse(EvsNetworkLinkResult result)
	  throws EEvsIOException {
		if ((m_state == STATE_CLOSED) || (m_state == STATE_CLOSE_WAIT)) {
			throw new HTTPClientClosedException(prAccessor.getString("HTTP Client Closed!"));
		}
		
        // Passes the timeout back to the caller through the result's maxMsBeforeRetry.
        if (m_responseTimeoutEnabled) {
            result.maxMsBeforeRetry = m_responseTimeout; 
        }

		// A current response the caller has not handled yet is returned again. Once it is handled,
		// its body is drained, its request leaves the queue, and the connection is reset if either
		// side sent a close header.
		if (m_currentResponse != null) {
			if (!m_currentResponse.isHandled()) {
				return m_currentResponse;
			} else {
				try {
					if (!m_currentResponse.isFinished()) {
						if (!skipResponseBody(result)) {
							return null;
						}
					}
				} catch (EEvsIOException ioe) {
					if (DEBUG || DEBUG_UNEXPECTED) {
						debug("Resetting connection after failure to skip handled response");
					}
					// resetConnection clears m_currentResponse, so the queue removal and close
					// check below are skipped after a failed drain.
					resetConnection(true);
				}

				if (m_currentResponse != null && m_currentResponse.getHTTPRequest() != null) {
					// The request is removed only when it is the queue head.
					if (m_currentResponse.getHTTPRequest() == m_requestPipeline.getFirst()) {
						m_requestPipeline.removeFirst();
						m_requestsOnWire--;
					}
				}

				if (m_currentResponse != null && (m_currentResponse.hasCloseHeader()
				  || ((m_currentResponse.getHTTPRequest() != null)
					&& (m_currentResponse.getHTTPRequest().hasCloseHeader())))) {
					resetConnection(true);
				}

				m_currentResponse = null;
				// A finished exchange clears the retry count for the next request.
				m_retryCount = 0;
			}
		}

		// Pushes queued requests forward before reading; the return value is not needed because
		// the head request's progress is checked below.
		writeRequests(result);

		if (m_nextResponse == null) {
			HTTPRequest request = (HTTPRequest) m_requestPipeline.getFirst();
			// Asking for a response while the queue is empty is a caller error.
			if (request == null) {
                if (DEBUG_UNEXPECTED) debug("getResponse with no outstanding requests");
				throw new IllegalStateException(
				  prAccessor.getString("Unable to get response with no requests outstanding"));
			} else if (!request.isFinished()) {
                // The head request is still being written. With a timeout set, the first such call
                // starts the idle timer; a later call past the timeout resets the connection and
                // retries, or throws once the retry limit is reached.
                if (m_responseTimeoutEnabled) {
                    if (m_idleResponseTime == 0) {
                        m_idleResponseTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - m_idleResponseTime > m_responseTimeout) {
                        if (DEBUG_UNEXPECTED) debug("Timed out writing request: " + request);
                        if (resetRequestQueue(false)) {
                            return getResponse(result);
                        } else {
                            throw new EEvsIOException(
                                                      prAccessor.getString("Request Timed Out!"));
                        }                            
                    }
                }
				return null;
			} 
				

            // The head request is fully written, so the write timer is cleared and parsing of its
            // response begins on the same connection.
            m_idleResponseTime = 0;
			m_nextResponse = new HTTPResponse(
			  m_connection, 1); 
		}

		if (!m_nextResponse.isHeaderFinished()) {
			try {
				// The header is not complete yet, and the same idle timer applies; with a 5000 ms
				// timeout, a call 6000 ms after the first empty read resets the connection and
				// resends.
				if (!m_nextResponse.readMessageHeader(result)) {
					if (!m_responseTimeoutEnabled) {
						return null;
					} else {
						if (m_idleResponseTime == 0) {
							m_idleResponseTime = System.currentTimeMillis();
							return null;
						} else if (System.currentTimeMillis() - m_idleResponseTime > m_responseTimeout) {
							IHTTPMessage request = m_requestPipeline.getFirst();
							if (DEBUG_UNEXPECTED) {
								debug("Timed out reading response for request: (" + m_responseTimeout + "ms) " +
									  request + " attemtps: " +	m_retryCount + " - " + 
									  System.currentTimeMillis() + "/" +  m_idleResponseTime + " res: " + result);
							}
							
							if (resetRequestQueue(false)) {
								return getResponse(result);
							} else {
								throw new EEvsIOException(
														  prAccessor.getString("Timed Out Reading Request Response!"));
							}         
						} else {
							return null;
						}
					}
				}
				
				// Kept for the retry-limit message in writeRequests.
				m_lastResponse = m_nextResponse;
				m_idleResponseTime = 0;
				
				// A 2xx status is reported to the auth manager together with the request it
				// answered.
				if (m_nextResponse.getStatusCodeClass() == 2) {
					m_authManager.onOkResponse (m_nextResponse.getHTTPRequest());
				}
	
			} catch (EEvsIOException ioe) {
				//-- Handle any exception the same way: recreate the connection
				//-- and resubmit the current requests
				if (DEBUG || DEBUG_UNEXPECTED) {
					debug("Error getting next response: " + ioe.getMessage());
					ioe.printStackTrace();
				}
				
				// A failed header read rebuilds the connection and retries the whole call;
				// writeRequests throws once the attempts are used up.
				resetConnection(true);
				//-- resend request
				return getResponse(result);
			}
		}

		try {
			// A 100 response is marked handled and made current, so the recursive call drains it
			// and goes on to read the next response.
			switch (m_nextResponse.getStatusCode()) {
				case 100:
					if (DEBUG) {
						debug("Handling continue response: " + m_nextResponse);
					}
					m_currentResponse = m_nextResponse;
					m_currentResponse.setHandled();
					m_nextResponse = null;
					return getResponse(result);

				case 401:
				case 407:
					if (DEBUG) {
						debug("Handling authorization response: " + m_nextResponse);
					}
					// The challenge body is drained first, then the auth manager handles the
					// challenge for the head request. The reset closes the link only on a server
					// close header or when more than one request was on the wire, and the head
					// request is sent again.
					if (m_nextResponse.skipBody(result)) {
						boolean proxy = m_nextResponse.getStatusCode() == 407;
						boolean complete = m_authManager.handleAuthResponse(m_nextResponse, 
								(IHTTPRequest)m_requestPipeline.getFirst(), proxy);
                        
						resetConnection(m_nextResponse.hasCloseHeader());
						// resetConnection counted the reset as a retry, and an auth exchange that
						// is not yet complete gives that retry back.
						if (!complete && m_retryCount >= 1) m_retryCount--;
						m_nextResponse = null;
						return getResponse(result);
					} else {
						// The challenge body is still arriving, so the caller must call again.
						return null;
					}

				default:
					m_currentResponse = m_nextResponse;
					m_nextResponse = null;
					// The response is tied to the queue head, which is removed once the caller
					// marks the response handled and calls again.
					m_currentResponse.setHTTPRequest((HTTPRequest) m_requestPipeline.getFirst());
					if ((DEBUG || DEBUG_UNEXPECTED) && m_currentResponse.getStatusCodeClass() != 2) {
						// we received a bad response...
						debug("Bad response received: " + m_currentResponse);
					} else if (DEBUG) {
						debug("Returning response :" + m_currentResponse);
					}
					return m_currentResponse;
			}
		} catch (EEvsIOException ioe) {
			// Errors met after the header is parsed rebuild the connection but are still thrown to
			// the caller.
			if (DEBUG || DEBUG_UNEXPECTED) {
				debug("Error getting next response: " + ioe.getMessage());
				ioe.printStackTrace();
			}
			
			//-- recreate the connection
			resetConnection(true);
			//-- rethrow the exception
			throw ioe; 
		}
			
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#resetRequestQueue(
	 * boolean)
	 */
	public final boolean resetRequestQueue(boolean resetRetryCount) {
		//-- always close the connection
		resetConnection(true);

		// The reset above already counts a retry when requests were on the wire; true tells the
		// caller to resend, and false means the limit is reached.
		if (resetRetryCount) {
			m_retryCount = 0;
		} else if (m_retryCount >= MAX_REQUEST_ATTEMPTS) {
			return false;
		}

		return true;
	}

	/**
	 * Reset the connection state, closing the connection when required, and
	 * prepare the outstanding requests to be sent again.
	 * @param forceClose true to always close an open connection.
	 */
	private final void resetConnection(boolean forceClose) {

		// A closing or closed client is left as it is.
		if ((m_state == STATE_CLOSE_WAIT) || (m_state == STATE_CLOSED)) {
			return;
		}
		if (DEBUG) {debug("Reseting HTTP connection");}

		// Each reset with requests in flight counts as one failed attempt.
		if (m_requestsOnWire > 0) {
			m_retryCount++;
		}

		// The link is closed when forced or when more than one request was on the wire; returning
		// to INIT makes the next connect build a new link.
		if (m_state != STATE_INIT && (forceClose || m_requestsOnWire > 1)) {
			try {
				m_connection.close(new EvsNetworkLinkResult());
			} catch (EEvsIOException ioe) {
				if (DEBUG_UNEXPECTED) {
					debug("Error closing http connection on response close header: "
							+ ioe.getMessage());
				}
			}

			m_state = STATE_INIT;
		}

		// A head request whose response the caller has already handled is finished, so it is
		// dropped and the retry count is cleared. The started requests after it are reset in order
		// to be sent again, stopping at the first one that never started.
		if (!m_requestPipeline.isEmtpy()) {
			HTTPRequest request = (HTTPRequest) m_requestPipeline.getFirst();
			IHTTPResponse response;
			if((response = request.getResponse()) != null) {
				if (response.isHandled()) {
					m_requestPipeline.removeFirst();
					m_retryCount = 0;
					//-- the retry count is only reset once the response was received
					if (DEBUG) {
						debug("Resetting retry count from: " + m_retryCount);
							Thread.currentThread().dumpStack();
					}
				}
			}

			Iterator i = m_requestPipeline.iterator();
			while (i.hasNext()) {
				request = (HTTPRequest) i.next();
				if (request.isTransportStarted()) {
					request.reset();
				} else {
					break;
				}
			}
		}

		// Partial responses are discarded, since resent requests receive new ones.
		m_nextResponse = null;
		m_currentResponse = null;
		m_requestsOnWire = 0;
        
		m_idleResponseTime = 0;
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#skipResponseBody(
	 * com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult)
	 */
	public final boolean skipResponseBody(EvsNetworkLinkResult result)
	  throws EEvsIOException {
		// With no current response, or a finished one, there is nothing to skip.
		if ((m_currentResponse == null) || m_currentResponse.isFinished()) {
			return true;
		}

		try {
			return m_currentResponse.skipBody(result);
		} catch (EEvsIOException ex) {
			// If draining fails on a response the caller already handled, the connection is
			// rebuilt, retries are cleared and true is returned; for an unhandled response the
			// error goes to the caller.
			if (m_currentResponse.isHandled()) {
				if (DEBUG_UNEXPECTED) {
					debug("IOException while skipping message but response is handled so resetting conneciton: "
							+ ex.getMessage());
					ex.printStackTrace();
				}
				resetConnection(true);
				m_retryCount = 0;
			} else {
				throw ex;
			}
			return true;
		}
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#readResponseBody(
	 * java.nio.ByteBuffer, com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult)
	 */
	public boolean readResponseBody(ByteBuffer body,
		EvsNetworkLinkResult result) throws EEvsIOException {
		// Returns true once the whole body has been read into the buffer, and also when no
		// response is current.
		if ((m_currentResponse == null) || m_currentResponse.isFinished()) {
			return true;
		}

		m_currentResponse.readBody(body, result);

		if (m_currentResponse.isFinished()) {
			return true;
		}

		return false;
	}

	/**
	 * @see
	 * com.bradetec.blackbird.http.client.IHTTPClient#getRequestedHttpDataReserve(
	 * )
	 */
	public final int getRequestedHttpDataReserve() {
		return m_connection.getRequestedHttpDataReserve();
	}

	private final void debug(String message) {
		System.out.println("HTTPClient " + " for: " + m_originServerURI + " " + message);
	}
}
