package com.galletro.blackbird.nwlink.tcp;

import com.galletro.blackbird.nwlink.ENwLinkException;
import com.galletro.blackbird.nwlink.ENwLinkIOException;
import com.galletro.blackbird.nwlink.INwLink;
import com.galletro.blackbird.nwlink.INwLinkStatistics;
import com.galletro.blackbird.nwlink.NwLink;
import com.galletro.blackbird.nwlink.NwLinkDescriptorParser;
import com.galletro.blackbird.nwlink.NwLinkInetAddress;
import com.galletro.blackbird.sys.ESysIoctlException;
import com.galletro.blackbird.sys.SysConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Properties;

public final class TCPNwLink extends NwLink implements INwLink
{
  // Instance Members

  private final StringProperty localIfAddr;
  private final IntProperty localPort;
  private final StringProperty remoteIfAddr;
  private final IntProperty remotePort;
  private final IntProperty backlog;
  private final BooleanProperty tcpKeepAlive;
  private final BooleanProperty tcpNoDelay;
  private final IntProperty sendBufferSize;
  private final IntProperty recvBufferSize;
  private final BooleanProperty linger;
  private final IntProperty lingerTime;
  private final ServerSocketChannel ssc;
  private final SocketChannel sc;
  private final int type;
  private int state;

  // Internal State Instance Member Values

  private static final int STATE_NOT_CONNECTED   = 0;
  private static final int STATE_CONNECTED       = 1;
  private static final int STATE_CONNECT_FAILED  = 2;
  private static final int STATE_CLOSED          = 3;

  // Instance Member Constants

  private static final String LOCAL_IF_ADDR_PROPNAME = "localifaddr";
  private static final String LOCAL_PORT_PROPNAME = "localport";
  private static final String REMOTE_IF_ADDR_PROPNAME = "remoteifaddr";
  private static final String REMOTE_PORT_PROPNAME = "remoteport";
  private static final String BACKLOG_PROPNAME = "backlog";

  private static final String SEND_BUFFERSIZE_PROPNAME = "sendbufsize";
  private static final String RECV_BUFFERSIZE_PROPNAME = "recvbufsize";
  private static final String KEEPALIVE_PROPNAME = "keepalive";
  private static final String NODELAY_PROPNAME = "nodelay";
  private static final String LINGER_PROPNAME = "linger";
  private static final String LINGERTIME_PROPNAME = "lingertime";

  // Private Constructor

  /**
   * Allocate a TCP NW protocol link.
   *
   * <p>The following additional NW protocol link link properties are supported:
   *
   * <ul>
   * 
   * <li> localifaddr = The address of the IP network interface (described in
   * dot notation, e.g. 127.0.0.1) used by this endpoint.  Defaults to
   * <b>"0.0.0.0"</b>.
   * <li> localport = The assigned port of the endpoint.
   * <li> remoteifaddr = The address of the IP network interface (described
   * in dot notation, e.g. 127.0.0.1) to connect to (link client only).
   * Cannot be changed once a connection is established.
   * <li> remoteport = The assigned port of the endpoint to connect to (link
   * client only).  Cannot be changed once a connection is established.
   * <li> backlog = The backlog of the server link socket (only applies to
   * the link server).  Cannot be changed once the link server is created.
   * <li> sendbufsize = <= 0 = default send buffer size (platform default),
   * otherwise the number of bytes to allocate for the connection send buffer
   * (either passive or active link).
   * <li> recvbufsize = <= 0 = default receive buffer size (platform default),
   * otherwise the number of bytes to allocate for the connection receive
   * buffer (either passive or active link).
   * <li> keepalive = whether TCP "keep alive" functionality is turned on for
   * the connection (either passive or active link).
   * <li> nodelay = whether TCP "immediate send of data on write operation" is
   * turned on for the connection (either passive or active link).
   * <li> linger = whether TCP "linger on close if data present" is turned on
   * for the connection (either passive or active link).
   * <li> lingertime = number of seconds to linger on close if data present is
   * turned on for the connection (either passive or active link).
   *
   * </ul>
   *
   * <p>Supported ioctl commands:
   *
   * <ul>
   * 
   * <li> getprop = get property of given name
   *
   * </ul>
   *
   * @param type 0 for a passive (server) link, 1 for an active (client) link.
   * @param existingChannelOrNull the Nio selectable channel to use - null
   * means create a new channel based on "type".
   * @param propertyTable contains a list of nw link protocol property
   * values.
   *
   * @throws ENwLinkException if the channel cannot be created or configured.
   */

