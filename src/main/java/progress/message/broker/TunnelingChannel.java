/*
 * Handles a request to open a tunneling channel on an existing client connection, arriving as a
 * message envelope, and tries to send exactly one reply to it. handleMessage reads the request
 * fields in a fixed order and looks up the requesting client through the AgentRegistrar. It then
 * checks the connection, socket id, subject and session limit, and asks the connection's listener
 * to create the channel while holding that listener's connect lock. Each caught failure becomes a
 * failure reply with its own error code, and the finally block sends a generic failure only when
 * no path set the replied flag. The make…Response helpers build the reply bodies, which start with
 * a boolean success marker.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EGeneralException;
import progress.message.client.ESessionLimitExceeded;
import progress.message.client.ESocketIdMismatch;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EUserAlreadyConnectedPendingReconnect;
import progress.message.util.DebugState;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IErrorCodes;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

public final class TunnelingChannel extends DebugObject implements IMessageHandler, IErrorCodes
{
	/**
	 * Registrar used to find the requesting client's context by id and, in the collision check,
	 * any client registered under the id derived from uid and appid.
	 */
	private AgentRegistrar m_reg;
	/**
	 * DEBUG1 guards the per-step traces, while DEBUG0 guards only the client id collision trace.
	 */
	private boolean DEBUG1, DEBUG0;

	TunnelingChannel(AgentRegistrar reg) {
		super(DebugState.GLOBAL_DEBUG_ON ? "TunnelingChannel" : null);
		m_reg = reg;
		// Bit 0x40 of the inherited debugFlags sets DEBUG1 and bit 0x20 sets DEBUG0, so debugFlags
		// 0x60 enables both.
		DEBUG1 = ((debugFlags & 0x40) > 0);
		DEBUG0 = ((debugFlags & 0x20) > 0);
	}

	public void handleMessage(Session session, Envelope env)
	{
		// Set just before each return in the try and catch blocks, so the finally block sends its
		// fallback reply only when control leaves another way, such as by an Error.
		boolean replied = false;

		String uid   = null;
		String appid = null;

		// The body must be read in this order: socket id, uid, appid, channel, parent id, then the
		// version-dependent shorts; reading out of order would misalign every later field.
		try {
			Message req = env.getMessage();
			// The requestor id comes from the envelope's subject, not from the message body.
			long requestor = AddrUtil.getIdFromAdmin(env.getSubject());
			long socketId = req.readLong();

			uid   = req.readUTF();
			appid = req.readUTF();
			int channel = req.readInt();
			long parentID = req.readLong();

			if (DEBUG1) {
				String requestordata = null;
				try {
					// This lookup runs only for tracing; if the client is missing, the resulting
					// exception is caught and traced here, and the real lookup below handles the
					// null case.
					IClientContext requestorcc = m_reg.getClient(requestor); 
					requestordata = requestorcc.getUid() + "/" + requestorcc.getAppid();
				} catch (Exception e) {
					debug("requestor not available error = " + e.getMessage());
				}
				debug("in handleMessage()\n requestorid = " + requestor + " requestor = " + requestordata + 
					  "\n new channel = " + channel + " new channel uid = " + uid + " new channel appid = " + appid);
			}

			IClientContext cc = m_reg.getClient(requestor);
			// A null result leaves the catch-all handler, which replies with code -33 and the
			// exception text.
			if (cc==null) {
				throw new Exception(prAccessor.getString("STR267"));
			}
			
			short flags = 0;
			short ackMode = 0;
			
			// Flags exist only from client session version 25 and ackMode only from 26; for a
			// version 25 client, flags is read but ackMode stays 0, and older clients keep both at
			// 0.
			if (cc.getClientSessionVer() >= 25) {
				flags = req.readShort();
			}
						
			if (cc.getClientSessionVer() >= 26) {
				ackMode = req.readShort();
			}
			
			AgentConnection ac = cc.getConnection();
			if (ac==null) {
				throw new Exception(prAccessor.getString("STR268"));
			} else if (ac.getSocketId() != socketId) {
				throw new ESocketIdMismatch(prAccessor.getString("STR269"));
			} else if (!uid.equals(env.getMessage().getSubject().extractSubjectLevel(2))) {
				throw new Exception(prAccessor.getString("STR270"));
			}
			// bit 0x4 marks a resumed channel, the two low bits carry the limit-exceeded flags
			boolean resumed = (flags & 4) > 0;
			// For example, flags 6 (binary 110) gives resumed true and dbLimitExc 2.
			int dbLimitExc  = flags & 3;
			if (DEBUG) { 
				debug("uid= "   + uid   +
					  " appid= " + appid +
					  " dblimitexc= "  + dbLimitExc +
					  " flags= "       + flags);
			}
			

			// The limit applies only when a positive maximum is configured, the channel is not
			// resumed and appid contains "$SESSION$"; with a maximum of 10 and 10 JMS sessions
			// open, the new channel is refused with code -41.
			if ((Config.MAX_SESSIONS_PER_CONNECTION > 0)
			&& (!resumed)
			&& (ac.getJMSSessionCount() >= Config.MAX_SESSIONS_PER_CONNECTION)
			&& (appid.indexOf("$SESSION$") != -1))
			{
				throw new ESessionLimitExceeded(prAccessor.getString("MAX_SESSION_LIMIT_ERROR") + Config.MAX_SESSIONS_PER_CONNECTION);
			}

			ClientSecurityContext csc;

			// Channel creation is serialized with other code holding this same lock object, and
			// any exception from newChannelConnection reaches the catch blocks below.
			Object criticalConnectRegionLock = ac.getAgentListener().getCriticalConnectRegionLock();

			synchronized (criticalConnectRegionLock)
			{
				csc = ac.getAgentListener().newChannelConnection(channel, uid, appid, parentID, resumed, ackMode, dbLimitExc);
			}

			if (DEBUG1) {
				debug("handleMessage() successful \n new channel = " + channel + " new channel uid = " + uid + " new channel appid = " + appid);
			}

			// A failed success reply is only logged, and an IOException goes unlogged during
			// broker shutdown; replied is still set so that no failure reply follows a success
			// attempt.
			try {
				session.reply(makeSuccessResponse(csc),env);
			} catch (java.io.IOException e) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(e, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, 2);
			}

			replied = true;
			return;


		} catch (EUserAlreadyConnected e) {
			try {
				debug("handleMessage() received " + e + " for " + uid + "/" + appid);

				// The pending-reconnect subclass maps to -40 and every other EUserAlreadyConnected
				// maps to -17.
				int errCode = e instanceof EUserAlreadyConnectedPendingReconnect ? -40 : -17;

				boolean collision = false;
    			// check whether the client id collides with a different registered client
    			try {
    				// A collision means the client registered under the id computed from uid and
    				// appid has another uid, or an appid not starting with this appid; any
    				// exception here, including a failed lookup, leaves collision false.
    				long ccid = SessionConfig.stringToClientId(uid, appid);
    				IClientContext conflictcc = m_reg.getClient(ccid);
    				if (!conflictcc.getUid().equals(uid) ||
    					!conflictcc.getAppid().startsWith(appid)) {
    					if (DEBUG0) {
    						debug("handleMessage() clientid collision detected with\n" + 
    							  conflictcc.getUid() + "/" + 
    							  conflictcc.getAppid() + "/" +
    							  conflictcc.getId() + "\nand this client " +
    							  uid + "/" + appid + "/" + ccid);
    					}
    					collision = true;
    				}
    			} catch (Exception e2) {
    			}

				if (collision)  {
					// The collision reply carries the same leading fields as a plain failure, with
					// extra trailing fields added.
					session.reply(makeClientIDCollisionFailureResponse(errCode, e.toString(), collision),env);
				} else {
					session.reply(makeFailureResponse(errCode, e.toString()),env);
				}
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(ioe, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, 2);
			}

			replied = true;
			return;
		} catch (EIPAddressLimitExceeded e) {
			if (DEBUG1) {
				debug("handleMessage() received EIPAddressLimitExceeded: " + e.toString());
			}
			try {
				// IP address limit failures use code -35.
				session.reply(makeFailureResponse(-35,e.toString()),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(ioe, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, 2);
			}

			replied = true;
			return;
		} catch (EConnectionLimitExceeded e) {
			if (DEBUG1) {
				debug("handleMessage() received EConnectionLimitExceeded: " + e.toString());
			}
			try {
				// Connection limit failures use code -18.
				session.reply(makeFailureResponse(-18,e.toString()),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(e, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, 2);
			}

			replied = true;
			return;
		} catch (ESessionLimitExceeded e) {
			if (DEBUG1) {
				debug("handleMessage() received ESessionLimitExceeded: " + e.toString());
			}
			try {
				// Uses getMessage rather than toString, so the reply text omits the exception
				// class name.
				session.reply(makeFailureResponse(-41,e.getMessage()),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(e, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, 2);
			}
			replied = true;
			return;
		} catch (EClientNotRegistered e) {
			if (DEBUG1) {
				debug("handleMessage() received EClientNotRegistered: " + e.toString());
			}
			try {
				// This catch and the next two reply with code -33 and fixed text instead of the
				// exception text.
				session.reply(makeFailureResponse(-33, "Client not registered."),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(ioe, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(e, 2);
			}
			replied = true;
			return;
		} catch (InterruptedException e) {
			if (DEBUG1) {
				debug("handleMessage() received InterruptedException: " + e.toString());
			}
			try {
				session.reply(makeFailureResponse(-33, "Interrupted."),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(e, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(e, 2);
			}
			replied = true;
			return;
		} catch (EInvalidAdminAddress e) {
			if (DEBUG1) {
				debug("handleMessage() received EInvalidAdminAddress: " + e.toString());
			}
			try {
				session.reply(makeFailureResponse(-33, "Invalid admin address."),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(ioe, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, 2);
			}
			replied = true;
			return;

		} catch (ESocketIdMismatch e) {
			if (DEBUG1) {
				debug("handleMessage() received ESocketIdMismatch: " + e.toString());
			}
			try {
				session.reply(makeFailureResponse(-38,e.toString()),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(ioe, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, 2);
			}
			replied = true;
			return;
		} catch (EConnectFailure e) {
			if (DEBUG1) {
				debug("handleMessage() received EConnectFailure: " + e.toString());
			}
			try {
				// Connect failures use code -23.
				session.reply(makeFailureResponse(-23, e.toString()),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(ioe, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, 2);
			}
			replied = true;
			return;
		} catch (EGeneralException e) {
			// Unlike most specific cases, this one is logged whether or not debugging is on, then
			// answered with code -33.
			BrokerComponent.getComponentContext().logMessage(e, 2);
			try {
				session.reply(makeFailureResponse(-33, e.toString()),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(ioe, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, 2);
			}
			replied = true;
			return;
		} catch (IOException e) { 
			if (DEBUG1) {
				debug("handleMessage() received IOException: " + e.toString());
			}
			try {
				// Any IOException reaching here, such as one from reading request fields, gets
				// code -33 with fixed text.
				session.reply(makeFailureResponse(-33, "IOException."),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(e, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(e, 2);
			}
			replied = true;
			return;
		} catch (Exception e) {
			// The catch-all handles the generic exceptions thrown by the lookup and validation
			// checks above and replies with code -33 and the exception's toString.
			BrokerComponent.getComponentContext().logMessage(e, 2);
			try {
				session.reply(makeFailureResponse(-33, e.toString()),env);
			} catch (java.io.IOException ioe) {
				if (!Broker.isInShutdown())
					BrokerComponent.getComponentContext().logMessage(e, 2);
			} catch (Exception ex) {
				BrokerComponent.getComponentContext().logMessage(ex, 2);
			}
			replied = true;
			return;
		} finally {
			// Runs only when no path set replied, so the requester still gets a failure with code
			// -33.
			if (!replied) {
				try {
					session.reply(makeFailureResponse(-33, "Unknown failure."),env);
				} catch (java.io.IOException e) {
					if (!Broker.isInShutdown())
						BrokerComponent.getComponentContext().logMessage(e, 2);
				} catch (Exception ex) {
					BrokerComponent.getComponentContext().logMessage(ex, 2);
				}
			}
		}
	}

	/**
	 * The body is true followed by the serialized security context, written with (short) -1 as the
	 * second argument; if serialization throws, the error is logged and the partly written message
	 * is still returned.
	 */
	private Message makeSuccessResponse(ClientSecurityContext csc) {
		Message m = new Message();
		m.writeBoolean(true);
		try {
			csc.writeToStream(m, (short) -1);
		} catch (java.io.IOException e) {
			BrokerComponent.getComponentContext().logMessage(e, 2);
		}
		return m;
	}

	/**
	 * The body is false, the int error code, then UTF text, and null or empty text is replaced by
	 * a default sentence; an IOException from writeUTF is ignored and the message is returned as
	 * written so far.
	 */
	private Message makeFailureResponse(int errcode, String text) {
		Message m = new Message();
		m.writeBoolean(false);
		m.writeInt(errcode);
		try {
			if (text==null || text.length()==0)
				m.writeUTF("Unable to create connection tunneling channel");
			else
				m.writeUTF(text);
		} catch (java.io.IOException e) {
		}
		return m;
	}

	/**
	 * Appends a byte 1 and the collision flag after the three failure fields.
	 */
	private Message makeClientIDCollisionFailureResponse(int errcode, String text, boolean collision) {
		Message m = makeFailureResponse(errcode, text);
		m.writeByte(1);
		m.writeBoolean(collision);
		return m;
	}
}
