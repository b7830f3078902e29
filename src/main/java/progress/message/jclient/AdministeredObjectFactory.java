/*
 * Rebuilds client destinations and connection factories from JNDI Reference entries, acting as a
 * javax.naming.spi.ObjectFactory. getObjectInstance dispatches on the Reference's class name.
 * Topics and queues are rebuilt from a "name" address, and a MultiTopic from serialized bytes. The
 * six connection-factory kinds are built from a table of named addresses, which the method copies
 * and sometimes converts to Boolean, Integer or Long; one of the private make methods then
 * constructs the factory and passes it the whole table through setEnv. Objects that arrive already
 * built are returned only when their exact class is one of the nine listed names, and anything
 * else yields null.
 */
package progress.message.jclient;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import progress.message.jclient.xa.XAConnectionFactory;
import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.jclient.xa.XATopicConnectionFactory;
import progress.message.jimpl.MultiTopic;

/**
 * Factory classes get instantiated/invoked on a client by
 *  the JNDI interface (e.g. looking up an object), based on the
 *  existence of a parameter value associated with the object in
 *  the JNDI namespace. For example, whenever you bind an object
 *  into a JNDI space with a dn==Context.OBJECT_FACTORIES, the
 *  value is a string specifying one (or more) object factories,
 *  separated by colons (:). The JNDI interface will take the indicated
 *  class instance(s) and invoke on it a single method of
 *  the javax.naming.spi.ObjectFactory class:
 *        public Object getObjectInstance(Object obj, Name name,
 *                                  Context nameCtx, Hashtable environment)
 *        throws Exception{};
 */
public 
class AdministeredObjectFactory implements ObjectFactory{
    /**
     * Name of the optional RefAddr that carries the version string; when it is absent,
     * getObjectInstance treats the entry as VERSION_2000.
     */
    public static final String VERSION_ID ="versionID";

    public static final String CUR_VERSION = "5.0.2";
 
    /**
     * Of these version strings, getObjectInstance uses only VERSION_2000, as the default version
     * and as the threshold for reading the client ID. The comparison is String.compareTo, which is
     * lexicographic: "2000.1" and "3.5" both compare greater than "2000", while "2000" itself
     * compares equal.
     */
    public static final String VERSION_2000 ="2000";
    public static final String VERSION_20001 ="2000.1";
    public static final String VERSION_20005 ="2000.5";
    public static final String VERSION_30 ="3.0";
    public static final String VERSION_35 ="3.5";
    public static final String VERSION_351 ="3.5.1";
    public static final String VERSION_40 = "4.0";
    public static final String VERSION_401 = "4.0.1";
	public static final String VERSION_50 = "5.0";
	public static final String VERSION_502 = "5.0.2";

    /**
     * Like USERNAME and PASSWORD, this address is read without first checking that ref.get
     * returned non-null. A factory Reference must therefore carry all three, or the lookup fails
     * with a NullPointerException.
     */
    public static final String BROKER_URL = "brokerURL";

    public static final String USERNAME = "defaultUserName";

    public static final String PASSWORD = "defaultPassword";

    /**
     * A connect ID stored as the two-character text "" (two double quotes) is turned into a real
     * empty string. This lets an administrator record a deliberately blank ID.
     */
    public static final String CONNECT_ID = "connectID";

    /**
     * Read only when the version string compares greater than VERSION_2000, so entries with no
     * versionID never get a client ID.
     */
    public static final String CLIENT_ID = "clientID";

   public static final String BROKER_LIST = "brokerList";

    public static final String RANDOMIZE_BROKERS =
	"randomizeBrokers";

    public static final String BROKER_RANDOM_FACTORS =
	"brokerRandomFactors";

    public static final String LOAD_BALANCING =
	"loadBalancing";
 
    public static final String CLIENT_DATA =
	"clientData";
 
    public static final String PERSISTENT_DELIVERY =
	"persistentDelivery";

    public static final String MONITOR_INTERVAL =
	"monitorInterval";

    public static final String LOGIN_SPI_CLASS_NAME =
	"login_spi_classname";

    /**
     * Unlike BROKER_LIST or PING_INTERVAL, which are kept as strings, this value is stored as a
     * Boolean parsed from the address text.
     */
    public static final String SELECTOR_AT_BROKER =
	"selectorAtBroker";

    /**
     * Stored in the table as the raw string, so whatever reads it from the environment has to
     * parse it.
     */
    public static final String PING_INTERVAL =
	"pingInterval";
 