  private TCPNwLink(int type, SelectableChannel existingChannelOrNull,
                    Properties propertyTable) throws ENwLinkException
  {
    // Initialize the members

    this.localIfAddr = new StringProperty(LOCAL_IF_ADDR_PROPNAME,
                                   SysConfig.getConfigValue(
                                   SysConfig.getProperties(),
                                   "bb.nwlink.tcp." + LOCAL_IF_ADDR_PROPNAME,
                                   "0.0.0.0"));
    // Port 0 lets the system choose an ephemeral port at bind time.
    this.localPort = new IntProperty(LOCAL_PORT_PROPNAME, "0");
    this.remoteIfAddr = new StringProperty(REMOTE_IF_ADDR_PROPNAME, "0.0.0.0");
    this.remotePort = new IntProperty(REMOTE_PORT_PROPNAME, "0");
    this.backlog = new IntProperty(BACKLOG_PROPNAME,
                   SysConfig.getConfigValue(
                   SysConfig.getProperties(),
                   "bb.nwlink.tcp." + BACKLOG_PROPNAME,
                   "0"));
    this.tcpKeepAlive = new BooleanProperty(KEEPALIVE_PROPNAME,
                                   SysConfig.getConfigValue(
                                   SysConfig.getProperties(),
                                   "bb.nwlink.tcp." + KEEPALIVE_PROPNAME,
                                   "false"));
    this.tcpNoDelay = new BooleanProperty(NODELAY_PROPNAME,
                                   SysConfig.getConfigValue(
                                   SysConfig.getProperties(),
                                   "bb.nwlink.tcp." + NODELAY_PROPNAME,
                                   "true"));
    this.sendBufferSize = new IntProperty(SEND_BUFFERSIZE_PROPNAME,
                                   SysConfig.getConfigValue(
                                   SysConfig.getProperties(),
                                   "bb.nwlink.tcp." + SEND_BUFFERSIZE_PROPNAME,
                                   "32767"));
    this.recvBufferSize = new IntProperty(RECV_BUFFERSIZE_PROPNAME,
                                   SysConfig.getConfigValue(
                                   SysConfig.getProperties(),
                                   "bb.nwlink.tcp." + RECV_BUFFERSIZE_PROPNAME,
                                   "32767"));
    this.linger = new BooleanProperty(LINGER_PROPNAME,
                                   SysConfig.getConfigValue(
                                   SysConfig.getProperties(),
                                   "bb.nwlink.tcp." + LINGER_PROPNAME,
                                   "true"));
    this.lingerTime = new IntProperty(LINGERTIME_PROPNAME,
                                   SysConfig.getConfigValue(
                                   SysConfig.getProperties(),
                                   "bb.nwlink.tcp." + LINGERTIME_PROPNAME,
                                   "10"));
    this.type = type;

    // Enable tracing for this class

    this.trace.updateLevelFromProperty(SysConfig.getProperties(),
                                       "bb.nwlink.tcp.trace");

    // Save the given property table values

    this.propertyTableToProps(propertyTable);

    // Based on link type (server or client), take specific action on
    // the given properties

    if (type == 0)
    {
      // Create new link if no existing channel specified

      if (existingChannelOrNull == null)
      {
        // Alloc the server channel

        try
        {
          this.ssc = ServerSocketChannel.open();
        }
        catch (IOException ex)
        {
          throw new ENwLinkIOException("server channel create", ex);
        }

        // Bind it

        try
        {
          this.trace.outln("Binding passive link to " + this.localIfAddr.value +
                           ":" + this.localPort.value + " with backlog=" +
                           this.backlog.value,
                           4);

          // A backlog of 0 or less makes the platform use its own default queue length.
          this.ssc.socket().bind(
                       new InetSocketAddress(this.localIfAddr.value,
                                             this.localPort.value),
                       this.backlog.value);
        }
        catch (IOException ex)
        {
          throw new ENwLinkIOException("server channel bind", ex);
        }
      }

      // Else set information from given server socket channel

      else
        this.ssc = (ServerSocketChannel)existingChannelOrNull;

      // Turn on non-blocking mode

      try
      {
        // Non-blocking mode is required so accept can return null instead of waiting, and so the
        // channel can be registered with a selector.
        this.ssc.configureBlocking(false);
      }
      catch (IOException ex)
      {
        throw new ENwLinkIOException("server channel blocking mode change",
                                     ex);
      }

      // Set the socket properties which can be inherited by the accepted
      // connections

      try
      {
        this.trace.outln("Configuring passive link (to be inherited by " +
                         "accepted links)...",
                         4);

        // Zero or less keeps the platform default receive buffer size.
        if (this.recvBufferSize.value > 0)
        {
          this.trace.outln("....recv buffer size = " + 
                           this.recvBufferSize.value,
                           4);

          // Set on the listening socket so every accepted connection inherits it; a receive buffer
          // larger than 64K must be in place before the connection is established, which is why
          // the accepted link does not set it again.
          this.ssc.socket().setReceiveBufferSize(this.recvBufferSize.value);
        }
      }
      catch (IOException ex)
      {
        throw new ENwLinkIOException("server channel socket properties set",
                                     ex);
      }

      // Make this client socket channel null - not applicable

      this.sc = null;
    }
    else if (type == 1)
    {
      // Create new link if no existing channel specified

      if (existingChannelOrNull == null)
      {
        // Allocate the client channel

        try
        {
          this.sc = SocketChannel.open();
        }
        catch (IOException ex)
        {
          throw new ENwLinkIOException("channel create", ex);
        }

        try
        {
          this.trace.outln("Binding active link to " + this.localIfAddr.value +
                           ":" + this.localPort.value,
                           4);

          // The client socket is bound before connecting so the local interface and port can be
          // chosen; with the defaults it binds to any interface and an ephemeral port.
          this.sc.socket().bind(new InetSocketAddress(this.localIfAddr.value,
                                                      this.localPort.value));
        }
        catch (IOException ex)
        {
          throw new ENwLinkIOException("channel bind", ex);
        }

        // Set the socket's state to not connected

        this.state = TCPNwLink.STATE_NOT_CONNECTED;
      }

      // Else set information from given client socket channel

      else
      {
        // Set information from given channel

        this.sc = (SocketChannel)existingChannelOrNull;

        // As this is a new set link, just set state to connected
 
        this.state = TCPNwLink.STATE_CONNECTED;
      }

      // Turn on non-blocking mode

      try
      {
        // Non-blocking mode is required for selector registration and makes connect, read and
        // write return without waiting.
        this.sc.configureBlocking(false);
      }
      catch (IOException ex)
      {
        throw new ENwLinkIOException("channel blocking mode change", ex);
      }

      // Finally, set any client socket properties

      this.trace.outln("Configuring active link...",
                       4);

      try
      {
        this.sc.socket().setKeepAlive(this.tcpKeepAlive.value);
        this.trace.outln("....keepalive = " + this.tcpKeepAlive.value +
                         " {actual = " + this.sc.socket().getKeepAlive() + "}",
                         4);

        this.sc.socket().setTcpNoDelay(this.tcpNoDelay.value);
        this.trace.outln("....nodelay = " + this.tcpNoDelay.value +
                         " {actual = " + this.sc.socket().getTcpNoDelay() + "}",
                         4);

        // When linger is off the time argument is ignored, so 0 is passed; when on, lingerTime is
        // in seconds.
        this.sc.socket().setSoLinger(this.linger.value,
                                     this.linger.value ?
                                     this.lingerTime.value : 0);
        this.trace.outln("....linger = " + this.linger.value +
                         " (" + (this.linger.value ?
                             this.lingerTime.value : 0) + ")" +
                         " {actual = " + this.sc.socket().getSoLinger() + "}",
                         4);

        // Zero or less keeps the platform default send buffer size; the actual value is still
        // traced.
        if (this.sendBufferSize.value > 0)
        {
          this.sc.socket().setSendBufferSize(this.sendBufferSize.value);
          this.trace.outln("....send buffer size = " + this.sendBufferSize.value +
                           " {actual = " +   this.sc.socket().getSendBufferSize() + "}",
                           4);
        }
        else
          this.trace.outln("....send buffer size {actual = " +
                           this.sc.socket().getSendBufferSize() + "}",
                           4);

        // An accepted channel skips the receive buffer size: it was already set on the server
        // socket before bind-time acceptance and is inherited, so setting it here would come after
        // the connection exists and have no effect on the window negotiated at handshake.
        if ((existingChannelOrNull == null) && (this.recvBufferSize.value > 0))
        {
          this.sc.socket().setReceiveBufferSize(this.recvBufferSize.value);
          this.trace.outln("....recv buffer size = " + this.recvBufferSize.value +
                           " {actual = " + this.sc.socket().getReceiveBufferSize() + "}",
                           4);
        }
        else
          this.trace.outln("....recv buffer size = " +
                           "{actual = " + this.sc.socket().getReceiveBufferSize() + "}",
                           4);
      }
      catch (IOException ex)
      {
        throw new ENwLinkIOException("channel socket properties set", ex);
      }

      // Make the server socket channel null - not applicable

      this.ssc = null;
    }
    else
      throw new IllegalArgumentException("Invalid type");
  }

