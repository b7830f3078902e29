/*
 * Notified of state changes with a restart flag, of a coming shutdown, and of comment texts.
 */
package com.bradetec.mtstorage.replication;

public interface IStateListener {

	void newState(StateManager.State nstate, boolean isRestart);
	
	void preShutdown();
	
	void stateComment(String msg);
}