    //prefetch count
    public static final String PRETETCH_COUNT =
	"prefetchCount";
    

    //prefetch threshold
    public static final String PRETETCH_THRESHOLD =
	"prefetchThreshold";


    //fault tolerant
    public static final String FAULT_TOLERANT =
	"faultTolerant";

    //fault tolerant reconnect timeout
    public static final String FAULT_TOLERANT_RECONNECT_TIMEOUT =
	"faultTolerantReconnectTimeout";

    //initial connect timeout
    public static final String INITIAL_CONNECT_TIMEOUT =
	"initialConnectTimeout";

	//client transaction buffer size
	public static final String CLIENT_TRANSACTION_BUFFER_SIZE =
		"clientTransactionBufferSize";

	//durable subscriber order mode
	public static final String DURABLE_SUBSCRIBER_MESSAGE_ORDER =
		"durableSubscriberMessageOrder";

	// default transaction batch size
	public static final int DEFAULT_TXN_BATCH_SIZE = 50*1024;
	/**
	 * The address text is parsed with new Integer, so a non-numeric value throws
	 * NumberFormatException out of getObjectInstance. The DEFAULT_TXN_BATCH_SIZE constant above
	 * works out to 50*1024 = 51200, but getObjectInstance does not insert it when the address is
	 * missing.
	 */
	public static final String DEFAULT_TXN_BATCH_SIZE_PROPERTY =
						"defaultTxnBatchSize";
	
	/** Flow-to-disk threshold */
	public static final String FLOW_TO_DISK_PROPERTY = "FLOW_TO_DISK";
	/**
	 * getObjectInstance puts none of the DEFAULT constants into the table. A key missing from the
	 * Reference is simply missing from the table passed to setEnv.
	 */
	public static final int    DEFAULT_FLOW_TO_DISK = 0;
	
	/** Timeout for socket connects. */
	public static final String SOCKET_CONNECT_TIMEOUT_PROPERTY = "SOCKET_CONNECT_TIMEOUT";
	/**
	 * The timeout address is parsed into an Integer before it is stored.
	 */
	public static final int    DEFAULT_SOCKET_CONNECT_TIMEOUT = 0;
	
	/** Split multi-topic delivery setting */
	public static final String SPLIT_MULTITOPIC_DELIVERY_PROPERTY= "MULTI_TOPIC_SPLIT_DELIVERY" ;
	/**
	 * Parsed with new Boolean, which yields true only for "true" in any letter case; "yes" or "1"
	 * give false.
	 */
	public static final boolean SPLIT_MULTITOPIC_DELIVERY_DEFAULT = false;
	
	/** Quality-of-protection cache size */
	public static final String QOP_CACHE_SIZE_PROPERTY = "QOP_CACHE_SIZE";
	/**
	 * Cache size parsed as an Integer; a blank or non-numeric address aborts the lookup with
	 * NumberFormatException.
	 */
	public static final int QOP_CACHE_SIZE_DEFAULT = 128;
	
	/** Max delivery count */
	public static final String MAX_DELIVERY_COUNT_PROPERTY = "MAX_DELIVERY_COUNT";
	/**
	 * Max delivery count parsed as an Integer before it is stored.
	 */
	public static final int MAX_DELIVERY_COUNT_DEFAULT = 0;
	
	/** Maximum I/O buffer sizes */
	public static final String MAX_IO_SEND_BUFFER_SIZE_PROPERTY = "MAX_IO_SEND_BUFFER_SIZE";
	/**
	 * All six buffer-size addresses, maximum, minimum and initial for both send and receive, are
	 * parsed with new Integer.
	 */
	public static final String MAX_IO_RCV_BUFFER_SIZE_PROPERTY = "MAX_IO_RCV_BUFFER_SIZE";
	
	/** Minimum I/O buffer sizes */
	public static final String MIN_IO_SEND_BUFFER_SIZE_PROPERTY = "MIN_IO_SEND_BUFFER_SIZE";
	/**
	 * Stored as Integer, like the other buffer sizes.
	 */
	public static final String MIN_IO_RCV_BUFFER_SIZE_PROPERTY = "MIN_IO_RCV_BUFFER_SIZE";
	
	/** Starting buffer sizes */
	public static final String INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY = "INITIAL_IO_SEND_BUFFER_SIZE";
	/**
	 * Stored as Integer, like the other buffer sizes.
	 */
	public static final String INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY = "INITIAL_IO_RCV_BUFFER_SIZE";
	
