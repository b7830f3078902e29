/*
 * Receives a decoded message map, either alone or with a payload slice given as array, offset and
 * length.
 */
package com.bradetec.mtstorage.replication;

import java.util.HashMap;

public interface IMessageHandler {

    void handleMessage(HashMap paramsHashmap, byte abyte0[], int i, int j);

    void handleMessage(HashMap hashmap);
}
