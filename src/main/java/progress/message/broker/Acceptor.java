package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ISocketHandler;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.util.URLUtil;
import progress.message.zclient.BrokerURL;
import progress.message.zclient.DebugThread;

/**
 * This is a thread which accepts socket connections on a particular port and
 * routes them to a secondary thread for processing.
 */
public abstract class Acceptor extends DebugThread implements IAcceptor {
	/**
	 * URL suffix that asks for binding to the named host or IP only; setURLHostPort strips it
	 * before BrokerURL parses the rest.
	 */
	public static String BIND_TO_SPECIFIED_IP_OR_HOST_ONLY = "#ONLY";

	// acceptor states
	private int m_state = 0;

	protected ProgressServerSocket m_serverSocket;

	protected Thread m_acceptorThread = null;

	String m_url = null;
	String m_externalUrl = null;

	String m_protocol = null; // transport protocol

	String m_hostname = null;

	String m_name = null;

	String m_qualification = "";

	int m_port; // port number to bind

	int m_index; // relative position for messages

	int m_backlog;

	Principal m_principal = null;

	Properties m_properties = null;

	ProgressInetAddress m_bindAddr = null;

	ProgressSocketFactory m_socketFactory = null;

	boolean m_bindToSpecifiedIpOrHostOnly = false;

	/**
	 * Must be set before the accept loop takes its first connection, since handleSocket is called
	 * on it for every accepted socket.
	 */
	private ISocketHandler m_sh; // processor of accepted sockets

	// indicates whether this acceptor is the peer acceptor for this broker
	private boolean m_isFTPeerAcceptor = false;

	public void setFTPeerAcceptor(boolean b) {
		m_isFTPeerAcceptor = b;
	}

	public boolean isFTPeerAcceptor() {
		return m_isFTPeerAcceptor;
	}

	public Acceptor(String name // name of this acceptor
			, String url // binding URL
			, String externalUrl // external URL
			, String protocol // protocol
			, Properties attributes) throws ESocketConfigException {

		super(url);

		this.debugName("Acceptor " + name);

		m_name = name;
		m_externalUrl = externalUrl;
		m_protocol = protocol;
		// m_properties is always null at this point, so a non-null attributes object is kept as is
		// and a null one becomes an empty Properties.
		if ((m_properties == null) && (attributes != null))
			m_properties = attributes;
		else
			m_properties = new Properties();
		// Any parse failure, not just an IOException, is rethrown as ESocketConfigException with
		// the original as its cause.
		try {
			setURLHostPort(url);
		} catch (Exception e) {
			ESocketConfigException ex = new ESocketConfigException(prAccessor
					.getString("INVALID_URL") + url);
			ex.initCause(e);
			throw ex;
		}

		m_qualification = "";
		if (CALLBACK)
			callback("", 0, this);
	}

	public void setSocketHandler(ISocketHandler sh) {
		m_sh = sh;
	}

	public void setProtocol(String protocol) {
		m_protocol = protocol;
	}

	public String getProtocol() {
		return m_protocol;
	}

	public void setPrincipal(Principal principal) {
		m_principal = principal;
	}

	public void setSocketQueueLength(int socketQueueLengthInBytes) {
		m_backlog = socketQueueLengthInBytes;
	}

	public Properties getProperties() {
		return m_properties;
	}

	abstract void createServerSocket() throws IOException;

	public String getAcceptorName() {
		return m_name;
	}

	public int getPort() {
		return m_port;
	}

	public int getAcceptorState() {
		return m_state;
	}

	/**
	 * Waiters in stopAcceptor and destroyAcceptor poll this state under the same monitor, so
	 * notifyAll wakes them early.
	 */
	public void setAcceptorState(int state) {
		synchronized (this) {
			m_state = state;
			notifyAll();
		}
	}

	public String getURL() {
		return m_url;
	}

	public String getExternalURL() {
		return m_externalUrl;
	}

