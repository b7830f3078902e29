package progress.message.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import progress.message.security.cert.X509Certificate;
import progress.message.util.ExtendedBufferedInputStream;

/**
 * The base class to implement the socket functionality.
 *
 */
public abstract class ProgressSocket implements ISocket
{
	/** the actual underlying socket implementation */
	protected Socket m_impl;

	/** The acceptor name */
	private String m_acceptorName;

	/** Remote Address, resolved lazily */
	private String m_remoteAddress = null;

	/** Local Address, resolved lazily */
	private String m_localAddress = null;

	/**
	 * Return the input stream.
	 * 
	 * @return the InputStream
	 * @exception IOException if an I/O error occurs
	 */
	public InputStream getInputStream(int maxSize, int minSize, int initialSize) throws IOException
	{
        // default implementation; only the maximum size is used
        return new ExtendedBufferedInputStream(m_impl.getInputStream(), maxSize);
	}

        /**
         * Return the output stream.
         * 
         * @return the OutputStream
         * @exception IOException if an I/O error occurs
         */
        public OutputStream getOutputStream(int maxSize, int minSize, int initialSize) throws IOException
        {
                // Only maxSize sets the buffer; minSize and initialSize are ignored here as in the
                // input variant.
                return new BufferedOutputStream(m_impl.getOutputStream(), maxSize);
        }

	/**
	 * Return the input stream.
	 * 
	 * @return the InputStream
	 * @exception IOException if an I/O error occurs
	 */
	public InputStream getInputStream() throws IOException
	{
		// Returns the raw socket stream with no buffering, unlike the sized overload above.
		return m_impl.getInputStream();
	}

	/**
	 * Return the output stream.
	 * 
	 * @return the OutputStream
	 * @exception IOException if an I/O error occurs
	 */
	public OutputStream getOutputStream() throws IOException
	{
		return m_impl.getOutputStream();
	}
	
	/**
	 * Zero here means the base class reports no keep-alive timeout; subclasses may override.
	 */
	public long getKeepAliveTimeout() {
		return 0L;
	}

	/**
	 * Close this socket.
	 * 
	 * @exception IOException if an I/O error occurs
	 */
	public void close() throws IOException 
	{
		// Dereferences m_impl without a null check, so closing a socket that was never given an
		// implementation throws.
		m_impl.close();
	}

	/**
	 * Perform user-defined handshake.
	 * 
	 * @exception IOException if an I/O error occurs
	 */
	public void startProgressHandshake() throws IOException
	{
		
	}

	/**
	 * Perform user-defined renegotiation.
	 * 
	 * @exception IOException if an I/O error occurs
	 */
	public void startProgressRenegotiate() throws IOException
	{

	}

	/**
	 * Get the socket's port.
	 * -1 indicates that there is no underlying socket.
	 *
	 * @return port
	 */
	public int getPort()
	{
		// A null m_impl yields -1 rather than an exception, so callers can probe an unconnected
		// socket.
		if (m_impl != null)
			return m_impl.getPort();
		else
			return -1;
	}

	/**
	 * Get the remote address.
	 *
	 * @return InetAddress
	 */
	public ProgressInetAddress getInetAddress()
	{
		// Null is returned both when there is no implementation and when the socket is not
		// connected.
		if (m_impl != null && m_impl.getInetAddress() != null)
			return new ProgressInetAddress(m_impl.getInetAddress());
		else
			return null;
	}

	/**
	 * Returns the local port to which this socket is bound.
	 *
	 * @return port
	 */
	public int getLocalPort()
	{
		if (m_impl != null)
			return m_impl.getLocalPort();
		else
			return -1;
	}

	/**
	 * Gets the local address to which the socket is bound.
	 *
	 * @return InetAddress
	 */
	public ProgressInetAddress getLocalInetAddress()
	{
		// Null when there is no implementation or the local address is unavailable.
		if (m_impl != null && m_impl.getLocalAddress() != null)
			return new ProgressInetAddress(m_impl.getLocalAddress());
		else
			return null;
	}


	/**
	 * Initiate the transport layer security handshake
	 *
	 * @exception IOException if an I/O error occurs
	 */
	public void startTransportHandshake() throws IOException
	{
		// no-op
	}

	/**
	 * Set the SO_TIMEOUT value.
	 *
	 * @param timeout the time out value.
	 * @exception IOException if an I/O error occurs
	 */
	public void setSoTimeout(int timeout) throws IOException
	{
		// no-op
	}

	/**
	 * Return the local certificate.
	 * 
	 * @return the local certificate.
	 */
	public X509Certificate getCertificate()
	{
		// The base class has no transport security, so all certificate accessors return null.
		return null;
	}

	/**
	 * Return the local peer certificate.
	 * 
	 * @return PeerCertificate
	 */
	public X509Certificate getPeerCertificate()
	{
		return null;
	}

	/**
	 * Return the local peer certificate chain.
	 * 
	 * @return PeerCertificateChain
	 */
	public X509Certificate[] getPeerCertificateChain()
	{
		return null;
	}

	/**
	 * Get acceptor name for this socket.
	 * 
	 */
	public final String getAcceptorName()
	{
		return m_acceptorName;
	}

	/**
	 * Set acceptor name for this socket.
	 * 
	 */
	public final void setAcceptorName(String acceptorName)
	{
		m_acceptorName = acceptorName;
	}

	/**
	 * @return Returns the remote address if it can be derived
	 */
	public synchronized String getRemoteAddress()
	{
		// Resolved once and cached; a null result is not cached, so lookup is retried on each call
		// until an address is known.
		if (m_remoteAddress == null)
		{
			ProgressInetAddress inetAddress = getInetAddress();

			if (inetAddress != null)
				m_remoteAddress = inetAddress.getCanonicalHostName();
		}

		return m_remoteAddress;
	}

	/**
	 * @return Returns the local address if it can be derived
	 */
	public synchronized String getLocalAddress()
	{
		// Same caching rule as the remote address: retried while it stays null.
		if ((m_localAddress == null) && (m_impl != null) && (m_impl.getLocalAddress() != null))
			m_localAddress = m_impl.getLocalAddress().getCanonicalHostName();

		return m_localAddress;
	}
	
	@Override
	public String toString() {
	    // Falls back to the object identity string when there is no implementation.
	    if (m_impl != null) {
	        return m_impl.toString();
	    } else {
	        return super.toString();
	    }
	}
}
