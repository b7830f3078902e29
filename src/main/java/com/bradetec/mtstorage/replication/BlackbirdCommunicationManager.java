/*
 * Frames replication and state messages into a length-prefixed byte buffer, sends them to the peer
 * over a PeerConnection, and routes each received buffer by its type byte to one of two handlers.
 * open() builds a PrimaryConnection or a BackupConnection, depending on the primary flag, then
 * blocks in a ConnectionHandler until the connection succeeds, fails or times out. A dropped
 * connection starts an asynchronous reconnect. Status changes go out to the registered
 * ICommunicationStatusHandler listeners. A daemon StateReporter thread sends only the latest state
 * handed to it, and the shared m_closing flag stops that thread, the test thread and reconnects.
 */
package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.PermanentException;
import com.bradetec.mtstorage.replication.util.BitUtil;
import com.bradetec.mtstorage.replication.util.Serializer;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

final class BlackbirdCommunicationManager extends AbstractCommunicationManager {

	private final static String COMM_TEST_PROPERTY = "_TEST_PSEReplication_TotalCommFailure";
	/**
	 * Starting capacity only: send() replaces the buffer with a larger one when a message needs
	 * more room, and never shrinks it.
	 */
	private final static int ARBITRARY_INITIAL_SEND_BUFFER_LENGTH = 10000; 
	private final static byte REPLICATION_MESSAGE_TYPE = 1;
	private final static byte STATE_MESSAGE_TYPE = 2;
	/**
	 * Timeouts in seconds; the constructor converts the chosen one to milliseconds.
	 */
	private final static long ACTIVE_CONN_TIMEOUT_DEFAULT =  40; 
	private final static long STANDBY_CONN_TIMEOUT_DEFAULT =  90;
	
	private boolean m_primary;
	private boolean m_closing = false;
	private ChannelListener m_channelListener;
	private HashMap[] m_connsConfigs;
	private HashMap m_commParams;
	private PeerConnection m_peer;
	private byte[] m_sendBuffer;
	private IMessageHandler m_peerStateHandler;   
	private IMessageHandler m_replicationHandler; 
	private ArrayList m_listeners;
	private StateReporter m_stateReporter;
	private long m_connTimeout;
	private String m_peerRole;
	private boolean m_temporaryConnection = false;
	
    BlackbirdCommunicationManager(IMessageHandler peerStateHandler, IMessageHandler replicationHandler, boolean primary, boolean activeSide) {
		super();
		m_listeners = new ArrayList();
		m_sendBuffer = new byte[ARBITRARY_INITIAL_SEND_BUFFER_LENGTH];
		m_channelListener = new ChannelListener();
		m_primary = primary;
		m_peerStateHandler = peerStateHandler;
		m_replicationHandler = replicationHandler;
		// The connection timeout (in seconds) may be given by a system property;
		// otherwise the default depends on whether this is the active or the standby side.
		String connTimeout = System.getProperty("bradetec.pse.replication.connection.timeout");
		if (connTimeout == null) {
			connTimeout = System.getProperty("bradetec.ds.replication.connection.timeout");
		}
		
		if (activeSide) {
			m_connTimeout = ACTIVE_CONN_TIMEOUT_DEFAULT;
		} else {
			m_connTimeout = STANDBY_CONN_TIMEOUT_DEFAULT;
		}
		// A negative property value falls back to the side's default, and a non-numeric one makes
		// the Long constructor throw NumberFormatException; a value of "0" gives 0 ms, which makes
		// wait(0) in waitUntilConnected wait with no time limit.
		long userValue =  ((connTimeout == null) ? -1 : new Long(connTimeout).longValue());
		m_connTimeout = ((userValue >= 0) ? userValue : m_connTimeout);
		// For example, a standby side with no property gives 90 * 1000 = 90000 ms.
		m_connTimeout *= 1000;
		
		// Role of the other side, used only in event texts.
		m_peerRole = (m_primary ? "BACKUP" : "PRIMARY");
		String key = System.getProperty(COMM_TEST_PROPERTY);
		// The file-triggered failure test runs only on the backup side.
		if (!m_primary && key != null)
			testCommunication(key);
	}

	/**
	 * Each call creates and starts a new reporter thread; only the one stored last is closed by
	 * close().
	 */
	IStateListener getStateReporter() {
		m_stateReporter = new StateReporter();
		return m_stateReporter;
	}

