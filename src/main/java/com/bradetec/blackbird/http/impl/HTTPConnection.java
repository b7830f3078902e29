/*
 * Sits between the HTTP code and a network link and buffers both directions. Small writes collect
 * in a direct output buffer, which commitBufferedData queues on the link. addData can instead copy
 * that pending output into space the caller left at the front of its own buffer, so both go out as
 * one write. Incoming bytes land in a growable heap buffer. readLine parses CRLF-terminated lines
 * from it, and read hands over leftover bytes before reading the link directly. A small state
 * machine makes connect repeatable and refuses it after close.
 */
package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsEOFException;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.http.IHTTPConnection;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;

/**
 * Wraps a network link and buffers HTTP input and output.
 */ 
public final class HTTPConnection implements IHTTPConnection {
    private final boolean DEBUG = HTTPConstants.DEBUG;
        
    private final boolean USE_DIRECT_BUFFERS = true;
    private final boolean USE_GATHERING_WRITE = true;

    
    /**
     * Starting output buffer size, and the reserve reported before any output has been measured.
     */
    private final int INITIAL_HTTP_RESERVE_SPACE = 512;
    /**
     * The input buffer grows by this many bytes whenever it is full and is not compacted.
     */
    private final int INPUT_BUFFER_GROWTH_INCREMENT = 64;
    private ByteBuffer m_outputBuffer = ByteBuffer.allocateDirect(INITIAL_HTTP_RESERVE_SPACE);
    /**
     * Largest amount of buffered output seen by addData; it is -1 until the first nonempty buffer
     * is seen.
     */
    private int m_requestedReserve = -1;

    // buffered input data
    private ByteBuffer m_inBuf = ByteBuffer.allocate(256);
 
    private IEvsNetworkLink m_link = null;
    
    private static final int STATE_CLOSED = -1;
    private static final int STATE_UNCONNECTED = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * connect moves UNCONNECTED to CONNECTED. close moves any state to CLOSED once the link
     * reports closed. reset returns to UNCONNECTED.
     */
    private int m_state = STATE_UNCONNECTED;
    
    public HTTPConnection() {
        reset();
    }
    
    /**
     * Limit 0 marks the input as empty, so the next readLine or read goes to the link. The link
     * and the measured reserve are left as they are.
     */
    public final void reset() {
        m_state = STATE_UNCONNECTED;
        m_outputBuffer.clear();
        m_inBuf.clear();
        m_inBuf.limit(0);
    }
    
    public final void setNetworkLink(IEvsNetworkLink link) {
        m_link = link;
    }    
    
    public final Object getTransport() {
        return getNetworkLink();
    }
    
    public final IEvsNetworkLink getNetworkLink() {
        return m_link;
    }
    
    public final SelectableChannel getChannel() {
        if(m_link != null) {
            return m_link.getChannel();
        }
        return null;
    }

    public final int getRemotePort() {
        if(m_link != null) {
            return m_link.getRemotePort();
        }
        return -1;
    }
    
    public final InetAddress getRemoteInetAddress() {
        if(m_link != null) {
            return m_link.getRemoteInetAddress();
        }
        return null;
    }

    public int getLocalPort() {
        if(m_link != null) {
            return m_link.getLocalPort();
        }
        return -1;
    }
    
    public InetAddress getLocalInetAddress() {
        if(m_link != null) {
            return m_link.getLocalInetAddress(); 
        }
        return null;
    }
    

    /**
     * The link's result is only logged. The state becomes CONNECTED and true is returned either
     * way, so later calls do not connect the link again.
     */
    public final boolean connect(EvsNetworkLinkResult result) throws EEvsIOException {
        switch(m_state) {
            case STATE_CLOSED:
                throw new EEvsIOException(prAccessor.getString("HTTP Connection Closed!"), null);
            case STATE_UNCONNECTED:
                if(!m_link.connect(result)) {
                    if(DEBUG) {
                        debug("HTTPConnection connect didn't succeed: " + result);    
                    }
                }
                m_state = STATE_CONNECTED;
                break;
            case STATE_CONNECTED:
                break;
            default:
                throw new IllegalStateException(prAccessor.getString("Illegal connect state for HTTPConnection"));
        }
        return true;            
    }
    
    

