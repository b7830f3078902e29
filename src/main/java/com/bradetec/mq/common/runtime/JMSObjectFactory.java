/*
 * Turns management-side runtime objects into client JMS objects. createJMSMessage rebuilds a
 * read-only JMS message from a browse message's raw bytes, and picks the byte converter by the
 * browse message's version. createJMSDestination builds a Queue or Topic from a destination name,
 * or, when there is no name, from routing and subject bytes. Both are static and keep no state
 * between calls, and on a caught failure both print the stack trace and return null.
 */
package com.bradetec.mq.common.runtime;

import com.bradetec.mq.common.runtime.impl.BrowseMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.jimpl.DestUtil;
import progress.message.jimpl.Queue;
import progress.message.jimpl.Topic;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.Envelope;
import progress.message.zclient.Subject;

/**
 * Factory class for creating JMS objects
 */
public class JMSObjectFactory
{
    /**
     * Returns JMS message instance
     */
    public static Message createJMSMessage(IMessage msg)
    {
        // The argument must be a BrowseMessage, because any other IMessage makes this cast throw
        // ClassCastException, which is not caught here.
        BrowseMessage bm = (BrowseMessage)msg;
        byte[] mgram = bm.getMgram();

        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(mgram);

            progress.message.jimpl.Message result = null;

            // newer browse message versions use converter 26 with TTL conversion
            if (bm.getVersion() >= 1)
            {
                IMgramConverter converter = MgramFactory.getMgramConverter(26);
                Hashtable props = new Hashtable(1);
                props.put(MgramConstants.TTE_TTL_CONVERT, new Boolean(true));
                // The one-entry property table is passed to the converter before createMgram reads
                // the stream, so the option is in effect while the bytes are parsed.
                converter.initializeConverter(props);                
                result = progress.message.jimpl.Message.createMessage(new Envelope(converter.createMgram(bais),false,null,null));
            }
            else
            {
                // Browse messages with version below 1, such as 0, are parsed by converter 25 with
                // no extra properties.
                result = progress.message.jimpl.
                    Message.createMessage(new Envelope(MgramFactory.getMgramConverter(25)
                                                       .createMgram(bais),
                                                       false,
                                                       null,
                                                       null));
            }
            // Marking properties and body read-only gives the caller a message it can read but not
            // modify.
            result.setPropertiesReadOnly(true);
            result.setBodyReadOnly(true);
            return result;            
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (EMgramFormatError e)
        {
            e.printStackTrace();
        }
        catch (JMSException e)
        {
            e.printStackTrace();
        }
        
        // Reached only after one of the three caught exceptions.
        return null;
    }
    
    /**
     * Returns JMS Destination instance 
     */
    public static Destination createJMSDestination(IDestination destination)
    {
        // Same precondition as above: the destination must be the impl Destination class or the
        // cast throws.
        com.bradetec.mq.common.runtime.impl.Destination d = (com.bradetec.mq.common.runtime.impl.Destination)destination;

        try
        {
            String dest = d.getDestination();
            
            // A non-null name takes precedence, and routing and subject are used only when the
            // name is null.
            if (dest != null)
            {
                // The type comes from the name string, and a name that is neither queue nor topic
                // yields null.
                short type = progress.message.jimpl.Message.getDestinationType(dest);

                if (type == progress.message.jimpl.Message.TYPE_QUEUE)
                {
                    return new Queue(dest, true);
                }
                else if (type == progress.message.jimpl.Message.TYPE_TOPIC)
                {
                    return new Topic(dest, true);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return DestUtil.createDestination(d.getRouting(),
                                                  Subject.createFromBytes(d.getSubject()));
            }
        }
        catch (JMSException e)
        {
            // The failure path matches createJMSMessage, with the trace printed and null returned.
            e.printStackTrace();
            return null;
        }
    }
}