  /**
   * Transfer the property values from an input property table to
   * the local instance properties.
   *
   * @param propertyTable a Properties object that contains the
   * property values to transfer.
   *
   * @return the given property table.
   */

  private Properties propertyTableToProps(Properties propertyTable)
  {
    // Transfer the common properties

    this.propertyTableToCommonProps(propertyTable);

    // Transfer the NwLink TCP specific properties

    this.localIfAddr.load(propertyTable);
    // Each property keeps its current default when the table has no entry for its name.
    this.localPort.load(propertyTable);
    this.remoteIfAddr.load(propertyTable);
    this.remotePort.load(propertyTable);
    this.backlog.load(propertyTable);
    this.tcpKeepAlive.load(propertyTable);
    this.tcpNoDelay.load(propertyTable);
    this.sendBufferSize.load(propertyTable);
    this.recvBufferSize.load(propertyTable);
    this.linger.load(propertyTable);
    this.lingerTime.load(propertyTable);

    // Return the property table

    return propertyTable;
  }

  /**
   * Transfer the property values of this instance into a property
   * table, which is allocated and returned.
   *
   * @return A Properties object containing the values of this instance.
   */

  private Properties propsToPropertyTable()
  {
    // First allocate the property tables

    Properties propertyTable = new Properties();

    // Transfer the common properties

    this.commonPropsToPropertyTable(propertyTable);

    // Transfer the NwLink TCP specific properties

    this.localIfAddr.save(propertyTable);
    // Every TCP property is written, so a link built from this table gets exactly the same
    // settings.
    this.localPort.save(propertyTable);
    this.remoteIfAddr.save(propertyTable);
    this.remotePort.save(propertyTable);
    this.backlog.save(propertyTable);
    this.tcpKeepAlive.save(propertyTable);
    this.tcpNoDelay.save(propertyTable);
    this.sendBufferSize.save(propertyTable);
    this.recvBufferSize.save(propertyTable);
    this.linger.save(propertyTable);
    this.lingerTime.save(propertyTable);

    // Return the property table

    return propertyTable;
  }