	void addListener(ICommunicationStatusHandler listener) {
		m_listeners.add(listener);
	}

	void open(HashMap[] connsConfigs, HashMap commParams) throws IOException {
		// A missing key counts as false; the flag is later written into every state message sent.
		Boolean val = (Boolean) commParams.get("_TEMPORARY_CONNECTION");
		m_temporaryConnection = (val != null && val.booleanValue());
		m_connsConfigs = connsConfigs;
		m_commParams = commParams;
		try {
			// synch=true blocks until connected or timed out; reopen=false marks a first open.
			doConnect(true, false);
		} catch (InterruptedException e) {
			// Only the interruption's text is kept in the IOException.
			throw new IOException(e.toString());
		}
	}

	void sendReplicationMessage(HashMap paramsHashmap) throws IOException { 
		send(REPLICATION_MESSAGE_TYPE, paramsHashmap, new byte[0], 0, 0);
	}
	void sendReplicationMessage(HashMap paramsHashmap,
			byte[] data, int dataPosition, int dataLength) throws IOException { 
		send(REPLICATION_MESSAGE_TYPE, paramsHashmap, data, dataPosition, dataLength);
	}
	void sendStateMessage(HashMap paramsHashmap) throws IOException {
		send(STATE_MESSAGE_TYPE, paramsHashmap, new byte[0], 0, 0);
	}
	/**
	 * Synchronized because the StateReporter thread and replication callers share m_sendBuffer.
	 */
	private synchronized void send(byte messageType, HashMap paramsHashmap,
			byte[] data, int dataPosition, int dataLength) throws IOException { 
		byte[] paramsHashmapBytes = Serializer.serialize(paramsHashmap);
		// Layout is a 4-byte length, a type byte, a 4-byte map length, the map bytes and the
		// payload; the leading length excludes itself, so a 20-byte map with 100 data bytes gives
		// 129 bytes and a length field of 125.
		int sendBufferLength = 9 + paramsHashmapBytes.length + dataLength;
		if (m_sendBuffer.length < sendBufferLength)
			m_sendBuffer = new byte[sendBufferLength];

		int location = 0;
		BitUtil.putInt(m_sendBuffer, location, sendBufferLength - 4);
		location += 4;
		m_sendBuffer[location++] = messageType;
		BitUtil.putInt(m_sendBuffer, location, paramsHashmapBytes.length);
		location += 4;
		System.arraycopy(paramsHashmapBytes, 0, m_sendBuffer, location, paramsHashmapBytes.length);
		location += paramsHashmapBytes.length;
		System.arraycopy(data, dataPosition, m_sendBuffer, location, dataLength);
		// Sends only this message's bytes, since the buffer may be longer from an earlier message.
		m_peer.send(m_sendBuffer, 0, sendBufferLength);
	} // end send

	/**
	 * The received buffer starts at the type byte, without the outer length field.
	 */
	private void submitMessage(byte[] buffer, IMessageHandler handler) {
		int location = 1; // jump over messageType
		int hashmapSize = BitUtil.getInt(buffer, location);
		location += 4;
		HashMap message = (HashMap) Serializer.unserialize(buffer, location);
		Boolean val = (Boolean) message.get("TEMPORARY_CONNECTION");
		// A peer on a temporary connection asks this side not to report the link's failure; errors
		// from that call are ignored.
		if (val != null && val.booleanValue() && m_peer != null) {
			try {
				m_peer.doNotReportFailure();
			} catch (Exception ex) {}
		}
		location += hashmapSize;
		// Whatever follows the map is payload: a 121-byte buffer with a 20-byte map gives location
		// 25 and 96 payload bytes, and with none left the one-argument handleMessage is used.
		int bytesLength = buffer.length - location;
		if (bytesLength > 0)
			handler.handleMessage(message, buffer, location, bytesLength);
		else
			handler.handleMessage(message);
	}