	/**
	 * Specifies whether to bind to a specified IP address or host only.
	 * 
	 * bindToSpecifiedIpOrHostOnly - Boolean to bind to a specified IP or host
	 * only.
	 * 
	 * @exception ESocketConfigException
	 */
	public void setBindToSpecifiedIpOrHostOnly(boolean bindToSpecifiedIpOrHostOnly)
		throws ESocketConfigException {

		// Enabling twice resolves the host only once; disabling always clears the bound address so
		// the next bind uses every interface.
		if (bindToSpecifiedIpOrHostOnly) {
		    if(!m_bindToSpecifiedIpOrHostOnly) {
		        m_bindToSpecifiedIpOrHostOnly = true;
	        	try {
	        		// m_hostname comes from setURLHostPort, so the URL must be parsed before this
	        		// is called.
	        		m_bindAddr = ProgressInetAddress.getByName(m_hostname);
				}
				// thrown by getByName if the specified hostname
				// cannot be resolved
				catch (UnknownHostException ee) {
					throw new ESocketConfigException(prAccessor
							.getString("BIND_ERROR_UNKNOWN_HOST")
							+ m_hostname);
				}
		    }
		} 
		else {
			m_bindToSpecifiedIpOrHostOnly = false;
    		m_bindAddr = null;
		}
	}

	/**
	 * Parses the URL into host name and port.
	 */
	public void setURLHostPort(String url) throws IOException {
		// determine if the url ends with the string "#ONLY"
		this.m_bindToSpecifiedIpOrHostOnly = url
				.endsWith(BIND_TO_SPECIFIED_IP_OR_HOST_ONLY);
		// if the string "#ONLY" is present in the url then trim it off
		// this is because BrokerURL does not recognize the #ONLY suffix and
		// will throw an exception
		if (this.m_bindToSpecifiedIpOrHostOnly)
			url = url.substring(0, url
					.lastIndexOf(BIND_TO_SPECIFIED_IP_OR_HOST_ONLY));

		BrokerURL brokerURL = new BrokerURL(url);

		String protocol = brokerURL.getBrokerProtocol();
		m_hostname = brokerURL.getBrokerHostName();
		m_port = brokerURL.getBrokerPort();
		// keep the url without the "#ONLY" suffix
		m_url = url;
		// A literal "localhost" is replaced by the machine name and the URL is rebuilt, so logged
		// and advertised URLs carry a name other hosts can reach.
		if (m_hostname.equals("localhost")) {
			m_hostname = ProgressInetAddress.getLocalHostName();
			this.m_url = URLUtil.buildUrlString(protocol, m_hostname, m_port);
		}

	}

