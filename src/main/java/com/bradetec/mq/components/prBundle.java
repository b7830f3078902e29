/*
 * Supplies the broker component's English message texts as a static table of key and
 * TranslatableString pairs. prAccessor loads this class by its full name, first through
 * ResourceBundle.getBundle and otherwise by reflection, and then asks it for text by key. If that
 * lookup throws, the caller gets the key back. Renaming or moving the class therefore cuts off
 * every message, and the reflective route needs the implicit public no-argument constructor to
 * stay available.
 */
package com.bradetec.mq.components;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Message table loaded by prAccessor under the name "com.bradetec.mq.components.prBundle".
 */
public class prBundle extends ProgressResources {

    double versionNumber = 1.0;
    Locale theLocale;

    /**
     * Returns the shared static array itself, not a copy, so any change a caller makes to a row is
     * seen by every later lookup.
     */
    public Object[][] getContents()
    {
        return contents;
    }

/**
 * Each row is a two-element array: the key that callers pass to prAccessor.getString, then its
 * TranslatableString, whose first argument is the displayed text. Texts that contain numbered
 * placeholders, from {0} up to {4}, expect the caller to supply that many values in order. A new
 * message goes in as another row of the same shape, and its key must match the caller's string
 * exactly, or the lookup will not find that row.
 */
static final Object[][] contents ={
    {"INVALID_CIPHER_SUITE_AT_INITIALIZATION_TIME_FAILURE", new TranslatableString("Initialization failure due to invalid cipher suite, trace follows.","",(double)80,"",true)},
    {"INVALID_CIPHER_SUITE_AT_INITIALIZATION_TIME_FAILURE", new TranslatableString("Initialization failure due to invalid cipher suite, trace follows.","",(double)80,"",true)},
    {"TRACE_FOLLOWS", new TranslatableString("Trace follows...","",(double)60,"",true)},
    {"INITIALIZE_BROKER_ACTION", new TranslatableString("Initialize broker {0} ({1}) started...","",(double)85,"",true)},
    {"MSG_STORE_INITIALIZATION_FAILURE", new TranslatableString("Initialization failed due to message store initialization error, trace follows.","",(double)75,"",true)},
    {"MSG_STORE_INITIALIZATION_SUCCESS", new TranslatableString("Initialization of message store successfully completed.","",(double)75,"",true)},
    {"BROKER_CONFIGURATION_REPLACED", new TranslatableString("Configuration has been replaced - the broker must be reloaded.","",(double)75,"",true)},
    {"RELOAD_BROKER_FOR_UPDATES", new TranslatableString("Configuration has been replaced - the broker must be reloaded in order for any configuration updates to take effect","",(double)120,"",true)},
    {"UNABLE_TO_OBTAIN_CLUSTER_CONFIG", new TranslatableString("Unable to dynamically obtain cluster configuration - the broker must be reloaded in order to obtain the most recent configuration information.","",(double)185,"",true)},
    {"BROKER_REMOVED_FROM_CLUSTER", new TranslatableString("Broker {0} has been removed from an Interbroker cluster - the broker must be reloaded in order to obtain the appropriate configuration information.","",(double)185,"",true)},
    {"CLUSTERED_QUEUE_NAME_CONFLICT", new TranslatableString("A clustered queue with the name {0} has been defined for the cluster {1}, of which this broker is a member.  This clustered queue will take precedence over the non-clustered queue defined for this broker.","",(double)185,"",true)},
    {"CLUSTERED_ROUTING_NODE_NAME_MISMATCH", new TranslatableString("Broker {0} has a routing node name of {1}, while Broker {2} has a routing node name of {3}, in cluster {4}.  All brokers in a cluster should be configured with the same routing node name.","",(double)190,"",true)},
    {"METRICS_INITIALIZATION_FAILURE", new TranslatableString("Failed to initialize metrics", "", 65, "", true)},
    {"ERROR_MODIFYING_METRICS_FROM_CONFIG_CHANGE", new TranslatableString("Error modifying SonicMQ metrics from configuration change", "", 65, "", true) },
    
    /*
     * Error Key: DYNAMIC_CLASS_LOADING_OF_AUTHENTICATION_SPI_FAILURE
     * Text: Dynamic class loading of Authentication SPI failed.
     */
    {"DYNAMIC_CLASS_LOADING_OF_AUTHENTICATION_SPI_FAILURE", new TranslatableString("Dynamic class loading of Authentication SPI failed.", "", 75, "", true)},
    
    /**
     * Error Key:   ABORT_NO_DESCRIPTION
     * Text:        Broker abort requested: no error description.
     */
    {"ABORT_NO_DESCRIPTION", new TranslatableString("Broker abort requested: no error description.", "", 45, "", true)},
    
    /**   
     * Error Key: START_ACTIVE_MGMT
     * Text: 	    Received request to start active, broker will now activate
     */
    {"START_ACTIVE_MGMT", new TranslatableString("Received request to start active, broker will now activate", "", 60, "", true)},
    
    /*
     * Error Key: BROKER_ADDED_TO_CLUSTER
     * Text: Broker {0} has been added to an Interbroker cluster - the broker must be reloaded in order to obtain the appropriate configuration information.
     */
    {"BROKER_ADDED_TO_CLUSTER", new TranslatableString("Broker {0} has been added to an Interbroker cluster - the broker must be reloaded in order to obtain the appropriate configuration information.", "", 185, "", true)}
};
}