    /**
     * Returns false with the state unchanged when the link's close returns false, so the caller
     * can call again. A close that throws still marks the connection closed before the exception
     * is rethrown. With no link set, it returns true without a state change.
     */
    public final boolean close(EvsNetworkLinkResult result) throws EEvsIOException {
        switch(m_state) {
            case STATE_CLOSED:
                return true;
            default:
                try {
                    if(m_link == null) {
                        return true;
                    }
                    if(m_link.close(result, true)) {
                        m_state = STATE_CLOSED;
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                catch(EEvsIOException ex) {
                    m_state = STATE_CLOSED;
                    throw ex;
                }            
        }
    }    
            
    /**
     * Buffered output must be sent ahead of data. If data has more free bytes before its position
     * than are buffered, the buffered bytes are copied into that gap and data's position moves
     * back to cover them. Otherwise the buffer is queued as a separate write first. Example: with
     * 120 bytes buffered and data at position 512, the bytes fill 392 to 511 and the write starts
     * at 392.
     */
    final void addData(ByteBuffer data, IEvsAsyncWriteListener listener) throws EEvsIOException {
        if(m_outputBuffer.position() > 0) {
            // Keeps the maximum, so getRequestedHttpDataReserve reports enough room for the
            // largest output seen so far.
            if(m_outputBuffer.position() > m_requestedReserve) {
                m_requestedReserve = m_outputBuffer.position();
                if(DEBUG) {
                    debug("Increasing requested reserve space: " + m_requestedReserve);
                }
            }
            
            if(m_outputBuffer.position() < data.position()) {
                // the buffered output fits into the space reserved ahead of data
                m_outputBuffer.flip();
   
                int newPos = data.position() - m_outputBuffer.remaining();
                data.position(newPos);
                data.put(m_outputBuffer);
                data.position(newPos);
                m_outputBuffer.clear();
            }
            else {
                commitBufferedData(null);
            }
        }
        m_link.addWrite(data, listener);
    }
    
    
    /**
     * Commits the buffered output and writes the pending data to the link.
     */
    public final boolean write(EvsNetworkLinkResult result) throws EEvsIOException {
        commitBufferedData(null);
        return m_link.write(result);
    }
    
    
    /**
     * Scans from the input position for CR followed by LF, refilling when the scan reaches the
     * limit. maxLength counts the CRLF. Returns null if a refill adds no bytes; the position is
     * unchanged, so a later call rescans from the same start. A CR is remembered until the next
     * byte: another CR keeps it, and any byte other than LF clears it. Example: "OK\r\n" gives
     * length 4 and the two-character line "OK", and the position moves past the LF.
     */
    final String readLine(int maxLength, EvsNetworkLinkResult result) throws EEvsIOException {
        int length = 0;
        boolean cr = false;
        byte[] array = m_inBuf.array();
        int pos = m_inBuf.position();
        int remaining = m_inBuf.remaining();
                        
        while(length < maxLength) {
            if(length >= remaining) {
                fillInputBuffer(result);
                remaining = m_inBuf.remaining();
                if(length >= remaining) {
                    return null;
                }
                
                // The refill may have replaced or compacted the buffer, so its array and start
                // position must be fetched again.
                array = m_inBuf.array();
                pos = m_inBuf.position();
            }
            
            byte c = array[length + pos];
            // A byte of -1 is 0xFF, which this method treats as the end of input.
            if(c == -1) {
                throw new EEvsIOException(prAccessor.getString("EOF reading HTTP Message!"), null);
            }
            length++;
            if(cr && (c == 10)) {
                // length includes both the CR and the LF, which are dropped.
                char[] line = new char[length - 2];
                for(int i = 0;i < line.length;i++) {
                    line[i] = HTTPParseUtil.ASCII_DECODER[0xff&array[i + pos]];
                }
                // skip to the next line
                m_inBuf.position(pos + length);
                return new String(line);
            }
            else if(c == 13) {
                cr = true;
            }
            else {
                // reset to start looking for new CR LF
                cr = false;
            }
        }
        
        throw new EEvsIOException(prAccessor.getString("Error reading http line, maximum length reached!"), null);
    }
    
    public final boolean hasReadDataBuffered() {
        return m_inBuf.hasRemaining();
    }
    
    
    /**
     * Switches the buffer to receive data from the link, then back to read mode with the
     * unconsumed bytes intact. A full buffer is compacted only once it has reached the maximum
     * header size and some bytes were consumed. Otherwise it is replaced by one 64 bytes larger.
     * Either way the unconsumed bytes then start at 0. A buffer with free space gets the new bytes
     * appended after its limit. Throws at end of stream.
     */
    private final void fillInputBuffer(EvsNetworkLinkResult result) throws EEvsIOException, EEvsEOFException{
        int pos = m_inBuf.position();
        if(m_inBuf.limit() == m_inBuf.capacity()) {
            if(pos != 0 && m_inBuf.capacity() >= HTTPConstants.MAX_HTTP_HEADER_BUFFER_SIZE) {
                if(HTTPConstants.DEBUG_PERFORMANCE) {
                    debug("Compacted inBuf: " + m_inBuf.remaining());                    
                }
                m_inBuf.compact();
                pos = 0;
            }
            else {
                ByteBuffer newBuf = ByteBuffer.allocate(m_inBuf.capacity() + INPUT_BUFFER_GROWTH_INCREMENT);
                if(DEBUG) {
                    debug("Input Buffer size increased to: " + m_inBuf.capacity());
                }
                newBuf.put(m_inBuf);
                m_inBuf = newBuf;
                pos = 0;
            }
        }
        else {
            m_inBuf.position(m_inBuf.limit());
            m_inBuf.limit(m_inBuf.capacity());
        }

        int read = m_link.read(m_inBuf, result);
        
        if(read == -1) {
            throw new EEvsEOFException(prAccessor.getString("HTTP Connection Closed!"), null);
        }
        
        // The new data ends at the write position, and reading resumes at the first unconsumed
        // byte.
        m_inBuf.limit(m_inBuf.position());
        m_inBuf.position(pos);        
    }
    
    
    /**
     * Caps the read at readLimit bytes by narrowing b's limit for the call. The finally block
     * restores the caller's limit even if the read throws.
     */
    final int read(ByteBuffer b, int readLimit, EvsNetworkLinkResult result) throws EEvsEOFException, EEvsIOException {
        if(b.remaining() > readLimit) {
            int limit = b.limit();
            try {
                b.limit(b.position() + readLimit);
                return read(b, result);
            }
            finally {
                b.limit(limit);
            }
        }
        else {
            return read(b, result);
        }
    }
        
    /**
     * Reads into b, first from the buffered input data, then from the network link.
     */
    final int read(ByteBuffer b, EvsNetworkLinkResult result) throws EEvsEOFException, EEvsIOException {
        
        // Buffered input is served first. If it is larger than the room in b, only what fits is
        // copied and the rest stays buffered. Otherwise all of it is copied and the buffer is
        // emptied; if b still has room, the link is read into b and the counts are added. Example:
        // 10 buffered bytes, b with 100 free, link yields 30: the result is 40. End of stream is
        // an error only when nothing was buffered.
        int bufferedData = m_inBuf.remaining();
        if(bufferedData > 0) {
            if(m_inBuf.remaining() > b.remaining()) {
                int limit = m_inBuf.limit();
                int ret = b.remaining();
                
                m_inBuf.limit(b.remaining() + m_inBuf.position());
                b.put(m_inBuf);
                m_inBuf.limit(limit);
                return ret;
            }
            else {
                // copy over the data from the reader conn.
                bufferedData = m_inBuf.remaining();
                b.put(m_inBuf);
                m_inBuf.clear();
                m_inBuf.limit(0);
                if(!b.hasRemaining()) {
                    return bufferedData;
                }
            }
        }
        int read = m_link.read(b, result);
        if(read == -1) {
            if(bufferedData > 0) {
                return bufferedData;
            }
            throw new EEvsEOFException(prAccessor.getString("HTTP Connection Closed!"), null);
        }
        return read + bufferedData;
    }
    
    /**
     * Doubles a full buffer up to the header-size maximum, then queues the buffered bytes if space
     * is still short. It throws only when data alone exceeds an empty buffer. Example: capacity
     * 512 with 500 bytes used and a 100-byte write, given a maximum of at least 1024: the buffer
     * becomes 1024 with 500 bytes used, and the data fits.
     */
    final void bufferedWrite(byte[] data, EvsNetworkLinkResult result) throws EEvsIOException {
        // write into the local buffer.
        // throw an exception when we reach high water
        if(m_outputBuffer.remaining() >= data.length) {
            m_outputBuffer.put(data);
        }
        else {
            // see if we should grow the output buffer
            // grow by 2x but do not grow beyond the max.
            // if we need more than full space then we must flush..
            if(m_outputBuffer.capacity() < HTTPConstants.MAX_HTTP_HEADER_BUFFER_SIZE) {
                ByteBuffer newBuf = ByteBuffer.allocateDirect(Math.min(m_outputBuffer.capacity() * 2, HTTPConstants.MAX_HTTP_HEADER_BUFFER_SIZE));
                if(DEBUG) {
                    debug("Output Buffer size increased to: " + m_outputBuffer.capacity());                                        
                }
                m_outputBuffer.flip();
                newBuf.put(m_outputBuffer);
                m_outputBuffer = newBuf;
            }
            
            if(m_outputBuffer.remaining() < data.length) {
                if(DEBUG) {
                    debug("Flushing output buffer to free space");
                }
                commitBufferedData(null);
            }            

            if(m_outputBuffer.remaining() < data.length) {
                throw new EEvsIOException(prAccessor.getString("HTTP Connection Output buffer capacity reached!"), null);
            }            
            
            m_outputBuffer.put(data);
        }
    }
    
    
    /**
     * Commits any output data in the output buffer.
     */
    public final boolean commitBufferedData(IEvsAsyncWriteListener listener) throws EEvsIOException {
        if(m_outputBuffer.position() > 0) {
            if(DEBUG) {
                debug("Adding output buffer to transport: " + m_outputBuffer.position());
            }
            m_outputBuffer.flip();
            m_link.addWrite(m_outputBuffer, listener);
            m_outputBuffer = ByteBuffer.allocateDirect(m_outputBuffer.capacity());
        }
        return true;
    }
    
    /**
     * Returns the space to reserve for connection data such as HTTP headers:
     * the largest amount of buffered output seen when data was added, or the
     * initial reserve if none was seen yet.
     */
    public final int getRequestedHttpDataReserve() {
        if(m_requestedReserve == -1) {
            return INITIAL_HTTP_RESERVE_SPACE;
        }
        return m_requestedReserve;
    }
    
    private final void debug(String message) {
        System.out.println("HTTPConnection: " + message);        
    }
    
}