  /**
   * Return an ENwLinkException describing the current state (presumably an
   * illegal state for the requested operation).
   *
   * @return a newly allocated ENwLinkException.
   */

  private ENwLinkException prepareIllegalStateException()
  {
    // Build the message based on the given state

    String msg = null;

    // The state only has the four values below, so msg is always set.
    switch(this.state)
    {
      case TCPNwLink.STATE_NOT_CONNECTED:
        msg = "link not connected";
        break;
      case TCPNwLink.STATE_CONNECTED:
        msg = "link already connected";
        break;
      case TCPNwLink.STATE_CONNECT_FAILED:
        msg = "prior connect failed";
        break;
      case TCPNwLink.STATE_CLOSED:
        msg = "link is closed";
        break;
    }

    return new ENwLinkException(msg);
  }

  /**
   * Create a TCP NW link using the standard NwLink descriptor format.
   *
   * <p>The descriptor is parsed and an NwLinkInetAddress object allocated
   * from the "address" portion of the descriptor is used to set the
   * appropriate NwLink TCP specific properties.  "Type" indicates whether
   * to set server or client properties. 
   *
   * <p>The given descriptor is merged with the property defaults.
   *
   * @param type identifies the nature of the link to be created (server
   * or client).
   * @param descriptor a nw link descriptor complying with the following
   * standard format:
   * <br><b>address:property1=propertValue1;...;propertyN=propertyValueN</b>
   *
   */

