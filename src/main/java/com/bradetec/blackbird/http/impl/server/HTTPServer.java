/*
 * Runs an HTTP/1.1 server over one listening link whose accept events are served only by the first
 * of a fixed set of selector threads, and hands each accepted connection to a thread in
 * round-robin order. Each ServerThread loops: select, stamp the time, dispatch ready keys, attach
 * queued connections, run queued wakeups, sweep idle connections and, on the first thread, retry a
 * failed listening link. A ConnectionContext reads request headers, looks up a handler by path and
 * writes responses in pipeline order. Handlers on other threads report progress through
 * setHandled, which queues a wakeup on the owning thread, so selector state is only changed on
 * that thread. The constructor registers the acceptor, start launches the threads, and close stops
 * them before closing the acceptor.
 */
package com.bradetec.blackbird.http.impl.server;

import com.bradetec.blackbird.Version;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.http.EvsHTTPNetworkLink;
import com.bradetec.blackbird.http.IHTTPMessage;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.impl.HTTPConnection;
import com.bradetec.blackbird.http.impl.HTTPConstants;
import com.bradetec.blackbird.http.impl.HTTPMessageQueue;
import com.bradetec.blackbird.http.impl.HTTPParseUtil;
import com.bradetec.blackbird.http.impl.HTTPRequest;
import com.bradetec.blackbird.http.impl.HTTPResponse;
import com.bradetec.blackbird.http.impl.prAccessor;
import com.bradetec.blackbird.http.server.IHTTPRequestHandler;
import com.bradetec.blackbird.http.server.IHTTPServer;
import com.bradetec.blackbird.http.server.IHTTPServerRequest;
import com.bradetec.blackbird.http.server.IHTTPServerResponse;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.resources.prMessageFormat;

/**
 * An HTTP/1.1 Server supporting pipelined requests.
 */
public class HTTPServer implements IHTTPServer {
	/**
	 * Sent as the Server header, because the constructor puts it into m_standardHeaders.
	 */
	public static final String SERVER_AGENT = "Sonic/Java-"
			+ Version.getFullVersion();

	/**
	 * Copied into each HTTPServerResponse when it is built, so an add or remove only affects
	 * responses created afterwards.
	 */
	public final HashMap m_standardHeaders = new HashMap();

	private static final boolean DEBUG = HTTPConstants.DEBUG;

	private static final boolean DEBUG_WARN = true;

	private static final boolean DEBUG_UNEXPECTED = HTTPConstants.DEBUG_UNEXPECTED;

	private static final boolean DEBUG_LIFECYCLE = HTTPConstants.DEBUG_LIFECYCLE;

	private static final int STATE_CLOSED = -1;

	private static final int STATE_INIT = 0;

	private static final int STATE_CONNECTING = 1;

	private static final int STATE_CONNECTED = 2;

	private int m_state = STATE_INIT;

	/**
	 * Loaded into m_requestLimit at the start of each select pass; a new request is started only
	 * while that limit is above zero.
	 */
	private static final int MAX_REQUESTS_PER_DISPATCH = 10;

	/**
	 * Sets both the length of m_serverThreads and the wrap point of the round-robin hand-out.
	 */
	private static final int MAX_SERVER_THREADS = EvsHTTPNetworkLink.HTTP_MAX_SERVER_THREADS;

	/**
	 * Supplies the idle timeout used by the select loops and is passed to the link factory when
	 * the listening link is created or recreated.
	 */
	INetworkLinkConfig m_config = null;

	/**
	 * Keyed by the trimmed registration path and matched exactly against the path of each request
	 * URI; a miss produces a 404.
	 */
	private final HashMap m_handlers = new HashMap();

	// Wrapper for the link that accepts connections
	private final AcceptContext m_acceptContext;

	// Each server thread selects independently; new connections are handed
	// out round-robin and only the first thread accepts on the server socket.
	ServerThread[] m_serverThreads = new ServerThread[MAX_SERVER_THREADS];

	/**
	 * Fails with EEvsIOException if the listening link cannot be created. m_name must be set
	 * before the threads are built, because each ServerThread takes its name from toString(). The
	 * threads are created here but not started.
	 */
	public HTTPServer(INetworkLinkConfig config) throws EEvsIOException {
		m_config = config;
		m_standardHeaders.put("Server", SERVER_AGENT);
		m_acceptContext = new AcceptContext();
		m_name = "Sonic HTTP Server: "
				+ m_acceptContext.m_link.getLocalInetAddress().getHostName()
				+ ":" + m_acceptContext.m_link.getLocalPort();
		for (int i = 1; i <= MAX_SERVER_THREADS; i++) {
			m_serverThreads[i - 1] = new ServerThread(i);
		}
		// attach the Acceptor to the first Server thread so that there is only
		// one exclusive acceptor
		m_acceptContext.attachToServerThread(m_serverThreads[0]);
	}

	/**
	 * A second registration for the same trimmed path replaces the first, and a null path throws
	 * NullPointerException from trim().
	 */
	public void registerHandler(String path, IHTTPRequestHandler handler) {
		m_handlers.put(path.trim(), handler);
	}

	/**
	 * Starts all server threads.
	 */
	public final void start() {
		// Calling this again does nothing, because ServerThread.start ignores repeat calls.
		for (int i = 0; i < m_serverThreads.length; i++) {
			m_serverThreads[i].start();
		}
	}

	public final IEvsNetworkLink getServerLink() {
		return m_acceptContext.m_link;
	}

	/**
	 * Each thread is closed and joined in turn. The finally block closes the acceptor even if one
	 * of the thread closes throws.
	 */
	public final void close() {
		try {
			for (int i = 0; i < m_serverThreads.length; i++) {
				m_serverThreads[i].close();
			}
		} finally {
			m_acceptContext.close();
		}
	}

	/**
	 * Owns the listening link. It is registered for OP_ACCEPT on the first thread only, and when
	 * accept fails it closes itself and schedules that thread to recreate the link.
	 */
	class AcceptContext implements ISelectHandler {
		private IEvsNetworkLink m_link;

		private final EvsNetworkLinkResult m_linkResult = new EvsNetworkLinkResult();

		private SelectionKey m_key = null;

		private ServerThread m_serverThread;

		/**
		 * Index of the thread that receives the next connection. It starts at 1, so the first
		 * connection goes to the second thread when there is more than one.
		 */
		int m_nextServerThread = 1;

		/**
		 * -1 means no retry is pending. A positive value is the dispatch time at or after which
		 * reestablishLink tries again.
		 */
		private long m_nextLinkRetry = -1;

