/*
 * Answers the requests another broker sends while turning a connection into a routing link.
 * handleMessage reads a type byte. BEGIN checks the target node and the user's rights, registers
 * the connecting broker, starts an ack exchange and replies with this broker's names, a token and,
 * for newer sessions, an FT peer URL chosen by getFtPeerReverseUrl. CHALLENGE checks that token
 * and answers with prepareResponse. prepareResponse derives a key from the node password, recovers
 * a nonce, hashes it with a known secret and encrypts the hash.
 */
package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.text.MessageFormat;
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
import progress.message.client.EGeneralException;
import progress.message.crypto.DES;
import progress.message.crypto.SHA;
import progress.message.util.DebugState;
import progress.message.util.Hex;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SecurityConfig;
import progress.message.zclient.Session;

class ConvertToRouter extends DebugObject implements IMessageHandler {

    public static final byte BEGIN   = 1;
    public static final byte DONE    = 2;
    public static final byte CHALLENGE = 3;

    /**
     * Size of the reply prepareResponse builds: 20 bytes of hash room plus DES.computePad(20).
     * Bytes past the copied hash stay zero.
     */
    static final int PADDED_HASH_LENGTH = 20 + DES.computePad(20);

    private RouterManager m_rtmgr = null;
    private AgentRegistrar m_reg = null;

    /**
     * Each construction overwrites this, so getInstance returns the latest instance, or null
     * before any.
     */
    private static ConvertToRouter s_instance = null;

    public final static String GR_CONVERT_SUBJECT    = "$SYS.GR.CONVERT"  ;

    ConvertToRouter(AgentRegistrar reg, RouterManager rtmgr){
        super(DebugState.GLOBAL_DEBUG_ON?"ConvertToRouter":null);
        m_rtmgr = rtmgr;
        m_reg = reg;
        s_instance = this;
    }

    public static ConvertToRouter getInstance() {

        return s_instance;
    }
    /**
     * Returns null when the broker is not replicated or has no FT peer acceptor holder. Otherwise
     * it tries, in order: the acceptor named in the node's routing connection config (its external
     * URL if non-blank, else its URL), the primary acceptor's external URL, the holder's default
     * routing URL, and the primary acceptor's URL.
     */
    public String getFtPeerReverseUrl(String node) {
        String backupReverseUrl = null;
        if (Config.REPLICATED) {
            Broker broker = Broker.getBroker();
            AcceptorHolder backupAccHolder = broker.getFTPeerAcceptorHolder();
            if (backupAccHolder == null) {
                return null;
            } else {
                // does the remote specify which of the backup's acceptors
                // should be used?
                RoutingConnectionInfo routeInfo = m_reg.getRoutingConfig().getRoutingConnection(node);

                if (routeInfo != null) {
                    String acceptorConfigID = routeInfo.getRoutingAcceptor();

                    if (acceptorConfigID != null  &&
                        acceptorConfigID.trim().length() > 0) {
                        if (DEBUG) {
                            debug("getFtPeerReverseUrl: checking RoutingConnectionInfo " + "for Routing Acceptor property: " + acceptorConfigID);
                        }

                        Acceptor acceptor = null;


                        // The outer loop stops once a match is found, while the inner break only
                        // leaves the current table. Names are compared exactly, including case.
                        for (Enumeration entries = backupAccHolder.getAcceptors();
                             acceptor == null && entries.hasMoreElements();
                             ) {
                            Hashtable next = (Hashtable) entries.nextElement();
                            for (Enumeration acceptors = next.elements();
                                 acceptors.hasMoreElements(); ) {
                                Acceptor nextacceptor = (Acceptor) acceptors.nextElement();
                                if (DEBUG) {
                                    debug("getFtPeerReverseUrl: checking acceptor " + nextacceptor.getAcceptorName() +
                                          " external url = " + nextacceptor.getExternalURL() +
                                          " internal url = " + nextacceptor.getURL());
                                }

                                String acceptorname = nextacceptor.getAcceptorName();

                                if (acceptorname.equals(acceptorConfigID)) {
                                    acceptor = nextacceptor;
                                    break;
                                }
                            }
                        }


                        if (acceptor != null) {
                            String externalUrl = acceptor.getExternalURL();
                            // A blank external URL counts as missing and falls back to the
                            // acceptor's URL. If that is blank too, the later fallbacks apply.
                            if (externalUrl != null &&
                                externalUrl.trim().length() > 0) {
                                backupReverseUrl = externalUrl;
                                if (DEBUG) {
                                    debug("getFtPeerReverseUrl: Using acceptor " + acceptorConfigID +
                                          "'s " + " external URL " + backupReverseUrl);
                                }
                            } else {
                                String internalUrl = acceptor.getURL();
                                if (internalUrl != null && internalUrl.trim().length() > 0) {
                                    backupReverseUrl = internalUrl;
                                    if (DEBUG) {
                                        debug("getFtPeerReverseUrl: Using acceptor " + acceptorConfigID +
                                              "'s " + " default URL " + backupReverseUrl);
                                    }
                                }
                            }
                        }
                    }
                }


                // The later fallbacks test only for null, so an empty string from one of them is
                // returned as is.
                if (backupReverseUrl == null) {
                    backupReverseUrl =
                        backupAccHolder.getPrimaryAcceptor().getExternalURL();

                    if (DEBUG) {
                        debug("getFtPeerReverseUrl: FT peer primary acceptor external URL " + backupReverseUrl);
                    }
                }

                if (backupReverseUrl == null) {
                    backupReverseUrl = backupAccHolder.getDefaultRoutingURL();
                    if (DEBUG) {
                        debug("getFtPeerReverseUrl: FT peer DRU " + backupReverseUrl);
                    }
                }

                if (backupReverseUrl == null) {
                    backupReverseUrl =
                        backupAccHolder.getPrimaryAcceptor().getURL();

                    if (DEBUG) {
                        debug("getFtPeerReverseUrl: FT peer primary acceptor URL " + backupReverseUrl);
                    }
                }
            }
        }

        return backupReverseUrl;
    }

