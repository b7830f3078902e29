/*
 * Connects broker messages to SDK interactions. On receipt, beginServerInteractionOnReceived
 * starts a server interaction, seeded from any correlation header in the message properties,
 * unless the message is for a remote node that is an HTTP node or has a URL subject.
 * addParentInteractionToMessage splits that interaction into a site stub kept in the message, and
 * resumeServerInteractionOnDelivery rebuilds a server interaction from the stub at delivery.
 * writeLGHeaderToMessage does the reverse for a client interaction, replacing the stub with a
 * fresh header. populateInteraction, setPayload and traceInteraction fill in naming, peer, header
 * and body data and write debug lines through Config.
 */
package com.bradetec.interceptor.impls.actional;

import com.actional.lg.interceptor.sdk.ClientInteraction;
import com.actional.lg.interceptor.sdk.Interaction;
import com.actional.lg.interceptor.sdk.MsgFieldTransportEvaluator;
import com.actional.lg.interceptor.sdk.ServerInteraction;
import com.actional.lg.interceptor.sdk.SiteStub;
import com.actional.lg.interceptor.sdk.helpers.InterHelpBase;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import progress.message.broker.MgramURLHelper;
import progress.message.msg.IMgram;
import progress.message.util.DraDestUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Message;

public class InteractionHelper
{
    /**
     * Set the appropriate interaction payload.
     *
     * @param interaction the current interaction.
     * @param msg the current message.
     * @param payloadType the payload to collect.
     */
    public static void setPayload(Interaction interaction, IMgram msg,
                                  String payloadType)
    {
        // By default there is no payload.
        int type = 0;

        // Decode the payload type.
        if (payloadType != null)
        {
            // Matching ignores case; a null or any other value leaves type 0, no payload. The
            // codes are 1 header, 2 body and 3 both.
            if (payloadType.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_HEADER"))
                type = 1;
            else if (payloadType.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_BODY"))
                type = 2;
            else if (payloadType.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_ALL"))
                type = 3;
        }

        /*
         * Transport headers are only written for the header or all payloads.
         */
        if (type == 1 || type == 3)
        {
            // Headers are added before the include check below, so an interaction that excludes
            // the message still gets its transport headers.
            writeTransportHeaders(msg, interaction);
        }

        // If the payload is the body consider if the message is excluded.
        if (type == 2)
        {
            // Example: BODY with getIncludeMsg false drops to 0, so nothing is captured.
            if (!interaction.getIncludeMsg())
                type = 0;
        }

        // If the payload is the header & body consider if the message is excluded.
        else if (type == 3)
        {
            // Example: ALL with getIncludeMsg false drops to 1, so the headers already written
            // stay but no body is read.
            if (!interaction.getIncludeMsg())
                type = 1;
        }

        // If the body is still to be captured.
        if (type == 2 || type == 3)
        {
            InteractionHelper.traceInteraction("payload is needed", interaction);

            // Ensure there is a body.
            if (msg != null && msg.hasBody())
            {
                // Extract the body.
                switch (msg.getSidebandDataReadOnly().getBodyType())
                {
                    // Message data...
                    case 6:
                    // Only body types 6 and 7 are read: the string from readUTF on a Message built
                    // from the raw body is stored as UTF-8 bytes; other body types give no
                    // payload.
                    case 7:
                        Message zm = new Message(msg.getRawBody());
                        try
                        {
                            interaction.setPayload(zm.readUTF().getBytes("UTF-8"));
                        }
                        catch (Exception ex)
                        {
                            // A failed read is only logged; the interaction keeps no payload and
                            // its size is still set below.
                            Config.logMessage("Unable to capture the payload: " +
                                    ex.getMessage());
                        }
                        break;

                    // Currently all other types are ignored.
                    default:
                        break;
                }
            }
        }

        // Set the size.
        interaction.setSize(msg.networkLength());
    }

    /**
     * Implementation translates message fields and properties to transport headers
     * named after the JMS header fields.
     * @param msg - message to walk on
     * @param inter - interaction to set headers to.
     */
    private static void writeTransportHeaders(IMgram msg, Interaction inter)
    {
        // Nothing is added when the interaction or message is null or the message carries no
        // sideband data.
        if (inter == null )
        {
            return;
        }

        if (msg == null)
        {
            return;
        }

        if(!msg.hasSidebandData())
            return;

        // Application properties
        ISidebandData sideband = msg.getSidebandDataReadOnly();
        // Every property becomes a header named in lowercase, except LG_Header and
        // LG_PARENT_SITE_STUB, which this class writes for correlation, and
        // LG_Header_Producer_PeerAddress.
        Hashtable sidebandProperties = sideband.getProperties();

        // Transport headers to put to interaction.
        HashMap transportHeaders = new HashMap();

        // Walk through all properties and add them to header.
        Enumeration iter = sidebandProperties.keys();
        while(iter.hasMoreElements())
        {
            String header = (String)iter.nextElement();
            if("LG_Header".equals(header) ||
                    "LG_PARENT_SITE_STUB".equals(header) ||
                    "LG_Header_Producer_PeerAddress".equals(header))
                continue;

            String val = null;
            Object property = sidebandProperties.get(header);
            // Strings are used as they are, Booleans and Numbers through toString, and any other
            // type as the text <unknown>.
            if(property instanceof String)
            {
                val = (String)property;
            }
            else
                if(property instanceof Boolean)
                {
                    val = ((Boolean)property).toString();
                }
                else
                    if(property instanceof Number)
                    {
                        val = ((Number)property).toString();
                    }
                    else
                        val = "<unknown>";

            // Lowercasing means two keys that differ only in case end as one entry, the later one
            // in enumeration order winning.
            transportHeaders.put(header.toLowerCase(), val);
        }

        // JMSDeliveryMode is derived from the persistence, discardable and replication flags.
        int mode = progress.message.jimpl.Message.getJMSDeliveryMode(msg.isJMSPersistent(), msg.isDiscardable(), msg.isNonPersistentReplicated());
        // The fixed JMS fields are put after the properties, so they replace any property with the
        // same lowercase name, such as jmspriority.
        transportHeaders.put("jmsdeliverymode", Integer.toString(mode));
        // The redelivered flag is reported from isSuccessor.
        transportHeaders.put("jmsredelivered", Boolean.toString(msg.isSuccessor()));
        transportHeaders.put("jmsexpiration", Long.toString(msg.getTTE()));
        transportHeaders.put("jmstimestamp", Long.toString(sideband.getTimestamp()));
        transportHeaders.put("jmspriority", Integer.toString(msg.getPriority()));
        transportHeaders.put("jmsdestination", msg.getSubject().getJMSName());
        String val = null;
        val = sideband.getReplyTo();
        // Reply-to, message id, correlation id and type are added only when present.
        if(val != null)
            transportHeaders.put("jmsreplyto", val);
        val = Envelope.getMessageID(msg);
        if(val != null)
            transportHeaders.put("jmsmessageid", val);
        val = sideband.getCorrelationID();
        if(val != null)
            transportHeaders.put("jmscorrelationid", val);
        val = sideband.getType();
        if(val != null)
            transportHeaders.put("jmstype", sideband.getType());

        if(!transportHeaders.isEmpty())
        {
            // The whole map goes to the interaction as one message-field evaluator rather than
            // through separate setMsgField calls.
            MsgFieldTransportEvaluator transportEval = new MsgFieldTransportEvaluator(transportHeaders);
            inter._addMsgFieldEvaluator(transportEval);
        }
    }

    /**
     * Check if the message should be skipped.
     * Messages for a remote HTTP node or a URL destination are not instrumented.
     *
     * @param msg the current message.
     * @return True if we should skip this message.
     */
    private static boolean skip(IMgram msg)
    {
        // Only a message for a remote routing node can be skipped, and only when that node is a
        // valid remote HTTP node or the subject is a URL; a local message is never skipped.
        boolean skip = false;
        String remoteNode = null;

        if (msg.forRemoteNode(Config.BROKER_ROUTING_NODE_NAME))
            remoteNode = msg.getRouting();

        if (remoteNode != null)
            skip = MgramURLHelper.isValidRemoteHttpNode(remoteNode) ||
                    DraDestUtil.isSubjectURL(msg.getSubject());

        return skip;
    }

    /**
     * Returns null for a skipped message, so callers must check before use. A header that cannot
     * be read is logged and the interaction is still returned, without the correlation from that
     * header.
     */
    public static ServerInteraction beginServerInteractionOnReceived(IMgram msg)
    {
        // Skip this message?
        if (skip(msg))
            return null;

        ServerInteraction si = ServerInteraction.begin();
        try
        {
            // A message without sideband data has no header, so the interaction starts with no
            // parent.
            String lgHeader = !msg.hasSidebandData() ? null : (String)msg.getSidebandDataReadOnly().
                    getProperty("LG_Header");
            if (lgHeader != null)
                InterHelpBase.readHeader(lgHeader, si);
        } catch (Exception e)
        {
            Config.logMessage(e);
        }

        return si;
    }

    /**
     * The steps run in order: split the interaction into a stub, drop the incoming header, move
     * any failure string onto the interaction, store the stub, mark the message instrumented, then
     * write the properties back. An exception at any step is logged and the steps after it are not
     * run.
     */
    public static void addParentInteractionToMessage(ServerInteraction si, IMgram msg)
    {
        SiteStub stub = null;
        try
        {
            stub = si.split();

            msg.createSidebandDataIfNeeded();
            java.util.Hashtable properties = msg.getSidebandData().getProperties();
            //drop the correlation header
            properties.remove("LG_Header");

            //if we have some failure we need to report this to the parent
            Object esbFault = properties.remove("Actional.Failure");
            // The failure property is removed whatever its type, but only a String value marks the
            // interaction as failed.
            if (esbFault != null && esbFault instanceof String)
            {
                si.setFailure((String)esbFault);
            }

            //pass along the parent site stub
            properties.put("LG_PARENT_SITE_STUB", stub.serializeAsBytes());

            //mark the message as instrumented
            msg.setInstrumented(true);

            //set the new properties back in
            msg.getSidebandData().setProperties(properties);
        } catch (Exception ex)
        {
            Config.logMessage(ex);
        }
    }

    /**
     * Returns null when the message has no stub or the stub cannot be deserialized; the stub is
     * read as the byte array that addParentInteractionToMessage stores.
     */
    public static ServerInteraction resumeServerInteractionOnDelivery(IMgram msg)
    {
        ServerInteraction si = null;

        // Extract the parent site stub.
        byte[] stub = (byte[])msg.getSidebandDataReadOnly().
                getProperty("LG_PARENT_SITE_STUB");

        // If present, resume the server interaction.
        if (stub != null)
        {
            try
            {
                si = ServerInteraction.begin((SiteStub)SiteStub.deserialize(stub));
            } catch (Exception ex)
            {
                Config.logMessage(ex);
            }
        }

        return si;
    }

    /**
     * Every interaction is marked one-way. The peer type is set only when a peer address is given:
     * PEER_TYPE_QUEUE maps to -256, PEER_TYPE_TOPIC to -250, and any other type leaves it unset.
     * Null naming arguments leave those fields as the interaction already has them.
     */
    public static void populateInteraction(Interaction interaction, String peerAddress,
                                           String peerType, String serviceURL,
                                           String groupName, String serviceName,
                                           String opName)
    {
        interaction.setOneWay(true);

        // Peer Address
        if (peerAddress != null)
        {
            interaction.setPeerAddr(peerAddress);
            if (peerType != null)
            {
                if (peerType.equalsIgnoreCase("PEER_TYPE_QUEUE"))
                    interaction.setPeerType((short) -256);
                else
                {
                    if (peerType.equalsIgnoreCase("PEER_TYPE_TOPIC"))
                        interaction.setPeerType((short) -250);
                }
            }
        }

        // URL
        if (serviceURL != null)
            interaction.setUrl(serviceURL);

        // NGSO-Group
        if (groupName != null)
        {
            interaction.setGroupName(groupName);
        }

        // NGSO-Service
        if (serviceName != null)
        {
            interaction.setServiceName(serviceName);
        }

        // NGSO-Operation
        if (opName != null)
        {
            interaction.setOpName(opName);
        }

        // Both broker identity fields are written on each call, whatever values Config holds at
        // the time.
        interaction.setMsgField("RoutingNodeName",
                Config.BROKER_ROUTING_NODE_NAME, true);
        interaction.setMsgField("BrokerName",
                Config.BROKER_NAME, true);
    }

    /**
     * Mirror of the receive side: stores a header written from the client interaction, removes the
     * parent stub and clears the instrumented flag, so the next reader finds a header instead of a
     * stub. Any exception is logged and leaves the message as the steps before it left it.
     */
    public static void writeLGHeaderToMessage(ClientInteraction ci, IMgram msg)
    {
        try
        {
            String correlationHeader = InterHelpBase.writeHeader(ci);
            java.util.Hashtable properties = msg.getSidebandData().getProperties();
            properties.put("LG_Header", correlationHeader);
            properties.remove("LG_PARENT_SITE_STUB");
            msg.setInstrumented(false);
            msg.getSidebandData().setProperties(properties);
        } catch (Exception ex)
        {
            Config.logMessage(ex);
        }
    }

    /**
     * Returns before any work when debug is off. Otherwise builds one line with the prefix, the
     * interaction kind and id, the thread name, then the peer, URL, type, ids, one-way flag,
     * whether a failure is set, and group, service and operation.
     */
    public static void traceInteraction(String tracePrefix, Interaction interaction)
    {
        if (!Config.isInterceptorDebugEnabled())
            return;

        if (interaction != null)
        {
            /*-----------------------------------------
             * Prepare to optionally output some trace.
             -----------------------------------------*/
            String intType = "";
            String intID = "";
            // Any interaction that is not a ServerInteraction is labelled CI.
            intType = (interaction instanceof ServerInteraction) ? "SI" : "CI";
            intID = interaction.getInteractionID();

            /*-----------------------------------------
             * Optionally output some trace.
             -----------------------------------------*/
            StringBuffer msgBuffer = new StringBuffer();
            msgBuffer.append(tracePrefix);
            msgBuffer.append(" ").append(intType);
            msgBuffer.append("(").append(intID).append(")");
            msgBuffer.append(" on thread: ").append(Thread.currentThread().getName());

            if (interaction != null)
            {
                msgBuffer.append(" ==>");
                msgBuffer.append(" PeerAddr: [ " + interaction.getPeerAddr());
                msgBuffer.append(" ] URL: [ " + interaction.getUrl());
                msgBuffer.append(" ] Type: [ " + interaction.getSvcType());
                msgBuffer.append(" ] Flow ID: [ " + interaction.getFlowID());
                msgBuffer.append(" ] Op ID: [ " + interaction.getOpID());
                msgBuffer.append(" ] Locus ID: [ " + interaction.getParentID());
                msgBuffer.append(" ] Chain ID: [ " + interaction.getChainID());
                msgBuffer.append(" ] OneWay: [ " + interaction.getOneWay());
                // Only whether a failure is set is shown, not its text.
                msgBuffer.append(" ] isFault: [ " + (interaction.getFailure() != null));
                msgBuffer.append(" ] G: " + interaction.getGroupName());
                msgBuffer.append(" S: " + interaction.getServiceName());
                msgBuffer.append(" O: " + interaction.getOpName());
            }

            Config.logDebugMessage(msgBuffer.toString());
        } else
        {
            Config.logDebugMessage("traceInteraction called on a null Interaction");
        }
    }
}