		/**
		 * Delay of 15000 ms between failed attempts to recreate the listening link.
		 */
		private final long REESTABLISH_INTERVAL = 1000 * 15;

		/**
		 * Any failure propagates out of the HTTPServer constructor.
		 */
		AcceptContext() throws EEvsIOException {
			m_link = EvsNetworkLinkFactory.create(
					"tcp", 0, null, m_config);
		}

		/**
		 * Registering with register=true puts the acceptor into the thread's handler set, so it is
		 * closed when the thread exits. m_key is null if the channel was already closed.
		 */
		final void attachToServerThread(ServerThread serverThread) {
			m_serverThread = serverThread;
			m_key = m_serverThread.addSelectContext(this, m_link
					.getServerChannel(), SelectionKey.OP_ACCEPT, true);
		}

		/**
		 * Accepts at most one link per ready event and always returns true, so the key leaves the
		 * selected set. A null link means nothing was accepted. If the hand-off fails, the new
		 * link is closed at once.
		 */
		public final boolean onSelect(SelectionKey key, int selectId) {
			IEvsNetworkLink link = null;
			try {
				link = m_link.accept(m_linkResult);
			} catch (EEvsIOException ex) {
				HTTPServer.this
						.debug(
								prMessageFormat.format(prAccessor
										.getString("Exception in {0} - closing"),
										new Object[] { toString() }), ex);
				// Setting the retry time to the current dispatch time makes the reestablish check
				// later in this same loop pass fire immediately, since reestablishLink only waits
				// while the retry time is greater than the timestamp.
				m_nextLinkRetry = m_serverThread.m_dispatchTimeStamp;
				//this will cause reestablish to occur
				close();
			}
			// if we got a new connection instantly add it now
			if (link != null) {
				HTTPConnection connection = new HTTPConnection();
				connection.setNetworkLink(link);
				try {
					handleNewConnection(connection);
				} catch (EEvsIOException e) {
					if (DEBUG || DEBUG_UNEXPECTED) {
						debug("Error handling new connection ... server thread closed");
					}
					try {
						link.close(new EvsNetworkLinkResult(), true);
					} catch (EEvsIOException e1) {
						//Empty
					}
				}
			}
			return true;
		}

		/**
		 * Notifies the link interceptor, wraps the connection in a ConnectionContext and queues it
		 * on the target thread. That thread attaches it to its own selector during its next pass.
		 */
		private final void handleNewConnection(HTTPConnection connection)
			throws EEvsIOException {
			if (DEBUG)
				debug("New connection received: " + connection);

			EvsNetworkLink.LINK_INTERCEPTOR.onLinkEstablished(connection
							.getNetworkLink(), "HTTPServer - new connection");

			ConnectionContext cc = null;
			try {
				cc = new ConnectionContext(connection);
			} catch (EEvsIOException e) {
				if (DEBUG_UNEXPECTED)
					debug("Unable initialize new connection!", e);
				return;
			}
			// Wraparound example with 3 threads: the index sequence is 1, 2, then reset to 0, then
			// 1, 2, 0 and so on. With a single thread the index is reset to 0 every time.
			if (m_nextServerThread == MAX_SERVER_THREADS) {
				m_nextServerThread = 0;
			}
			// Throws if the target thread is already closed, and onSelect then closes the link.
			m_serverThreads[m_nextServerThread].addNewConnection(cc);
			m_nextServerThread++;
		}

		final long getNextLinkReestablishTime() {
			return m_nextLinkRetry;
		}

		/**
		 * Returns until the scheduled time is reached. On success it clears the retry time and
		 * registers the new link on the first thread again. On failure it schedules the next try
		 * and closes m_link.
		 */
		final void reestablishLink() {
			if (m_nextLinkRetry > m_serverThread.m_dispatchTimeStamp)
				return;
			try {
				m_link = EvsNetworkLinkFactory.create(
						"tcp", 0, null, m_config);
				debug(prMessageFormat.format(prAccessor
						.getString("Reestablished: {0}"),
						new Object[] { toString() }));
				m_nextLinkRetry = -1;
				attachToServerThread(m_serverThreads[0]);
			} catch (EEvsIOException eeioe) {
				// Example: a failure at dispatch time 100000 sets the retry for 115000. The first
				// thread then selects with at most min(idle remaining, time until 115000) as its
				// timeout.
				m_nextLinkRetry = m_serverThread.m_dispatchTimeStamp
						+ REESTABLISH_INTERVAL;
				debug(prMessageFormat.format(prAccessor
						.getString("Failed to reestablish: {0} will try again in {1}ms"),
						new Object[] { toString(),
								String.valueOf(REESTABLISH_INTERVAL) }), eeioe);
				try {
					m_link.close(m_linkResult, true);
				} catch (EEvsIOException ioe) {
					if (DEBUG_UNEXPECTED)
						debug(
								"Error closing unestablished http server link for "
										+ this, ioe);
				}
			}
		}

		/**
		 * The acceptor never closes for being idle.
		 */
		public final void closeIfIdle() {
			return;
		}

		/**
		 * Cancels the key and removes the acceptor from its thread's handler set before closing
		 * the link. Once the thread is closed, the removal does nothing.
		 */
		public final void close() {
			m_serverThread.removeSelectContext(this, m_key, true);
			try {
				m_link.close(new EvsNetworkLinkResult(), true);
			} catch (EEvsIOException e) {
				if (DEBUG_UNEXPECTED || DEBUG_LIFECYCLE) {
					debug("Error closing " + this, e);
				}
			}
		}

		public final String toString() {
			return "Acceptor for " + HTTPServer.this.toString();
		}
	}

	/**
	 * Selector loop serving its share of the server's connections.
	 */
	class ServerThread implements Runnable {
		/**
		 * Each thread has its own selector. Only channels registered by this thread's connections
		 * and, on the first thread, the acceptor are selected here.
		 */
		private final Selector m_selector;

		/**
		 * Every handler registered with register=true, used for idle sweeps and final close. It is
		 * copied before each iteration because close calls removeSelectContext, which removes
		 * entries.
		 */
		private final HashSet m_handlers;

		private final Thread m_thread;

		private final String m_name;

		/**
		 * Double buffer: other threads append to the list at m_listIndex under the thread's lock.
		 * The loop flips the index under the same lock and drains the previous list without it.
		 */
		private final LinkedList[] m_connections = new LinkedList[] { new LinkedList(), // 0
				new LinkedList() }; // 1

		/**
		 * Same double buffering as m_connections, holding wakeup handlers that are run with a null
		 * key.
		 */
		private final LinkedList[] m_wakeupOps = new LinkedList[] { new LinkedList(), // 0
				new LinkedList() }; // 1