	/**
	 * Thread implementation: accept loop.
	 */
	public void threadMain() {
		m_acceptorThread = Thread.currentThread();
		try {
			// Each pass of the outer loop is one full bind attempt; leaving it always closes the
			// server socket and, in the finally block, sets state 1.
			outer: while (!Broker.exiting && !Thread.interrupted()) {
				if (CALLBACK)
					super.callback(null, 1, null);
				try {
					ProgressInetAddress addr = ProgressInetAddress
							.getByName(m_hostname);
					// Probe bind with a throwaway ServerSocket so that a bad host or a port in use
					// is reported as a URL error before the real socket is made.
					ServerSocket test = new ServerSocket(m_port, 0,
							(addr == null ? null : addr
									.getDelegateInetAddress()));
					test.close();

					// The bind address is refreshed from the probe only in "#ONLY" mode; otherwise
					// m_bindAddr keeps its current value.
					if (this.m_bindToSpecifiedIpOrHostOnly) {
						this.m_bindAddr = addr;
					}

				} catch (UnknownHostException ex) {
					String msg = prAccessor.getString("BIND_ERROR_UNKNOWN_HOST")
							+ this.m_hostname;
					BrokerComponent.getComponentContext().logMessage(msg, ex,
							1);
					break;
				} catch (IOException ex) {
					String msg = prAccessor.getString("INVALID_URL") + m_url;
					BrokerComponent.getComponentContext().logMessage(msg, ex,
							1);
					break;
				}

				// BIND
				try {
					// The state check and the bind share the monitor that stopAcceptorNoWait uses
					// to set state 4, so a stop cannot slip in between them.
					synchronized (this) {
						if (getAcceptorState() == 4)
							break; // while
						// bind the server socket to specified address and port
						createServerSocket();
					} // sync
				} catch (IOException e) {
					String msg = MessageFormat.format(prAccessor
							.getString("IO_EXCEPTION_MSG"), "acceptor "
							+ m_name);
					BrokerComponent.getComponentContext().logMessage(msg, e,
							1);
					break;
				}
				if (CALLBACK) {
					super.callback("", 2, m_serverSocket);
				}

				// START LISTEN
				if (m_index >= 0) { // general acceptor section
					Object obj[] = { m_name, m_qualification,
							m_protocol + "://" + m_hostname + ":" + m_port };
					BrokerComponent.getComponentContext().logMessage(
							MessageFormat.format(prAccessor
									.getString("AcceptorReady"), obj),
							3);
				} else { // named acceptor section
					// this is a named acceptor
					Object obj[] = { m_name,
							m_protocol + "://" + m_hostname + ":" + m_port };
					BrokerComponent.getComponentContext().logMessage(
							MessageFormat.format(prAccessor
									.getString("AltAcceptor"), obj),
							3);
				}
				// Setting state 3 under the monitor makes the listening state visible only if no
				// stop request (state 4) arrived during the bind.
				synchronized (this) {
					if (getAcceptorState() == 4)
						break; // while

					setAcceptorState(3);
					// we'll fall down below to listen start
				}

				while (true) {
					listen: {
						if (isShuttingDown() || (getAcceptorState() == 4))
							break listen;
						try {
							ProgressSocket s;
							try {
								// accept is unblocked by stopAcceptorNoWait closing
								// m_serverSocket, which lands in the catch below with state 4.
								s = m_serverSocket.accept();
							} catch (IOException ioe) {
								// Close first so that the retry through "continue outer" can bind
								// the same port again.
								m_serverSocket.close();
								if (getAcceptorState() == 4)
									break listen;
								// log WARNING 348
								BrokerComponent.getBrokerComponent();
								BrokerComponent.logMessage(MessageFormat
										.format(prAccessor.getString("STR348"),
												m_name + " (" + m_url + ")"),
										ioe, BrokerComponent.getLevelWarning());
								// A configuration error would fail again on rebind, so listening
								// stops instead of retrying.
								if (ioe instanceof ESocketConfigException) {
									break listen;
								}
								continue outer; // bind again
							}
							// A socket accepted after a stop request is closed rather than handed
							// on.
							if (getAcceptorState() != 4) {
								s.setAcceptorName(m_name); // save acceptor name on
								// the proxy for
								// later use
								m_sh.handleSocket(s, this);
								continue; // listening
							}
							// exiting, can not accept socket from this
							// acceptor
							s.close();

						} catch (NullPointerException npe) {

						} catch (java.net.SocketException se) {
							if (Config.DS_DEBUG)
								System.out
										.println("Acceptor.threadMain: MF, java.net.SocketException caught in "
												+ m_name + " loop...");
							// A SocketException while running keeps listening; once stopping,
							// control drops out of the listen block.
							if (getAcceptorState() != 4)
								continue; // listening
						} catch (IOException e) {
							if (Config.DS_DEBUG)
								System.out
										.println("Acceptor.threadMain: MF, Exception caught in "
												+ m_name + " loop...");
							if (getAcceptorState() != 4) {
								// we encountered an error other than a normal exit.
								String mf66 = prAccessor.getString("STR348");
								Object ob66[] = { m_name };
								BrokerComponent.getComponentContext().logMessage(
										MessageFormat.format(mf66, ob66),
										2);
								try {
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									PrintStream trace_os = new PrintStream(bos);
									e.printStackTrace(trace_os);
									String s_trace = new String(bos.toByteArray());
									BrokerComponent.getComponentContext().logMessage(
											s_trace, 2);
									trace_os.close();
								} catch (Exception se) {
								} // ignore

								BrokerComponent.getComponentContext().logMessage("",
										3); // empty line
								String mf69 = prAccessor.getString("STR349");
								Object ob69[] = { m_name };
								BrokerComponent.getComponentContext().logMessage(
										MessageFormat.format(mf69, ob69), 3);
								BrokerComponent.getComponentContext().logMessage("", 3); // empty
								// line
								continue; // listening
							}
						}
					}
					// By default the thread ends after leaving listen; the system property
					// UMF_broker_prototype makes it bind again instead.
					if (System.getProperty("UMF_broker_prototype") == null) {
						// in production, leave the accept loop
						break outer;
					}
					// in prototype mode, bind again
					continue outer;
				}

			} // outer while

			if (Config.DS_DEBUG)
				System.out.println("Acceptor.threadMain: m_name = " + m_name
						+ ", m_serverSocket = " + m_serverSocket
						+ ", exiting = " + Broker.exiting + ", state = "
						+ getAcceptorState());

			try {
				synchronized (this) {
					if (m_serverSocket != null) {
						m_serverSocket.close();
						m_serverSocket = null;
					}
				}
			} catch (IOException se) {
				BrokerComponent.getComponentContext().logMessage(se, 2);
			}

			if (Config.DS_DEBUG)
				System.out.println("Acceptor.threadMain: thread exiting...");

		} finally {
			setAcceptorState(1);
		}
	}

