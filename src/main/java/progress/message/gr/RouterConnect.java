/*
 * Opens a client connection to a remote broker, authenticates it through $SYS.GR.CONVERT request
 * and reply messages, and then turns the same socket into a routing connection. convert drives the
 * whole path. It sends this node's identity and reverse URL and reads back the remote node,
 * broker, user and token. It may run a DES-encrypted nonce challenge checked by verifyResponse,
 * registers the remote broker with the router manager and runs the guaranteed ack exchange. It
 * then sends a convert mgram and waits until pauseIfMark or the drop hook ends the wait. The flags
 * m_waitingForConvertResponse and m_connectionFailed and the exchanger m_gax are shared by the
 * converting thread, the client sender thread and connDroppedIBHook, and are guarded by this
 * object's monitor. Once converted, a RouterConnection on the socket is registered with the agent
 * registrar, its listener is started and the final convert reply mgram is sent.
 */
package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.AddrUtil;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.Credentials;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENotConnected;
import progress.message.crypto.DES;
import progress.message.crypto.SHA;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.security.cert.X509Certificate;
import progress.message.util.DebugState;
import progress.message.util.Hex;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SecurityConfig;
import progress.message.zclient.Session;

/**
 * A client connection to a remote broker that is converted into a routing
 * connection once the CONVERT handshake has completed.
 */
final class RouterConnect extends Connection
{
    /*
     * connection failure synchronization fields
     */
    private boolean m_waitingForConvertResponse = false;
    /**
     * Once connDroppedIBHook sets this to true it stays true, because convertRemote assigns false
     * only after checking that it is already false. After a drop, no ack exchanger is installed
     * and no convert request is sent.
     */
    private boolean m_connectionFailed = false;

    /** reference to external connect agent registrar */
    private AgentRegistrar m_reg = null;

    /** the broker we're connecting to */
    private RemoteBroker m_remote = null;

    /** reference to the router layer */
    private RouterManager m_rtmgr = null;

    /** not user configurable */
    public static final int CONVERT_TIMEOUT = 60;

    /** Guaranteed Ack Exchanger */
    private GuarAckExchanger m_gax = null;

    /**
     * Stamps the current time into every authentication-failure message. The pattern is applied
     * once in the static block below, and kk prints hours 1 to 24, so midnight shows as 24.
     */
    private static SimpleDateFormat
        SIMPLE_DATE_FORMAT = new SimpleDateFormat();

    static
    {
        SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
    }

    /**
     * Constructor
     * 
     * @param reg - the agent registrar
     * @param routeMgr - the router-layer reference
     * @param remote - The remote broker
     * @param userid - router name
     * @param password - the router password
     * @exception progress.message.client.EInvalidApplicationId
     * @exception progress.message.client.EDefaultHandlerNotSet
     * @exception progress.message.client.EInvalidUserId
     * @exception progress.message.client.EGeneralException
     */
    RouterConnect(AgentRegistrar reg, RouterManager routeMgr,
        RemoteBroker remote, String userid, String password) 
    throws EInvalidApplicationId, EDefaultHandlerNotSet, 
    EInvalidUserId, EGeneralException
    {
        // Connects as the local router application using the router name and password. The
        // TempMessageHandler discards messages handed to it while this is still a plain client
        // connection.
        super(RouterManager.getLocalRouterAppID(),
            new Credentials(userid, password), new TempMessageHandler());
        
        
        if (DebugState.GLOBAL_DEBUG_ON)
        {
            debugName("RouterConnect");
        }
        m_reg = reg;
        m_rtmgr = routeMgr;

        // Copies the broker's configured connection properties onto this connection before it
        // connects.
        Hashtable properties = new Hashtable();
        Config.getConnectionProperties(properties);
        setProperties(properties);

        m_remote = remote;

        // Uses the remote-broker connect timeout from Config for this connection.
        setConnectTimeout(Config.REMOTE_BROKER_CONNECT_TIMEOUT);
    }