		int m_listIndex = 0;

		/**
		 * Maps list index 0 to 1 and 1 to 0.
		 */
		int[] toggle = new int[] { 1, 0 };

		private boolean m_started = false;

		/**
		 * Set under lock by closeInternal. It ends the loop, makes addNewConnection throw and
		 * turns removeSelectContext into a no-op.
		 */
		private boolean m_closed = false;

		/**
		 * Wall-clock time taken once per loop pass after select. It serves as "now" for
		 * connections, idle checks, the Date header and acceptor retries.
		 */
		private long m_dispatchTimeStamp = 0;

		private final StringBuffer m_dateBuffer = new StringBuffer(32);

		/**
		 * Time of the last date reset. The cached string is cleared once more than 1000 ms have
		 * passed since then.
		 */
		private long m_formattedTimeStamp = 0;

		private String m_formattedDate = null;

		private long m_lastIdleCheck = 0;

		/**
		 * Milliseconds until the next idle sweep, also used as the select timeout. A configured
		 * timeout of 0 makes select(0) block with no limit.
		 */
		private long m_idleCheckRemaining = m_config
				.getHTTPServerConnectionIdleTimeout();

		/**
		 * Only the thread built with id 1, stored at index 0, selects with the acceptor's retry
		 * time and calls reestablishLink.
		 */
		private final boolean m_ownsAcceptor;

		/**
		 * id is 1-based and used only for the thread name and acceptor ownership. An IOException
		 * from Selector.open is rethrown as EEvsIOException.
		 */
		private ServerThread(int id) throws EEvsIOException {
			try {
				m_handlers = new HashSet();
				m_name = HTTPServer.this.toString()
						+ " Dispatcher " + id;
				m_thread = new Thread(this, m_name);
				m_selector = Selector.open();
				if (id == 1) {
					m_ownsAcceptor = true;
				} else {
					m_ownsAcceptor = false;
				}
			} catch (IOException e) {
				throw new EEvsIOException(e.getMessage(), e);
			}
		}

		public final String toString() {
			return m_name;
		}

		/**
		 * Synchronized and guarded so a repeat call, including the one from closeInternal, does
		 * not start the thread twice.
		 */
		final synchronized void start() {
			if (m_started) {
				return;
			}
			m_started = true;
			m_thread.start();
		}

		/**
		 * After the loop ends, through close, a closed selector or a RuntimeException, the thread
		 * marks itself closed. It then closes every registered handler and every queued connection
		 * that was never attached, and empties its lists.
		 */
		public void run() {
			try {
				int m_selectId = 0;
				while (m_closed == false && m_selector.isOpen()) {
					try {
						// Keys left in the selected set by handlers that returned false are
						// serviced again with a non-blocking selectNow instead of a blocking
						// select.
						if (m_selector.selectedKeys().isEmpty()) {
							if (m_ownsAcceptor && m_acceptContext.getNextLinkReestablishTime() > 0) {
								// Example: retry due at 115000 and timestamp 105000 give nlrt
								// 10000, so the select waits at most min(m_idleCheckRemaining,
								// 10000).
								long nlrt = (m_acceptContext.getNextLinkReestablishTime() - m_dispatchTimeStamp);
								// An overdue retry gives nlrt <= 0, so the loop polls without
								// blocking.
								if (nlrt <= 0) {
									m_selector.selectNow();
								} else {
									m_selector.select(Math.min(
										m_idleCheckRemaining, nlrt));
								}
							} else {
								// we are not the acceptor or the acceptor
								// does not need to
								// reestablish.
								m_selector.select(m_idleCheckRemaining);
							}
						} else {
							m_selector.selectNow();
						}
					} catch (IOException ex) {
						debug("Server thread select error", ex);
					}
					m_dispatchTimeStamp = System.currentTimeMillis();
					if (m_dispatchTimeStamp - m_formattedTimeStamp > 1000) {
						// 1000 ms has passed so we will reformat the date next
						// time we need it
						m_formattedTimeStamp = m_dispatchTimeStamp;
						// Clearing the cache makes the next getFormattedDate call format the new
						// dispatch time.
						m_formattedDate = null;
					}
					try {
						Iterator readySet = m_selector.selectedKeys()
								.iterator();
						while (readySet.hasNext()) {
							SelectionKey key = (SelectionKey) readySet.next();
							ISelectHandler context = (ISelectHandler) key
									.attachment();
							// Starts as true so a handler that threw still has its key removed
							// from the selected set.
							boolean done = true;
							try {
								done = context.onSelect(key, m_selectId);
							} catch (RuntimeException re) {
								debug(prMessageFormat.format(prAccessor
										.getString("Exception in {0} closing"),
										new Object[] { context.toString() }),
										re);
								context.close();
							}
							// remove if done
							if (done) {
								// Keys whose handler returned false stay selected, which makes the
								// next pass use selectNow and call them again.
								readySet.remove();
							}
						}
					} catch (ClosedSelectorException cse) {
						// just get out of this loop we are closed
						break;
					}

					// process new connections
					int listIndex = m_listIndex;
					// After the flip, producers append to the other list, so the list read into
					// listIndex gets no more additions while it is drained below.
					synchronized (this) {
						// switch the active list under sync so that close will
						// get all connections cleaned up ... NOTE one of
						// these may still be in use.
						m_listIndex = toggle[m_listIndex];
					}

					// Attaching here registers each channel on this thread's selector from this
					// thread.
					LinkedList conns = m_connections[listIndex];
					while (conns.isEmpty() == false) {
						((ConnectionContext) conns.removeFirst())
								.attachToServerThread(this);
					}
					// process wakeup requests
					LinkedList wakeups = m_wakeupOps[listIndex];
					// Wakeup handlers run with a null key; one that throws is closed.
					while (wakeups.isEmpty() == false) {
						ISelectHandler handler = (ISelectHandler) wakeups
								.removeFirst();
						try {
							handler.onSelect(null, m_selectId);
						} catch (RuntimeException re) {
							debug(prMessageFormat.format(prAccessor
									.getString("Exception in {0} closing"),
									new Object[] { handler.toString() }), re);
							handler.close();
						}
					}

					// do idle check on our selectors if its time
					m_idleCheckRemaining = m_config
							.getHTTPServerConnectionIdleTimeout()
							- (m_dispatchTimeStamp - m_lastIdleCheck);
					// Example with a 30000 ms timeout and the last check at 0: a pass at 20000
					// leaves 10000 as the next select timeout. A pass at 31000 gives -1000, so the
					// sweep runs and the countdown resets to 30000.
					if (m_idleCheckRemaining <= 0) {
						if (DEBUG)
							debug("Performing IDLE connection check after: "
								+ (m_dispatchTimeStamp - m_lastIdleCheck)
								+ "ms");
						m_lastIdleCheck = m_dispatchTimeStamp;
						m_idleCheckRemaining = m_config
								.getHTTPServerConnectionIdleTimeout();
						// Copied because closeIfIdle can close a connection, which removes it from
						// m_handlers during iteration.
						Iterator handlers = ((HashSet) m_handlers.clone())
								.iterator();
						while (handlers.hasNext()) {
							((ISelectHandler) handlers.next()).closeIfIdle();
						}
					}

					// re-establish the acceptor link if it is time
					if (m_ownsAcceptor && m_acceptContext.getNextLinkReestablishTime() > 0) {
						// reestablishLink itself returns early until the retry time is reached.
						m_acceptContext.reestablishLink();
					}
					// Changing the pass id lets a ConnectionContext process requests at most once
					// per pass, even when it is entered both by its key and by a wakeup.
					m_selectId++;
				}
			} catch (RuntimeException re) {
				debug(prMessageFormat.format(prAccessor
						.getString("Exception in {0} closing"),
						new Object[] { m_thread.getName() }), re);
			}
			// Passes false because this is the loop thread itself, and joining it here would never
			// return.
			closeInternal(false);

			// removeSelectContext does nothing now that m_closed is set, so closing handlers
			// leaves the set unchanged during this iteration.
			Iterator handlers = ((HashSet) m_handlers.clone()).iterator();
			while (handlers.hasNext()) {
				ISelectHandler context = (ISelectHandler) handlers.next();
				context.close();
			}
			// close all the leftover connection contexts that were never
			// attached to the selector
			LinkedList conns = m_connections[m_listIndex];
			// Both lists are drained because a producer may have appended to either one before
			// m_closed was set.
			while (conns.isEmpty() == false) {
				((ConnectionContext) conns.removeFirst()).close();
			}
			LinkedList conns2 = m_connections[toggle[m_listIndex]];
			while (conns2.isEmpty() == false) {
				((ConnectionContext) conns2.removeFirst()).close();
			}
			m_handlers.clear();
			m_wakeupOps[0].clear();
			m_wakeupOps[1].clear();
			m_connections[0].clear();
			m_connections[1].clear();
			if (DEBUG_LIFECYCLE) {
				debug(this + " exiting");
			}
		}