	/**
	 * Establishes a connection with a remote peer CommunicationManager object.
	 */
	private void doConnect(boolean synch, boolean reopen) throws IOException, InterruptedException {
		if (!m_primary) {
			// give the primary time to get ready before the backup connects
			try {
				Thread.sleep(3000);
			} catch (Exception ex) {
			}
		}
		// The old connection is closed before being replaced, so only one is open at a time.
		if (m_peer != null)
			m_peer.close(true);
		m_peer = (m_primary ? (PeerConnection) new PrimaryConnection() : (PeerConnection) new BackupConnection());
		// Asynchronous reconnects start with the grace period over, so their first connected()
		// reaches listeners; in a synchronous open the first connect is only reported as an event
		// text by waitUntilConnected.
		ConnectionHandler connHandler = new ConnectionHandler(!synch);
		m_peer.open(m_connsConfigs, m_commParams, m_channelListener, connHandler, reopen);
		if (synch) {
			connHandler.waitUntilConnected();
		}
	}

	private void reportConnected(boolean connected) {
		for (int i=0; i<m_listeners.size(); i++)
			((ICommunicationStatusHandler) m_listeners.get(i)).connected(connected);
	}

	private void permanentCommFailure(Exception exception) {
		for (int i=0; i<m_listeners.size(); i++)
			((ICommunicationStatusHandler) m_listeners.get(i)).permanentCommFailure(exception);
	}

	private void doReportEvent(String msg, boolean hilite) {
		if (msg == null)
			return;
		for (int i=0; i<m_listeners.size(); i++)
			((ICommunicationStatusHandler) m_listeners.get(i)).reportEvent(msg, hilite);
	}
	
	/**
	 * m_closing is set first so the drop caused by closing does not start a reconnect; m_peer must
	 * be set, i.e. open() called.
	 */
	void close() {
		m_closing = true;
		if (m_stateReporter != null) {
			m_stateReporter.close();
			m_stateReporter = null;
		}
		m_peer.close(true);
	}

	private class StateReporter extends Thread implements IStateListener {

		StateManager.State m_stateToSend = null;

		StateReporter() {
			super("CommunicationManager.StateReporter Thread");
			setDaemon(true);
			start();
		}

		public synchronized void preShutdown() {
		}

		public synchronized void stateComment(String comment) {
		}
		
		/**
		 * States are dropped while not connected, and a newer state overwrites one not yet sent.
		 */
		public synchronized void newState(StateManager.State state, boolean isRestart) {  
			if (m_peer == null || !m_peer.isConnected()) 
				return;							
			m_stateToSend = state;				
			notifyAll();						
		}										

		private synchronized void waitForNewState() {	
			// Woken by newState() or by close(), which runs after m_closing is set.
			while (m_stateToSend == null && !m_closing) {
				try {
					wait();
				} catch (InterruptedException e) {
					Tracer.TRACE(e);
				}
			}
		} // end waitForNewState
		
		private synchronized void close() {	
			notifyAll();					
		}									
				
		public void run() {					
			while (true) {					
				waitForNewState();			
				if (m_closing) 				
					break;					
				StateManager.State localState;
				// Taken and cleared under the lock so a state arriving during the send is kept for
				// the next pass.
				synchronized (this) {
					localState = m_stateToSend;
					m_stateToSend = null;
				}
				try {						
					sendStateMessage(localState.toHashmap(m_temporaryConnection));
				} catch (IOException e) {
					Tracer.TRACE(e);
				}
			}							
		} // end run

	} // end class StateReporter

	class ConnectionHandler {

		private boolean m_connected = false;
		private Exception m_exception = null;
		/**
		 * The first non-permanent failure is ignored entirely, so an early transient failure
		 * neither wakes the waiter nor records an exception.
		 */
		private boolean m_connectFailedCalled = false; // disregard first non-permanent connectFailed() invocation
		private boolean m_gracePeriodOver = false;

		ConnectionHandler(boolean gracePeriodOver) {
			m_gracePeriodOver = gracePeriodOver;
		}

