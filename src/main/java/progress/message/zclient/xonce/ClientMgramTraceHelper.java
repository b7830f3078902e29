/*
 * Supplies trace fields for mgrams on the client side, reading them from the connection, which has
 * to be a Connection because every connection-based method casts to it.
 */
package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.Connection;

/**
 * Client implementation of IMgramTraceHelper
 */
public class ClientMgramTraceHelper implements IMgramTraceHelper {
    
    public String getSocketId(BaseConnection c) {
        long sockId = -1;
        sockId = ((Connection) c).getSocketId();
        return Long.toString(sockId);
    }
    
    public String getApplicationId(BaseConnection c, IMgram m) {
        return ((Connection) c).getApplicationId();
    }
    
    public String getUserId(BaseConnection bc, IMgram m) {
        String ret = null;
        try {
            // Any exception while reading the security context makes the user id UNREGISTERED.
            ret = ((Connection) bc).getSecurityContext().getUid();
        } catch (Exception ecnr) {
            ret = "UNREGISTERED";
        }
        return ret;
    }
    
    public String getUserFromClientId(long id) {
        // The numeric id is returned as its decimal text.
        return id + "";
    }
    
    public String getLBSInfo(IMgram m) {
        return "UNSUPPORTED";
    }
}
