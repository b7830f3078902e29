/*
 * Holds only an empty package-private class with no members.
 */
package com.bradetec.mtstorage.replication.ftchannel.blackbird;

    class PassiveChannelClosure {
    }