	public void stopAcceptorNoWait() {

		// State 1 means the thread is already down, so there is nothing to stop.
		if (getAcceptorState() == 1)
			return;

		if (CALLBACK)
			super.callback("", 4, m_serverSocket);

		synchronized (this) {
			setAcceptorState(4);

			// Setting the state and the shutdown run under the monitor held during the bind in
			// threadMain, so the thread either sees state 4 before binding or has already bound.
			if (!this.isAlive()) {
				shutdown();
			}
		}

		// If the acceptor has not yet bound its socket, its state will still be
		// EXITING, but
		// the thread will not exit until it does bind its socket.
		if (getAcceptorState() == 1)
			return;

		try {
			synchronized (this) {
				// Closing the socket wakes a thread blocked in accept; it is nulled so the close
				// in threadMain does not run twice.
				if (m_serverSocket != null) {
					m_serverSocket.close();
					m_serverSocket = null;
				}
			}

			if (m_index >= 0) { // general acceptor section
				Object obj[] = { m_name, m_qualification,
						m_protocol + "://" + m_hostname + ":" + m_port };
				BrokerComponent.getComponentContext().logMessage(
						MessageFormat.format(prAccessor
								.getString("AcceptorStopped"), obj),
						3);
			} else { // named acceptor section
				Object obj[] = { m_name,
						m_protocol + "://" + m_hostname + ":" + m_port };
				BrokerComponent.getComponentContext().logMessage(
						MessageFormat.format(prAccessor
								.getString("AltAcceptorStopped"), obj),
						3);
			}
			if (Config.DS_DEBUG)
				System.out.println("Acceptor.stopAcceptor: m_name = "
						+ m_name + ", state = " + getAcceptorState());
		} catch (Exception e) {
			String msg = MessageFormat.format(prAccessor
					.getString("EXCEPTION_MSG"), "Acceptor");
			BrokerComponent.getComponentContext().logMessage(msg, e, 1);
			// On failure a live thread is interrupted so its loop condition ends it; with no
			// thread the state is forced to 1 so stopAcceptor's wait can return.
			if (m_acceptorThread != null) {
				if (m_acceptorThread.isAlive()) {
					m_acceptorThread.interrupt();
				} else if (Broker.exiting) {
					m_acceptorThread.start();
				}
			} else {
				this.setAcceptorState(1);
			}
		}
	}

	public void stopAcceptor() {
		// Only a binding (2) or listening (3) acceptor is sent a stop; in any case this method
		// blocks until the state is 1 or lower.
		if ((getAcceptorState() == 3)
				|| (getAcceptorState() == 2)) {
			stopAcceptorNoWait();
		}

		// Wait until the acceptor thread has gone down.
		while (true) {
			if (getAcceptorState() <= 1) {
				break;
			}
			synchronized (this) {
				try {
					// The timed wait also checks again after 100 ms in case the notifyAll from
					// setAcceptorState is missed.
					wait(100);
				} catch (Exception e) {
				} // ignore EInterruped
			}
		}
	}

	public void destroyAcceptor() {
		// Waits out a stop in progress before marking the acceptor down.
		while (getAcceptorState() == 4) {
			synchronized (this) {
				try {
					wait(100);
				} catch (Exception e) {
				} // ignore EInterruped
			}
		}

		try {
			setAcceptorState(1);
		} catch (Exception e) {
			String msg = MessageFormat.format(prAccessor
					.getString("EXCEPTION_MSG"), "Acceptor");
			BrokerComponent.getComponentContext().logMessage(msg, e, 1);
		}
	}
}
