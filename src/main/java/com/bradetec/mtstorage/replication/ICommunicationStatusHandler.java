/*
 * Callbacks through which the communication manager reports connection state, permanent failures
 * and event texts, with hilite marking failure events.
 */
package com.bradetec.mtstorage.replication;

public interface ICommunicationStatusHandler {

    void permanentCommFailure(Exception exception);
    
    void connected(boolean connected);
    
    void reportException(String s, Exception exception);
    
    void reportEvent(String s, boolean hilite);
}