		synchronized void waitUntilConnected() throws IOException, InterruptedException {
			doReportEvent("Connecting to "	+ m_peerRole + " with a " + (m_connTimeout / 1000)
							+ " seconds timeout", false);
			// A single timed wait: whichever of notify, timeout or spurious wakeup comes first,
			// the flags are then checked once.
			if (!m_connected && m_exception == null)
				wait(m_connTimeout);
			if (m_connected) {
				doReportEvent("Connected successfully to " + m_peerRole, false);
				return;
			}
			// After the wait, any later connected() is reported to listeners.
			m_gracePeriodOver = true; // regardless
			// A timeout with no exception returns normally, leaving open() to return without a
			// connection.
			if (m_exception == null) {
				doReportEvent("Failed to connect to " + m_peerRole + " (retrying)", true);
				reportConnected(false);
			} else {
				// show sub-exception (expected: SocketExceptions) for permanent failures
				if (m_exception instanceof PermanentException) {
					// Searches the cause chain below the permanent exception's cause for a
					// SocketException and throws it; for
					// PermanentException(IOException(SocketException)) the SocketException is
					// thrown, otherwise the direct cause is thrown.
					Throwable sock = m_exception.getCause();
					Throwable currentException = sock;  // in case there isn't a SocketException at all
					do {
						sock = sock.getCause();
						if (sock == null)
							break;
						if (sock instanceof SocketException) {
							sock.printStackTrace();
							throw (sock instanceof IOException ? (IOException) sock : new IOException(sock.toString()));
						}
					} while (true);
					currentException.printStackTrace();
					throw (currentException instanceof IOException ? (IOException) currentException : new IOException(
								currentException.toString()));
				}
				// A non-permanent failure is reported and open() returns normally.
				doReportEvent("Failed to connect to " + m_peerRole + " (retrying): " + m_exception.toString(), true);
				reportConnected(false);
			}
		}
			
		synchronized void connected() {
			notifyAll();
			m_connected = true;
			if (m_gracePeriodOver) {
				reportConnected(true);
			} else {
				m_gracePeriodOver = true;
			}
		}

		/**
		 * A permanent failure always records the exception and wakes the waiter; a second or later
		 * transient failure does the same, so waitUntilConnected reports "retrying".
		 */
		synchronized void connectFailed(Exception exception) {    
			if (exception instanceof PermanentException) {
				m_gracePeriodOver = true;
				m_exception = exception;
				m_connectFailedCalled = true;
				notifyAll();
				return;
			}
			if (!m_connectFailedCalled) {
				m_connectFailedCalled = true;
				return;
			}
			notifyAll();
			m_gracePeriodOver = true;
			m_exception = exception;
		}

	} // end class ConnectionHandler

	private class ChannelListener implements IChannelListener {

		public void connectionDropped(String reason) {
			if (m_closing)  
				return;		
			doReportEvent(reason, true);
			reportConnected(false);
			try {
				// Reconnects without blocking and as a reopen; an exception while starting it is
				// passed to listeners as a permanent failure.
				doConnect(false, true);
			} catch (Exception e) {
				BlackbirdCommunicationManager.this.permanentCommFailure(e);
			}
		}

		public void reportEvent(String msg, boolean hilite) {
			doReportEvent(msg, hilite);
		}

		public void messageReceived(byte[] buffer) {
			IMessageHandler handler = null;
			byte messageType = buffer[0];
			switch (messageType) {
				case REPLICATION_MESSAGE_TYPE:
					handler = m_replicationHandler; 
					break;
				case STATE_MESSAGE_TYPE:
					handler = m_peerStateHandler;
					break;
				default:
					// The Error is not caught here and propagates into the channel's calling
					// thread.
					throw new Error("CommunicationManager: Unknown message type " + messageType);
			}
			submitMessage(buffer, handler);
		}

	}

	/**
	 * A daemon thread checks for the named file once a second, runs the failure test once when it
	 * appears and then ends.
	 */
	private void testCommunication(final String fname) {

		System.out.println(COMM_TEST_PROPERTY  + " is set: Communication Test Thread is ON; test file " + fname);
		Thread th = new Thread("Test Communication") {
			public void run() {
				while (!m_closing) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {}
					File f = new File(fname);
					if (!f.exists()) {
						continue;
					}
					testCommFailure(f);
					return;
				}
			}
		};
		th.setDaemon(true);
		th.start();
	}


	private void testCommFailure(File f) {
		// The file is deleted so it does not trigger again; m_peer is set to null so the later
		// doConnect skips closing it again, and for the 60 seconds the link stays down.
		f.delete();
		m_peer.close(false);
		doReportEvent("Test: Communication 60 seconds failure!", true);
		reportConnected(false);
		m_peer = null;
		try {
			Thread.sleep(60000);
		} catch (Exception ex) {
		}
		try {
			doConnect(false, false);
		} catch (Exception e) {
			doReportEvent(e.toString(), true);
		}
		doReportEvent("Test: doConnect() called ", true);
	}
}