    /**
     * send a GR_CONVERT to the remote broker in some message, and then wait for
     * a response GR_CONVERT
     * 
     * @param timeout - the timeout
     * @return RemoteBroker value
     * @exception progress.message.client.ENotConnected
     * @exception progress.message.client.EGeneralException
     */
    RemoteBroker convert(int timeout) 
    throws ENotConnected, EGeneralException
	  {
        // The same timeout bounds each of the two request/reply round trips below, the handshake
        // request and the optional password challenge.
        if (DEBUG) debug("Starting conversion...");

        /*
         * fetch our static reference to the external agent registrar
         */
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        
        // save remote
        RemoteBroker old_remote = m_remote;
        
        // create the reverse URL
        String reverseURL = this.getReverseUrl();
        // May be null. It is only written into the request when the remote session version is 27
        // or above.
        String ftPeerReverseURL = this.getFtPeerReverseUrl();
        
        // determine which protocol to use
        int remoteSessionVer = this.getBrokerSessionVer();
        
        if (DEBUG)
            debug(m_remote.toString() + " SESSION_VER = " + remoteSessionVer);
                
        if (DEBUG)
            debug("Building BEGIN request" +
                " - NODE: " +   Config.ROUTING_NODE_NAME + 
                ", BROKER:" +   Config.BROKER_NAME +
                ", LURL:"   +   reverseURL +
                ", FTPeerULR: " +   ftPeerReverseURL );

        /*
         * build the CONVERT request message
         */
        Label local = new Label();
        // This label is reused for the envelope of the challenge request as well.
        local.setRouteLimit(1);

        Message msg = new Message("$SYS.GR.CONVERT");
        // Request layout: a leading byte, routing node name, broker name, reverse URL, the node
        // name we expect to reach, and the peer certificate common name. For session version 27 or
        // above, a presence flag and the FT peer URL follow.
        msg.write((byte) 1);

        String subjectCommonName = null;
        
        // An IOException or SecurityException while writing is swallowed, so the request is sent
        // with whatever fields were written before it.
        try
        {
            msg.writeUTF(Config.ROUTING_NODE_NAME);
            msg.writeUTF(Config.BROKER_NAME);
            msg.writeUTF(reverseURL);
            msg.writeUTF(m_remote.getNodeName());
            
            X509Certificate peerCertificate = this.getSocket().getPeerCertificate();
                        
            // Dots in the certificate common name become '$', so a.b.c becomes a$b$c. That is the
            // form compared against the remote user name in the reply.
            if(peerCertificate != null)
            	subjectCommonName = peerCertificate.getSubjectCommonName().replace(
                    '.',
                    '$');
                        
            // With no peer certificate an empty string is written, but subjectCommonName stays
            // null, and that later forces the password challenge.
            msg.writeUTF(subjectCommonName == null ? "" : subjectCommonName);
            
            // write the ft reverseURL if version is 27 or above
            if(remoteSessionVer >= 27)
            {
            	if(ftPeerReverseURL != null)
            	{
            		msg.writeBoolean(true);
            		msg.writeUTF(ftPeerReverseURL);
            	}
            	else
            	{
            		msg.writeBoolean(false);
            	}
            } 
        }
        catch (java.io.IOException e)
        {
            // NOOP
        }
        catch (java.lang.SecurityException e)
        {
            // NOOP
        }
        
        if (DEBUG)
            debug("Sending BEGIN request to $SYS.GR.CONVERT");
        /*
         * send the request message
         */
        msg = this.getDefaultSession().request(
            new Envelope(msg, local), // msg
            timeout);

        if (DEBUG)
            debug("Received reply from $SYS.GR.CONVERT");

        String   remoteBroker  = null;
        String   remoteUser    = null;
        String remoteNode    = null;
        String remoteFTUrl = null;
        // Stays 0 only if parsing fails before the token is read. In that case an exception is
        // thrown and the token is never used.
        long       token       = 0;

        try
        {
            /*
             * parse the reply message
             */
            boolean failed = !msg.readBoolean();

            if (failed)
            {
                String errmsg  = null;

                switch (msg.readInt())
                {
                // Code -6 selects the remote node-permission message, filled with our effective
                // user id, our node name and the time.
                case -6:
                    errmsg = prAccessor.getString("RTAUTH_NODE_PERMISSION_REMOTE");
                    Object[] params2 = { this.getEffectiveUid(),
                        Config.ROUTING_NODE_NAME,
                        SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())) };
                    throw new ERouterAuthenticationFailure(prMessageFormat.format(errmsg, params2));

                // Any other code gets the generic message carrying only the time.
                default:
                     errmsg  =   prAccessor.getString("RTAUTH_UNKNOWN");
                    Object[] params3 = { SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())) };
                    throw new ERouterAuthenticationFailure(prMessageFormat.format(errmsg, params3));
                }
            }

            // Success layout: remote node, remote broker, remote user, token, and for version 27
            // or above a flag with an optional FT URL. The reads must keep this order.
            remoteNode     = msg.readUTF();
            remoteBroker   = msg.readUTF();
            remoteUser     = msg.readUTF();
            token          = msg.readLong();
            
            // read FT Reverse URI if version is 27 or above / it may be null
            if(remoteSessionVer >= 27)
            {
                boolean ftUrlPresent = msg.readBoolean();
                if(ftUrlPresent)
                {
                    remoteFTUrl = msg.readUTF();
                }
                
                if (DEBUG)
                    debug(m_remote.toString() + " has FT peer URL " +remoteFTUrl);
            } 

            // With security disabled, the remote user is accepted without a challenge or a
            // node-permission check.
            if (Config.ENABLE_SECURITY)
            {
                // must have already authenticated the connection

                boolean r = true;

                // The password challenge is skipped only when a certificate exists and its
                // dollar-mapped common name equals the remote user. A missing certificate always
                // forces the challenge.
                if ((subjectCommonName == null) ||
                        (remoteUser.equals(subjectCommonName) == false))
                {
                    //PW challenge
                    ProgressPasswordUser user = m_reg.getSecurityBean().getUser(remoteUser);

                    // A remote user unknown to the local security bean fails authentication before
                    // any challenge is sent.
                    if (user == null)
                    {
                        Object[] obj = 
                        { remoteUser, 
                            remoteNode, 
                            Config.ROUTING_NODE_NAME, 
                            SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))
                        };

                        String msgTemplate = "";
                        
                        // The user name AUTHENTICATED selects the undefined-route message instead
                        // of the user-not-found one.
                        if (remoteUser.equals("AUTHENTICATED")) {
                            msgTemplate = prAccessor.getString("RNROUTE_NOT_DEFINED");
                        } else {
                            msgTemplate = prAccessor.getString("LNUSER_NOT_FOUND");
                        }

                        throw new ERouterAuthenticationFailure(prMessageFormat.format(msgTemplate, obj)); 
                    }
                    else
                    {
                        // Challenge request: a leading byte, the token, the length 16 and the
                        // 16-byte DES-encrypted nonce. The clear nonce stays local so
                        // verifyResponse can check the answer.
                        msg = new Message("$SYS.GR.CONVERT");
                        msg.write((byte) 3);

                        msg.writeLong(token);

                        try
                        {
                            byte[] passiveNonce = new byte[16];
                            ProgressSecureRandom.theSecureRandom().nextBytes(passiveNonce);
                            if (DEBUG)  debug("built passive nonce: " + Hex.toString(passiveNonce));

                            // The DES key is the 8 bytes at offsets 6 through 13 of the user's
                            // test pattern. The same key decrypts the response in verifyResponse.
                            byte[] pwdKey = new byte[8];
                            System.arraycopy(
                                user.getTestPattern(),
                                6,
                                pwdKey,
                                0,
                                8); // length

                            byte[] payload = new byte[16];
                            DES des = new DES();

                            // 16 bytes of nonce give exactly two 8-byte DES blocks, so the
                            // ciphertext is also 16 bytes.
                            des.init(1, pwdKey); // encrypt
                            des.doFinal(
                                passiveNonce,
                                0,
                                16,
                                payload,
                                0);

                            msg.writeInt(16); // length
                            if (DEBUG)  debug("length of the encrypted challenge is " + payload.length);

                            msg.write(payload);
                            if (DEBUG)  debug("Sending CHALLENGE request to $SYS.GR.CONVERT");

                            /*
                             * send the request message
                             */
                            msg = this.getDefaultSession().request(
                                new Envelope(msg, local), // msg
                                timeout);

                            if (DEBUG) debug("Received RESPONSE reply from $SYS.GR.CONVERT");

                            // r becomes false on a negative flag, a bad length or a hash mismatch;
                            // see verifyResponse.
                            r = verifyResponse(msg, passiveNonce, pwdKey);
                        }
                        catch (java.lang.SecurityException e)
                        {
                            // A SecurityException during the challenge counts as a failed
                            // authentication, not as a connection error.
                            r = false;
                        }
                    }
                }

                // r is still true here when the certificate match skipped the challenge.
                if (!r)
                {
                    String errmsg = prAccessor.getString("RTAUTH_REMOTE_USER_NOT_AUTHENTICATED");
                    Object[] params = { remoteUser,
                        remoteNode, SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())) };
                    throw new ERouterAuthenticationFailure(prMessageFormat.format(errmsg, params));
                }

                // check node permission
                r = m_rtmgr.checkNodePermission(remoteUser, m_remote.getNodeName());

                if (!r)
                {
                    String errmsg = prAccessor.getString("RTAUTH_NODE_PERMISSION_LOCAL");
                    Object[] params = { remoteUser, remoteNode, SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())) };
                    throw new ERouterAuthenticationFailure(prMessageFormat.format(errmsg, params));
                }
            }

            /*
             * reset the remote broker
             */
            String remoteAppID =  RouterManager.getRouterAppID(remoteNode,remoteBroker);
            long   clientID    =  AddrUtil.stringToClientId(remoteUser, remoteAppID);
            m_rtmgr.addConnectingBroker(clientID);

            // m_remote now refers to the registered broker. old_remote keeps the original so the
            // idle timeout can be looked up from it.
            m_remote = m_rtmgr.register(clientID, this.getBrokerURL(), remoteFTUrl, remoteNode,
                remoteBroker, this.getCredentials().getName(), this.getCredentials().getPassword());
            m_remote.setToken(token);
        }
        catch (ERouterAuthenticationFailure e)
        {
            // Authentication failures and general exceptions pass through unchanged. Only an
            // IOException from reading the reply is logged and wrapped.
            throw e;
        }
        catch (progress.message.client.EGeneralException e)
        {
            throw e;
        }
        catch (java.io.IOException e)
        {
            // should never happen
            BrokerComponent.getComponentContext().logMessage(e, 2);
            // The IOException text becomes the message of an EGeneralException with code 0.
            throw new EGeneralException(0, e.toString());
        }

        // Everything after registration runs inside try/finally, so the connecting-broker mark is
        // cleared on success and on every exception thrown here.
        try
        {
            /*
             * run the guaranteed ack exchange just as is done in the client
             * case.
             */
            clientAckExchange(token);

            if (DEBUG)
                debug("Client GAX complete");

            // do the actual CONVERT
            ClientSecurityContext csc = null;
            AgentConnection       new_con = null;

            try {
              // On interrupt the client connection is cleaned up and EInterrupted is thrown. No
              // RouterConnection exists yet to close.
              convertRemote(token);
            } catch (InterruptedException e) {
              cleanUp();
              throw new EInterrupted();
            }

            /*
             * mutate the connection into an agent connection, with
             * RouterListeners and RouterSenders
             */
            try {
              // The RouterConnection reuses this connection's socket and the newly registered
              // broker.
              new_con = new RouterConnection(this.getSocket(), m_remote);
            } catch (java.io.IOException e) {
              BrokerComponent.getComponentContext().logMessage(e, 2);
              cleanUp();
              
              if (new_con != null)
              {
                new_con.close();
              }
			
              throw new EGeneralException(0, e.getMessage());
            }
    
            if (DEBUG)
              debug("Created RouterConnection");
    
            /*
             * set the version of connected router-broker 
             * before starting the connection threads
             */ 
            RouterListener listener =
              (RouterListener) new_con.getAgentListener();
    
            // Both versions are set before the listener thread is started further down, because
            // that thread reads from the remote broker.
            listener.setClientSessionVer(this.getBrokerSessionVer());
    	   
            new_con.setPartnerProductVersion(
                this.getPartnerProductVersion());

            /*
             * sync the sender mgram version number to this of the client
             * sender, because the remote broker is ready to use that
             */
            listener.setClientMgramVer(
                this.getClientSender().getMgramVersion());
    
            new_con.getAgentSender().setClientMgramVersion(
                this.getClientSender().getMgramVersion());

            /*
             * set the idle timeout
             */
            RoutingConnectionInfo connectInfo = null;
            // The idle timeout comes from the routing config for the original node if that broker
            // was registered, and otherwise from its own connect info. Config.CONNECT_IDLE_TIMEOUT
            // applies when neither supplies one.
            if (old_remote.isRegistered())
            {
              connectInfo =
                m_reg.getRoutingConfig().getRoutingConnection(
                    old_remote.getNodeName());
            }
            else
            {
              connectInfo = old_remote.getConnectInfo();
            }
            if (connectInfo != null)
            {
              new_con.setIdleTimeout(connectInfo.getTimeout());
            }
            else
            {
              new_con.setIdleTimeout(Config.CONNECT_IDLE_TIMEOUT);
            }

            /*
             * kill the ClientSender
             */
            try
            {
              // The client sender has to be stopped before the channel passes to the new
              // connection. An interrupt here closes the new connection and throws EInterrupted.
              getClientSender().kill(true, this.getChannel(), true, false);
            }
            catch (InterruptedException ie)
            {
              new_con.close();
              throw new EInterrupted();
            }

            if (DEBUG)
              debug("Killed ClientSender");

            /*
             * clone the current client security context, that was retrieved
             * from the authentication that has already taken place
             *
             * Make sure the effective user id is set properly on the
             * new connection
             */
            csc = (ClientSecurityContext) this.getSecurityContext().clone();

            csc.setUidAppid(
                remoteUser,
                RouterManager.getRouterAppID(remoteNode,remoteBroker));

            if (DEBUG)
              debug("Setting up CSC for outbound connection with user = " + remoteUser);

            if (Config.ENABLE_SECURITY)
            {
              // The principal is looked up again because the security bean is queried separately
              // from the earlier check, and a null result aborts the conversion.
              csc.setPrincipal(reg.getSecurityBean().getUser(remoteUser));

              /*
               * A second check for a potential user not existing problem
               */
              if (csc.getPrincipal() == null)
              {
                // Same teardown sequence as the success path below (m_state 1, then cleanUp),
                // followed by closing the new connection.
                m_state = 1;
                cleanUp();
                new_con.close();

                Object[] obj = { remoteUser, 
                  remoteNode, 
                  Config.ROUTING_NODE_NAME,
                  SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))
                };

                String msgTemplate = "";
                
                if (remoteUser.equals("AUTHENTICATED")) {
                    msgTemplate = prAccessor.getString("RNROUTE_NOT_DEFINED");
                } else {
                    msgTemplate = prAccessor.getString("LNUSER_NOT_FOUND");
                }
                
                throw new ERouterAuthenticationFailure(prMessageFormat.format(msgTemplate, obj));

              }
            }

            /*
             * complete the connection on the new agent connection
             */
            new_con.connectSuccess(this.getChannel(), csc, csc.getClientId());

            // The listener shares the same cloned security context that was handed to
            // connectSuccess.
            new_con.getAgentListener().setCommonSecurityContext(csc);

            // With QOP security on, a missing session key aborts the conversion. Otherwise the key
            // enables message protection on the new sender.
            if (Config.ENABLE_QOPSECURITY)
            {
              byte[] sessionKey = csc.getSessionKey();

              if (sessionKey == null)
              {
                m_state = 1;
                cleanUp();
                new_con.close();

                throw new ERouterAuthenticationFailure(
                    prMessageFormat.format(prAccessor.getString("RN_NOT_SECURE"),
                      new Object[] { remoteNode, SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())) }));
              }

              new_con.getAgentSender().initMessageProtection(sessionKey);
            }

            // The client side is torn down here, before the new connection is registered and its
            // listener started.
            m_state = 1;
            this.cleanUp();

            long id = m_remote.getClientID();

            /*
             * start the listener that has been created, this will
             * read the ConnectionSuccess mgram from the remote broker
             */
            if (DEBUG)
              debug("Creating " + new_con.getListener() +
                  " in thread " + Thread.currentThread() +
                  " for " + m_remote);

            // cc is still null at the connect call, so a failure there makes
            // ensureConnectionClosed look the client up by id itself.
            IClientContext cc = null;

            try {
              // Registers the new connection under the remote broker's client id. A general
              // exception or an interrupt closes it and disconnects it if it is still registered.
              reg.connect(id, new_con, false);
            } catch (EGeneralException e) {
              ensureConnectionClosed(reg, id, new_con, cc);
              throw e;
            } catch (InterruptedException e) {
              ensureConnectionClosed(reg, id, new_con, cc);
              throw new EInterrupted();
            }

            reg.postConnect(id, this.getChannel());

            /*
             * set the client context reference in the RemoteBroker object,
             * this reference HAS to be set for the startDelivery()
             * method to work
             */
            try
            {
              // If the registrar no longer knows the id, the new connection is closed and
              // ENotConnected is thrown.
              cc = reg.getClient(id);
              m_remote.setClientContext(cc);

              cc.startDelivery(null);
            }
            catch (EClientNotRegistered e)
            {
              new_con.close();
              throw new ENotConnected();
            }

            /*
             * run post registration programs
             */
            m_rtmgr.getRouteForwarder().onNewConnection(m_remote, false);

            /*
             * Phase II, run the main loop
             */
            boolean connectFailure = false;

            // The listener must start and reach its main loop. Failing to start, not reaching the
            // loop, or an interrupt while waiting all lead to close, disconnect and ENotConnected.
            if (new_con.getListener().startIfNotStartedOrShutdown())
            {
              if (DEBUG)
                debug("Started Listener");

              try
              {
                if (!new_con.getAgentListener().waitForMainLoop())
                {
                  if (DEBUG)
                    debug("Failed to reach main loop");

                  connectFailure = true;
                }
              }
              catch (InterruptedException e)
              {
                if (DEBUG)
                  debug("Interrupted to reach main loop");

                connectFailure = true;
              }
            }
            else
            {
              if (DEBUG)
                debug("Failed to start listener");

              connectFailure = true;
            }

            if (connectFailure)
            {
              ensureConnectionClosed(reg, id, new_con, cc);
              throw new ENotConnected();
            }

            if (DEBUG)
              debug("Started " + new_con.getListener() + " for " + m_remote);

            /*
             * send out the final GR_CONVERT reply to the remote broker
             */
            
            long   lcid      =  AddrUtil.stringToClientId(this.getEffectiveUid(), 
                                                          RouterManager.getLocalRouterAppID());
            // Final reply: 1L marks a reply. The id comes from our effective user and the local
            // router app id, the same id clientAckExchange uses, and the mgram carries the
            // registered client's channel and the handshake token.
            IMgram convertMgram = MgramFactory.getMgramFactory().buildGRConvertMgram(1L, // reply
                lcid,
                cc.getChannel(),
                token);
            
            // Sent through the client context, because the original client sender was killed
            // above.
            cc.sendThrough(convertMgram);
            if (DEBUG)  debug("Sent final GR_CONVERT mgram");

            // call the global session manager
            reg.getGSManager().onNewConnection(m_remote, false);
            
            if (DEBUG)
              debug("Connected " + m_remote);
        } finally {
            // m_remote is the registered broker here, so the id cleared is the one passed to
            // addConnectingBroker when register keeps it.
            m_rtmgr.removeConnectingBroker(m_remote.getClientID());
        }
	    
        // Returns the broker created by register, not the one passed to the constructor.
        return m_remote;
    }

    private static final void ensureConnectionClosed(AgentRegistrar reg,
        long id, AgentConnection new_con, IClientContext cc)
    {
        // The close always happens first. The registrar step only follows when a client context
        // for id can be found.
        new_con.close();

        // When the caller has no context yet it is looked up, and an unregistered id ends the
        // cleanup after the close.
        if (cc == null)
        {
            try {
               cc = reg.getClient(id);
            } catch (EClientNotRegistered e) {
                return;
            }
        }
        
        // Disconnects only a context that still reports connected, so a context that already
        // dropped is left alone.
        if (cc.isConnected()) {
            reg.disconnect(id, false, true, new_con);
        }
    }

    /**
     * get the reverse URL that a remote party to call US on
     * 
     * @return String value
     */
    public String getReverseUrl()
    {
        // Resolution order: the external URL of the acceptor named in the routing connection's
        // routing-acceptor property, then that acceptor's internal URL, then the primary
        // acceptor's external URL, then the broker's default routing URL, then the primary
        // acceptor's URL. The result is null only if all of them are null.
        String rurl = null;
        
        RoutingConnectionInfo routeInfo =
          m_reg.getRoutingConfig().getRoutingConnection(
              m_remote.getNodeName());

        // determine if routes properties has an alternative url to advertise  
        if (routeInfo != null)
          {
            if (DEBUG) debug("getReverseUrl: checking RoutingConnectionInfo for: " +
                routeInfo.toString());
            
            String acceptorConfigID = routeInfo.getRoutingAcceptor();
            // A missing or whitespace-only acceptor property skips the search and goes straight to
            // the primary acceptor fallback.
            if(acceptorConfigID != null && acceptorConfigID.trim().length() > 0)
              {
                if(DEBUG) debug("getReverseUrl: checking RoutingConnectionInfo for Routing Acceptor property: " +
                                        acceptorConfigID);
                // get the acceptor object
                Acceptor acceptor = null;
                // Acceptors are grouped in hashtables. The first name match wins: break leaves the
                // inner table, and the outer loop stops once acceptor is set.
                Enumeration enu = AcceptorHolder.getAcceptorHolder().getAcceptors();
                while(acceptor == null && enu.hasMoreElements())
                  {
                    Hashtable next = (Hashtable)enu.nextElement();
                    Enumeration acceptors = next.elements();                   
                    while (acceptors.hasMoreElements())
                      {
                        Acceptor nextacceptor = (Acceptor) acceptors.nextElement();
                        if (DEBUG)
                          {
                            debug("getReverseUrl: checking acceptor " + nextacceptor.getAcceptorName()
                                  + " external url = " + nextacceptor.getExternalURL() + 
                                  " internal url = " + nextacceptor.getURL());
                          }
                        String acceptorname = nextacceptor.getAcceptorName();
                        if(acceptorname.equals(acceptorConfigID)) {
                          acceptor = nextacceptor;
                          break;
                        }
                      }
                  }
                // An unmatched name leaves rurl null, so the fallbacks below apply.
                if(acceptor != null) {
                  // see if an external url was specified. If not, use the default URL
                  String externalUrl = acceptor.getExternalURL();
                  // A whitespace-only external URL counts as absent and falls back to the
                  // acceptor's internal URL.
                  if(externalUrl != null && externalUrl.trim().length() > 0)
                    {
                      rurl = externalUrl;
                      if(DEBUG) debug("getReverseUrl: Using acceptor "+acceptorConfigID + 
                                              "'s "+" external URL "+ rurl);
                    }                              
                  else 
                    {
                      String internalUrl = acceptor.getURL();
                      if(internalUrl != null && internalUrl.trim().length() > 0)
                        {
                          rurl = internalUrl;
                          if(DEBUG) debug("getReverseUrl: Using acceptor "+acceptorConfigID + 
                                                  "'s "+" default URL "+ rurl);
                        }
                    }
                }                
              }          
          }
        // Each fallback runs only while the URL is still null, so the first non-null source
        // decides.
        if (rurl == null)
            {
              rurl =
              AcceptorHolder.getAcceptorHolder().getPrimaryAcceptor().getExternalURL();
              if (DEBUG) debug("getReverseUrl: primary acceptor external URL " +
                                       rurl);
            }
        if (rurl == null)
          {
           // Business rule: If external and ( binding acceptor) url is null then fallback on default URL
           // and then the primary acceptor url.
           // Use the default routing URL
           Broker broker = Broker.getBroker();
           rurl = broker.getDefaultRoutingURL();
           if (DEBUG) debug("getReverseUrl: default routing URL " +
                                    rurl);
          }
        if(rurl == null)
        {
            // Get it from primary acceptor.
           rurl = AcceptorHolder.getAcceptorHolder().getPrimaryAcceptor().getURL();
           if (DEBUG) debug("getReverseUrl: primary acceptor URL " +
                                    rurl);
        }
        return(rurl);
    }
    
    public String getFtPeerReverseUrl()
    {
    	// Looked up by the node name we expect to reach. A null result means convert sends the FT
    	// flag as false.
    	return ConvertToRouter.getInstance().getFtPeerReverseUrl(m_remote.getNodeName());
    }

    /**
     * verify the remote broker's response to the password challenge
     * 
     * @param msg - the packet to check
     * @param passiveNonce - the nonce sent in the challenge
     * @param pwdKey - the challenge key
     * @return boolean - true if the response matches
     */
    private boolean verifyResponse(Message msg, byte[] passiveNonce,
        byte[] pwdKey)
    {
        // Response layout: a success flag, an int length, then that many bytes of DES ciphertext
        // under the same key as the challenge. The first 20 decrypted bytes must equal the SHA
        // digest of the nonce followed by SecurityConfig.KNOWN_SECRET. Any exception yields false,
        // including a negative length or one under 20 that makes the copy fail.
        try
        {
            boolean r = msg.readBoolean();
            if (r == false)
            {
                return false;
            }

            int len = msg.readInt();
            byte[] cipherText = new byte[len];
            msg.read(cipherText);
            if (DEBUG)  debug("length of the encrypted response is " + len);

            /*
             * convert the ciphered response back to the hashed response
             */
            byte[] clearText = new byte[len];
            DES des = new DES();

            // The first argument was 1 for encryption in convert and is 2 here, where the existing
            // comment marks it as decrypt.
            des.init(2, pwdKey); // decrypt
            des.doFinal(
                cipherText,
                0,
                len,
                clearText,
                0);

            byte[] response = new byte[20]; // sizeof SHA hash
            // Only the first 20 bytes are compared, so any bytes after the digest are ignored.
            System.arraycopy(clearText, 0, response, 0, response.length);

            if (DEBUG)  debug("decrypted SHA hash is \"" + Hex.toString(response) +
                    "\"");

            /*
             * hash the nonce together with the known secret
             */
            SHA sha = new SHA();

            sha.add(passiveNonce);
            sha.add(SecurityConfig.KNOWN_SECRET);

            byte[] hash = sha.digest();
            if (DEBUG)  debug("computed SHA hash is \"" + Hex.toString(hash) + "\"");

            // Compares hash.length bytes from the start of both arrays. One differing byte rejects
            // the response.
            if (arrayCompare(response, 0, hash, 0, hash.length))
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            // catches NPE too
            return false;
        }

        return false;
    }

    /**
     * return true if a1 = a2
     * 
     * @param a1 the first array
     * @param off1 the offset into a1
     * @param a2 the second array
     * @param off2 the offset into a2
     * @param length the length to compare
     * @return boolean true if eq
     */
    private boolean arrayCompare(byte[] a1, int off1, byte[] a2, int off2,
        int length)
    {
        // Compares length bytes from each offset. Running past either array returns false instead
        // of throwing, and length 0 returns true. Example: a1 {1,2,3} at offset 1 against a2 {2,3}
        // at offset 0 with length 2 is true.
        try
        {
            for (int i = 0; i < length; i++)
            {
                if (a1[i + off1] != a2[i + off2])
                {
                    if (DEBUG)  debug("differ on " + i + "th element");
                    return false;
                }
            }
            return true;
        }
        catch (IndexOutOfBoundsException e)
        {
            return false;
        }
    }

    /**
     * run the guaranteed ack exchange
     * 
     * @param token the token
     * @exception progress.message.client.EGeneralException
     */
    private void clientAckExchange(long token)
    throws EGeneralException
    {
        // When disabled, the method returns before any exchanger exists, so m_gax stays null and
        // connDroppedIBHook has nothing to notify.
        if (Config.DISABLE_ACKEXCHANGE)
        {
            if (DEBUG)
                debug("AckExchange disabled ");
            return;
        }

        if (DEBUG)
            debug("in clientAckExchange() for " + m_remote);

        String userIdToRemote = this.getEffectiveUid();
        String thisBroker     = RouterManager.getLocalRouterAppID();
       
        // This local id is built the same way as the sender id of the final convert reply.
        long   localid = AddrUtil.stringToClientId(userIdToRemote, thisBroker);

        if (DEBUG)
        {
            debug("Constructing AckExchanger: this Broker= " + thisBroker);
            debug("Constructing AckExchanger: thisB's Usrid= " + userIdToRemote);
            debug("Constructing AckExchanger: thisB's remote Clientid= " + localid);
            debug("Constructing AckExchanger: RemoteBroker's ClientId= " + m_remote.getClientID());
            
            debug("Token " + token);
        }

        GuarAckExchanger gax = null;

        try
        {
          // The boolean true makes this side the client of the exchange. The remote broker's
          // client id and token tie it to the handshake.
          gax = new GuarAckExchanger(this.getDefaultSession(),
              localid,
              m_remote.getClientID(),
              token,
              true, // client is true, server is false
              m_remote);
        }
        catch (EGeneralException e)
        {
          if (DEBUG)  
        	  BrokerComponent.getComponentContext().logMessage(e, 2);
            throw e;
        }

        // The exchanger is published only if the connection has not dropped yet. The check shares
        // this monitor with connDroppedIBHook, so a drop either finds m_gax set or keeps it from
        // being set.
        synchronized (this)
        {
            if (!m_connectionFailed) 
                m_gax = gax;
        }

        // Null here means the drop came first: the unpublished exchanger is cleaned up and
        // ENotConnected is thrown.
        if (m_gax == null) 
        {
            gax.cleanUp();
            throw new ENotConnected();
        }

        try
        {
            // Once m_gax is published, connDroppedIBHook can notify it of a drop while doExchange
            // runs.
            m_gax.doExchange();
        }
        catch (EGeneralException e)
        {
          if (DEBUG)  
          	BrokerComponent.getComponentContext().logMessage(e, 2);
            throw e;
        }
    }

    /**
     * create the convert mgrams and send to the remoted broker
     * 
     * @param token the token
     * @exception progress.message.client.ENotConnected
     * @exception java.lang.InterruptedException
     */
    private void convertRemote(long token)
    throws ENotConnected, InterruptedException
    {
        // The request mgram carries this connection's channel and the handshake token. The remote
        // side's answer ends the wait below.
        IMgram convertMgram = MgramFactory.getMgramFactory().buildGRConvertMgram(
            0L, // request
            -1L, // id
            this.getChannel(),
            token);


        if (DEBUG)
            debug("created GR_CONVERT_TYPE mgram, length=" +
                convertMgram.networkLength());

        /*
         * set waitingForConvertResponse to true, because we are about to
         * send out the convert request
         */
        synchronized (this)
        {
            // A drop before sending means the request is never sent.
            if (m_connectionFailed)
            {
                throw new ENotConnected();
            }

            m_connectionFailed = false;
            // The flag is raised before the send so that pauseIfMark on the sender thread finds a
            // request pending. While the flag is false that method returns without doing anything.
            m_waitingForConvertResponse = true;
        }

        this.getClientSender().send(convertMgram);

        if (DEBUG)
            debug("sent GR_CONVERT_TYPE mgram");

        synchronized (this)
        {
            notifyAll();
            // Wait until the CONVERT response mgram has arrived
            if (DEBUG)
                debug("Waiting for GR_CONVERT response...");

            // wait releases the monitor so pauseIfMark or connDroppedIBHook can clear the flag.
            // The loop re-checks after every wakeup, and a pending interrupt is raised as
            // InterruptedException before each wait.
            while (m_waitingForConvertResponse)
            {
                if (Thread.interrupted())
                    throw new InterruptedException();
                wait();
            }

            // A cleared flag alone does not mean success: the drop hook also clears it, and it is
            // told apart here.
            if (m_connectionFailed)
            {
                if (DEBUG) debug("Connection failed while waiting for GR_CONVERT response.");
                throw new ENotConnected();
            }

            if (DEBUG) debug("Received GR_CONVERT response.");
        }
    }

    /** needs to be called only from the client sender thread */
    @Override
    protected void pauseIfMark()
    {
        // Returns at once unless convertRemote is waiting. Otherwise it clears the flag and wakes
        // that thread before stopping the calling thread.
        synchronized (this)
        {
            if (!m_waitingForConvertResponse)
            {
                return;
            }

            m_waitingForConvertResponse = false;
            notifyAll();

        }

        // Reached only when a convert request was pending, so the sender thread ends only during
        // conversion.
        Thread.currentThread().stop();
    } // this will stop the client sender thread


    /* called when the connection drops */
    @Override
    protected synchronized void connDroppedIBHook()
    {
        // Marks the drop and clears the waiting flag, so convertRemote leaves its wait loop and
        // throws ENotConnected. A published ack exchanger is told of the drop as well.
        m_connectionFailed = true;
        m_waitingForConvertResponse = false;

        if (m_gax != null)
            m_gax.notifyConnDropped();

        notifyAll();
    }

    /**
     * A placeholder message handler that is installed as its own handler
     * while connecting; incoming messages are ignored.
     */
    private static class TempMessageHandler extends MessageHandler implements IMessageHandler
    {
        /**
         * Built with a null argument, then installed as its own handler through replaceHandler. An
         * EGeneralException from that call is ignored.
         */
        TempMessageHandler()
        {
            super(null);

            this.setName("RouterConnect msg handler");

            try
            {
                this.replaceHandler(this);
            }
            catch (EGeneralException e)
            {
                // should never happen
            }

        }

        /**
         * Any message delivered to this handler is discarded.
         */
        @Override
        public void handleMessage(Session s, Envelope envelope) {}
    }

}