  public static INwLink create(Integer type,
                               String descriptor) throws ENwLinkException
  {
    // Parse the descriptor

    NwLinkDescriptorParser descParser = NwLinkDescriptorParser.create(descriptor);

    // Get the properties and add the host and port properties

    Properties propertyTable = descParser.getProperties();
    NwLinkInetAddress addr = NwLinkInetAddress.create(descParser.getAddress());

    // Type 1 puts the descriptor address into the remote properties for connecting; any other type
    // puts it into the local properties for binding. The constructor later rejects types other
    // than 0 and 1.
    if (type.intValue() == 1)
    {
      propertyTable.put(TCPNwLink.REMOTE_IF_ADDR_PROPNAME, addr.getHost());
      propertyTable.put(TCPNwLink.REMOTE_PORT_PROPNAME, String.valueOf(addr.getPort()));
    }
    else
    {
      propertyTable.put(TCPNwLink.LOCAL_IF_ADDR_PROPNAME, addr.getHost());
      propertyTable.put(TCPNwLink.LOCAL_PORT_PROPNAME, String.valueOf(addr.getPort()));
    }

    // Using these properties, allocate the TCP NW link - allocate
    // the type (client or server) and set existing socket to null
    // (this is not an accepted server socket)

    return new TCPNwLink(type.intValue(), null, propertyTable);
  }

  /**
   * {@inheritDoc}
   */

  public final int getType()
  {
    return this.type;
  }

  /**
   * {@inheritDoc}
   */

  public final SelectableChannel getChannel()
  {
    // Null for a passive link.
    return this.sc;
  }

  /**
   * {@inheritDoc}
   */

  public final SelectableChannel getServerChannel()
  {
    // Null for an active link.
    return this.ssc;
  }

  /**
   * {@inheritDoc}
   */

  public final INwLinkStatistics getStatistics()
  {
    // This link keeps no statistics.
    return null;
  }

  /**
   * {@inheritDoc}
   */

  public final boolean connect() throws ENwLinkException
  {
    boolean isConnectComplete = false;

    // Only an unconnected link may connect; any other state produces an exception naming that
    // state.
    if (this.state == TCPNwLink.STATE_NOT_CONNECTED)
    {
      try
      {
        // Call connect on socket channel - need to choose between
        // finishConnect or just connect

        this.trace.outln("Connecting to " + this.remoteIfAddr.value + ":" +
                         this.remotePort.value + "...",
                         4);

        // A non-blocking connect usually returns false, so connect() is called again later; the
        // second call must use finishConnect, because calling connect while a connection is
        // pending throws.
        isConnectComplete =
          (this.sc.isConnectionPending() ?   // is there a previous connect in progress ?
           this.sc.finishConnect() :         // if so, finish the connection attempt 
           this.sc.connect(                  // otherwise, attempt a new connection
                                    new InetSocketAddress(this.remoteIfAddr.value,
                                                          this.remotePort.value)));

        // Based on result, adjust state

        if (isConnectComplete == true)
        {
          this.state = TCPNwLink.STATE_CONNECTED;

          this.trace.outln("Connect successfully completed.",
                           4);
        }
        else
          this.trace.outln("Connect pending completion.",
                           4);

      }
      catch (IOException ex)
      {
        // A failed connect is terminal: later connect, read and write calls all throw the "prior
        // connect failed" state exception rather than retrying on the same channel.
        this.state = TCPNwLink.STATE_CONNECT_FAILED;

        this.trace.outln("Connect failed [" + ex.getMessage() + "]",
                         4);

        throw new ENwLinkIOException("connect", ex);
      }
    }
    else
      throw prepareIllegalStateException();

    // Finally return the result

    return isConnectComplete;
  }