    public void handleMessage(Session session, Envelope envelope){
        Message req = envelope.getMessage();
        Message reply = null;

        try{
            // Every request starts with a type byte; an unknown type is ignored without a reply.
            byte type = req.readByte();

            switch(type){
            case ConvertToRouter.BEGIN:

                // A BEGIN that is not a request gets no reply. Its fields are read in the order
                // node, broker, back URL, target node name, CN.
                if(envelope.isRequest()){
                    //get params

                    String node = req.readUTF();
                    String broker = req.readUTF();
                    String backUrl = req.readUTF();
                    String targetNodeName = req.readUTF();
                    String myCN = req.readUTF();

                    if (DEBUG)
                        debug("BEGIN request - NODE:" + node+", BROKER:"+broker + ", URL:"+ backUrl + ", MY_CN: " + myCN);

                    // A request aimed at another node name is refused with false and -6, the same
                    // reply the refusals below send.
                    if (!targetNodeName.equals(Config.ROUTING_NODE_NAME))
                    {
                        reply = new Message();
                        reply.writeBoolean(false);
                        reply.writeInt(-6);
                        session.reply(reply, envelope);
                        return;
                    }

                    /* get the user name from client connection */
					long rcid = 0;
					String user;
                    try {
                        // The remote broker's connection id comes from the reply subject. If
                        // parsing fails, the error is logged and no reply is sent.
                        rcid = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
						user = null;
                    }
                    catch (Exception ex) {
                        BrokerComponent.getComponentContext().logMessage(ex,
                        2);
                        return;
                    }
                    try {
                        ClientSecurityContext secctx =
                          m_reg.getClient(rcid).getConnection().
                              getSecurityContextFromId(rcid);
                        user = secctx.getUid();

                        //check user permissions for this node
                        if (Config.ENABLE_SECURITY && !m_rtmgr.checkNodePermission(user, node)) {
                            reply = new Message();
                            reply.writeBoolean(false);
                            reply.writeInt(-6);
                            session.reply(reply,envelope);
                            return;
                        } else if (!Config.ENABLE_SECURITY && !Config.ENABLE_ROUTING) {
                            String warning = MessageFormat.format(
                                prAccessor.getString("DRA_NOT_SUPPORTED2"),
                                new Object[] { Config.PRODUCT_NAME, node, broker });
                            BrokerComponent.getComponentContext().logMessage(warning,
                                                                             2);
                            reply = new Message();
                            reply.writeBoolean(false);
                            reply.writeInt(-6);
                            session.reply(reply, envelope);
                            return;
                        }


                    }  catch (EClientNotRegistered x) {
                        // A client no longer registered gets no reply.
                        return;
                    }

                    //add the remote synchronously

                    IClientContext cc = null;
                    try {
                        cc = m_reg.getClient(rcid);
                    } catch (EClientNotRegistered ex) {
                        return;
                    }
                    AgentConnection con = cc.getConnection();

                    if (con == null)
                        return;

                    // The connection is marked as a remote broker before being registered as
                    // connecting. A second attempt for the same id closes the connection.
                    con.setRemoteBroker(rcid);

                    try {
                        m_rtmgr.addConnectingBroker(rcid);
                    } catch (EAlreadyConnecting ace) {
                        con.close();
                        return;
                    }

                    String remoteFtPeerUrl = null;
                    /* read the remote's FT peer URL, if it sent one */
                    if (cc.getClientSessionVer() >= 27) {
                        if (req.readBoolean()) {
                            remoteFtPeerUrl = req.readUTF();
                        }
                        if (DEBUG) {
                            debug(node + "::" + broker + " has FT peer URL " +
                                  remoteFtPeerUrl);
                        }

                    }

                    RemoteBroker remote =
                        (RemoteBroker)m_rtmgr.getRemoteBroker(rcid);

                    // An existing RemoteBroker for this id is reused. Otherwise one is registered
                    // with the node's configured user id and password.
                    if (remote == null) {
                        remote = m_rtmgr.register(rcid, backUrl, remoteFtPeerUrl,
                                                  node, broker,
                                                  m_rtmgr.getUserIDForNode(node),
                                                  m_rtmgr.getPasswordForNode
                                                  (node));
                    }

                    if (DEBUG)
                       debug("Preparing " + remote + " to respond to ack exchange");

                    // The token goes into the reply; a later CHALLENGE compares the token it
                    // carries with remote.getToken().
                    long token = remote.brokerAckExchange(myCN);

                    if (DEBUG)
                        debug(remote.toString() + " ready for ack exchange");

                    //reply (name of this broker and node)
                    reply = new Message();
                    // A success reply holds, in order: true, node name, broker name, user id for
                    // the node and CN, and the token. Version 27 or above then adds a boolean and,
                    // when present, the FT peer URL.
                    reply.writeBoolean(true); //success
                    reply.writeUTF(Config.ROUTING_NODE_NAME);
                    reply.writeUTF(Config.BROKER_NAME);
                    reply.writeUTF(m_rtmgr.getUserIDForNode(node, myCN));
                    reply.writeLong(token);
                    if (DEBUG)
                        debug(Config.ROUTING_NODE_NAME+" "+Config.BROKER_NAME+" "+user);

                    /* send the FT peer's reverse URL to the remote broker */
                    if (cc.getClientSessionVer() >= 27) {
                        String peerURL = getFtPeerReverseUrl(node);

                        if (DEBUG) {
                            debug(remote.toString() + " setting FT Peer ReverseURL as " +
                                  peerURL);
                        }
                        if (peerURL != null) {
                            reply.writeBoolean(true);
                            reply.writeUTF(peerURL);
                        } else {
                            reply.writeBoolean(false);
                        }
                    }
                    session.reply(reply, envelope);
                }
                break;

            case ConvertToRouter.DONE:
                // DONE throws an unchecked exception that neither catch clause below handles, so
                // it reaches the caller.
                throw new RuntimeException();
            case ConvertToRouter.CHALLENGE:
                {
                    /**
                     * Challenge from the remote broker.
                     * Read the rest of the request and reply right away
					 */
                    if (DEBUG) {
						debug("preparing RESPONSE to CHALLENGE from the remote");
					}
                    Message msg = new Message();
                    try{
                        //get the remote object
                        long rcid = 0;
                        // Any failure in this block, including an unknown remote or a token
                        // mismatch, becomes a false reply, so the remote always gets an answer.
                        rcid = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
                        RemoteBroker remote = (RemoteBroker)m_rtmgr.getRemoteBroker(rcid);
                        if (remote == null) {
							throw new Exception();
						}
                        long token = req.readLong();
                        if (token != remote.getToken()) {
                            if (DEBUG) {
								debug("Challenge: token mismatch; token in msg= " +
                                      token+ "remoteBroker token= "+remote.getToken());
							}
                            throw new Exception();
                        }
                        // read and decode the challenge
                        byte[] cipher = new byte[req.readInt()];
                        int len = req.read(cipher);
                        if (DEBUG) {
							debug("the length of encrypted challenge = "+len );
						}
                        //prepare the response
                        byte[] resp = prepareResponse(cipher, m_rtmgr.getPasswordForNode(remote.getNodeName()));
                        // A null or empty response, such as from a failed first DES pass, is
                        // answered with false.
                        if(resp == null || resp.length == 0) {
                            msg.writeBoolean(false);
                        }
                        else {
                            msg.writeBoolean(true);
                            msg.writeInt(resp.length);
                            msg.write(resp);
                        }
                    }
                    catch (Exception ex){
                        msg.writeBoolean(false);
                    }
                    session.reply(msg,envelope);
                    if (DEBUG) {
						debug("Responded to the challenge");
					}
                }
                break;

            default:
                break;
            }

        }
        catch(EGeneralException ex){
            // Read or reply errors are logged unless the broker is shutting down; nothing is sent
            // back.
            if(!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(ex, 2);
        }
        catch(IOException ex){
            if(!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(ex, 2);
        }
    }

    private byte[] prepareResponse(byte [] challenge, String pwd)
    {
        if (DEBUG) {
			debug("encrypting the response using the node password");
		}

        byte[] passiveNonce = new byte [16];
        // The DES key is 8 bytes of the password's test pattern, starting at index 6.
        byte[] pwdKey = new byte [8];
        byte[] pattern = new ProgressPasswordUser("", pwd).getTestPattern();
        System.arraycopy(pattern,6,
                         pwdKey,0,8);
        try {
            DES des = new DES();
            // This pass covers exactly the first 16 challenge bytes. If it throws
            // IndexOutOfBoundsException the method returns null, which the caller answers with
            // false.
            des.init(2, pwdKey);
            des.doFinal(challenge,0,16,passiveNonce,0);
        } catch (IndexOutOfBoundsException e){
            return null;
        }
        if (DEBUG) {
			debug("decrypted nonce is " + Hex.toString(passiveNonce));
		}

        /*
          Create the response by calculating SHA(nonce + secret)
		*/
        byte [] response = new byte[PADDED_HASH_LENGTH];
        SHA sha = new SHA();
        // The nonce is added before SecurityConfig.KNOWN_SECRET, so the order of the two add calls
        // shapes the hash.
        sha.add(passiveNonce);
        sha.add(SecurityConfig.KNOWN_SECRET);
        byte [] hash = sha.digest();
        System.arraycopy(hash,0,response,0,hash.length);
        if (DEBUG) {
			debug("SHA hash of the response is " + Hex.toString(response));
		}

        /*
          Encrypt the response using the password of the remote broker
		*/
        byte [] payload = new byte[response.length];
        DES des = new DES ();
        des.init(1, pwdKey);
        // The second pass uses the same key over the whole padded buffer, so the payload is always
        // PADDED_HASH_LENGTH bytes.
        des.doFinal(response,0,response.length,payload,0);

        if (DEBUG) {
			debug("done preparing the reponse, length = "+ payload.length);
		}
        return payload;
    }
}