	/** Asynchronous message delivery mode */
	public static final String ASYNCHRONOUS_DELIVERY_MODE_PROPERTY = "ASYNCHRONOUS_DELIVERY_MODE";

	/** Delivery close timeout */
	public static final String DELIVERY_CLOSE_TIMEOUT_PROPERTY = "DELIVERY_CLOSE_TIMEOUT";
	
	/** Delivery doubt window */
	public static final String DELIVERY_DOUBT_WINDOW_PROPERTY = "DELIVERY_DOUBT_WINDOW";
	
	/**
	 * Parsed with new Boolean, so only "true" in any letter case switches this on.
	 */
	public static final String RETHROW_CC_RUNTIME_EXCEPTIONS_PROPERTY = "RETHROW_CC_RUNTIME_EXCEPTIONS";
	/**
	 * Not consulted by getObjectInstance; an absent address leaves the key out of the table.
	 */
	public static final boolean RETHROW_CC_RUNTIME_EXCEPTIONS_DEFAULT = false;
	
	/**
	 * Only the initial capacity of the property table. Hashtable grows on its own if more keys are
	 * stored.
	 */
	private static final int NUM_PROPERTIES = 41;


    /**
     * The XA class names are held as plain strings and compared against both the Reference class
     * name and the runtime class of a passed-in object.
     */
    private static final  String XATOPICCONNECTIONFACTORY_CLASSNAME = "progress.message.jclient.xa.XATopicConnectionFactory";
    private static final  String XAQUEUECONNECTIONFACTORY_CLASSNAME = "progress.message.jclient.xa.XAQueueConnectionFactory";
    private static final  String XACONNECTIONFACTORY_CLASSNAME = "progress.message.jclient.xa.XAConnectionFactory";


