/*
 * A client network link that reaches a remote server through an HTTP proxy, either by sending a
 * CONNECT request through an HTTP client (tunnel mode) or by opening an ordinary link straight to
 * the proxy. connect() is a re-entrant state machine: each call advances m_state as far as it can
 * and returns false whenever a step is still pending, so the caller calls again until it returns
 * true. HTTPProxyConfig wraps the caller's config so that whatever is built from it targets the
 * proxy host and port. Once connected, I/O and address calls are forwarded to m_link, and setState
 * keeps the closing states from being undone.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http.proxy;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.DelegatingNetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.evs.nio.nwlink.http.EvsHTTPNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.http.prAccessor;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPClient;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;

import progress.message.resources.prMessageFormat;

public final class EvsHTTPProxyNetworkLink implements IEvsNetworkLink {

    private static final boolean DEBUG = EvsHTTPNetworkLink.DEBUG_NEW_HTTP;
    private static final boolean DEBUG_UNEXPECTED = EvsHTTPNetworkLink.DEBUG_UNEXPECTED;
    private static final boolean DEBUG_PERFORMANCE = EvsHTTPNetworkLink.DEBUG_PERFORMANCE;
    private static final boolean DEBUG_LIFECYCLE = EvsHTTPNetworkLink.DEBUG_LIFECYCLE;

    /**
     * The numeric order matters: read, write and addWrite reject any state below STATE_CONNECTED,
     * so every setup state must have a smaller value.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_TUNNEL_CONNECT = 1;
    private static final int STATE_LINK_UPGRADE = 2; // NOT_YET_IMPLEMENTED
    private static final int STATE_LINK_CONNECT = 3;
    private static final int STATE_CONNECTED = 4;
    private static final int STATE_CLOSE_WAIT = 5;
    private static final int STATE_CLOSED = 6;

    /**
     * Changed only through setState or inside synchronized blocks in connect, but read without a
     * lock by the I/O gate checks.
     */
    private int m_state = STATE_INIT;
    /**
     * Stays null until connect picks the link: in tunnel mode it is the transport of the HTTP
     * client's connection, otherwise a link opened directly to the proxy.
     */
    private IEvsNetworkLink m_link = null;
    private final INetworkLinkConfig m_config;
    private INetworkLinkConfig m_proxyConfig = null;
    
    /**
     * Non-null only in tunnel mode, from the first connect call on; setSOTimeout and close use it
     * to tell tunnel mode apart.
     */
    private IHTTPClient m_tunnelClient = null;
    
    // should handle SOCKS as well
    //
    private final URI m_originServerURI;


    /**
     * The origin URI holds only host and port, which is the target a CONNECT request needs; for
     * host "broker" and port 2506 it is "//broker:2506".
     */
    private EvsHTTPProxyNetworkLink(int type, INetworkLinkConfig config) throws EEvsIOException {
        m_config = config;
        try {
            m_originServerURI =
                new URI(null, null, m_config.getRemoteInterfaceAddress(), m_config.getRemotePort(),
                    null, null, null);
        }
        catch (URISyntaxException ex) {
            // Wrapped so that callers see only EEvsIOException.
            throw new EEvsIOException(ex.getMessage(), ex);
        }
        // Must come after m_config is assigned, because the HTTPProxyConfig constructor reads the
        // outer m_config.
        m_proxyConfig = new HTTPProxyConfig(m_config);
    }
    
    public static final IEvsNetworkLink create(int type, INetworkLinkConfig config) throws EEvsIOException {
        return new EvsHTTPProxyNetworkLink(type, config);
    }

    public final boolean connect(EvsNetworkLinkResult result) throws EEvsIOException {
        // Each case either breaks to re-run the switch with the new state, returns, or throws.
        while ( true ) {
            switch ( m_state ) {
            case STATE_INIT :
                synchronized ( this ) {
                    // Re-checked under the lock so that two concurrent callers cannot both create
                    // a client or link; the loser's break leaves the switch, and the loop then
                    // handles the state the winner set.
                    if ( m_state != STATE_INIT ) {
                        break;
                    }
                    if ( m_config.getHTTPProxyTunnel() ) {
                        // establish the tunnel (software based)
                        m_tunnelClient = HTTPClientFactory.createHTTPClient(m_proxyConfig);
                        IHTTPRequest request = m_tunnelClient.createRequest();
                        // The CONNECT request is only queued here; its response is collected in
                        // the STATE_TUNNEL_CONNECT pass.
                        request.setMethod("CONNECT");
                        request.setRequestURI(m_originServerURI);
                        m_tunnelClient.addRequest(request);
                        setState(STATE_TUNNEL_CONNECT);
                    }
                    else {
                        // direct connection to the proxy, opened as a client link
                        m_link = EvsNetworkLinkFactory.create(m_proxyConfig.getLinkType(), 1, null, m_proxyConfig);
                        setState(STATE_LINK_CONNECT);
                    }
                }
                break;
    
            case STATE_TUNNEL_CONNECT :
                IHTTPResponse response = null;
                try {
                    // A null response means the reply has not fully arrived yet, and the progress
                    // is reported through result.
                    response = m_tunnelClient.getResponse(result);
                    // response not yet available
                    if ( response == null ) {
                        return false;
                    }
                    // The response body is drained before the tunnel is used, so that the bytes
                    // which follow on the connection belong to the origin server.
                    if ( !m_tunnelClient.skipResponseBody(result) ) {
                        return false;
                    }
                }
                catch (IllegalStateException ex ) {
                    // Moving to close wait makes any later connect call fail with "Link has been
                    // closed".
                    setState(STATE_CLOSE_WAIT);
                    throw new EEvsIOException(ex.getMessage(), ex);
                }
                // Only the 2xx class is accepted, and within it only 200; for example, a 204
                // throws with "204" and its reason phrase.
                switch ( response.getStatusCodeClass() ) {
                case 2 : // 2xx
                    if ( response.getStatusCode() != 200 ) {
                        throw new EEvsIOException(
                            prMessageFormat.format(prAccessor.getString("Unexpected response to tunnel establishment request: {0} {1}"), new Object[] { "" + response.getStatusCode(), response.getReasonPhrase() }),
                            null);
                    }
                    synchronized ( this ) {
                        // A concurrent close may already have moved the state to close wait. This
                        // break leaves only the status switch; the outer break then reruns the
                        // loop, which throws the closed error.
                        if ( m_state != STATE_TUNNEL_CONNECT ) {
                            break;
                        }
                        // From here on, reads and writes go as raw bytes over the proxy connection
                        // that carried the CONNECT exchange.
                        m_link = (IEvsNetworkLink)m_tunnelClient.getHTTPConnection().getTransport();
                    }
                    response.setHandled();

                    // The link type is compared by value, so this branch is taken for "https" or
                    // "ssl" whichever String instance is returned.
                    if ( m_config.getHTTPProxyTunnel() && ( "https".equals(m_config.getLinkType()) || "ssl".equals(m_config.getLinkType())) ) {
                        // secure HTTP tunneling not yet supported, and requires a 3rd connection phase
                        setState(STATE_LINK_UPGRADE);
                    }
                    else {
                        // insecure HTTP tunnel is established by this point - proceed with implied connection
                        setState(STATE_CONNECTED);
                    }
                    break;
                default:
                    // Any non-2xx answer, such as 407, ends the link.
                    setState(STATE_CLOSE_WAIT);
                    throw new EEvsIOException(
                            prMessageFormat.format(prAccessor.getString("Unexpected response to tunnel establishment request: {0} {1}"), new Object[] { "" + response.getStatusCode(), response.getReasonPhrase() }),
                            null);
                
                }
                break;
            
            case STATE_LINK_UPGRADE :
                // NOT YET IMPLEMENTED
                throw new UnsupportedOperationException("Tunnel upgrade not yet implemented");
            
            case STATE_LINK_CONNECT :
                // In direct mode the inner link does the connecting; its false return is passed up
                // unchanged.
                if ( !m_link.connect(result) ) {
                    // message passed in result
                    return false;
                }
                setState(STATE_CONNECTED);
                break;
                
            case STATE_CONNECTED :
                return true;
                
            case STATE_CLOSE_WAIT :
            case STATE_CLOSED :
                throw new EEvsIOException(prAccessor.getString("Link has been closed."));
            
            default :
                // throw illegal state exception...
                throw new IllegalStateException(
                    prMessageFormat.format(prAccessor.getString("Illegal state in HTTP Proxy Tunnel establishment: {0}"), new Object[] { "" + m_state }));
                
            }
        }
    }

    /**
     * Delegates everything to the wrapped config except the target address, port, credentials and
     * link type, which point at the proxy. It also reports proxying and tunnelling as off, so that
     * whatever is built from it sees no proxy settings.
     */
    private final class HTTPProxyConfig extends DelegatingNetworkLinkConfig {
        
        /**
         * Fixed once in the constructor.
         */
        private final String LINK_TYPE;
        
        public HTTPProxyConfig(INetworkLinkConfig config) {
            super(config);
            
            // Tunnel mode always uses "tcp" as the outer link, whatever the proxy protocol is.
            if ( EvsHTTPProxyNetworkLink.this.m_config.getHTTPProxyTunnel() ) {
                // outer layer is TCP (or SOCKS, as configured in the client app by the provided config)
                LINK_TYPE = "tcp";
            }
            else if ( EvsHTTPProxyNetworkLink.this.m_config.getHTTPProxyProtocol().trim().equalsIgnoreCase("http") ) {
                LINK_TYPE = "tcp";
            }
            else if ( EvsHTTPProxyNetworkLink.this.m_config.getHTTPProxyProtocol().trim().equalsIgnoreCase("https") ) {
                LINK_TYPE = "ssl";
            }
            else {
                LINK_TYPE = EvsHTTPProxyNetworkLink.this.m_config.getHTTPProxyProtocol();
            }
        }

        @Override
        public final String getLinkType() {
            return LINK_TYPE;
        }
        
        @Override
        public final String getRemoteInterfaceAddress() {
            return EvsHTTPProxyNetworkLink.this.m_config.getHTTPProxyHost();
        }

        @Override
        public final int getRemotePort() {
            return EvsHTTPProxyNetworkLink.this.m_config.getHTTPProxyPort();
        }
        
        @Override
        public IHTTPCredentialsProvider getHTTPCredentialsProvider() {
            return EvsHTTPProxyNetworkLink.this.m_config.getHTTPProxyCredentialsProvider();
        }

        @Override
        public final boolean getHTTPProxyEnabled() { return false; } 

        @Override
        public final boolean getHTTPProxyTunnel() { return false; }
        
    }
    
    /**
     * Once close wait is reached, only a move to closed is accepted, and closed is final. For
     * example, a connect step that sets STATE_CONNECTED after close has started is ignored.
     */
    private final void setState(int state) {
        synchronized (this) {
            switch (m_state ) {
            case STATE_CLOSE_WAIT :
                if ( state == STATE_CLOSED ) {
                    m_state = STATE_CLOSED;
                }
                break;
            case STATE_CLOSED :
                break;
            default:
                m_state = state;
            }
        }
    }

    public INetworkLinkConfig getNetworkLinkConfig() {
        return m_config;
	}

    public final boolean isBlocking() {
        return m_config.getBlockingIO();
    }

    /**
     * Before any link exists, this is a silent no-op in direct mode, but it throws in tunnel mode
     * while the tunnel is still being set up.
     */
    public void setSOTimeout(int ctimeout) throws EEvsIOException {
        if ( m_link != null ) {
            m_link.setSOTimeout(ctimeout);
        }
        else if ( m_tunnelClient != null ) {
            throw new EEvsIOException("not connected");
        }
    }

    /**
     * Throws until connect has assigned m_link.
     */
    public int getSOTimeout() throws EEvsIOException {
        if ( m_link != null ) {
            return m_link.getSOTimeout();
        }
        throw new EEvsIOException("not connected");
    }

    public IEvsNetworkLink accept(EvsNetworkLinkResult result) throws EEvsIOException {
        throw new EEvsIOException(prAccessor.getString("Accept not supported for client link"), null);
    }

    public int read(ByteBuffer dst, EvsNetworkLinkResult result) throws EEvsIOException {
        // Rejects reads until connect has returned true.
        if ( m_state < STATE_CONNECTED ) {
            throw new EEvsIOException(prAccessor.getString("read"), null);
        }
        return m_link.read(dst, result);
    }

    public void addWrite(ByteBuffer src, IEvsAsyncWriteListener listener) throws EEvsIOException {
        if ( m_state < STATE_CONNECTED ) {
            throw new EEvsIOException(prAccessor.getString("write"), null);
        }
        m_link.addWrite(src, listener);
    }

    public boolean write(EvsNetworkLinkResult result) throws EEvsIOException {
        if ( m_state < STATE_CONNECTED ) {
            throw new EEvsIOException(prAccessor.getString("write"), null);
        }
        return m_link.write(result);
    }

    /**
     * Close wait is set first so that connect stops advancing. If the inner link cannot finish
     * closing yet, false is returned and the state stays close wait; a later call repeats the
     * tunnel client close and retries.
     */
    public boolean close(EvsNetworkLinkResult result, boolean force) throws EEvsIOException {
        if ( m_state == STATE_CLOSED ) {
            return true;
        }
        setState(STATE_CLOSE_WAIT);
        if ( m_tunnelClient != null ) {
            m_tunnelClient.close(result);
        }
        if ( m_link != null ) {
            if ( m_link.close(result, force) ) {
                setState(STATE_CLOSED);
                return true;
            }
            else {
                return false;
            }
        }
        // Reached when no link was ever created, so there is nothing left to wait for.
        setState(STATE_CLOSED);
        return true;
    }

    /**
     * Returns -1 before connect has chosen a link.
     */
    public final int getRemotePort() {
        if ( m_link == null ) {
            return -1;
        }
        return m_link.getRemotePort();
    }

    public final InetAddress getRemoteInetAddress() {
        if ( m_link == null ) {
            return null;
        }
        return m_link.getRemoteInetAddress();
    }

    public int getLocalPort() {
        if ( m_link != null ) {
            return m_link.getLocalPort();
        }
        return -1;
    }

    public InetAddress getLocalInetAddress() {
        if ( m_link != null ) {
            return m_link.getLocalInetAddress();
        }
        return null;
    }

    /**
     * Unlike the address getters, this and the reserve getters dereference m_link directly, so
     * they require connect to have assigned it.
     */
    public final SelectableChannel getChannel() {
        return m_link.getChannel();
    }

    public final SelectableChannel getServerChannel() {
        return m_link.getServerChannel();
    }

    public int getRequestedHeaderReserve() {
        return m_link.getRequestedHeaderReserve();
    }

    public int getRequestedTrailerReserve() {
        return m_link.getRequestedTrailerReserve();
    }

    /**
     * Returns 0 before connect has chosen a link.
     */
    public long getKeepAlive() {
        if ( m_link != null ) {
            return m_link.getKeepAlive();
        }
        return 0;
    }
}