		final long getDispatchTime() {
			return m_dispatchTimeStamp;
		}

		/**
		 * Called on the loop thread while writing responses. It formats the dispatch time into the
		 * shared buffer at most once per reset, and later calls reuse the cached string.
		 */
		final String getFormattedDate() {
			if (m_formattedDate == null) {
				m_formattedDate = HTTPParseUtil.formatDate(m_dispatchTimeStamp,
						m_dateBuffer);
				if (DEBUG)
					debug("Formatted date updated: " + m_formattedDate);
			}
			return m_formattedDate;
		}

		/**
		 * One selector wakeup drains the whole list, so only the addition that makes the list
		 * non-empty wakes the selector. Each ConnectionContext keeps at most one wakeup queued
		 * through its m_wakeup flag.
		 */
		final void wakeup(ISelectHandler wakeupHandler) {
			synchronized (this) {
				m_wakeupOps[m_listIndex].add(wakeupHandler);
				if (m_wakeupOps[m_listIndex].size() == 1) {
					m_selector.wakeup();
				}
			}
		}

		/**
		 * Throws once the thread is closed, so the acceptor can close the link instead of queuing
		 * it on a thread that will never attach it.
		 */
		final void addNewConnection(ConnectionContext c)
				throws EEvsIOException {
			synchronized (this) {
				if (m_closed) {
					throw new EEvsIOException("closed");
				}
				m_connections[m_listIndex].add(c);
				if (m_connections[m_listIndex].size() == 1) {
					m_selector.wakeup();
				}
			}
		}

		/**
		 * The handler becomes the key's attachment, which the loop casts back to ISelectHandler.
		 * Returns null if the channel is already closed. register controls membership in the idle
		 * and close set.
		 */
		final SelectionKey addSelectContext(ISelectHandler handler,
				SelectableChannel channel, int ops, boolean register) {
			try {
				SelectionKey ret = channel
						.register(m_selector, ops, handler);
				if (register) {
					m_handlers.add(handler);
				}
				return ret;
			} catch (ClosedChannelException ex) {
				if (DEBUG_UNEXPECTED)
					debug("Channel closed before it could be added to the server thread", ex);
			}
			return null;
		}

		/**
		 * After close, neither the handler set nor the key is touched.
		 */
		final void removeSelectContext(ISelectHandler handler,
				SelectionKey key, boolean unregister) {
			if (m_closed == false) {
				if (unregister) {
					m_handlers.remove(handler);
				}
				key.cancel();
			}
		}

		/**
		 * Used from other threads: marks the thread closed, wakes its select, waits for the loop
		 * to finish and closes the selector.
		 */
		final void close() {
			closeInternal(true);
		}

