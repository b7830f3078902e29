package progress.message.broker.interceptor;

import com.bradetec.interceptor.AgentMessageContext;
import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.advisors.JMSAdvisor;
import com.bradetec.mq.components.BrokerComponent;

import java.util.Properties;

import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;

/**
 * The broker's joint points into the interceptors. The interceptor class the configuration names
 * (Config.LG_SERVER_INTERCEPTOR_CLASS, the Actional one) is made by name and registered with the
 * JMS advisor; a message received from a client (point-to-point or publish/subscribe) is handed to
 * the advisor, whose Actional interceptor starts a server interaction linked to the sender's one
 * through the LG_Header property and marks the message instrumented, so its receivers can resume
 * the interaction on delivery. The dynamic broker attributes (the names the broker configuration
 * uses) are passed on to the interceptor settings.
 */
public final class InterceptorManager
{
    /**
     * Set only at the end of initAgentAdvisors and read under the class lock.
     */
    private static boolean s_advisorsInitialized = false;

    private InterceptorManager()
    {
    }

    /**
     * Loads the interceptor settings from the broker's identity and registers the configured
     * interceptor with the JMS advisor, once, before the first interaction. Only the first call
     * does anything; an interceptor class that cannot be made is logged and left out.
     */
    public static synchronized void initAgentAdvisors()
    {
        // Later calls return here, so the interceptor is never added to the advisor twice.
        if (s_advisorsInitialized)
            return;
        Properties props = new Properties();
        // Null names are left out because Properties, a Hashtable, throws NullPointerException on
        // a null value.
        if (progress.message.broker.Config.BROKER_NAME != null)
            props.setProperty("BROKER_NAME_ATTR", progress.message.broker.Config.BROKER_NAME);
        if (progress.message.broker.Config.ROUTING_NODE_NAME != null)
            props.setProperty("ROUTING_NODE_NAME_ATTR", progress.message.broker.Config.ROUTING_NODE_NAME);
        com.bradetec.interceptor.impls.actional.Config.loadConfig(props);
        String className = progress.message.broker.Config.LG_SERVER_INTERCEPTOR_CLASS;
        // With no class configured, only the settings are loaded and no interceptor is registered.
        if (className != null && className.length() > 0)
        {
            try
            {
                // The class needs a no-argument constructor reachable from here and must implement
                // IInterceptor; otherwise the failure, the cast included, lands in the catch
                // below.
                IInterceptor interceptor = (IInterceptor) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
                JMSAdvisor.getInstance().addInterceptor(interceptor);
            }
            catch (Exception e)
            {
                // The broker goes on without the interceptor; the failure is only logged.
                BrokerComponent.getComponentContext().logMessage(
                    "Cannot load the interceptor " + className + ": " + e, 2);
            }
        }
        // Set even after a failed load, so a bad class name is not tried again.
        s_advisorsInitialized = true;
    }

    /**
     * Passes one dynamic attribute on. ACTIONAL_INTERCEPTOR switches instrumentation; the
     * PAYLOAD_CAPTURE modes NONE, HEADER, BODY and ALL become the interceptor's mode names.
     */
    public static void updateLGDynamicProperty(String property, Object value)
    {
        String name;
        // For example "ACTIONAL_INTERCEPTOR" becomes "ACTIONAL_INSTRUMENTATION_ATTR" and
        // "payload_capture" becomes "PAYLOAD_CAPTURE_ATTR"; a null property throws
        // NullPointerException.
        if (property.equalsIgnoreCase("ACTIONAL_INTERCEPTOR"))
            name = "ACTIONAL_INSTRUMENTATION_ATTR";
        else
            name = property.toUpperCase() + "_ATTR";
        // A value of "body" becomes "PAYLOAD_CAPTURE_ATTR_BODY"; values that are not strings pass
        // unchanged.
        if (name.equals("PAYLOAD_CAPTURE_ATTR") && value instanceof String)
            value = "PAYLOAD_CAPTURE_ATTR_" + ((String)value).toUpperCase();
        com.bradetec.interceptor.impls.actional.Config.setDynamicProperty(name, value);
    }

    public static void doActionalP2PReceiveJointPoint(IMgram m, IClientContext sender)
    {
        receiveJointPoint(m, sender, true);
    }

    public static void doActionalPubSubReceiveJointPoint(IMgram m, IClientContext sender)
    {
        receiveJointPoint(m, sender, false);
    }

    /** True when the message has passed a receive joint point of this or another broker. */
    public static boolean isMessageLGInstrumented(IMgram m)
    {
        return m.isInstrumented();
    }

    private static void receiveJointPoint(IMgram m, IClientContext sender, boolean queue)
    {
        // An instrumented message already has its server interaction, so a second one is not
        // started when it passes a joint point again.
        if (!progress.message.broker.Config.LG_ENABLE || m == null || m.isInstrumented())
            return;
        AgentMessageContext ctx = new AgentMessageContext(m);
        // Without a sender context the producer is left null.
        ctx.setMessageProducer(sender != null ? sender.getAppid() : null);
        // queue is true for point-to-point and false for publish/subscribe.
        if (queue)
            JMSAdvisor.getInstance().onQueueMessageReceived(ctx);
        else
            JMSAdvisor.getInstance().onTopicMessageReceived(ctx);
    }
}
