/*
 * Supplies message tracing with the socket id, application id and user id of the connection a
 * message travelled on, plus client names and load balancing details. A plain Connection answers
 * directly. For an AgentConnection, the message's channel is mapped to a client id, which is
 * looked up in the agent registrar to read its app id or user id. Lookup errors yield
 * UNREGISTERED, and connections of other types yield ???.
 */
package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.Connection;
import progress.message.zclient.xonce.IMgramTraceHelper;

public class BrokerMgramTraceHelper implements IMgramTraceHelper {
  

	/**
	 * Gives -1 when the connection is neither kind; the AgentConnection check runs second, so it
	 * decides for an object that matches both.
	 */
	public String getSocketId(BaseConnection c) {
		long sockId = -1L;
		if (c instanceof Connection) { 
			sockId = ((Connection)c).getSocketId();
		}
        if (c instanceof AgentConnection) { 
        	sockId = ((AgentConnection)c).getSocketId();
        }
        return Long.toString(sockId);
	}
	 
	public String getApplicationId(BaseConnection c, IMgram m) {
		if (c instanceof Connection) { 
			return ((Connection)c).getApplicationId();
		}
        if (c instanceof AgentConnection) { 
        	return getApplicationId((AgentConnection)c, m);
        }
        return "???";
	}
	
	/**
	 * Any exception from the registrar lookup, not only a missing client, is turned into
	 * UNREGISTERED, so the lookup does not stop tracing.
	 */
	private static String getApplicationId(AgentConnection ac, IMgram m) { 
		// get homogeneous clientId of agent on which message was sent
        long clientId = ac.getClientId(m.getChannel());
        try { 
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
            if (cc == null) { 
                return "UNREGISTERED";
            }
            return cc.getAppid();
        } catch (Exception e) { 
        	return "UNREGISTERED";
        }
	}
	
	
	
	public  String getUserId(BaseConnection bc, IMgram m) {
		
        if (bc instanceof Connection) { 
            try { 
                return ((Connection)bc).getSecurityContext().getUid();
            } catch (Exception ecnr) { 
        	    return "UNREGISTERED";
            }
        }
        if (bc instanceof AgentConnection) { 
            AgentConnection ac = (AgentConnection)bc;

            // get homogeneous clientId of agent on which message was sent
            long clientId = ac.getClientId(m.getChannel());
            try { 
              IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
              if (cc == null) { 
                  return "UNREGISTERED";
              }
              return cc.getUid();
            } catch (Exception ecnr) { 
        	    return "UNREGISTERED";
            }
        }
        return "???";
    }
	
	
	/**	 
	 * Returns user and app name in format "[uid]/[appName]" for the given
     * client id.
     */
    public String getUserFromClientId(long id) {
        // An id of -1 means no parent client and gives NO_PARENT; an id the registrar reports as
        // unregistered gives UNREGISTERED- followed by the id, for example UNREGISTERED-42.
        if (id != -1L) { 
            String user = "UNREGISTERED-" + id;
            IClientContext cc = null;
            try { 
                cc = AgentRegistrar.getAgentRegistrar().
                getClient(id);

                user = cc.getUid() + "/" + cc.getAppid();
                return user;

            } catch (EClientNotRegistered ex) { 
                return user;
            }
        } else
            return "NO_PARENT";
    }

	
	public String getLBSInfo(IMgram m) {
	    // Reads the load balancing targets carried in the message and renders them with their
	    // toString.
	    LBSTrackingInfo groups =  LBSTrackingInfo.unmarshalLBTargetWrapper(m);
	    return groups.toString();
	}
}
