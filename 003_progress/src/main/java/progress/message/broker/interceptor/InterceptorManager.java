package progress.message.broker.interceptor;

import com.actional.lg.interceptor.sdk.ServerInteraction;
import com.bradetec.interceptor.impls.actional.InteractionHelper;

import java.util.Properties;

import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;

/**
 * The broker's joint points into the Actional interceptor. A message received from a client
 * (point-to-point or publish/subscribe) starts a server interaction that is linked to the
 * sender's one through the LG_Header property, and the message is marked instrumented so its
 * receivers can resume the interaction on delivery. The dynamic broker attributes (the names
 * the broker configuration uses) are passed on to the interceptor settings.
 */
public final class InterceptorManager
{
    private static boolean s_advisorsInitialized = false;

    private InterceptorManager()
    {
    }

    /**
     * Loads the interceptor settings from the broker's identity, once, before the first
     * interaction. Only the first call does anything.
     */
    public static synchronized void initAgentAdvisors()
    {
        if (s_advisorsInitialized)
            return;
        Properties props = new Properties();
        if (progress.message.broker.Config.BROKER_NAME != null)
            props.setProperty("BROKER_NAME_ATTR", progress.message.broker.Config.BROKER_NAME);
        if (progress.message.broker.Config.ROUTING_NODE_NAME != null)
            props.setProperty("ROUTING_NODE_NAME_ATTR", progress.message.broker.Config.ROUTING_NODE_NAME);
        com.bradetec.interceptor.impls.actional.Config.loadConfig(props);
        s_advisorsInitialized = true;
    }

    /**
     * Passes one dynamic attribute on. ACTIONAL_INTERCEPTOR switches instrumentation; the
     * PAYLOAD_CAPTURE modes NONE, HEADER, BODY and ALL become the interceptor's mode names.
     */
    public static void updateLGDynamicProperty(String property, Object value)
    {
        String name;
        if (property.equalsIgnoreCase("ACTIONAL_INTERCEPTOR"))
            name = "ACTIONAL_INSTRUMENTATION_ATTR";
        else
            name = property.toUpperCase() + "_ATTR";
        if (name.equals("PAYLOAD_CAPTURE_ATTR") && value instanceof String)
            value = "PAYLOAD_CAPTURE_ATTR_" + ((String)value).toUpperCase();
        com.bradetec.interceptor.impls.actional.Config.setDynamicProperty(name, value);
    }

    public static void doActionalP2PReceiveJointPoint(IMgram m, IClientContext sender)
    {
        receiveJointPoint(m, sender, "PEER_TYPE_QUEUE");
    }

    public static void doActionalPubSubReceiveJointPoint(IMgram m, IClientContext sender)
    {
        receiveJointPoint(m, sender, "PEER_TYPE_TOPIC");
    }

    /** True when the message has passed a receive joint point of this or another broker. */
    public static boolean isMessageLGInstrumented(IMgram m)
    {
        return m.isInstrumented();
    }

    private static void receiveJointPoint(IMgram m, IClientContext sender, String peerType)
    {
        if (!progress.message.broker.Config.LG_ENABLE || m == null || m.isInstrumented())
            return;
        ServerInteraction si = InteractionHelper.beginServerInteractionOnReceived(m);
        if (si == null)
            return;
        InteractionHelper.populateInteraction(si, sender != null ? sender.getAppid() : null, peerType,
                m.getSubject() != null ? m.getSubject().toString() : null,
                com.bradetec.interceptor.impls.actional.Config.NGSO_GROUP,
                com.bradetec.interceptor.impls.actional.Config.NGSO_SERVICE,
                com.bradetec.interceptor.impls.actional.Config.NGSO_OPERATION);
        InteractionHelper.addParentInteractionToMessage(si, m);
    }
}
