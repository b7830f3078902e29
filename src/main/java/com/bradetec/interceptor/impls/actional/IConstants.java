package com.bradetec.interceptor.impls.actional;

/**
 * Names shared by the Actional interceptor classes: the setting and context property names, the
 * payload capture modes, the peer types and the message properties that carry the correlation
 * data between brokers and clients.
 */
public interface IConstants
{
    /* settings (Config.loadConfig, setDynamicProperty) and context properties */
    public static final String NGSO_GROUP_ATTR = "NGSO_GROUP_ATTR";
    /**
     * Each value is its constant's own name. Settings and context properties are looked up by
     * these strings, so a changed value no longer finds an existing setting.
     */
    public static final String NGSO_SERVICE_ATTR = "NGSO_SERVICE_ATTR";
    public static final String NGSO_OPERATION_ATTR = "NGSO_OPERATION_ATTR";
    public static final String BROKER_NAME_ATTR = "BROKER_NAME_ATTR";
    public static final String ROUTING_NODE_NAME_ATTR = "ROUTING_NODE_NAME_ATTR";
    public static final String ENDPOINT_URL_ATTR = "ENDPOINT_URL_ATTR";
    public static final String MESSAGE_PRODUCER_ATTR = "MESSAGE_PRODUCER_ATTR";
    public static final String MESSAGE_CONSUMER_ATTR = "MESSAGE_CONSUMER_ATTR";
    public static final String ACTIONAL_INSTRUMENTATION_ATTR = "ACTIONAL_INSTRUMENTATION_ATTR";
    public static final String INTERCEPTOR_DEBUG_ATTR = "INTERCEPTOR_DEBUG_ATTR";
    public static final String EVENTS_LOG_FILE_ATTR = "EVENTS_LOG_FILE_ATTR";

    /* payload capture modes */
    public static final String PAYLOAD_CAPTURE_ATTR = "PAYLOAD_CAPTURE_ATTR";
    /**
     * PAYLOAD_CAPTURE_ATTR takes one of these four values.
     */
    public static final String PAYLOAD_CAPTURE_ATTR_NONE = "PAYLOAD_CAPTURE_ATTR_NONE";
    public static final String PAYLOAD_CAPTURE_ATTR_HEADER = "PAYLOAD_CAPTURE_ATTR_HEADER";
    public static final String PAYLOAD_CAPTURE_ATTR_BODY = "PAYLOAD_CAPTURE_ATTR_BODY";
    public static final String PAYLOAD_CAPTURE_ATTR_ALL = "PAYLOAD_CAPTURE_ATTR_ALL";

    /* peer types */
    public static final String PEER_TYPE_QUEUE = "PEER_TYPE_QUEUE";
    /**
     * The peer type that LGJMSServerInterceptor records for a queue (above) or a topic message.
     */
    public static final String PEER_TYPE_TOPIC = "PEER_TYPE_TOPIC";

    /* message properties */
    public static final String LG_HEADER = "LG_Header";
    /**
     * LG_Header carries the producer's interaction to the broker. The broker interceptor sets
     * LG_PARENT_SITE_STUB to its server interaction's site stub.
     */
    public static final String LG_PARENT_SITE_STUB = "LG_PARENT_SITE_STUB";
    /**
     * These names are read from messages by other parties, so they must keep their exact spelling.
     */
    public static final String LG_HEADER_PRODUCER_PEER_ADDRESS = "LG_Header_Producer_PeerAddress";
}
