/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bradetec.mtstorage.replication;

class ReplicationManagerClosure {

    
}