		/**
		 * start() runs under the lock so a thread that was never started still executes run, finds
		 * itself closed and cleans up its handlers. wakeup then breaks a blocking select.
		 */
		private final void closeInternal(boolean join) {
			if (DEBUG_LIFECYCLE)
				debug("Closing server thread: " + toString());
			synchronized (this) {
				m_closed = true;
				start();
			}
			m_selector.wakeup();
			if (join) {
				try {
					if (DEBUG_LIFECYCLE)
						debug("Joining server thread: " + toString());
					m_thread.join();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
			try {
				m_selector.close();
			} catch (IOException ioe) {
				if (DEBUG_LIFECYCLE)
					debug("Error closing selector.", ioe);
			}
			if (DEBUG_LIFECYCLE)
				debug("Closed server thread: " + toString());
		}

		final Thread getThread() {
			return m_thread;
		}
	}

	/**
	 * Per-connection state machine that goes from NEW_REQUEST to REQUEST_READ to HANDLE_REQUEST
	 * and back, with CLOSED as the terminal state. Each request is appended to m_requestPipeline,
	 * and responses are written strictly from its head.
	 */
	class ConnectionContext implements ISelectHandler {
		private static final int STATE_NEW_REQUEST = 0;

		private static final int STATE_REQUEST_READ = 1;

		private static final int STATE_HANDLE_REQUEST = 2;

		private static final int STATE_CLOSED = 3;

		int m_state = STATE_NEW_REQUEST;

		/**
		 * Counts down as requests are started within a select pass and is refilled on each new
		 * pass.
		 */
		private int m_requestLimit = 0;

		private HTTPConnection m_conn = null;

		private HTTPServerRequest m_request = null;

		/**
		 * Interests gathered during a call and written to the key at the end of onSelect.
		 */
		private int m_interestOps = SelectionKey.OP_READ;

		/**
		 * Shared by all reads and writes on this connection. blockingOps reports which operations
		 * would have blocked.
		 */
		private final EvsNetworkLinkResult m_netResult = new EvsNetworkLinkResult();

		private SelectionKey m_key = null;

		private boolean m_processing = false;

		/**
		 * Dispatch time of the attach or of the last completed request header, and the base for
		 * the idle timeout.
		 */
		private long m_lastRequestTime = 0;

		private HTTPMessageQueue m_requestPipeline = new HTTPMessageQueue();

		/**
		 * True while a wakeup for this connection is queued on its thread, so only one is queued
		 * at a time.
		 */
		private boolean m_wakeup = false;

		/**
		 * Interests requested from other threads, merged into m_interestOps by onWakeup under
		 * lock.
		 */
		private int m_wakeupInterests = 0;

		/**
		 * Set by another thread asking to be woken for reads, and moved into m_readRequestWaiting
		 * on the loop thread.
		 */
		private boolean m_wakeupReadRequest = false;

		private boolean m_readRequestWaiting = false;

		/**
		 * Stays null. Wakeup passes call onSelect with a null key, so key == m_wakeupKey
		 * identifies a wakeup call.
		 */
		private SelectionKey m_wakeupKey = null;

		private final ISelectHandler m_wakeupHandler;

		private int m_selectId = 0;

		private ServerThread m_serverThread = null;

		/**
		 * The wakeup handler is never registered with a selector. It only forwards queued wakeups
		 * to onWakeup, and its close closes this connection.
		 */
		ConnectionContext(HTTPConnection conn) throws EEvsIOException {
			m_conn = conn;
			m_wakeupHandler = new ISelectHandler() {
				public final boolean onSelect(SelectionKey key, int selectId) {
					return onWakeup(key, selectId);
				}

				public final void closeIfIdle() {
					return;
				}

				public final void close() {
					ConnectionContext.this.close();
				}

				public final String toString() {
					return "Wakeup Handler for: "
							+ ConnectionContext.this.toString();
				}
			};
		}

		/**
		 * Registers for OP_READ and starts the idle clock from the current dispatch time.
		 */
		final void attachToServerThread(ServerThread serverThread) {
			m_key = serverThread.addSelectContext(this, m_conn
					.getChannel(), SelectionKey.OP_READ, true);
			m_serverThread = serverThread;
			m_lastRequestTime = m_serverThread.getDispatchTime();
		}

		/**
		 * Returns false to keep the key in the selected set while read data is buffered inside the
		 * connection, because the selector does not report readiness for bytes already read off
		 * the channel.
		 */
		public final boolean onSelect(SelectionKey key, int selectId) {
			if (m_state == STATE_CLOSED) {
				return true;
			}
			// process requests and responses only once per select pass
			if (selectId != m_selectId) {
				if (key == m_wakeupKey) {
					m_netResult.blockingOps = 0;
				} else {
					// Example: blockingOps READ|WRITE with readyOps WRITE leaves READ blocked. A
					// wakeup clears all blocked ops.
					m_netResult.blockingOps &= ~key.readyOps();
				}
				// reset request limit so that we can process any available
				// requests
				// we will process pipeline if we have not hit the limit of
				// requests processed per this PIPELINE.
				m_requestLimit = MAX_REQUESTS_PER_DISPATCH;
				processRequestState();
				// will process any new or changed responses as well as
				// finishing up any that were handled but did not block before
				// now
				processResponseState();
			}

			// remove any read wait if we have not been canceled
			if (m_readRequestWaiting) {
				// Wakes a handler thread blocked in waitForReadReady once data is buffered or the
				// channel is readable. It then drops OP_READ so this thread stops selecting on
				// data that handler will read.
				if (m_conn.hasReadDataBuffered()
						|| (key != m_wakeupKey
						&& (key.readyOps() & SelectionKey.OP_READ) > 0)) {
					// notify anyone waiting to read.
					m_request.wakeupReadWait();
					m_interestOps &= ~SelectionKey.OP_READ;
					m_readRequestWaiting = false;
				} else {
					// keep waiting for the channel to become readable
					m_interestOps |= SelectionKey.OP_READ;
				}
			}

			// flag the last time we entered so that we won't do extra processing
			// next time in
			m_selectId = selectId;

			// A close during processing cancels the key, and setting interest ops on a cancelled
			// key throws CancelledKeyException.
			if (m_state == STATE_CLOSED) {
				// our state was closed for some reason ... we can't update our
				// interest ops since we have been canceled
				return true;
			} else {
				m_key.interestOps(m_interestOps);
			}
			// if we have buffered reads repump because interests may have
			// changed to OP_READ or it may have been cleared and still have
			// buffered read data
			if ((m_interestOps & SelectionKey.OP_READ) > 0 && m_conn.hasReadDataBuffered()) {
				return false;
			}
			return true;
		}

		/**
		 * Merges the interests other threads requested, then processes as a keyless select.
		 * Buffered data cannot be repumped through a selected key here, so a false result queues
		 * another wakeup instead.
		 */
		public final boolean onWakeup(SelectionKey key, int selectId) {
			if (m_state == STATE_CLOSED) {
				return true;
			}
			synchronized (this) {
				// now add any interests that we may need that were requested to
				// be woken up with
				m_interestOps |= m_wakeupInterests;
				m_wakeupInterests = 0;
				// reset the wakeup
				m_wakeup = false;
				if (m_wakeupReadRequest) {
					m_readRequestWaiting = true;
					m_wakeupReadRequest = false;
				}
			}
			if (onSelect(m_wakeupKey, selectId) == false) {
				synchronized (this) {
					if (m_wakeup == false) {
						m_serverThread.wakeup(m_wakeupHandler);
						m_wakeup = true;
					}
				}
			}
			return true;
		}

		/**
		 * Called by the request to notify that there was more work that can be
		 * done
		 * @param request The request that is handled
		 */
		public final void onRequestHandled(HTTPServerRequest request) {
			// OP_READ lets the next pass skip the rest of the body and read the next request.
			addWakeupInterest(request, SelectionKey.OP_READ, false);
		}

		/**
		 * Called by the response to notify that there was more work that can be
		 * done.
		 * @param response The response that is handled
		 */
		public final void onResponseHandled(HTTPServerResponse response) {
			// A finished response requests no interest, but the wakeup still runs a pass that
			// writes it and removes it from the pipeline.
			addWakeupInterest(response, (response.isFinished() ? 0
					: SelectionKey.OP_WRITE), false);
		}

		public final void onRequestAbort(HTTPServerRequest request) {
			addWakeupInterest(request.m_abortResponse, (request.m_abortResponse.isFinished() ? 0
					: SelectionKey.OP_WRITE), false);
		}

		/**
		 * Returns true only when called off the loop thread on an open connection, meaning a
		 * wakeup is queued and the caller may wait.
		 */
		public final boolean addRequestReadWakeup(IHTTPServerRequest request) {
			return addWakeupInterest(request, SelectionKey.OP_READ, true);
		}

		/**
		 * On the loop thread, interests are changed directly and false is returned because no
		 * wakeup is needed. Elsewhere the request is recorded under lock and at most one wakeup is
		 * queued.
		 */
		private final boolean addWakeupInterest(IHTTPMessage msg,
				int interests, boolean readRequestSelect) {
			if (Thread.currentThread() == m_serverThread.getThread()) {
				// we are in the server thread, update the interests directly
				m_interestOps |= interests;
				return false;
			} else {
				synchronized (this) {
					if (m_state == STATE_CLOSED) {
						return false;
					}
					m_wakeupInterests |= interests;
					if (readRequestSelect) {
						m_wakeupReadRequest = true;
					}
					if (m_wakeup == false) {
						m_serverThread.wakeup(m_wakeupHandler);
						m_wakeup = true;
					}
					return true;
				}
			}
		}

		/**
		 * Process our request connection state to see if we have any remaining
		 * work to read requests clears any interests ONLY if there is nothing
		 * more to do. Verifies request and looks up handler for this request.
		 */
		private final void processRequestState() {
			switch (m_state) {
			case STATE_NEW_REQUEST:
				// At zero the state stays NEW_REQUEST until the next pass refills the limit.
				if (m_requestLimit == 0) {
					return;
				}
				m_request = new HTTPServerRequest(m_conn,
						1, this);
				m_requestLimit--;
				// we attach response right now
				m_request.setHTTPServerResponse(new HTTPServerResponse(
						m_conn, 0, this));
				m_state = STATE_REQUEST_READ;
				// fall through

			case STATE_REQUEST_READ:
				if (m_request.isHeaderFinished() == false) {
					try {
						// False means the header is still incomplete. The ops that blocked are
						// added as interests and reading resumes on a later select.
						if (m_request.readMessageHeader(m_netResult) == false) {
							m_interestOps |= m_netResult.blockingOps;
							return;
						}
						// read the header successfully clear our header
						// interest ops
						m_interestOps &= ~SelectionKey.OP_READ;
					} catch (EEvsIOException ex) {
						close();
						return;
					}
				}
				// successfully read header
				// add to our pipeline queue
				m_requestPipeline.addMessage(m_request);
				// Completing a header resets the idle clock.
				m_lastRequestTime = m_serverThread.getDispatchTime();
				IHTTPRequestHandler handler = (IHTTPRequestHandler) m_handlers
						.get(m_request.getRequestURI().getPath());
				// The handler's return value is stored as the request's handler. Requests rejected
				// by verifyRequest already carry their 404 and skip this.
				if (verifyRequest(m_request, handler)) {
					// if we passed on verification then
					// assign the handler that was found
					m_request.setTimeReceived(m_serverThread
							.getDispatchTime());
					try {
						m_request
								.setHandler(handler.handleRequest(m_request));
					} catch (Throwable thrown) {
						// a failing handler gets a 500 response and the
						// connection is closed after it
						if (!DEBUG_UNEXPECTED) {
						}
						// A throwing handler leaves the request and its response marked handled
						// with status 500 and Connection: close, so the pipeline is not blocked
						// waiting for it.
						debug("ERROR in Request handler: " + handler
								+ ", request: " + m_request, thrown);
						m_request.setHandled();
						IHTTPResponse response = m_request.getResponse();
						response
								.setStatusCode((short) 500);
						response.setReasonPhrase("Internal Server Error"
								+ " - handler error");
						response.setHeader("Connection", "close");
						response.setHandled();
					}
				}
				m_state = STATE_HANDLE_REQUEST;

				// fall through
			case STATE_HANDLE_REQUEST:
				// The next request can only be read after the handler marks this one handled and
				// any unread body has been skipped. Otherwise the call returns and waits for
				// onRequestHandled.
				if (m_request.isFinished() == false) {
					if (m_request.isHandled() == false) {
						return; //we cannot handle anymore requests!
					}
					try {
						if (m_request.skipBody(m_netResult) == false) {
							if (DEBUG) {
								debug("Unable to finish skipping handled request body "
									+ m_request);
							}
							m_interestOps |= m_netResult.blockingOps;
							return;
						}
					} catch (EEvsIOException ioe) {
						if (DEBUG_UNEXPECTED || DEBUG_LIFECYCLE) {
							debug(
									"Closing connection because request body couldn't be skipped",
									ioe);
						}
						close();
						return;
					}
				}
				break;
			case STATE_CLOSED:
				return;
			default:
				throw new IllegalStateException("Invalid request state!");
			}
			// Only a request that has fully finished resets the state, so the next call starts a
			// new request.
			m_state = STATE_NEW_REQUEST;
		}

		/**
		 * @param request The request to be verified
		 * @param handler The handler for this request or null if none found
		 * @return true if the request may be passed to the handler, false if
		 *         it has already been answered
		 */
		private final boolean verifyRequest(HTTPServerRequest request,
				IHTTPRequestHandler handler) {
			// Returns false only when no handler matches the path, after answering with 404.
			// Otherwise it only adjusts the Connection header of the response.
			IHTTPResponse response = null;

			// without a handler the request is answered with 404
			if (handler == null) {
				response = request.getResponse();
				debug("No handler found, returning "
						+ "404 Not Found" + " for: " + m_request);
				m_request.setHandled();
				response.setStatusCode((short) 404);
				response.setReasonPhrase("Not Found");
				response.setHandled();
				return false;
			}
			if (request.getHTTPMinorVersion() == 0) {
				// HTTP/1.0: keep the connection only if the client asked for it
				if (DEBUG) {
					debug(prMessageFormat
							.format(
									prAccessor
											.getString("Unsupported HTTP version in response: {0}. Expected HTTP/1.1"),
									new Object[] { request.getHTTPVersion() }));
				}
				// For HTTP/1.0, the response keeps the connection only when getHeaderToken finds
				// Keep-Alive in the Connection header; otherwise it sends close.
				if (request.getHeaderToken("Connection",
						"Keep-Alive")) {
					request.getResponse().addHeader("Connection",
							"Keep-Alive");
				} else {
					request.getResponse().addHeader("Connection",
							"close");
				}
			} else if (m_request.hasCloseHeader()) {
				m_request.getResponse().setHeader("Connection",
						"close");
			}
			return true;
		}

		/**
		 * Writes responses in pipeline order and stops at the first request whose response is not
		 * ready. An unfinished write records the blocked ops and returns with OP_WRITE still set.
		 */
		private final void processResponseState() {
			if (m_state == STATE_CLOSED) {
				return;
			}
			// process pipelined requests first if they are ready.
			while (!m_requestPipeline.isEmtpy()) {
				HTTPServerRequest request = (HTTPServerRequest) m_requestPipeline
						.getFirst();
				HTTPResponse response = (HTTPServerResponse) request.getResponse();
				boolean responseReady = request.isHandled()
						&& response.isHandled();
				boolean aborted = false;
				// Example: if an abort response exists and the normal response is not ready, the
				// abort is sent. If both are ready but the abort has already started writing, the
				// abort is finished.
				if (request.m_abortResponse != null
						&& (responseReady == false || ((HTTPServerResponse) request.m_abortResponse)
								.isTransportStarted())) {
					aborted = true;
					response = (HTTPResponse) request.m_abortResponse;
				}
				if (responseReady || aborted) {
					if (!response.isTransportStarted()) {
						// Adding the header is only possible before transport starts, because
						// headers are already on the wire after that.
						response.addHeader("Date",
								m_serverThread.getFormattedDate());
					}
					try {
						if (response.finish(m_netResult)) {
							if (DEBUG) {
								debug(
										"Removing handled request handled by response: "
												+ response);
							}
							m_requestPipeline.removeFirst();
							// When an abort wins over a request its handler never marked handled,
							// the connection is closed once the abort response is written.
							if (aborted && request.isHandled() == false) {
								if (DEBUG || DEBUG_UNEXPECTED) {
									debug("Closing connection because of aborted unhandled request");
								}
								close();
							}
							// After a response carrying a close header, no further pipelined
							// responses are written on this pass.
							if (response.hasCloseHeader()) {
								if (DEBUG)
									debug("wrote response with close header");
								break;
							}
							continue;
						}
					} catch (EEvsIOException ioe) {
						if (DEBUG && response.hasCloseHeader() == false) {
							debug("Error finishing response, closing connection: "
								+ response, ioe);
						}
						// we will close this client connection if there was
						// I/O error writing the response.
						close();
						break;
					}
					if (DEBUG) {
						debug("Unable to finish writing response: "
							+ response);
					}
					// Returning here keeps OP_WRITE set so the write resumes when the channel
					// becomes writable.
					m_interestOps |= m_netResult.blockingOps;
					return;

				} else {
					break;
				}
			}
			// Reaching here means nothing more can be written now, so OP_WRITE is cleared below.
			if (DEBUG_UNEXPECTED && m_requestPipeline.size() > 100) {
				debug("Large request pipeline on processResponseState");
			}
			// we have nothing left to write so clear our write interest
			m_interestOps &= ~SelectionKey.OP_WRITE;

		}

		/**
		 * Only connections with an empty pipeline are closed. Example: timeout 30000, last request
		 * at 10000, sweep at 45000 gives 35000 idle, so the connection is closed.
		 */
		public final void closeIfIdle() {
			if (m_requestPipeline.isEmtpy()) {
				long idle = m_serverThread.getDispatchTime()
						- m_lastRequestTime;
				if (idle > m_config
						.getHTTPServerConnectionIdleTimeout()) {
					if (DEBUG_LIFECYCLE || DEBUG_UNEXPECTED) {
						debug("Closing idle HTTP connection after no request received for "
										+ idle + " ms");
					}
					close();
				}
			} else {
				if (DEBUG_UNEXPECTED) {
					long idle = m_serverThread.getDispatchTime()
							- m_lastRequestTime;
					// With a pending pipeline the connection is never closed here, only logged
					// when idle exceeds three times the timeout.
					long idleDebugThreshold = 3 * m_config
							.getHTTPServerConnectionIdleTimeout();
					if (idle > idleDebugThreshold) {
						debug("UNEXPECTED connection idle for more than "
							+ idleDebugThreshold + "ms!");
					}
				}
			}
		}

		/**
		 * Synchronized so that addWakeupInterest on other threads sees CLOSED and stops queuing
		 * wakeups. The connection closes once; any handler thread waiting for reads is woken so it
		 * can notice.
		 */
		public final void close() {
			synchronized (this) {
				if (m_state == STATE_CLOSED) {
					return;
				} else {
					m_state = STATE_CLOSED;
				}
			}
			if (DEBUG)
				debug("Closing HTTP Connection");
			if (m_serverThread != null) {
				m_serverThread.removeSelectContext(this, m_key, true);
			}
			try {
				m_conn.close(new EvsNetworkLinkResult());
			} catch (EEvsIOException ex) {
				if (DEBUG_UNEXPECTED || DEBUG)
					debug("Error closing connection", ex);
			}
			if (m_request != null) {
				m_request.wakeupReadWait();
			}
		}

		private final void debug(String str, Throwable thrown) {
			HTTPServer.this.debug(debugString() + ": " + str, thrown);
		}

		private final void debug(String str) {
			debug(str, null);
		}

		public final String debugString() {
			return toString() + " -- Interests: " + m_interestOps + " state: "
					+ m_state + " pipeline: "
					+ (m_requestPipeline.isEmtpy() ? "empty" : m_requestPipeline.toString())
					+ " Wakeup " + m_wakeup + "  wakeup interests: "
					+ m_wakeupInterests;
		}

		/**
		 * Uses getCanonicalHostName, which may perform a reverse name lookup each time this string
		 * is built.
		 */
		public final String toString() {
			return "HTTP Server Connection from: "
					+ m_conn.getRemoteInetAddress().getCanonicalHostName()
					+ ":" + m_conn.getRemotePort() + " on "
					+ HTTPServer.this.toString();
		}
	}

	public final class HTTPServerRequest extends HTTPRequest implements
			IHTTPServerRequest {
		IHTTPRequestHandler m_handler = null;

		ConnectionContext m_context = null;

		IHTTPServerResponse m_response = null;

		IHTTPServerResponse m_abortResponse = null;

		/**
		 * -1 until the loop stamps the dispatch time at which the request was handed to its
		 * handler.
		 */
		long m_timeReceived = -1;

		private final Object m_readMutex = new Object();

		/**
		 * True while a thread waits in waitForReadReady. It guards against a second waiter and
		 * lets wakeupReadWait skip the notify.
		 */
		private boolean m_readWait = false;

		HTTPServerRequest(HTTPConnection connection, int transportMode,
				ConnectionContext context) {
			super(connection, transportMode);
			m_context = context;
		}

		private final void setHandler(IHTTPRequestHandler handler) {
			m_handler = handler;
		}

		private final IHTTPRequestHandler getHandler() {
			return m_handler;
		}

		public final String debugConnectionState() {
			// internal purpose method
			return m_context.toString();
		}

		/**
		 * Only the first call notifies the connection, so repeated calls queue no extra wakeups.
		 */
		public final void setHandled() {
			if (super.isHandled()) {
				return;
			}
			super.setHandled();
			m_context.onRequestHandled(this);
		}

		public final void setHTTPServerResponse(HTTPServerResponse response) {
			super.setHTTPResponse(response);
		}

		public final IHTTPServerResponse getHTTPServerResponse() {
			return (IHTTPServerResponse) super.getResponse();
		}

		public void setTimeReceived(long timeReceived) {
			m_timeReceived = timeReceived;
		}

		public long getTimeReceived() {
			return m_timeReceived;
		}

		/**
		 * Waits until the server thread reports the channel readable or the
		 * retry time of the result has elapsed.
		 */
		public final void waitForReadReady(EvsNetworkLinkResult result)
				throws InterruptedException {
			// return right away if HANDLED
			if (isHandled() || isFinished()) {
				if (DEBUG_UNEXPECTED)
					HTTPServer.this.debug("waitForReadReady called on finished request");
				return;
			}
			// Waits only when the last operation reported a blocked read. A maxMsBeforeRetry of 0
			// makes Object.wait wait until notified.
			if ((result.blockingOps & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
				synchronized (m_readMutex) {
					if (m_readWait) {
						throw new IllegalStateException(
								"Concurrent access to waitForReadReady is illegal");
					}
					try {
						m_readWait = true;
						// No wait happens when no wakeup was queued, for example when called on
						// the loop thread or after close.
						if (m_context.addRequestReadWakeup(this)) {
							if (DEBUG_UNEXPECTED) {
								// bounded wait so that a long wait gets logged
								long start = System.currentTimeMillis();
								// Example: maxMsBeforeRetry 30000 limits the wait to 10000 ms, and
								// a wait that used the full 10000 is logged.
								long wait = Math
										.min(10000, result.maxMsBeforeRetry);
								m_readMutex.wait(wait);
								long elapsed = System.currentTimeMillis()
										- start;
								if (elapsed >= wait) {
									HTTPServer.this.debug("Waited for "
										+ elapsed
										+ " for read ready for: "
										+ this);
								}
							} else {
								m_readMutex.wait(result.maxMsBeforeRetry);
							}
						}
					} finally {
						m_readWait = false;
					}
				}
			} else if (DEBUG_UNEXPECTED && result.blockingOps != 0) {
				HTTPServer.this.debug("waitForReadReady called without blocking read: " + result);
			}
		}

		public final void wakeupReadWait() {
			synchronized (m_readMutex) {
				if (m_readWait) {
					m_readMutex.notifyAll();
				}
			}
		}

		/**
		 * Built with the server's standard headers on the same connection and context, so its
		 * setHandled also wakes this connection.
		 */
		public final IHTTPServerResponse buildNewResponse() {
			return new HTTPServerResponse(m_connection,
					0, m_context);
		}

		/**
		 * Aborts this request by switching to the given abort response; a null
		 * response is ignored.
		 * @param response The response to send instead
		 */
		public final void abortRequest(IHTTPServerResponse response) {
			if (response == null) {
				return;
			}

			// processResponseState then sends this response instead of the normal one. OP_WRITE is
			// requested unless the abort response is already finished.
			m_abortResponse = response;
			m_context.onRequestAbort(this);
		}
	}

	final class HTTPServerResponse extends HTTPResponse implements
			IHTTPServerResponse {
		ConnectionContext m_context = null;

		HTTPServerResponse(HTTPConnection connection, int transportMode,
				ConnectionContext context) {
			super(connection, transportMode);
			m_context = context;
			// Standard headers are copied at construction, so later changes to m_standardHeaders
			// do not reach this response.
			Iterator names = m_standardHeaders.keySet().iterator();
			while (names.hasNext()) {
				String name = (String) names.next();
				setHeader(name, (String) m_standardHeaders.get(name));
			}
		}

		public final void setHandled() {
			if (super.isHandled()) {
				return;
			}
			super.setHandled();
			// Only the first call notifies the connection, which then requests OP_WRITE unless the
			// response is already finished.
			m_context.onResponseHandled(this);
		}
	}

	/**
	 * Our internal definiton for selectable things that can handle select or
	 * wakeup of current select sets
	 */
	interface ISelectHandler {
		/**
		 * key is null when called for a queued wakeup. Returning false keeps a selected key in the
		 * selected set for another pass.
		 */
		public boolean onSelect(SelectionKey key, int selectId);

		public void closeIfIdle();

		public void close();
	}

	public void addStandardHeader(String headerName, String headerVal) {
		m_standardHeaders.put(headerName, headerVal);
	}

	public void removeStandardHeader(String headerName) {
		m_standardHeaders.remove(headerName);
	}

	private final void debug(String str) {
		debug(str, null);
	}

	/**
	 * Always writes to standard output, and callers decide when to log through the debug flags.
	 * With an exception it prints the message and the stack trace; otherwise it adds the current
	 * thread's name.
	 */
	private final void debug(String str, Throwable thrown) {
		String date = HTTPParseUtil.formatDate(System.currentTimeMillis(),
				new StringBuffer(32));
		if (thrown != null) {
			System.out.println("[" + date + "]" + this + str
					+ ": Related Exception: " + thrown.getMessage());
			thrown.printStackTrace();
		} else {
			System.out.println("[" + date + "]" + this + str + " [Thread: "
					+ Thread.currentThread().getName() + "]");
		}
	}

	/**
	 * Set once in the constructor from the listening link's local host and port, and used as the
	 * prefix of thread names and log lines.
	 */
	private final String m_name;

	public String toString() {
		return m_name;
	}
}