    /**
     * obj is either a Reference to rebuild or an already built object. objName, nameCtx and env
     * are not consulted. Conversion and deserialization errors are thrown out to the caller.
     */
    public Object getObjectInstance(Object obj, Name objName, Context nameCtx, Hashtable env)
	throws Exception{
    	
	// A Reference whose class name matches none of the branches drops out of this block. Since
	// javax.naming.Reference is itself Serializable, it then reaches the class-name check below
	// and yields null.
	if(obj instanceof Reference){
	    /* The factory has been called to recreate this object */
	    Reference ref = (Reference) obj;
	    // Matching uses exact class names, so a Reference naming a subclass of one of these types
	    // is not rebuilt.
	    String classname = ref.getClassName();
	    if(classname.equals(Topic.class.getName()) 
		    || classname.equals(Queue.class.getName())){
		// Topic and Queue need only this one address; a Reference without "name" fails with a
		// NullPointerException.
		String name = (String) ref.get("name").getContent();
		// The class name is tested a second time here to choose between Topic and Queue.
		if(classname.equals(Topic.class.getName()))
		    return new Topic(name);
		else
		    return new Queue(name);
	    } else if(classname.equals(progress.message.jimpl.MultiTopic.class.getName())) {
	    	// The "subject" address must hold a byte array in Java serialization format.
	    	byte[] bytes = (byte[])ref.get("subject").getContent();
	    	ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
	    	// The MultiTopic is first created empty, then filled in place from the stream.
	    	MultiTopic mt = (MultiTopic)DestinationFactory.createMultiTopic();
	    	// The ObjectInputStream constructor reads the serialization header at once, so bytes
	    	// without one throw before initFromStream runs.
	    	mt.initFromStream(new ObjectInputStream(bais));
	    	return mt;
	    } else if(classname.equals(TopicConnectionFactory.class.getName())
		    || classname.equals(QueueConnectionFactory.class.getName())
		    		|| classname.equals(ConnectionFactory.class.getName())
		    || classname.equals(AdministeredObjectFactory.XAQUEUECONNECTIONFACTORY_CLASSNAME)
	        || classname.equals(AdministeredObjectFactory.XATOPICCONNECTIONFACTORY_CLASSNAME)
	        || classname.equals(AdministeredObjectFactory.XACONNECTIONFACTORY_CLASSNAME)) {
		    /* Set default properties first*/
		    String version = AdministeredObjectFactory.VERSION_2000;
		    
		    /* versionID may be absent */
		    if (ref.get(AdministeredObjectFactory.VERSION_ID) != null)
			version = (String) 
			    ref.get(AdministeredObjectFactory.VERSION_ID).getContent();
		    
		    // This table is handed to setEnv in full. The constructor arguments and the client ID
		    // are read back out of it by key in the make methods.
		    Hashtable factoryProps = new Hashtable(
								  NUM_PROPERTIES);
		    // addr and value are reused for every property. Each block assigns both before reading
		    // them, so no value leaks from one property to the next.
		    RefAddr addr; String value;
		    
		    /* Some parameters are provided for all specified
		     * versions.  Put these first.
		     */
		    value = (String)
			ref.get(AdministeredObjectFactory.BROKER_URL).getContent();
		    // Hashtable.put rejects null values, so every value is checked before it is stored;
		    // the same pattern repeats for each property below.
		    if(value != null)
			factoryProps.put(AdministeredObjectFactory.BROKER_URL, value);
		    
		    
		    // CONNECT_ID is optional. When it is missing, the make methods pass null to the
		    // factory constructor as the connect ID.
		    if((addr = ref.get(AdministeredObjectFactory.CONNECT_ID))
			    != null) {
			value = (String) addr.getContent();
			if(value != null) {
				// Blank connect ID may be provided as quoted empty-string: ""
				if (value.compareTo("\"\"") == 0)
					factoryProps.put(AdministeredObjectFactory.CONNECT_ID, "");
				else
					factoryProps.put(AdministeredObjectFactory.CONNECT_ID, value);
			}
		    }
		    
		    // Read unconditionally, like BROKER_URL; the address must exist, although its content
		    // may be null.
		    value = (String)
			ref.get(AdministeredObjectFactory.USERNAME).getContent();
		    if(value != null)
			factoryProps.put(AdministeredObjectFactory.USERNAME, value);
		    
		    
		    value = (String)
			ref.get(AdministeredObjectFactory.PASSWORD).getContent();
		    if(value != null)
			factoryProps.put(AdministeredObjectFactory.PASSWORD, value);
		    

		    
		    // This and the other string-valued optional properties are copied unchanged. Their
		    // absence just leaves the key out of the table.
		    if((addr = ref.get(AdministeredObjectFactory.BROKER_LIST))
			    != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.BROKER_LIST, value);
		    }
		    
		    
		    // Kept as text; any Boolean interpretation is left to the reader of the environment.
		    if((addr = ref.get(AdministeredObjectFactory.RANDOMIZE_BROKERS)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.RANDOMIZE_BROKERS, value);
		    }
		    
		    
		    // Copied as text without validation.
		    if((addr = ref.get(AdministeredObjectFactory.BROKER_RANDOM_FACTORS)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.BROKER_RANDOM_FACTORS,
					     value);
		    }

		    // Copied as text without validation.
		    if((addr = ref.get(AdministeredObjectFactory.LOAD_BALANCING)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.LOAD_BALANCING, value);
		    }
		    
		    // Copied as text without validation.
		    if((addr = ref.get(AdministeredObjectFactory.CLIENT_DATA)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.CLIENT_DATA, value);
		    }
		    
		    
		    // Copied as text, not converted to Boolean.
		    if((addr = ref.get(AdministeredObjectFactory.PERSISTENT_DELIVERY)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.PERSISTENT_DELIVERY, value);
		    }
		    
		    if((addr = ref.get(AdministeredObjectFactory.SELECTOR_AT_BROKER)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.SELECTOR_AT_BROKER,
					     new Boolean(value) );
		    }
		    
		    // The login class name is stored as text here; nothing in this method loads the class.
		    if((addr = ref.get(AdministeredObjectFactory.LOGIN_SPI_CLASS_NAME)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.LOGIN_SPI_CLASS_NAME,
					     value);
		    }
		    
		    
		    // Local store and reconnect settings
		    if((addr = ref.get("EnableLocalStore")) != null) {
			// Boolean.valueOf, like new Boolean, gives true only for "true" in any letter case.
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put("EnableLocalStore", 	Boolean.valueOf( value) );
		    }
		    
		    // Directory path stored unchanged.
		    if((addr = ref.get("LocalStoreDirectory")) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put("LocalStoreDirectory", value);
		    }
		    
		    // Parsed as a Long, so sizes above the int range are accepted.
		    if((addr = ref.get("LocalStoreSize")) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put("LocalStoreSize", Long.valueOf( value) );
		    }
		    
		    // Parsed as an Integer; a non-numeric value aborts the lookup.
		    if((addr = ref.get("ReconnectTimeout")) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put("ReconnectTimeout", Integer.valueOf( value) );
		    }
		    
		    // Parsed as an Integer.
		    if((addr = ref.get("ReconnectInterval")) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put("ReconnectInterval", Integer.valueOf( value) );
		    }
		    
		    // Stored as text.
		    if((addr = ref.get(AdministeredObjectFactory.PING_INTERVAL)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.PING_INTERVAL, value);
		    }
		    
		    // Stored as text under the key spelled PRETETCH_COUNT.
		    if((addr = ref.get(AdministeredObjectFactory.PRETETCH_COUNT)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.PRETETCH_COUNT, value);
		    }
		    
		    // Stored as text under the key spelled PRETETCH_THRESHOLD.
		    if((addr = ref.get(AdministeredObjectFactory.PRETETCH_THRESHOLD)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.PRETETCH_THRESHOLD, value);
		    }
		    
		    // This is the only Boolean that is trimmed before parsing. " true " gives true here,
		    // while new Boolean(" true") on the untrimmed text would give false.
		    if((addr = ref.get(AdministeredObjectFactory.FAULT_TOLERANT)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.FAULT_TOLERANT, new Boolean(value.trim()));
		    }
		    
		    // Parsed as an Integer without trimming, so surrounding spaces cause
		    // NumberFormatException.
		    if((addr = ref.get(AdministeredObjectFactory.FAULT_TOLERANT_RECONNECT_TIMEOUT)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.FAULT_TOLERANT_RECONNECT_TIMEOUT, new Integer(value));
		    }
		    
		    // Parsed as an Integer.
		    if((addr = ref.get(AdministeredObjectFactory.INITIAL_CONNECT_TIMEOUT)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.INITIAL_CONNECT_TIMEOUT, new Integer(value));
		    }
		    
		    // Parsed as a Long.
		    if((addr = ref.get(AdministeredObjectFactory.CLIENT_TRANSACTION_BUFFER_SIZE)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.CLIENT_TRANSACTION_BUFFER_SIZE, new Long(value));
		    }

		    // Parsed with new Boolean; any text other than "true" in some letter case gives false.
		    if((addr = ref.get(AdministeredObjectFactory.DURABLE_SUBSCRIBER_MESSAGE_ORDER)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.DURABLE_SUBSCRIBER_MESSAGE_ORDER, new Boolean(value));
		    }
		    
		    // Stored as text.
		    if((addr = ref.get(AdministeredObjectFactory.MONITOR_INTERVAL)) != null) {
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.MONITOR_INTERVAL, value);
		    }
		    
		    // Transaction Batch Size
		    if((addr = ref.get(AdministeredObjectFactory.DEFAULT_TXN_BATCH_SIZE_PROPERTY)) != null) {
			// Stored as an Integer under the property-name key, not under the numeric default.
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put(AdministeredObjectFactory.DEFAULT_TXN_BATCH_SIZE_PROPERTY, new Integer(value));
		    }
			
		    // FLOW_TO_DISK threshold
		    if((addr = ref.get(AdministeredObjectFactory.FLOW_TO_DISK_PROPERTY)) != null) {
			// Parsed as an Integer.
			value = (String) addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.FLOW_TO_DISK_PROPERTY, new Integer(value));
		    }
		    
