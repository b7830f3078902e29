package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 * Services are an easy way to have background processes running in the
 * Broker.  Services provide a common method for the start, stop, and
 * initialization of these routines.  Services also announce their
 * current state whenever it changes.
 *
 * Subclasses override serviceInit(), serviceStart(), serviceStop()
 * and serviceDestroy(), and are registered on a connection via
 * register(Connection).
 **/

public class Service {
    /**
     * Command subjects are this prefix followed by class name, instance, hostname and operation,
     * each dot-separated; dots inside those parts are turned into '/' so they cannot add subject
     * levels.
     */
    public static final String COMMAND = "$ISYS.service.command";
    public static final String ANNOUNCE = "$ISYS.service.announce";

    /**
     * The service has been initialized but not yet started.
     **/
    public final static byte STATE_INITIALIZED = 0;
    /**
     * Service has been started, processes may begin.
     **/
    public final static byte STATE_STARTED     = 1;
    /**
     * Service has been requested to stop, processes should cease.
     **/ 
    public final static byte STATE_STOPPED     = 2;
    /**
     * Service has been shutdown, all resources have been released,
     * also will be the default service state when the service is
     * first created.
     **/
    public final static byte STATE_SHUTDOWN    = 3;
    /**
     * The service is exiting.
     **/
    public final static byte STATE_EXIT        = 4;

    /**
     * String names corresponding to these states.
     **/
    public final static String[] States = {
	"Initialized",
	"Started",
	"Stopped",
	"Shutdown",
	"Exiting"
    };
    
    /**
     * Session and connection the service handlers run on.
     **/
     private Session session;
     private Connection connect;

     /**
      * Current state of the service.
      **/
     private byte state = STATE_SHUTDOWN;

     /**
      * Fully qualified editor class name.
      **/
     private String configClassName = "";


     /**
      * Name of this service for command retrieval, user configurable.
      **/
     private String instance;
     

     /**
      * Fully qualified name of this service, container class name for
      * now.
      **/
     private String className;
     
     /**
      * Current hostname : port, set when the service is constructed.
      **/
     private String hostname = "<unknown>";
     

    /**
     * Service constructor, use class name as name....
     */
    public Service(String instance) {
        // A null class name makes the other constructor fall back to the runtime class name, so a
        // subclass gets its own name, not "Service".
        this (instance, null);
    }
       
    /**
     * Service constructor, users can override the service name.
     */
    public Service(String instance, String className) {
	
	// Resolved from the runtime class, so every subclass gets a distinct default name.
	if ( className == null ) {
	    className = this.getClass().getName();
	}
	
	if (instance == null)
	    instance = "";
	
	// Dots are replaced because the subject uses '.' as its separator. For example, instance "a.b"
	// becomes "a/b".
	this.instance = instance.replace('.','/');
	this.className = className.replace('.','/');

        try {
	    // For example, host "node1.example" on port 2506 gives "node1/example:2506". The fallback
	    // "localhost" keeps the name and the port separator off.
	    this.hostname = InetAddress.getLocalHost().getHostName().replace('.','/') + ":" + Config.PORT;
        } catch (UnknownHostException e) {
	    this.hostname = "localhost";
        }
    }


    /**
     * Call to allow this class to be editable by the proper utility.
     */
    public void setEditor(String configClassName) {
       // A null name is ignored, so the info reply never writes null and stays "" until set.
       if (configClassName != null)
	   this.configClassName = configClassName;
    }

    /**
     * Registers the command handlers on the given connection and
     * starts the service.
     *
     * @param connection
     * @throws EGeneralException
     */
    public void register(Connection  connection) throws EGeneralException
    {
        // The connection and session must be set before any handler is built, since each handler's
        // constructor subscribes through them.
        this.connect = connection;
        this.session = new Session(connection);

        // This "java" subject is the only one not served by an inner handler class; it goes to
        // ProgressJMSClassHandler.
        String jSubject = getCommandSubject2("java");

	ProgressJMSClassHandler jHandler = new ProgressJMSClassHandler(jSubject);
	connect.addMessageHandler(jHandler);
	session.subscribe(jSubject);
	// Each handler registers itself in its constructor, so the instances are created only for that
	// side effect and are not kept.
	new InitHandler();
	new StartHandler();
	new StopHandler();
	new ShutdownHandler();
	new RestartHandler();
	new ExitHandler();
	new InfoHandler();
	new AnnounceHandler();
	// The service starts in STATE_SHUTDOWN, so init must run before start. Both publish an
	// announcement on the now-subscribed session.
	base_init();
	base_start();
    }

