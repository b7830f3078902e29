/*
 * Declares what a replication communication channel must do: open with control messages and a
 * context, register status listeners, send state and replication messages (with or without a byte
 * range), give a state reporter, and close.
 */
package com.bradetec.mtstorage.replication;

import java.io.IOException;
import java.util.HashMap;

abstract class AbstractCommunicationManager
{
	abstract void open(HashMap[] controlMessage, HashMap context)
		throws IOException;

	abstract void addListener(ICommunicationStatusHandler listener);

	abstract void sendStateMessage(HashMap message)
		throws IOException;

	abstract void sendReplicationMessage(HashMap controlMessage)
		throws IOException;
	abstract void sendReplicationMessage(HashMap controlMessage, byte[] data, int offset, int length)
		throws IOException;

	abstract IStateListener getStateReporter();

	// this method must not throw exceptions.
	abstract void close();
}
