package progress.message.broker;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnauthorizedClient;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Serves the administrative queue requests (create or update, delete, clear and list) and the
 * requests to open a receiver or sender on a queue. m_queues is keyed by the plain queue name, and
 * every read of it here happens while holding m_queues_lock.
 */
public class AgentQueueProcessor extends DebugObject
implements	IUndeliveredMessageProcessor,
            IStateListener,
            QueueTypeConstants
{
	// the registrar for this agent
	private AgentRegistrar m_agentReg;
	// table of queues we respond for
	private Hashtable<String,IAgentQueue> m_queues;
	// lock guarding m_queues
	private final Object m_queues_lock = new Object();
	// factory class for creating the queue objects.
	private QueueFactory m_qfactory;

    private class AdminCreateQueueHandler extends DebugObject
        implements IMessageHandler
    {

        // constructor to ensure DebugObject is restored correctly.
        AdminCreateQueueHandler()
        {
            super("AgentQueueProcessor.AdminCreateQueueHandler");
        }

        public void handleMessage(Session s, Envelope env)
        {
            // Only requests can be answered, so any other envelope is dropped without a reply.
            if (!env.isRequest())
                return;

            Message   msg     = env.getMessage();
            Message   reply   = new Message();

            try
            {
                //
                // If the queue already exists, then it will be in the m_queues table.
                //
                IAgentQueue iaq = null;
            	try
            	{
                    String queueName, addr;

                    queueName = msg.readUTF();
                    // Request layout is the queue name, an attribute count, then that many
                    // name/value pairs. A count of zero creates the queue with all defaults, or
                    // leaves an existing queue unchanged.
                    int numAttrs = msg.readInt();
                    // This address is used only in the debug output.
                    addr = "$Q." + queueName;
    				if (DEBUG)
    					debug("Set Queue NAME: " + queueName + ", ADDR:" + addr);

    				// is this queue in existance already?
    				synchronized(m_queues_lock)
    				{
    				    iaq = (IAgentQueue)m_queues.get(queueName);
    				}
    				// A missing name creates a new queue from the attributes. A known name only
    				// applies the attributes that were sent to the existing queue, leaving the
    				// rest as they are.
    				if (iaq == null)
    				{
    	                if (DEBUG)
    	                    debug("Queue does not exist, creating...");

    				    boolean    readOnly   = false,
    				    readExclusive  = false,
            				writeOnly      = false,
            				writeExclusive = false;
                        // The value is in kilobytes (see setSaveThresholdInKiloBytes), so the
                        // default of 1536 is 1.5 MB.
                        int        saveThreshold = 1536;
                        int        maxQSize    = Config.MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE;   // default to value from config.
                        boolean	   global  = false;
                        boolean    clustered = false;

                        String   nm = null;
                        // The value of retrieveThreshold is read and dropped. It must still be
                        // read so that the next attribute name starts at the right place in the
                        // message.
                        for (int i = 0; i < numAttrs; ++i)
                        {
                            nm = msg.readUTF();
                            if (nm.equals("global"))
                                global = msg.readBoolean();
                            else if (nm.equals("readExclusive"))
                                readExclusive = msg.readBoolean();
                            else if (nm.equals("readOnly"))
                                readOnly = msg.readBoolean();
                            else if (nm.equals("writeExclusive"))
                                writeExclusive = msg.readBoolean();
                            else if (nm.equals("writeOnly"))
                                writeOnly = msg.readBoolean();
                            else if (nm.equals("retrieveThreshold"))
                                msg.readInt();
                            else if (nm.equals("saveThreshold"))
                                saveThreshold = msg.readInt();
                            else if (nm.equals("maxQueueSize"))
                                maxQSize = msg.readInt();
                            else if (nm.equals("clustered"))
                                clustered = msg.readBoolean();
                            //ignore a unknown attribute
                        }

    				    // create the queue
    				    if (queueName.equals("SonicMQ.routingQueue"))
    				    {
                            // The routing queue is always non-global, whatever the request asked
                            // for. The clustered attribute is not applied to it.
                            iaq = m_qfactory.createAgentQueue(
                                                        4,
                                                        "SonicMQ.routingQueue",
                                                        maxQSize);
                            ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveThreshold);
                            iaq.setGlobal(false);  // force global to be false!
    				    }
    				    else if (queueName.equals("SonicMQ.deadMessage"))
    				    {
                            // The dead message queue keeps the requested global flag but not the
                            // clustered one, and its flow control is always off.
                            iaq = m_qfactory.createAgentQueue(
                                    3,
                                    "SonicMQ.deadMessage",
                                    maxQSize);
                            ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveThreshold);
                            iaq.setGlobal(global);
                            //
                            // dead message queue has no flow control.
                            //
                            iaq.setFlowControl(false);
    				    }
    				    else
    				    {
    				        // create a regular queue
                            iaq = m_qfactory.createAgentQueue(
                                    0,
                                    queueName,
                                    maxQSize);
                            ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveThreshold);
                            iaq.setGlobal(global);
                            iaq.setClustered(clustered);
    				    }

                        // all queues support exclusive modes
    				    iaq.setReadExclusiveMode(readExclusive);
    				    iaq.setReadOnlyMode(readOnly);
    				    iaq.setWriteExclusiveMode(writeExclusive);
    				    iaq.setWriteOnlyMode(writeOnly);

                        // connect, and start the queue.
                        connectQueue(iaq);
                        iaq.start();


                        // advertise the queue if it is global.
                        if (global)
                            advertiseGlobal(queueName);
    	                if (DEBUG)
    	                    debug("Queue started.");
    				} // queue was created
    				else
    				{
                        String   nm = null;
    				    boolean  gval     = false;
    				    boolean  clusteredval = false;
    				    boolean  bval     = false;
    				    int      ival     = 0;
                        boolean  saveSet  = false;
                        int      saveValue= 0;

    				    for (int i = 0; i < numAttrs; ++i)
    				    {
    				        nm = msg.readUTF();
    				        // On an existing queue, global is only acted on when it differs from
    				        // the current state. This means advertise and unadvertise each run
    				        // once per real change. The two system queues ignore the directive.
    				        if (nm.equals("global"))
    				        {
    				            gval = msg.readBoolean();
    				            if (DEBUG)
    				                debug("Setting GLOBAL_QUEUE = " + gval);
    				            // skip checks for special global queues.
    				            if (queueName.equals("SonicMQ.deadMessage") ||
    				                queueName.equals("SonicMQ.routingQueue"))
    				            {
    				                // do Nothing
    				            }
    				            else
    				            {
        				            boolean wasGlobal = iaq.isGlobal();
        				            if (wasGlobal != gval)
        				            {
                                        iaq.setGlobal(gval);
                                        if (gval)
                                            advertiseGlobal(queueName);
                                        else
                                            unadvertiseGlobal(queueName);
        				            }   // state actually changed
    				            } // not the two special queues
    				        }   // read global directive
                            else if (nm.equals("clustered"))
                            {
                                clusteredval = msg.readBoolean();
                                debug("Setting CLUSTERED_QUEUE = " + clusteredval);
                                // skip checks for special global queues.
                                if (queueName.equals("SonicMQ.deadMessage") ||
                                    queueName.equals("SonicMQ.routingQueue"))
                                {
                                    // do Nothing
                                }
                                else
                                {
                                    boolean wasClustered = iaq.isClustered();
                                    if (wasClustered != clusteredval)
                                    {
                                        iaq.setClustered(clusteredval);
                                    }   // state actually changed
                                } // not the two special queues
                            }   // read clustered directive
    				        else if (nm.equals("readExclusive"))
    				        {
    				            bval = msg.readBoolean();
    				            if (DEBUG)
    				                debug("Setting READ_EXCLUSIVE = " + bval);
    				            iaq.setReadExclusiveMode(bval);
    				        }
    				        else if (nm.equals("readOnly"))
    				        {
                                bval = msg.readBoolean();
                                if (DEBUG)
                                    debug("Setting READ_ONLY = " + bval);
                                iaq.setReadOnlyMode(bval);
    				        }
    				        else if (nm.equals("writeExclusive"))
    				        {
    				            bval = msg.readBoolean();
    				            if (DEBUG)
    				                debug("Setting WRITE_EXCLUSIVE = " + bval);
    				            iaq.setWriteExclusiveMode(bval);
    				        }
    				        else if (nm.equals("writeOnly"))
    				        {
                                bval = msg.readBoolean();
                                if (DEBUG)
                                    debug("Setting WRITE_ONLY = " + bval);
                                iaq.setWriteOnlyMode(bval);
    				        }
    				        else if (nm.equals("retrieveThreshold"))
    				        {
                                // Read only to keep the message position aligned; the value has no
                                // effect.
                                ival = msg.readInt();
                                if (DEBUG)
                                    debug("Setting retrieve threshold = " + ival);
    				        }
    				        else if (nm.equals("saveThreshold"))
    				        {
                                ival = msg.readInt();
                                if (DEBUG)
                                    debug("Setting save threshold = " + ival);
                               // For non persist queue saveThreshold does not apply! - ignore
                               if (iaq.getQueueType() != 1)
                               {
                                    // The threshold is recorded here and applied after the loop.
                                    // Only the last saveThreshold in the request counts, and it is
                                    // applied once.
                                    saveSet = true;
                                    saveValue = ival;
                               }
    				        }
    				        else 
    				        	if (nm.equals("maxQueueSize")) {
                                // Applied immediately, in kilobytes. The read-back below shows the
                                // value the queue actually kept.
                                ival = msg.readInt();
                                if (DEBUG) debug("Setting max queue size = " + ival);
                                iaq.setMaxQueueSizeInKiloBytes(ival);
                                if (DEBUG) debug("Checking max queue size = " + iaq.getMaxQueueSizeInKiloBytes());
    				        }
    				    } // for each attriubte

    				    // apply the save threshold once all attributes have been read
                        if (saveSet)
                        {
                            ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveValue);
                            saveSet = false;
                            if (DEBUG)
                            	debug("Checking save threshold = " + ((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes());
                        }

                        
                        if (DEBUG)
                            debug("updated attributes in Queue Registry");
    				} // queue already existed!

            	} // try
            	catch (IOException e)
            	{
                    // A failure to read the request is answered with false followed by the
                    // exception object.
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(e);
                        s.reply(reply, env);
                        return;
                    }
                    catch (IOException ioe){}
            	}

            	// Success is a lone true.
            	reply.writeBoolean(true);
                s.reply(reply, env);
            }
            catch (ESecurityPolicyViolation e)
            {}
            catch (EGeneralException e2) {}
        } // handle message
    } // AdminCreateQueueHandler

    private class AdminDeleteHandler extends DebugObject implements IMessageHandler
    {

        // constructor to ensure DebugObject is restored correctly.
        AdminDeleteHandler()
        {
            super("AgentQueueProcessor.AdminDeleteHandler");
        }

        public void handleMessage(Session s, Envelope env)
        {
            if (DEBUG) debug("AgentQueueProcessor.AdminDeleteHandler starting");

            if (!env.isRequest()) 
            	return;

            Message   msg     = env.getMessage();
            Message   reply   = new Message();
            
            //
            // If the queue exists, then it will be in the m_queues table.
            //
            try
            {
                IAgentQueue iaq      = null;
                String      queueName= null;
                try
                {
                    // Request layout is just the queue name.
                    queueName = msg.readUTF();

                    // verify we do not delete the global queues SonicMQ.routingQueue and SonicMQ.deadMessage!
                    if (queueName.equals("SonicMQ.routingQueue")) 
                    	return;
                    if (queueName.equals("SonicMQ.deadMessage")) 
                    	return;
                    
                    if (DEBUG)
    	                debug("Delete Queue NAME: " + queueName + ", ADDR:" + "$Q." + queueName);

                    // is this queue in existance already?
    				synchronized(m_queues_lock)
    				{
    				    iaq = m_queues.get(queueName);   // should exist
    				}

    				// if the queue does not exist, reply with an error
    				if (iaq == null)
    				{
    				    // queue does not exist!
                        reply.writeBoolean(false);
                        EGeneralException re = new EGeneralException(0, "");
                        reply.writeObject(re);
                        s.reply(reply, env);
                        return;
    				}
            	} // try
            	catch (IOException e)
            	{
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(e);
                        s.reply(reply, env);
                        return;
                    }
                    catch (IOException ioe)
                    {}
                }
                try
                {
                    // Teardown order: detach the queue, close it, drop its messages, then remove
                    // it from flow control by its queue address. After that, for a global queue,
                    // withdraw it from routing under this node's name.
                    disconnectQueue(queueName);
                    iaq.close();
                    iaq.clear();
                    // remove the queue from the flow control manager as well.
                    m_agentReg.getFlowControlManager().onQueueDelete(iaq.getQueueAddress());

                    if (iaq.isGlobal())
                    {
                        RouterManager rm = m_agentReg.getRouterManager();
                        // With no router manager there is no route to withdraw, so that step is
                        // skipped.
                        if (rm != null)
                        {
                            RouteForwarder rf = rm.getRouteForwarder();
                            rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, queueName);
                        }
                    }
                }
                catch (InterruptedException ex)
                {
                    // An interrupt during teardown is answered with false and the
                    // InterruptedException. Any step after the interrupted one is not run.
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(ex);
                        s.reply(reply, env);
                        return;
                    }
                    catch (IOException ioe)
                    {}
                }

    			// return success
    	        reply.writeBoolean(true);
    	        s.reply(reply, env);
        	}
        	catch (ESecurityPolicyViolation e)
        	{
        	}
        	catch (EGeneralException e2)
            {
            }
        } // handle message

    } // AdminDeleteHandler

    private class AdminClearQueueHandler extends DebugObject
        implements IMessageHandler
    {

        AdminClearQueueHandler()
        {
            super("AgenQueueProcessor.AdminClearQueueHandler");
        }
        public void handleMessage(Session s, Envelope env)
        {
            if (DEBUG)
                debug("AdminClearQueueHandler received message");

            // requests only
            if (!env.isRequest()) 
            	return;

            Message   msg     = env.getMessage();
            Message   reply   = new Message();

            try
            {
                IAgentQueue iaq = null;
                try
                {
                    String queueName = msg.readUTF();
                    String addr = "$Q." + queueName;

                    if (DEBUG)
                        debug("Clear Queue NAME: " + queueName + ", ADDR:" + addr);
                    synchronized(m_queues_lock)
                    {
                        iaq = m_queues.get(queueName);
                    }

                    // Same reply for an unknown queue as in delete: false plus an
                    // EGeneralException.
                    if (iaq == null)
                    {
                        // queue does not exist!
                        reply.writeBoolean(false);
                        EGeneralException re = new EGeneralException(0, "");
                        reply.writeObject(re);
                        s.reply(reply, env);
                        return;
                    }
                }
                catch (IOException e)
                {
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(e);
                        s.reply(reply, env);
                        return;
                    }
                    catch (IOException ioe){}
                }

                try
                {
                    // Only the messages are removed. The queue stays registered and keeps its
                    // attributes.
                    iaq.clear();
                }
                catch (InterruptedException ex)
                {
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(ex);
                        s.reply(reply, env);
                        return;
                    }
                    catch (IOException ioe){}
                }

                reply.writeBoolean(true);
                s.reply(reply, env);
            }
            catch (ESecurityPolicyViolation e)
            {}
            catch (EGeneralException e2) {}

            if (DEBUG)
                debug("AdminClearQueueHandler: processed message");

        } // handle message
    }// AdminClearQueueHandler


    private class AdminGetQueuesHandler extends DebugObject implements IMessageHandler
    {

        AdminGetQueuesHandler()
        {
            super("AgentQueueProcessor.AdminGetQueuesHandler");
        }

        public void handleMessage(Session s, Envelope env) {
            // ignore anything but requests
            if (!env.isRequest()) {
                return;
            }

            Message msg = env.getMessage();
            Message reply = new Message();

            try {
                // Request layout is a name prefix. An empty prefix lists every queue.
                String prefix = msg.readUTF();
                reply.writeBoolean(true);
                // The match is a case-sensitive startsWith. For example, prefix "Q" matches "Q1"
                // and "Queue" but not "q1".
                boolean useFilter = ((prefix.length()) > 0);

                Vector matches = new Vector();

                // First collect all the queues that must be returned in matches within one
                // synchronized block, then write them to the reply outside of it.

                IAgentQueue iaq = null;
                // Matches are copied out under the lock and the reply is built after it is
                // released. This keeps the lock held only for the scan. The count written below
                // therefore equals the number of entries that follow.
                synchronized (m_queues_lock) {
                    // build matches vector!
                    Enumeration test = m_queues.elements();
                    while (test.hasMoreElements()) 
                    {
                        iaq = (IAgentQueue) test.nextElement();

                        if (useFilter) 
                        {
                            if (iaq.getQueueName().startsWith(prefix)) 
                            {
                                matches.addElement(iaq);
                            }
                        } 
                        else 
                        {
                            matches.addElement(iaq);
                        }
                    } // while
                } // synchronized

                // write the count and the attributes of each matching queue to the reply

                int numQueues = matches.size();
                Enumeration enu = matches.elements();
                // Reply layout is true, the count, then per queue: name, global, clustered, read
                // exclusive, read only, write exclusive, write only, an int 0, save threshold in
                // KB, max size in KB and total enqueued. Readers depend on this order.
                reply.writeInt(numQueues);
                iaq = null;
                while (enu.hasMoreElements()) 
                {
                    iaq = (IAgentQueue) enu.nextElement();

                    try 
                    {
                        reply.writeUTF(iaq.getQueueName());                     // queue name
                        reply.writeBoolean(iaq.isGlobal());                     // global property 
                        reply.writeBoolean(iaq.isClustered());                  // clustered property
                        reply.writeBoolean(iaq.isReadExclusive());				// read exclusive
                        reply.writeBoolean(iaq.isReadOnly());					// read only
                        reply.writeBoolean(iaq.isWriteExclusive());				// write exclusive
                        reply.writeBoolean(iaq.isWriteOnly());					// write only
                        reply.writeInt(0);                                  	// always 0
                        
                        if (iaq instanceof ISavableAgentQueue) 
                        {
                            reply.writeInt(((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes());     // threshold value in KiloBytes
                        } 
                        else 
                        {
                            // A queue that is not an ISavableAgentQueue reports 0 in the threshold
                            // slot, so every entry has the same shape.
                            reply.writeInt(0);                                  // 0 size if not savable
                        }
                        reply.writeInt(iaq.getMaxQueueSizeInKiloBytes());             // maximum size of queue
                        reply.writeInt(iaq.getTotalEnqueued());						//total enqueued
                        
                    } 
                    catch (IOException ioe){}
                }

                s.reply(reply, env);
            } 
            catch (ESecurityPolicyViolation e) 
            {
            } 
            catch (EGeneralException e2) {}
            catch (IOException ioe) 
            {
                reply.writeBoolean(false);
            }
        }
    }

    // only logs the message subject when debugging
    private class AdminDefaultHandler extends DebugObject
        implements IMessageHandler
    {

        AdminDefaultHandler()
        {
            super("AgentQueueProcessor.AdminDefaultHandler");
        }

        public void handleMessage(Session s, Envelope env)
        {
            if (DEBUG)
                debug("Default handler received message: " +
                        env.getMessage().getSubject());
        }
    }

    // process a request to open a receiver on a queue
    private class OpenReceiverHandler extends DebugObject
        implements IMessageHandler
    {
        OpenReceiverHandler()
        {
            super("AgentQueueProcessor.OpenReceiverHandler");
        }
        /**
         * Request layout is the queue name, then a selector string. The client id comes from the
         * admin subject, not the body.
         */
        public void handleMessage(Session s, Envelope env)
        {
            if (DEBUG)
                debug("received message");

            boolean success = false;
            String errmsg = null;
            String queueName = null;
            int    errcode = 0;
            long   clientId = 0;

            // get the cid
            try
            {
                // A subject that yields no client id ends the request here with no reply sent.
                clientId = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG)
                    debug("CID: " + clientId);
            }
            catch (EInvalidAdminAddress e)
            {
                errmsg = "Invalid admin subject: " + env.getSubject();
                if (DEBUG)
                    debug(errmsg);
                return;
            }

            Message reply = new Message();
            Message msg   = env.getMessage();
            try
            {
                queueName = msg.readUTF();
                String selector   = msg.readUTF();

                if (DEBUG)
                    debug("Name: " + queueName + ", Selector: " + selector);
                // createQueueReceiver returns null on success and an error message otherwise.
                if ((errmsg = createQueueReceiver(clientId, queueName, selector)) == null)
                {
                    success = true;
                }
            }
            catch(EExclusiveQueueOpen eqo)
            {
                errmsg  = eqo.getMessage();
                // Error codes sent back: 1 for a selector that fails to parse or tokenize, 2 for a
                // client not authorized to receive, and 3 for a queue that is already open
                // exclusively. A read failure leaves the code at 0.
                errcode = 3;
            }
            catch(EUnauthorizedClient ucex)
            {
                errmsg = progress.message.client.prAccessor.getString("NOT_AUTH_RECV") + queueName;
                errcode = 2;
            }
            catch(IOException e)
            {
                errmsg = "Exception while reading request:" + e.getMessage();
            }
            catch(ParseException pe)
            {
                errmsg =  pe.getMessage();
                errcode = 1;
            }
            catch(TokenMgrError tme)
            {
                errmsg =  tme.getMessage();
                errcode = 1;
            }

            // send reply
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                }
                else
                {
                    // a missing queue gets its own error code
                    if (errmsg.indexOf(prAccessor.getString("Q_NOT_FOUND"))>=0)
                    {
                        errcode=3005;
                    }
                    
                    // Failure reply layout is false, the message, then the code. On failure errmsg
                    // is always set by one of the paths above.
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    reply.writeInt(errcode);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }

                s.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            }
            catch (IOException e)
            {
                if (DEBUG)
                    debug(e.getMessage());
            }
        } // HANDLE
    } // OpenReceiverHandler

    // process a request to open a sender on a queue
    private class OpenSenderHandler extends DebugObject
        implements IMessageHandler
    {
        OpenSenderHandler()
        {
            super("AgentQueueProcessor.OpenSenderHandler");
        }

        public void handleMessage(Session s, Envelope env)
        {
            if (DEBUG)
                debug("received message");

            boolean success = false;
            String errmsg = null;
            int    errcode = 0;

            Message reply = new Message();
            Message msg   = env.getMessage();
            try
            {
                // Request layout is the queue name, a flag, and, only when the flag is true, a
                // routing node name.
                String queueName = msg.readUTF();
                String node      = (msg.readBoolean()) ? msg.readUTF() : null;

                if (DEBUG)
                    debug("Name: " + queueName + " Routing Node: " + node);

                // An empty name fails with NULL_Q_NAME and code 0.
                if ((queueName == null) || queueName.equals(""))
                {
                    errmsg = prAccessor.getString("NULL_Q_NAME");
                }
                else
                {
                    // queueName is a real name - but does it exist (only on local brokers!)
                    if (node == null)
                    {
                    	// local connect - which is allowed if queue is on this node
                        IAgentQueue iaq = null;
                        synchronized(m_queues_lock)
                        {
                            iaq = m_queues.get(queueName);   // should exist
                        }
                                                
                        if (iaq != null)
                        {
                            // queue exists
                            success = true;

                            if (DEBUG)
                                debug("Opened sender");
                        }
                        else
                        {
                            errmsg = prAccessor.getString("Q_NOT_FOUND") + queueName;
                            errcode=3005;
                        }
                    }
                    else
                    {
                    	// remote connect, we allow it
                        success = true;

                        if (DEBUG)
                            debug("Opened remote sender");
                    }
                }

            }
            catch(IOException e)
            {
                errmsg = prAccessor.getString("EXCEPTION_READING_REQUEST") + e.getMessage();
            }

            // send reply
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                }
                else
                {
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    reply.writeInt(errcode);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }

                s.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            }
            catch (IOException e)
            {
                if (DEBUG)
                    debug(e.getMessage());
            }
        } // HANDLE
    } // OpenSenderHandler
}