	        // Socket connect timeout
		    if((addr = ref.get(AdministeredObjectFactory.SOCKET_CONNECT_TIMEOUT_PROPERTY)) != null) {
			// Parsed as an Integer.
			value = (String)addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.SOCKET_CONNECT_TIMEOUT_PROPERTY , new Integer(value));
		    }

	        // Split multi-topic delivery
		    if((addr = ref.get(AdministeredObjectFactory.SPLIT_MULTITOPIC_DELIVERY_PROPERTY)) != null) {
			// Parsed with new Boolean.
			value = (String)addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.SPLIT_MULTITOPIC_DELIVERY_PROPERTY, 
						new Boolean(value));
		    }
		    
	        // Set Quality-of-Protection (QoP) cache size
		    if((addr = ref.get(AdministeredObjectFactory.QOP_CACHE_SIZE_PROPERTY)) != null) {
			// Parsed as an Integer.
			value = (String)addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.QOP_CACHE_SIZE_PROPERTY, 
						new Integer(value));
		    }
		    
			//Local Store wait time
		    if((addr = ref.get("LocalStoreWaitTime")) != null) {
			// Parsed as an Integer with Integer.valueOf.
			value = (String) addr.getContent();
			if(value != null)
			    factoryProps.put("LocalStoreWaitTime", 
			    		Integer.valueOf( value) );
			}
	   	
			// Max delivery count limit
		    if((addr = ref.get(AdministeredObjectFactory.MAX_DELIVERY_COUNT_PROPERTY)) != null) {
			// Parsed as an Integer.
			value = (String)addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.MAX_DELIVERY_COUNT_PROPERTY, 
						new Integer(value));
		    }

			// Max send buffer size
		    if((addr = ref.get(AdministeredObjectFactory.MAX_IO_SEND_BUFFER_SIZE_PROPERTY)) != null) {
			// Parsed as an Integer.
			value = (String)addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.MAX_IO_SEND_BUFFER_SIZE_PROPERTY, 
						new Integer(value));
		    }
		    
		    // Min send buffer size
		    if((addr = ref.get(AdministeredObjectFactory.MIN_IO_SEND_BUFFER_SIZE_PROPERTY)) != null) {
			// Parsed as an Integer.
			value = (String)addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.MIN_IO_SEND_BUFFER_SIZE_PROPERTY, 
						new Integer(value));
		    }
		    
		    // Initial send buffer size
		    if((addr = ref.get(AdministeredObjectFactory.INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY)) != null) {
			// Parsed as an Integer.
			value = (String)addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.INITIAL_IO_SEND_BUFFER_SIZE_PROPERTY, 
						new Integer(value));
		    }
		    
			// Max recv buffer size
		    if((addr = ref.get(AdministeredObjectFactory.MAX_IO_RCV_BUFFER_SIZE_PROPERTY)) != null) {
			// Parsed as an Integer.
			value = (String)addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.MAX_IO_RCV_BUFFER_SIZE_PROPERTY, 
						new Integer(value));
		    }
			
		    // Min recv buffer size
		    if((addr = ref.get(AdministeredObjectFactory.MIN_IO_RCV_BUFFER_SIZE_PROPERTY)) != null) {
			// Parsed as an Integer.
			value = (String)addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.MIN_IO_RCV_BUFFER_SIZE_PROPERTY, 
						new Integer(value));
		    }
			
		    // Initial recv buffer size
		    if((addr = ref.get(AdministeredObjectFactory.INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY)) != null) {
			// Parsed as an Integer.
			value = (String)addr.getContent();
			if(value != null)
				factoryProps.put(AdministeredObjectFactory.INITIAL_IO_RCV_BUFFER_SIZE_PROPERTY, 
						new Integer(value));
		    }

		    // Asynchronous delivery mode
		    if((addr = ref.get(AdministeredObjectFactory.ASYNCHRONOUS_DELIVERY_MODE_PROPERTY)) != null) {
				// The mode is stored as an Integer code; the meaning of each number is defined by
				// whatever consumes the environment.
				value = (String)addr.getContent();
				if(value != null)
				factoryProps.put(AdministeredObjectFactory.ASYNCHRONOUS_DELIVERY_MODE_PROPERTY, 
						new Integer(value));
		    }

		    // Delivery close timeout
		    if((addr = ref.get(AdministeredObjectFactory.DELIVERY_CLOSE_TIMEOUT_PROPERTY)) != null) {
				// Parsed as a Long, unlike most timeouts here, which are Integers.
				value = (String)addr.getContent();
				if(value != null)
				factoryProps.put(AdministeredObjectFactory.DELIVERY_CLOSE_TIMEOUT_PROPERTY, 
						new Long(value));
		    }

		    // Delivery doubt window
		    if((addr = ref.get(AdministeredObjectFactory.DELIVERY_DOUBT_WINDOW_PROPERTY)) != null) {
				// Parsed as an Integer.
				value = (String)addr.getContent();
				if(value != null)
				factoryProps.put(AdministeredObjectFactory.DELIVERY_DOUBT_WINDOW_PROPERTY, 
						new Integer(value));
		    }
		    
		    // Parsed with new Boolean.
		    if((addr = ref.get(AdministeredObjectFactory.RETHROW_CC_RUNTIME_EXCEPTIONS_PROPERTY)) != null) {
		    	value = (String)addr.getContent();
		    	if(value != null)
		    		factoryProps.put(AdministeredObjectFactory.RETHROW_CC_RUNTIME_EXCEPTIONS_PROPERTY, new Boolean(value));
		    }
		    
		    
		    // Parsed with Boolean.valueOf.
		    if((addr = ref.get("LG_ENABLED")) != null) {
				value = (String) addr.getContent();
				if(value != null)
				factoryProps.put("LG_ENABLED", 	Boolean.valueOf( value) );
		    }
		    
		    // Parsed as an Integer code.
		    if((addr = ref.get("LG_DOWN_STREAM_NODE_TYPE")) != null) {
				value = (String) addr.getContent();
				if(value != null)
				factoryProps.put("LG_DOWN_STREAM_NODE_TYPE", 	Integer.valueOf( value) );
		    }
		    
		   
		    /* Compression settings */
		    if((addr = ref.get("ENABLE_COMPRESSION")) != null) {
				// Parsed with Boolean.valueOf.
				value = (String) addr.getContent();
				if(value != null)
				factoryProps.put("ENABLE_COMPRESSION", 	Boolean.valueOf( value) );
			}
		    
		    // The factory name is stored as text; it is not instantiated here.
		    if((addr = ref.get("COMPRESSION_FACTORY")) != null) {
				value = (String) addr.getContent();
				if(value != null)
				factoryProps.put("COMPRESSION_FACTORY", value);
			}
		    
		    /* Minimize subscriber traffic */
		    if((addr = ref.get("MINIMIZE_SUBSCRIBER_TRAFFIC")) != null) {
		    	// Parsed with Boolean.valueOf.
		    	value = (String) addr.getContent();
		    	if(value != null)
		    		factoryProps.put("MINIMIZE_SUBSCRIBER_TRAFFIC", Boolean.valueOf(value));
		    }
		    
            /* Send timeout */
            if((addr = ref.get("SEND_TIMEOUT")) != null) {
                // Parsed as an Integer.
                value = (String) addr.getContent();
                if(value != null)
                    factoryProps.put("SEND_TIMEOUT", new Integer(value));
            }		    
		   // Client Id
		    if(version.compareTo(AdministeredObjectFactory.VERSION_2000) > 0) {
		    	// Inside the version check. With versionID absent or equal to "2000", this block
		    	// is skipped and the factory gets no client ID. "10.0" is also skipped, because
		    	// '1' sorts before '2'.
		    	if((addr = ref.get(AdministeredObjectFactory.CLIENT_ID)) != null) {
		    	value = (String)addr.getContent();
		    	// As with connectID, the text "" (two double quotes) becomes an empty string, and
		    	// an empty string still counts as set in the make methods.
		    	if(value != null){
		    		// Blank client ID may be provided as quoted empty-string: ""
			        if (value.compareTo("\"\"") == 0)
			            factoryProps.put(AdministeredObjectFactory.CLIENT_ID, "");
			        else
			        	factoryProps.put(AdministeredObjectFactory.CLIENT_ID, value);
		    	}
		    	}
		    }
		
		    /* Now create and return the appropriate type of factory. */
		    if(classname.equals(TopicConnectionFactory.class.getName()))
			return makeTCF(factoryProps);
		    else if(classname.equals(QueueConnectionFactory.class.getName()))
		    	return makeQCF(factoryProps);
		    else if(classname.equals(ConnectionFactory.class.getName()))
		    	return makeCF(factoryProps);
		    else if(classname.equals(AdministeredObjectFactory.XAQUEUECONNECTIONFACTORY_CLASSNAME))
		    	return makeXAQCF(factoryProps);
		    else if(classname.equals(AdministeredObjectFactory.XATOPICCONNECTIONFACTORY_CLASSNAME))
		    	return makeXATCF(factoryProps);
		    else if(classname.equals(AdministeredObjectFactory.XACONNECTIONFACTORY_CLASSNAME))
		    	return makeXACF(factoryProps);
		}
	}
	/* If we are here, then either we weren't given a valid Reference
	 * to recreate this object, or an instance was deposited.
	 * In either case, we ensure the obj passed in is valid, and return it.
	 */
	if(obj instanceof Serializable){
	    /* If it is of a known class, return it.
	     * Otherwise return null.
	     */
	    String classname = obj.getClass().getName();
	    // Only exact class-name matches pass, so subclasses of the listed types yield null rather
	    // than the object.
	    if(classname.equals(Topic.class.getName())
		    || (classname.equals(Queue.class.getName()))
		    || (classname.equals(progress.message.jimpl.MultiTopic.class.getName()))
		    || (classname.equals(TopicConnectionFactory.class.getName()))
		    || (classname.equals(QueueConnectionFactory.class.getName()))
		    || (classname.equals(ConnectionFactory.class.getName()))
		    || (classname.equals(AdministeredObjectFactory.XATOPICCONNECTIONFACTORY_CLASSNAME))
		    || (classname.equals(AdministeredObjectFactory.XAQUEUECONNECTIONFACTORY_CLASSNAME))
		    || (classname.equals(AdministeredObjectFactory.XACONNECTIONFACTORY_CLASSNAME)))
		return obj;
	    else
		return null;
	}
	else
	    return null;
    }
    
    
    /**
     * Each make method follows the same order: construct from URL, connect ID, user and password;
     * set the client ID if present; then pass the whole table to setEnv. The table still contains
     * the four constructor values and the client ID.
     */
    private TopicConnectionFactory makeTCF(Hashtable factoryProps) throws Exception{
		TopicConnectionFactory factory = new TopicConnectionFactory((String) factoryProps.get(BROKER_URL),
			     (String) factoryProps.get(CONNECT_ID),
			     (String) factoryProps.get(USERNAME),
			     (String) factoryProps.get(PASSWORD));
		// A null client ID means the address was absent or skipped by the version check. An empty
		// string is still passed to setClientID.
		String client_id;
		if ((client_id = (String) factoryProps.get(CLIENT_ID) ) != null ) 
		    factory.setClientID(client_id); 
		// setEnv is called after setClientID, so any further settings in the table are applied to
		// a factory that already has its identity set.
		factory.setEnv(factoryProps);
		return factory;
    }
    /**
     * Same construction order as makeTCF, producing a queue connection factory.
     */
    private QueueConnectionFactory makeQCF(Hashtable factoryProps) throws Exception{
		QueueConnectionFactory factory = new QueueConnectionFactory((String) factoryProps.get(BROKER_URL),
			     (String) factoryProps.get(CONNECT_ID),
			     (String) factoryProps.get(USERNAME),
			     (String) factoryProps.get(PASSWORD));
		String client_id;
		if ((client_id = (String) factoryProps.get(CLIENT_ID) ) != null ) 
		    factory.setClientID(client_id); 
		factory.setEnv(factoryProps);
		return factory;
    }
 
    /**
     * Same construction order as makeTCF, producing a general ConnectionFactory.
     */
    private ConnectionFactory makeCF(Hashtable factoryProps) throws Exception{
		ConnectionFactory factory = new ConnectionFactory((String) factoryProps.get(BROKER_URL),
			     (String) factoryProps.get(CONNECT_ID),
			     (String) factoryProps.get(USERNAME),
			     (String) factoryProps.get(PASSWORD));
		String client_id;
		if ((client_id = (String) factoryProps.get(CLIENT_ID) ) != null ) 
		    factory.setClientID(client_id); 
		factory.setEnv(factoryProps);
		return factory;
    }
    
    /**
     * setEnv is reached through a cast to ConnectionFactory. An XA factory that is not a
     * ConnectionFactory at runtime would throw ClassCastException here.
     */
    private Object makeXATCF(Hashtable factoryProps) throws Exception{
		XATopicConnectionFactory factory = new XATopicConnectionFactory((String) factoryProps.get(BROKER_URL),
																		(String) factoryProps.get(CONNECT_ID),
																		(String) factoryProps.get(USERNAME),
																		(String) factoryProps.get(PASSWORD));
		String client_id;
		if ((client_id = (String) factoryProps.get(CLIENT_ID) ) != null ) 
		    factory.setClientID(client_id);
		((ConnectionFactory) factory).setEnv(factoryProps);
    	// Returned as Object; the caller gets the XA factory without a narrower static type.
    	return (Object)factory;
    }
    
    /**
     * Same steps as makeXATCF, producing the XA queue factory.
     */
    private Object makeXAQCF(Hashtable factoryProps) throws Exception {
		XAQueueConnectionFactory factory = new XAQueueConnectionFactory((String) factoryProps.get(BROKER_URL),
																		(String) factoryProps.get(CONNECT_ID),
																		(String) factoryProps.get(USERNAME),
																		(String) factoryProps.get(PASSWORD));
		String client_id;
		if ((client_id = (String) factoryProps.get(CLIENT_ID) ) != null ) 
		    factory.setClientID(client_id); 
		((ConnectionFactory) factory).setEnv(factoryProps);
    	return (Object)factory;
    }
    
    /**
     * Same steps as makeXATCF, producing the general XA factory.
     */
    private Object makeXACF(Hashtable factoryProps) throws Exception {
		XAConnectionFactory factory = new XAConnectionFactory((String) factoryProps.get(BROKER_URL),
															  (String) factoryProps.get(CONNECT_ID),
															  (String) factoryProps.get(USERNAME),
															  (String) factoryProps.get(PASSWORD));
		String client_id;
		if ((client_id = (String) factoryProps.get(CLIENT_ID) ) != null ) 
		    factory.setClientID(client_id);
		((ConnectionFactory) factory).setEnv(factoryProps);
    	return (Object)factory;
    }
}
