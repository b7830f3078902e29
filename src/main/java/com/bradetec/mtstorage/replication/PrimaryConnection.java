package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.replication.ftchannel.IActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;
import com.bradetec.mtstorage.replication.ftchannel.IPassiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.PermanentException;
import com.bradetec.mtstorage.replication.ftchannel.blackbird.ActiveChannel;
import com.bradetec.mtstorage.replication.ftchannel.blackbird.PassiveChannel;
import com.bradetec.mtstorage.replication.util.Tracer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;

final class PrimaryConnection extends PeerConnection {
	
	/**
	 * Read once at class load, so changing the property later has no effect.
	 */
	private static final boolean USE_BLACKBIRD = (System.getProperty("_TEST_do_not_use_blackbird") == null);
	
	private IActiveChannel m_activeChannel = null;
	private IPassiveChannel m_passiveChannel = null;
	private boolean m_closing = false;
	private boolean m_accepting = false;
	private HashMap m_commParameters = null;
	private boolean m_alwaysRetry = false;
	
	void open(HashMap[] connsConfigs, HashMap commParams, IChannelListener channelListener, 
				BlackbirdCommunicationManager.ConnectionHandler connectionHandler, boolean alwaysRetry) throws InterruptedException {
		
		m_commParameters = commParams;
		m_alwaysRetry = alwaysRetry;
		// Listens on the primary's own address and port.
		acceptAsync(filterConnectionParameters(connsConfigs, true, true), channelListener, connectionHandler);
		
		// wait until about to get into blocking accept()
		waitUntilAccepting();
		
		if (m_closing) // may be set asynchronously
			return;
		
		// tell the backup in the background that the primary is starting
		Thread th = new Thread("PrimaryConnection Alert Backup Primary Started Thread") {
				public void run() {
					Tracer.TRACE("Starting a thread to alret BACKUP that PRIMARY is starting...");
					// With (false, true), HOST and PORT point at the backup and MY_HOST at the
					// primary.
					alertBackup(filterConnectionParameters(connsConfigs, false, true), connectionHandler);
				}
		};
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Does nothing before a connection is accepted; any exception from the channel is ignored.
	 */
	void doNotReportFailure() {
		if (m_activeChannel != null)
			try {
				m_activeChannel.doNotReportFailure();
			} catch (Exception ex) {}
	}
		

	/**
	 * True once accept() has returned a channel, until close().
	 */
	boolean isConnected() {
		return (m_activeChannel != null);
	}

	void send(byte[] buffer, int offset, int length) throws IOException {
		if (m_activeChannel == null)
			throw new IOException("The connection is down");
		m_activeChannel.send(buffer, offset, length);
	}

	/**
	 * Attempt to send a notification to the backup that this side is now up. Nothing need happen if
	 * the backup cannot be reached now.
	 *
	 */
	private void alertBackup(HashMap[] connsConfigs, BlackbirdCommunicationManager.ConnectionHandler connectionHandler) {
		// At most three attempts, with a 3 second pause after each IOException. A successful open
		// breaks out of the loop.
		for (int i=0; i<3; i++) {
			if (m_closing) // may be set asynchronously
				return;
			IActiveChannel cnn = null;
			try {
				if (USE_BLACKBIRD) {
					cnn = new ActiveChannel();
				} else {
					cnn = new com.bradetec.mtstorage.replication.ftchannel.socket.ActiveChannel();
				}
				cnn.open(connsConfigs, null, null, false, true, false);
				break;
			} catch (IOException ex) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			} catch (PermanentException ex) {
				System.out.println("PSE replication warning: Failed to notify BACKUP that PRIMARY is running - "
						+ ex.toString());
			} finally {
				// The alert channel is closed in every case; opening it is the whole notification.
				if (cnn != null) {
					try {
						cnn.close(false);
					} catch (Throwable e) {
						Tracer.TRACE(e);
					}
				}
			}
		}
	}
	
	/**
	 * Idempotent: only the first call does any work.
	 */
	synchronized void close(boolean doLingerWait) { 
		if (m_closing) 
			return;
		m_closing = true;
		// Wakes waitUntilAccepting(), which returns once m_closing is set.
		notifyAll(); // in case caller is waiting for acceptance
		if (m_activeChannel != null) {
			m_activeChannel.close(true);
			m_activeChannel = null;
		}
		if (m_passiveChannel != null) {
			// Interrupts the accept before closing, so the blocked accept thread gets an
			// InterruptedIOException and reports nothing.
			m_passiveChannel.interruptAccept();
			m_passiveChannel.close();
		}
	}

	private synchronized void accepting() {
		m_accepting = true;
		notifyAll();
	}

	private synchronized void waitUntilAccepting() throws InterruptedException {  
		// Loops so that a wakeup without accepting() or close() waits again.
		while (!m_accepting) {
			if (m_closing) // may be set asynchronously
				return;
			wait();
		}
		// accepting() is signalled just before accept() is entered, so this pause lets the accept
		// actually block. An interrupt here is ignored.
		try {
			// Give it a chance to really call accept()
			Thread.sleep(100);
		} catch (InterruptedException ex) {
		}
	}
	
	/*
	 * Be sure to only invoke connHandler.connectFailed() once 
	 */
	private void acceptAsync(final HashMap[] filteredConnsConfigs, final IChannelListener channelListener, final BlackbirdCommunicationManager.ConnectionHandler connHandler) {
		// establish passive channel:
		if (USE_BLACKBIRD) {
			m_passiveChannel = new PassiveChannel();
		} else {
			m_passiveChannel = new com.bradetec.mtstorage.replication.ftchannel.socket.PassiveChannel();
		}
		try {
			m_passiveChannel.open(filteredConnsConfigs, m_commParameters, m_alwaysRetry, true, true);
		} catch (IOException ex) {
			// An open failure is final unless the caller asked to always retry.
			connHandler.connectFailed(m_alwaysRetry ? ex : new PermanentException(ex));
			// The accept thread is not started, so the handler is told at most once.
			return;
		}
		Thread th = new Thread("PrimaryConnection Accept Thread") {
			public void run() {
				try {
					// Must come before the blocking accept(), or open() would wait forever.
					accepting(); // do first so client knows to expect a notify
					m_activeChannel = m_passiveChannel.accept(channelListener); 
					m_passiveChannel.accepted(); // tell passive channel accept done
					connHandler.connected();
				} catch (InterruptedIOException ex) {
					// accept was interrupted; nothing to report
				} catch (IOException ex) {
					// Any IOException other than an interrupt is final for this connection.
					m_passiveChannel.close();
					connHandler.connectFailed((new PermanentException(ex)));
				}
			}
		};
		th.setDaemon(true);
		th.start(); 
	}

}
