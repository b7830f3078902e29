/*
 * Storage operations that replication needs from the database on each side: log data between
 * transaction IDs, deep-sync start and data, applying received log or page blocks, recovery
 * control, persistent replication flags stored as shorts under a string key, and checks on
 * database existence and creation time.
 */
package com.bradetec.mtstorage.replication;

import java.io.IOException;
import java.util.HashMap;

public interface IReplicatedStorage {
	
	void setActiveReplicationContext(ActiveStorageManager activeStorageManager,
			long requestTrackerStartId);
	
	long getIDAfterLastTransEnd() throws IOException;

	/**
	 * Returns an indicator describing log data for the range given by two transaction begin IDs;
	 * the wait it may perform can be interrupted.
	 */
	ReplicationManager.ReplicationDataIndicator getLogDataForReplication(long transaction_1_beginID, long transaction_2_beginID)
				throws IOException, InterruptedException;

	ReplicationManager.ReplicationDataIndicator startDeepSync() throws IOException;
	
	void stopWaitingForData();
	
	ReplicationManager.ReplicationDataIndicator getDeepSyncData(ReplicationManager.DeepSyncRequest deepSyncRequest)
			throws IOException, InterruptedException;
	
	void stopRecoveryCloseImmediately() throws IOException;

	boolean transactionEndedDuringRecovery() throws IOException;

	boolean requiresDeepSync() throws IOException;

	long getLogEndID() throws IOException;

	/**
	 * Applies the block described by the indicator, reading length bytes of data from offset.
	 */
	void applyLogOrPage(ReplicationManager.ReplicationDataIndicator indicator, byte[] data, int offset, int length) throws IOException;

	void close() throws IOException;

	short getPersistentReplicationState(String prefsString) throws IOException;

	void setPersistentReplicationState(String prefsString, short val) throws IOException;

	void checkWhetherMiddleOfBackup(String dbName) throws IOException;

	long getCreationTimestamp(String filePath, HashMap openParameters) throws IOException;
	
	boolean dbExists(String dbName);
}