    protected Session getSession() { return session; }

    // Hooks for subclasses.
    protected void serviceInit()     { }
    protected void serviceStart()    { }
    protected void serviceStop()     { }
    protected void serviceDestroy()  { }

    protected void setConfigPath(String ConfigFilePath) { }

    /**
     * The default restart runs the full cycle. Each base_ step returns early when the state does
     * not fit, so a restart from any state ends in STARTED.
     */
    protected void serviceRestart() { 
        base_stop();
        base_shutdown();
        base_init();
        base_start();
    }

    /**
     * The exit command calls this, so without an override it throws an Error on the handler
     * thread.
     */
    protected void serviceAbort()   { 
        // Subclasses must override this to support the exit command.
 	throw new Error("Unsupported usage");
    }

    
    /**
     * Init only runs from SHUTDOWN; calls in any other state are ignored, so serviceInit runs at
     * most once per cycle.
     */
    void base_init() {
       if (state != STATE_SHUTDOWN) return;
       serviceInit();
       set_state(STATE_INITIALIZED);
    }

    /**
     * Starting from SHUTDOWN initializes first, so a start command works straight after a
     * shutdown. Starting from STOPPED calls serviceStart again without re-init.
     */
    void base_start() {
       if (state == STATE_STARTED) return;
       if (state == STATE_SHUTDOWN) base_init();
       serviceStart();
       set_state(STATE_STARTED);
    }

    /**
     * Only a started service is stopped; otherwise this is a no-op and makes no announcement.
     */
    void base_stop() {
       if (state != STATE_STARTED) return;
       serviceStop();
       set_state(STATE_STOPPED);
    }

    /**
     * It walks forward to STOPPED (INITIALIZED to STARTED to STOPPED) so serviceDestroy always
     * follows a serviceStop. From SHUTDOWN or EXIT it does nothing.
     */
    void base_shutdown() {
       if (state == STATE_INITIALIZED) base_start();
       if (state == STATE_STARTED) base_stop();
       if (state != STATE_STOPPED) return;
       serviceDestroy();
       set_state(STATE_SHUTDOWN);
    }

    /**
     * Every state change is broadcast, including the ones made before register sets a session.
     * Those are dropped silently.
     */
    protected void set_state(byte new_state) {
       state = new_state;
       announce_state();
    }

