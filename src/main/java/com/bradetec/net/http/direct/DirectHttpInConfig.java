package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpConfigInfo;

import java.util.Hashtable;

/** Holds soft copies of properties configured by Configman. */
public class DirectHttpInConfig implements Cloneable {
    /**
     * Field defaults only hold for code that reads them before the constructor runs; the
     * constructor overwrites every field from the config except contentReplyTimeout and oneway in
     * some paths.
     */
    public String deliveryMode = "NON_PERSISTENT";
    public String destinationQueue = null;
    public String destinationTopic = null;
    public String destinationURL = null;
    public String receiveQueue = null;
    public String receiveURL = null;
    public String replyToQueue = null;
    public String replyToTopic = null;
    public int priority = 0;
    public String type = null;
    public Boolean notifyUndelivered = null;
    public Boolean preserveUndelivered = null;
    public long timeToLive = 0;
    public String user = null;
    public Boolean oneway = null;
    public int contentReplyTimeout = 0;
    public Hashtable contentMaps = null;
    public boolean basicAuthentication = false;
    public boolean certificateAuthentication= false;
    public boolean userPreconfigured = false;

    public String urlEntryName = null;
    public String soapRoles = null;
    public String wsdlLocation = null;

    public String undeliveredDestinationType = null;
    public String undeliveredDestinationName = null;



	/**
	 * Constructor.  Use a valid HttpConfigInfo element to set object.
	 * @param	config		a HttpConfigInfo element with properties of HTTP
	 *						inbound interface.
	 */
	public DirectHttpInConfig(HttpConfigInfo config) {
	    this.user = config.getStringElement("User");
        this.deliveryMode = config.getStringElement("DeliveryMode", "NON_PERSISTENT");
        this.destinationQueue = config.getStringElement("DestinationQueue");
        this.destinationTopic = config.getStringElement("DestinationTopic");
        this.destinationURL = config.getStringElement("DestinationURL");
        this.receiveQueue = config.getStringElement("ReceiveQueue");
        this.receiveURL = config.getStringElement("ReceiveURL");
        this.priority = config.getIntElement("Priority", 0);
        this.replyToQueue = config.getStringElement("ReplyToQueue");
        this.replyToTopic = config.getStringElement("ReplyToTopic");
        this.type = config.getStringElement("Type");
        this.timeToLive = config.getLongElement("TimeToLive", 0L);
        this.notifyUndelivered = config.getBooleanElement("NotifyUndelivered");
        this.preserveUndelivered = config.getBooleanElement("PreserveUndelivered");
        String requestMode = config.getStringElement("RequestMode");
        this.basicAuthentication = config.getBooleanElement("HTTP_BASIC", false);
        this.certificateAuthentication = config.getBooleanElement("SSL_CERTIFICATE", false);
        this.userPreconfigured = config.getBooleanElement("CONFIG_USER", true);
        this.urlEntryName = config.getName();

        // Undelivered destination settings are read only when PreserveUndelivered is true, so they
        // stay null otherwise even if configured.
        if (isPreserveUndelivered()) {
            this.undeliveredDestinationType = config.getStringElement("UNDELIVERED_DESTINATION_TYPE");
            this.undeliveredDestinationName = config.getStringElement("UNDELIVERED_DESTINATION_NAME");
        }

        // RequestMode is matched case-insensitively; "WS" always makes the entry request/reply
        // (oneway false) and takes ContentReplyTimeout with no default and no lower bound.
        if (requestMode != null && requestMode.equalsIgnoreCase("WS")) {
            this.soapRoles = config.getStringElement("SOAP_ROLES");
            this.wsdlLocation =  config.getStringElement("WSDL_LOCATION");
            this.contentReplyTimeout = config.getIntElement("ContentReplyTimeout");
            this.oneway = new Boolean(false);
        } else {
            // "Receive" is treated as an alias of "ContentReply", so both make oneway false; any
            // other value, including null, makes the entry oneway.
            if (requestMode != null && requestMode.equalsIgnoreCase("Receive")) {
                requestMode = "ContentReply";
            }
            if (requestMode != null && requestMode.equalsIgnoreCase("ContentReply")) {
                this.oneway = new Boolean(false);
            } else {
                this.oneway = new Boolean(true);
            }
            // This relies on oneway being set just above, because isReceive and isURLReceive both
            // return false while isOneway is true.
            if (!isReceive() && !isURLReceive()) {
                // default content reply timeout (ContentReplyTimeout) is 60s.
                // minimum for the content reply timeout is 10 (ten).
                this.contentReplyTimeout = config.getIntElement("ContentReplyTimeout", 60);
                // Clamps to at least 10, so a configured 0 or negative timeout becomes 10.
                this.contentReplyTimeout =  java.lang.Math.max(this.contentReplyTimeout, 10);
            } else {
                // receive: default content reply timeout is 3 seconds
                this.contentReplyTimeout = config.getIntElement("ContentReplyTimeout", 3);
                // with a lower limit of 1 second
                this.contentReplyTimeout= java.lang.Math.max(this.contentReplyTimeout, 1);
            }
        }
        this.contentMaps = config.getContentMappings();
	}

	/**
	 * Is inbound URL interface set up for one-way behavior?
	 * @return	TRUE if URL inbound is in Oneway mode, FALSE otherwise.
	 */
	public boolean isOneway() {
	    // A null oneway counts as oneway, which keeps isReceive and isURLReceive false for an
	    // object whose oneway was never set.
	    if ( oneway == null) {
	        return true;
	    }
		return oneway.booleanValue();
	}

    /**
    * Is URL inbound set to receive from a configured receive URL?
    * @return   TRUE if not oneway and a receive URL is set, FALSE otherwise.
    */
    public boolean isURLReceive() {
        if (!isOneway() && receiveURL != null) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Is URL inbound set to receive from a configured receive queue?
	 * @return	TRUE if not oneway and a receive queue is set, FALSE otherwise.
	 */
	public boolean isReceive() {
		if (!isOneway() && receiveQueue != null) {
		    return true;
		} else {
		    return false;
		}
	}

	/**
	 * Get the contentMappings Hashtable for this inbound config.
	 * The hashtable stores the configured mappings of message types to
	 * MIME types:
	 * @return	the content mappings.
	 */
	public Hashtable getContentMappings() {
		return contentMaps;
	}

	/**
	 * Make shallow copy of this object.
	 * @return a shallow copy of this object, or null if cloning fails.
	 */
	public DirectHttpInConfig clonedCopy() {
		// Shallow clone: contentMaps and the Boolean fields are shared with the original, so
		// changing the Hashtable through the copy changes it for both.
		DirectHttpInConfig copy = null;
		try {
			copy = (DirectHttpInConfig)clone();
		} catch (Exception exc) {
			copy = null;
		}
		return copy;
	}

    /**
    * Get value for PreserveUndelivered.
    * @return    PreserveUndelivered setting, false if not set.
    */
    public boolean isPreserveUndelivered() {
        if (this.preserveUndelivered == null) {
            return false;
        } else {
            return this.preserveUndelivered.booleanValue();
        }
    }
}