  /**
   * {@inheritDoc}
   */

  public final INwLink accept() throws ENwLinkException
  {
    // Call accept on server socket channel

    INwLink newConnection = null;

    try
    {
      this.trace.outln("Accepting through " +
                       this.localIfAddr.value + ":" + this.localPort.value + "...",
                       4);

      SocketChannel newSc;

      // In non-blocking mode accept returns null when no connection is queued, and this method
      // then returns null instead of a link.
      if ((newSc = this.ssc.accept()) != null)
      {
        this.trace.outln("Accepted successfully completed.",
                         4);

        // Set the new connection

        newConnection = new TCPNwLink(1, newSc,
                                      this.propsToPropertyTable());

      }
      else
        this.trace.outln("Accept pending completion.",
                         4);
    }
    catch (IOException ex)
    {
      throw new ENwLinkIOException("accept", ex);
    }

    return newConnection;
  }

  /**
   * {@inheritDoc}
   */

  public final int read(ByteBuffer dst) throws ENwLinkException
  {
    // Perform the read operation

    int bytesRead = 0;

    // Reads are only allowed on a connected active link; a server link never reaches the connected
    // state, so reading from it always throws.
    if (this.state == STATE_CONNECTED)
    {
      try
      {
        if (this.trace.debug)
          this.trace.debugln("Reading " + dst.remaining() + " bytes...");

        // Returns -1 when the peer has closed its side, and may return 0 in non-blocking mode.
        bytesRead = this.sc.read(dst);
      }
      catch (IOException ex)
      {
        throw new ENwLinkIOException("read", ex);
      }
    }
    else
      throw prepareIllegalStateException();

    // Return the bytes read

    return bytesRead;
  }

  /**
   * {@inheritDoc}
   */

  public final long write(WriteBufferArray srcArray) throws ENwLinkException
  {
    // Perform the write operation

    long bytesWritten = 0;

    if (this.state == STATE_CONNECTED)
    {
      try
      {
        // The offset in srcArray is advanced in place, so the caller can pass the same array again
        // after a partial write and resume at the first buffer that still has bytes remaining.
        // With three buffers where the second is only half written, offset stops at 1.
        while (srcArray.offset < srcArray.array.length)
        {
          if (this.trace.debug)
            this.trace.debugln("Writing buffer #" + srcArray.offset +
                               "(remaining=" + srcArray.array[srcArray.offset].remaining() + ")"); 

          // In non-blocking mode this may write fewer bytes than remaining, including zero.
          bytesWritten += this.sc.write(srcArray.array[srcArray.offset]);

          // Continue to the next buffer if that last buffer was
          // completely written, otherwise get out of the write
          // loop

          if (srcArray.array[srcArray.offset].remaining() > 0)
            break;

          // Increment the offset for the next write

          srcArray.offset++;
        }
      }
      catch (IOException ex)
      {
        throw new ENwLinkIOException("write", ex);
      }
    }
    else
      throw prepareIllegalStateException();

    // Return the bytes written

    return bytesWritten;
  }

  /**
   * {@inheritDoc}
   */

