/*
 * Abstract connection to the replication peer, which the communication manager opens, sends
 * through and closes; each subclass sets up its channels and reports the result to the
 * ConnectionHandler it is given. The class's static block sets a default logging property before
 * any connection is built, and a shared helper turns the raw side-prefixed configs into
 * per-channel host and port maps.
 */
package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.replication.ftchannel.ChannelConstants;
import com.bradetec.mtstorage.replication.ftchannel.IChannelListener;

import java.io.IOException;
import java.util.HashMap;

/**
 * Connection to the replication peer.
 */
abstract class PeerConnection implements ChannelConstants {
	
	static {
		// Only when neither property is set does bb.logger.device get the value "null"; explicit
		// settings are left alone.
		if (System.getProperty("bb.io.trace") == null &&
				System.getProperty("bb.logger.device") == null) {
			System.setProperty("bb.logger.device","null");
		}
	}
	
	abstract void open(HashMap[] connsConfigs, HashMap commParams, IChannelListener channelListener, 
			BlackbirdCommunicationManager.ConnectionHandler connectionHandler, boolean synchRetry) throws InterruptedException;
	abstract void send(byte[] buffer, int offset, int length) throws IOException;
	abstract void close(boolean doLingerWait); 
	abstract boolean isConnected();
	abstract void doNotReportFailure();
	
	/**
	 * Builds one map per config: HOST and PORT come from the target side's prefixed keys and
	 * MY_HOST from this side's address key; a missing address becomes localhost, but a missing
	 * port stays null. For example, filterForPrimary=false with meIsPrimary=true reads
	 * BACKUP_ADDR, BACKUP_PORT and PRIMARY_ADDR.
	 */
	static HashMap[] filterConnectionParameters(HashMap[] connsConfigs, boolean filterForPrimary, boolean meIsPrimary) {
		HashMap[] retVal = new HashMap[connsConfigs.length];
		for (int i=0; i<connsConfigs.length; i++) {
			HashMap hMap = new HashMap();
			
			String toPrefix = (filterForPrimary ? "PRIMARY_" : "BACKUP_");
			String thisPrefix = (meIsPrimary ? "PRIMARY_" : "BACKUP_");
			
			String host = (String) connsConfigs[i].get(toPrefix + "ADDR");
			String thisHost = (String) connsConfigs[i].get(thisPrefix + "ADDR");
			host = (host == null ? "localhost" : host);
			thisHost = (thisHost == null ? "localhost" : thisHost);
			
			hMap.put("HOST", host);
			hMap.put("MY_HOST", thisHost);
			hMap.put("PROTOCOL", connsConfigs[i].get("PROTOCOL"));
			hMap.put("WEIGHT", connsConfigs[i].get("WEIGHT"));
			
			hMap.put("PORT",     connsConfigs[i].get(toPrefix + "PORT"));
			
			retVal[i] = hMap;
		}
		return retVal;
	}

}
