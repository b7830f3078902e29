package com.bradetec.interceptor.impls.actional;

import com.actional.lg.interceptor.sdk.ServerInteraction;
import com.bradetec.interceptor.pointcuts.JMSPointCut;

import progress.message.msg.IMgram;

/**
 * The broker's Actional interceptor, the class the broker's Config.LG_SERVER_INTERCEPTOR_CLASS
 * names: it is made by name and registered for the JMS pointcut. A message the broker receives
 * from a producer (the context's message is the IMgram) starts a server interaction, joined to the
 * producer's one through the message's LG_Header property; the interaction is filled in from the
 * context and the settings, and its site stub is put on the message (LG_PARENT_SITE_STUB), which
 * is then marked instrumented.
 */
public class LGJMSServerInterceptor extends JMSPointCut implements IConstants
{
    public LGJMSServerInterceptor()
    {
    }

    /**
     * Queue and topic messages differ only in the peer type recorded.
     */
    public void onQueueMessageReceived(IJMSMessageContext param)
    {
        messageReceived(param, PEER_TYPE_QUEUE);
    }

    public void onTopicMessageReceived(IJMSMessageContext param)
    {
        messageReceived(param, PEER_TYPE_TOPIC);
    }

    private void messageReceived(IJMSMessageContext param, String peerType)
    {
        // A null context, or a message that is not an IMgram, is left alone.
        if (param == null || !(param.getMessage() instanceof IMgram))
            return;
        IMgram msg = (IMgram)param.getMessage();

        // A message already instrumented by this or another broker is not instrumented again.
        if (msg.isInstrumented())
            return;

        ServerInteraction si = InteractionHelper.beginServerInteractionOnReceived(msg);
        // Without an interaction, the message is not changed here.
        if (si == null)
            return;

        InteractionHelper.populateInteraction(si, param.getMessageProducer(), peerType,
                param.getDestination(), Config.NGSO_GROUP, Config.NGSO_SERVICE,
                Config.NGSO_OPERATION);
        InteractionHelper.setPayload(si, msg, Config.LG_INCLUDE_PAYLOAD);
        InteractionHelper.traceInteraction("message received", si);
        // The stub goes on the message while the interaction is still open, so end() comes last.
        InteractionHelper.addParentInteractionToMessage(si, msg);
        si.end();
    }
}