  public final void close() throws ENwLinkException
  {
    // If not already closed

    if (this.state != TCPNwLink.STATE_CLOSED)
    {
      try
      {
        // If passive link (server socket channel exists) then
        // close that

        if (this.ssc != null)
        {
          this.trace.outln("Closing passive link...",
                           4);

          // Closing the socket of a server channel also closes the channel itself.
          this.ssc.socket().close();
        }

        // If active link (socket channel exists) then close that

        if (this.sc != null)
        {
          // Shutdown the connection before closing the socket
          this.trace.outln("Closing active link...",
                           4);

         // Shutdown is only attempted on a connected socket; each half is shut down separately so
         // a failure on one is logged and the other half and the final close are still tried.
         if (this.sc.socket().isConnected())
            {
              if (!this.sc.socket().isOutputShutdown())
                {
                    try
                    {
                       this.sc.socket().shutdownOutput();
                    }
                    catch (Exception ex)
                    {
                        this.trace.outln("Failed to shutdown write half of " +
                                "socket during link close [" + ex.getMessage() + "].",
                                  2);
                    }
                }

                if (!this.sc.socket().isInputShutdown())

                {
                    try
                    {
                       this.sc.socket().shutdownInput();
                    }
                    catch (Exception ex)
                    {
                        this.trace.outln("Failed to shutdown read half of " +
                                "socket during link close [" + ex.getMessage() + "].",
                                  2);
                    }
                 }
            }

            // Close errors here are logged and swallowed, so close() does not throw for the active
            // link; only the passive link close can surface an IOException.
            if (!this.sc.socket().isClosed())
                {
                    try
                    {
                       this.sc.socket().close();
                    }
                    catch (Exception ex)
                    {
                        this.trace.outln("Failed to close socket during link " +
                                "close [" + ex.getMessage() + "].",
                                  2);
                    }
                 }
             }
        }
        catch (ClosedChannelException ex)
        {
          // Closing an already closed channel is OK
        }
        catch (IOException ex)
        {
          throw new ENwLinkIOException("close", ex);
        }
        finally
        {
          // Set the new "state" in all cases

          this.state = TCPNwLink.STATE_CLOSED;
       }
    }
  }

  /**
   * {@inheritDoc}
   */

  @Override
  public final Object ioctl(String command, Object data) throws ESysIoctlException,
                                                                ENwLinkException
  {
    Object retVal = null;

    if (this.trace.debug)
      this.trace.debugln("Processing IOCTL command [" + command + "," + data + "]");
      
    try
    {
      // First call superclass version

      retVal = super.ioctl(command, data);
    }
    catch (ESysIoctlException ex)
    {
      // The superclass did not handle the command, try the TCP specific ones

      if (command.compareToIgnoreCase("getprop") == 0)
      {
        if (data instanceof String)
        {
          // Get the property value

          String key = (String)data;
          if (key.compareToIgnoreCase(TCPNwLink.LOCAL_IF_ADDR_PROPNAME) == 0)
            retVal = this.localIfAddr.value;
          else if (key.compareToIgnoreCase(TCPNwLink.LOCAL_PORT_PROPNAME) == 0)
            retVal = new Integer(this.localPort.value);
          else if (key.compareToIgnoreCase(TCPNwLink.REMOTE_IF_ADDR_PROPNAME) == 0)
            retVal = this.remoteIfAddr.value;
          else if (key.compareToIgnoreCase(TCPNwLink.REMOTE_PORT_PROPNAME) == 0)
            retVal = new Integer(this.remotePort.value);
          else if (key.compareToIgnoreCase(TCPNwLink.BACKLOG_PROPNAME) == 0)
            retVal = new Integer(this.backlog.value);
          else if (key.compareToIgnoreCase(TCPNwLink.KEEPALIVE_PROPNAME) == 0)
            retVal = new Boolean(this.tcpKeepAlive.value);
          else if (key.compareToIgnoreCase(TCPNwLink.NODELAY_PROPNAME) == 0)
            retVal = new Boolean(this.tcpNoDelay.value);
          else if (key.compareToIgnoreCase(TCPNwLink.SEND_BUFFERSIZE_PROPNAME) == 0)
            retVal = new Integer(this.sendBufferSize.value);
          else if (key.compareToIgnoreCase(TCPNwLink.RECV_BUFFERSIZE_PROPNAME) == 0)
            retVal = new Integer(this.recvBufferSize.value);
          else if (key.compareToIgnoreCase(TCPNwLink.LINGER_PROPNAME) == 0)
            retVal = new Boolean(this.linger.value);
          else if (key.compareToIgnoreCase(TCPNwLink.LINGERTIME_PROPNAME) == 0)
            retVal = new Integer(this.lingerTime.value);
          else
            throw new ESysIoctlException("invalid property");
        }
        else
          throw new ESysIoctlException("data argument needs to be a String");
      }
      else
        throw new ESysIoctlException("invalid command");
    }

    // Finally return the result

    return retVal;
  }
}