     /**
      * Broadcasts the current state of the service.
      */
    void announce_state() {
       // The announcement payload is className, instance, hostname and state byte, in the same
       // order as the AnnounceHandler reply. Readers rely on that order.
       try {
          Message msg = new Message(ANNOUNCE);
          msg.writeUTF(className);
          msg.writeUTF(instance);
          msg.writeUTF(hostname);
          msg.writeByte(state);
	  // With no session yet (before register), the state changes but nothing is published.
	  if (session != null) {
	      try {
		  session.publish(msg);
	      } catch (ENetworkFailure enf) {
		  // We are going down
		  if (!Broker.isInShutdown()) throw enf;
	      }
	  }
        } catch (IOException e) {
	    // An IOException while building or sending the announcement is only logged. The state
	    // change itself has already happened.
	    BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }


    /**
     * Internal method: Constructs a subject name based on the Service name
     */
    public static String getCommandSubject(String className, String instance, String hostname, String operation) 
    {
        // For example, ("a/B", "x", "h:1", "start") gives "$ISYS.service.command.a/B.x.h:1.start".
        return COMMAND + "." + className + "." + instance + "." + hostname + "." + operation;
    }

    /**
     * Internal method: Constructs a subject name based on the Service name
     */
    public String getCommandSubject2(String operation) 
    {
        return getCommandSubject(className, instance, hostname, operation);
    }



    // *******
    // 
    // The following methods and classes are for delivering requests
    // to the service via its package specific address
    // *******
    
    /**
     * The following classes support handling of specific request messages
     */

    /**
     * init
     */
    private class InitHandler extends MessageHandler implements IMessageHandler
    {
        /**
         * Replaces any earlier handler, binds the "init" subject, then subscribes. A failure is
         * logged and the service carries on without this command.
         */
        InitHandler()
        {
	    super(null);
            String subject = getCommandSubject2("init");

            try {
                replaceHandler(this);
                bind(subject);
                connect.addMessageHandler(this);
                session.subscribe(subject);

            } catch (EGeneralException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }

        /**
         * Runs on the messaging thread, so base_init is not synchronized against other commands or
         * register.
         */
        public void handleMessage(Session s, Envelope e)
        {
            base_init();
        }
    }

   /**
     * start
     */
    private class StartHandler extends MessageHandler implements IMessageHandler
    {
        StartHandler()
        {
	    super(null);

            String subject = getCommandSubject2("start");

            try {
                replaceHandler(this);
                bind(subject);
                connect.addMessageHandler(this);
                session.subscribe(subject);

            } catch (EGeneralException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }

        /**
         * Start also initializes when the service is shut down; see base_start.
         */
        public void handleMessage(Session s, Envelope e)
        {
            base_start();
        }
    }
  
   /**
     * stop
     */
    private class StopHandler extends MessageHandler implements IMessageHandler
    {
        StopHandler()
        {
	    super(null);

            String subject = getCommandSubject2("stop");

            try {
                replaceHandler(this);
                bind(subject);
                connect.addMessageHandler(this);
                session.subscribe(subject);

            } catch (EGeneralException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }

        /**
         * This command sends no reply, so senders get no acknowledgement.
         */
        public void handleMessage(Session s, Envelope e)
        {
            base_stop();
        }
    }

   /**
     * shutdown
     */
    private class ShutdownHandler extends MessageHandler implements IMessageHandler
    {
        ShutdownHandler()
        {
	    super(null);

            String subject = getCommandSubject2("shutdown");

            try {
                replaceHandler(this);
                bind(subject);
                connect.addMessageHandler(this);
                session.subscribe(subject);

            } catch (EGeneralException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }

        public void handleMessage(Session s, Envelope e)
        {
            base_shutdown();
        }
    }

   /**
     * restart
     */
    private class RestartHandler extends MessageHandler implements IMessageHandler
    {
        RestartHandler()
        {
	    super(null);

            String subject = getCommandSubject2("restart");

            try {
                replaceHandler(this);
                bind(subject);
                connect.addMessageHandler(this);
                session.subscribe(subject);

            } catch (EGeneralException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }

        /**
         * Calls the overridable hook, so subclasses can change the restart sequence.
         */
        public void handleMessage(Session s, Envelope e)
        {
            serviceRestart();
        }
    }

   /**
     * exit
     */
    private class ExitHandler extends MessageHandler implements IMessageHandler
    {
        ExitHandler()
        {
	    super(null);

	    String subject = getCommandSubject2("exit");

            try {
                replaceHandler(this);
                bind(subject);
                connect.addMessageHandler(this);
                session.subscribe(subject);

            } catch (EGeneralException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }

        /**
         * Fails with an Error unless the subclass overrides serviceAbort.
         */
        public void handleMessage(Session s, Envelope e)
        {
            serviceAbort();
        }
    }

   /**
     * info
     */
    private class InfoHandler extends MessageHandler implements IMessageHandler
    {
        InfoHandler()
        {
	    super(null);

            String subject = getCommandSubject2("info");

            try {
                replaceHandler(this);
                bind(subject);
                connect.addMessageHandler(this);
                session.subscribe(subject);

            } catch (EGeneralException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }

        /**
         * Replies with the editor class name, "" if none was set. Write errors are swallowed and
         * no reply is sent.
         */
        public void handleMessage(Session s, Envelope e)
        {
            try {
		Message reply = new Message();
                reply.writeUTF(configClassName);
		s.reply(reply, e);
            } catch (IOException ex) {}
        }
    }


   /**
     * announce
     */
    private class AnnounceHandler extends MessageHandler implements IMessageHandler
    {
        /**
         * Subscribes to the shared ANNOUNCE subject, so this handler also receives every service's
         * broadcasts and ignores them.
         */
        AnnounceHandler()
        {
	    super(null);

            try {
                replaceHandler(this);
                bind(ANNOUNCE);
                connect.addMessageHandler(this);
                session.subscribe(ANNOUNCE);

            } catch (EGeneralException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }

        public void handleMessage(Session s, Envelope e)
        {
            // Answer state requests with the current state
            try {
                // Only requests get an answer. Plain announcements, including this service's own,
                // are dropped, which avoids reply loops.
                if (e.isRequest()) {
                   Message reply = new Message();
                   reply.writeUTF(className);
                   reply.writeUTF(instance);
                   reply.writeUTF(hostname);
                   reply.writeByte(state);
                   s.reply(reply, e);
		}
            } catch (IOException ex) {}
        }
    }
}   // End of Service class
