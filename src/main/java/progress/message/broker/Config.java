/*
 * Holds the broker's settings as public static fields. Each field starts at a compiled-in default,
 * and loadConfig overwrites it from a Properties table that it also keeps in m_properties for
 * later lookups. loadConfig stores that table before it parses anything, because the getters that
 * take no table read m_properties; from then on, the guard at its top returns true. The typed
 * getters trim text, return the caller's default for a missing key, accept values that are already
 * typed, and log and rethrow a bad number. getConnectionProperties and its helpers copy chosen
 * settings back into a Hashtable for outgoing connections.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.HttpProxyConfig;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Properties;

import progress.message.broker.interceptor.InterceptorManager;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.ssl.ProgressSslSocketFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.CompressionFactory;
import progress.message.util.DebugState;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/**
 * Class to hold configuration parameters for the broker.
 */
public final class Config
{    // Product Instance Data :
                     /**
                      * Table passed to the first loadConfig call, or null before that. A non-null
                      * value is what makes loadConfig return early, and the getters without a
                      * table argument read it. It is also read directly when interceptor settings
                      * are passed on.
                      */
                     static     Properties      m_properties;
    public  static           short    MAJOR_VERSION   = 8;
    public  static           byte     MINOR_VERSION   = 5;

    public  static  final    int      BUILD_NUMBER    = 548;
    public  static           int      SERIAL_NUMBER   = 0;
    /**
     * Replaced by the license manager's product name when loadConfig finds a LICENSE_MANAGER
     * entry; otherwise it keeps this value.
     */
    public  static           String   PRODUCT_NAME    = "SonicMQ";
    public  static           int      PRODUCT_NUMBER  = 0;

    /**
     * Copied from the session configuration once, when the class loads.
     */
    public  static  final    String   RELEASE         = SessionConfig.RELEASE;
    public  static  final    String   RELEASE_BANNER  = SessionConfig.RELEASE_BANNER;
    /**
     * Resource lookups run once at class load; the arguments are resource keys, not the text that
     * ends up in the field.
     */
    public  static  final    String   COPYRIGHT1      = prAccessor.getString("COPYRIGHT1");
    public  static  final    String   COPYRIGHT2      = prAccessor.getString("COPYRIGHT2");
    public  static  final    String   APP_NAME        = prAccessor.getString("STR273");
    public  static  final    String   UNKNOWN_BROKER_RELEASE = "Release Pre-8.0";

    /**
     * Set true only at the end of a loadConfig pass that got through every setting without a
     * NumberFormatException.
     */
    public  static           boolean  CONFIGURED             = false;
    /**
     * When this is false after loading, loadConfig forces QoP security, access mediation and
     * JMSXUserID stamping off, whatever their own keys say.
     */
    public  static           boolean  ENABLE_SECURITY        = false;

    public  static  final    String   DEFAULT_INI_FILE = "broker.ini";
    /**
     * Starts as DEFAULT_INI_FILE; nothing in this class reassigns it.
     */
    public  static           String   INI_FILE         = DEFAULT_INI_FILE;
    public  static  final    String   DB_INI_FILE 	   = "db.ini";

    /**
     * Read from the JVM "file.separator" property near the start of loadConfig and appended to
     * LOG_PATH, so every log and transaction path built later ends with it.
     */
    public  static                String      FILE_SEPARATOR;
    public          static                String    CONFIG_CLASS = "<default>";

    public  static                              String    BROKER_LOG;

    /**
     * Also serves as the default for ENABLE_LOAD_BALANCING, so it must be loaded before that flag
     * is read.
     */
    public  static           boolean ENABLE_INTERBROKER   = false;
    /**
     * Taken from the license manager during loadConfig; stays false when the table has no
     * LICENSE_MANAGER entry.
     */
    public  static           boolean ENABLE_ROUTING       = false; // whether routing is licensed
    /**
     * Same source and rule as ENABLE_ROUTING: it is read from a field of the license manager and
     * is false without one.
     */
    public  static           boolean ENABLE_HTTP_DIRECT   = false; // enable on-board HTTP/S tunneling connections
    public  static           boolean EVALUATION_MODE      = false;


    public  static  final    String                      RootSubject = "$SonicMQ-Root-Subject";

   public static int DEFAULT_BROKER_SUBJECT_CACHE = 64;

   public static int MAX_BROKER_SUBJECT_CACHE = 3000;


        // Security Configuration Parameters
    public  static           boolean                        ENABLE_QOPSECURITY               = true;
    /**
     * No property sets this directly; loadConfig makes it equal to ENABLE_SECURITY.
     */
    public  static           boolean                        ENABLE_ACCESS_MEDIATION          = true;
    public  static           boolean                        SET_JMSXUSERID                          = false;
    public  static           boolean                        ENABLE_ACL_CHECK_AT_RESTORE   = false;
    /**
     * loadConfig does not reassign this realm name.
     */
    public  static           String                                REALM                                    = "ProgressRealm";;
    public  static           boolean                                PRELOAD_SECURITY_POLICIES  = true;
    /**
     * Holds 0, 1 or 2, mapped from the DEFAULT_QOP names NONE, INTEGRITY and PRIVACY; an unknown
     * name logs a warning and gives 0.
     */
    public  static           short                                DEFAULT_QOP                             = 0;
    public  static           boolean                                USE_DEFAULT_QOP                       = false;

    public  static           boolean                                DEBUG                                         = false;

   // Fault Tolerant Broker Stuff:
    public  static           boolean                         FT_START_ACTIVE                 = false;
    public  static  final    int                                 FT_PRIMARY                            = 0;
    public  static  final    int                                 FT_BACKUP                            = 1;
    /**
     * Holds FT_PRIMARY (0) or FT_BACKUP (1). Only a PREFERRED_ACTIVE value of "Backup", in any
     * letter case, selects backup; any other text, or no key, gives primary.
     */
    public  static           int                                 FT_PREFERRED_ACTIVE               = FT_PRIMARY;
    /**
     * Null when FAILURE_DETECT_CALLBACK is absent, because it is read without a default.
     */
    public  static           String                               FT_FAILURE_DETECT_CALLBACK;
    public  static           boolean                        FT_REPLICATE_PERSISTENT;
    /**
     * Configured in seconds and stored in milliseconds; the default of 0 seconds stays 0.
     */
    public  static           long                                FT_FAILURE_DETECT_TIMEOUT;
    /**
     * Configured in seconds and stored in milliseconds: the default of 180 becomes 180000.
     */
    public  static           long                                FT_RETRY_INTERVAL;
    /**
     * Connect timeout in milliseconds: the default of 30 seconds becomes 30000.
     */
    public  static           long                                FT_CONNECT_TIMEOUT;
    /**
     * Stored in milliseconds. It may later be lowered to half of a positive FT_PING_TIMEOUT.
     */
    public  static           long                                FT_PING_INTERVAL;
    /**
     * Stored in milliseconds. At 0 it is left alone and the interval is not capped; any positive
     * value is raised to at least FT_PING_TIMEOUT_MIN.
     */
    public  static           int                                 FT_PING_TIMEOUT;
    /**
     * Floor, in milliseconds, applied only when FT_PING_TIMEOUT is positive: a configured 3
     * seconds (3000 ms) becomes 5000.
     */
    public  static           int                                 FT_PING_TIMEOUT_MIN               = 5*1000;   // 5s default
    /**
     * Name of a JVM system property, not a broker property. When it is set and differs from
     * START_ACTIVE, loadConfig logs a warning and lets the system property win.
     */
    public  static           String                               FT_START_ACTIVE_PROPERTY    = "bradetec.mq.startactive";
    public  static  final    int                                    REPLICATION_CHUNK_SIZE_DEFAULT       = 1024*100;
        /**
         * Read from REPLICATION_CHUNK_SIZE, falling back to the default of 102400 (1024*100).
         */
        public  static        int                                    REPLICATION_CHUNK_SIZE               = REPLICATION_CHUNK_SIZE_DEFAULT;
    /**
     * True when the table carries a primary or backup config element reference, unless the license
     * disallows fault tolerance, in which case it is reset to false.
     */
    public  static           boolean                        REPLICATED;
    /**
     * Assigned only when REPLICATED is true. It is true when a backup reference is present;
     * otherwise it keeps its earlier value.
     */
    public  static           boolean                        PRIMARY; 

    public  static           boolean                        FT_REPLICATE_NON_PERSISTENT      = false;



     /**
      * Not assigned by loadConfig.
      */
     public  static              int           PORT;
     public  static  final int AVG_NO_CLIENTS   = 203;
    public  static   final    int AVG_NO_SUBJECTS = 812;

   public static            String MCAST_LISTENER = new String("224.0.0.1");

    // broker to broker connection timeouts, in milliseconds
    public static int BROKER_CONNECT_TIMEOUT = 30000;
    /**
     * Read as given, not multiplied by 1000, and then capped at half of a positive
     * BROKER_PING_TIMEOUT.
     */
    public static int BROKER_PING_INTERVAL = 60000;
    /**
     * Read in seconds and stored in milliseconds. The default passed in is this field divided by
     * 1000, so an unconfigured value stays 0, and 0 skips both the floor and the interval cap.
     */
    public static int BROKER_PING_TIMEOUT = 0;
    /**
     * Floor, in milliseconds, applied to a positive BROKER_PING_TIMEOUT: a configured 10 seconds
     * (10000 ms) becomes 30000.
     */
    public static int BROKER_PING_TIMEOUT_MIN = 30000;
    /**
     * Read without unit conversion, with its current value as the default.
     */
    public static int CONNECT_PING_TIMEOUT = 30000;

    /**
     * This and the two fields below are read as configured, keeping their current values as
     * defaults; no unit conversion happens here.
     */
    public static int REMOTE_BROKER_CONNECT_TIMEOUT = 180;
    public static int REMOTE_BROKER_MONITOR_TIMEOUT = 120;
    public static int REMOTE_BROKER_MONITOR_INTERVAL = 30;

    public static int CLUSTERED_Q_PREFETCH_COUNT = 1;
    public static int CLUSTERED_Q_PREFETCH_THRESHOLD = 0;
    /**
     * Starts at -1 and is replaced only when CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD is present.
     */
    public static int CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD = -1;

    public  static  final           byte                     AGENT_VER = 0x20;
    public  static  final            String   PKG = "progress.message.broker.";


    public  static  final     String  RNI_DLL_FILE        = "ohmsbroker";
    public  static  final     String  JNI_DLL_FILE        = "ohbroker";
    public  static  final     String  NETWARE_NLM_FILE    = "broker";

    public  static  final        String BROKER_APPID                =  "Broker";
    /**
     * Computed once at class load by SubjectUtil.computeSCode over the whole string, from offset 0
     * to its length.
     */
    public  static  final        int       BROKER_APPID_SCODE     = SubjectUtil.computeSCode(BROKER_APPID,0,BROKER_APPID.length());
 
    /**
     * loadConfig replaces this with BROKER_NAME, so it is null when no BROKER_NAME was configured
     * and none was set earlier.
     */
    public  static                       String   BROKER_UID = BROKER_APPID;
    /**
     * Overwritten by BROKER_PASSWORD when that key is present.
     */
    public  static                       String   BROKER_PWD = "SonicMQ";
    public  static  final        String BROKER_CONFIG_APPID                =  "Broker config";
    /**
     * Computed at class load the same way as BROKER_APPID_SCODE, over the whole config app id
     * string.
     */
    public  static  final        int       BROKER_CONFIG_APPID_SCODE     = SubjectUtil.computeSCode(BROKER_CONFIG_APPID,0,BROKER_CONFIG_APPID.length());


         /**
          * Backslash-separated relative path; it is not rebuilt with FILE_SEPARATOR.
          */
         public  static  String                      ERROR_MSG_FILES_DIR       = new String("..\\messages");
         public  static  String                      DEFAULT_LANGUAGE            = new String("us");
     public  static  String                      DEFAULT_ERROR_PREFIX             = "oherr";

     /**
      * This and the two defaults below are resource strings fetched once at class load.
      */
     public  static  String                      DEFAULT_ERROR_CAUSE           = prAccessor.getString("STR069");
     public  static  String                      DEFAULT_ERROR_ACTION          = prAccessor.getString("STR070");
     public  static  String                      DEFAULT_ERROR_TEXT            = prAccessor.getString("STR071");


       //license key
    public  static  String                      				   LICENSE_KEY    = new String(prAccessor.getString("STR072"));
    public  static  int         					   DAYS_TILL_WARNING     = 45;

    public  static  String           	                                      CONTROL_NUMBER  = null;

    // customer specific provisionning 
    public  static                 String                   PROVISION_SPI_CLASSNAME_DEFAULT  = null;
    /**
     * Null unless PROVISION_SPI_CLASSNAME is configured, in which case it holds the trimmed class
     * name.
     */
    public  static           String                     PROVISION_SPI_CLASSNAME           = PROVISION_SPI_CLASSNAME_DEFAULT;
    public  static                  int                                PROVISION_SPI_INTERVAL_DEFAULT  = 60;
    /**
     * Reset from PROVISION_SPI_INTERVAL with a default of 60 on every load.
     */
    public  static           int                                 PROVISION_SPI_INTERVAL          = PROVISION_SPI_INTERVAL_DEFAULT;

    /**
     * The broker name.
     */
     public  static  String                        BROKER_NAME;

     /**
      * Value DATABASE_STORE_TYPE takes when DATABASE_STORE_TYPE is absent.
      */
     public  static   final String        DATABASE_STORE_TYPE_EMBEDDED               = new String("Embedded");
     public  static   String                     DATABASE_STORE_TYPE;
     /**
      * Default store connect string, replaced by MQSTORE_DB_CONNECT when present.
      */
     public  static   String                     MQSTORE_DB_CONNECT                           = new String("./SonicMQStore");

     public  static   boolean                    DB_FORCE_SYNC                                    = true;
     /**
      * This and the three batch and threshold fields below keep their current values when their
      * keys are missing.
      */
     public  static   int                                DB_MSG_CLEAN_THRESHOLD                     = 5000;
     public static    int                            EXP_MSG_CLEAN_THRESHOLD       = 5000;
     public static    int                            DB_COMMIT_BATCH_SIZE                       = 100;
     public static    int                            DB_CLEANUP_BATCH_SIZE                       = 100;


    public static boolean THROTTLE_PUBS_DURING_RESTORE = true;
    public static int RESTORE_MSGS_FC_COUNT = 100;
        public static int RESTORE_MSGS_COUNT = 100;
    public static int QUEUE_DELIVERY_THREADS = 0;
    /**
     * QUEUE_STOP_FACTOR and QUEUE_RESUME_FACTOR stay at 0.0 because loadConfig does not read them.
     */
    public static float QUEUE_STOP_FACTOR = (float) 0.0;
    public static float QUEUE_RESUME_FACTOR = (float) 0.0;
    /**
     * loadConfig reads DMQ_NOTIFY_FACTOR with 0.85 as the default, not this initial 0.0.
     */
    public static float DMQ_NOTIFY_FACTOR = (float) 0.0;
    public static boolean ENABLE_DYNAMIC_QUEUE_CLEANUP = false;
    /**
     * Set from QUEUE_CLEANUP_INTERVAL with a default of 600; the initial 0 only holds before
     * loading.
     */
    public static long QUEUE_CLEANUP_INTERVAL = 0;
    /**
     * Clamped to 0..127 so that it fits in a signed byte; the clamped value comes from a JVM
     * system property.
     */
    public static byte   BROKER_MAX_DELIVERY_COUNT                                 = 0;
    /**
     * Name passed to Integer.getInteger, so it is looked up among JVM system properties, not in
     * the broker table.
     */
    public  static final    String  BROKER_MAX_DELIVERY_COUNT_PROPERTY = "SonicMQ.BROKER_MAX_DELIVERY_COUNT";
    public static boolean ENABLE_WSRM_FLOW_CONTROL_NOTIFICATION = true;

    public static boolean ENABLE_LOAD_BALANCING = false; // enable clustered q balancing
    /**
     * Defaults to 1. Any configured value below 1, such as -3 or 0, is stored as 0.
     */
    public static int LOAD_BALANCING_WEIGHT;


    // the routing node name of this broker
         public static String ROUTING_NODE_NAME;
    /**
     * Not assigned by loadConfig.
     */
    public static String DEFAULT_ROUTING_URL;

    // the number of times a broker will attempt to connect to
    // a remote broker in broker to broker forwarding.
    public static int CONNECT_RETRY_COUNT;

    // the time interval, in seconds, between broker to broker
    // connect attempts in broker to broker forwarding.
    public static long CONNECT_RETRY_INTERVAL;

    // the time interval, in seconds, between broker connection attempts.
    public static long CONNECT_ATTEMPT_INTERVAL;

    // Global subscription forwarding flag.
    public static boolean ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING;
    // Global subscription expiration time.
    public static long GLOBAL_SUBSCRIPTION_EXPIRATION;


    /**
     * Defaults to 10 when ROUTING_THREADS is absent.
     */
    public static int ROUTING_THREADS;
    public static int HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS;
    /**
     * Defaults to 0, while the dispatch thread count above defaults to 10.
     */
    public static int HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS;

    // services -- to locate a Context
    public static String[] ROUTING_EXT_FACTORIES;
    public static String[] ROUTING_EXT_PROPFILES;
    public static String[] CLIENT_CONTEXT_FACTORY;

    // time in seconds a connection can be idle, indicates missing connection
    // keep alive messages when reached.
    public static int CONNECT_IDLE_TIMEOUT;

    // time in seconds the broker will accept session recovery connection and
    // messages for a given connection.
    public static int RECOVERY_RECONNECT_TIMEOUT;

    // time in seconds a client has to reconnect after a broker failure
    // and not miss messages.
    public static long CLIENT_RECONNECT_TIMEOUT;


    // time a receiving broker will hold onto a message, awaiting
    // acknowledgement exchange; configured in seconds, stored in milliseconds.
    public static long ACKEXCHANGE_TIMEOUT;

    // time a broker will retry for ackexchange to xact senders;
    // configured in seconds, stored in milliseconds.
    public static long INDOUBT_TIMEOUT;

    // time in milli seconds a broker will retry to reconnect to indoubt senders.
    public static long INDOUBT_RECONNECT_INTERVAL;


    // time to broadcast for last known routing subscribers.
    public static long ROUTING_TIMEOUT;

    // flag to disable AckExchange.
    public static boolean DISABLE_ACKEXCHANGE;


    // flag to disable Queue and Recovery logging; disabling it
    // also disables AckExchange.
    public static boolean DISABLE_QR_RECOVERY;

    // disable indoubt reconnect if the outgoing router never
    // needs to recover incoming connection messages.
    public static boolean DISABLE_INDOUBT_RECONNECT;

    // The interval the Cluster Manager will retry a connect to
    // a Cluster Queue's addressed broker.
    public static int CLUSTER_RECONNECT_INTERVAL;

    // time the broker will try to connect to a remote broker before failing
    // a cluster send operation; configured in seconds, stored in milliseconds.
    public static int CLUSTER_CONNECT_TIMEOUT;
    /**
     * loadConfig overwrites this with CLUSTER_BROKER_PING_INTERVAL seconds times 1000, then may
     * cap it at half of a positive CLUSTER_PING_TIMEOUT.
     */
    public static int CLUSTER_PING_INTERVAL                  = 30000; // ms  - 30s
    /**
     * Stored in milliseconds after loading. A configured 8 seconds becomes 8000, which already
     * exceeds the 5000 floor.
     */
    public static int CLUSTER_PING_TIMEOUT                     = 0; // 0 means NO_TIMEOUT - no ping
    /**
     * Floor applied only to a positive CLUSTER_PING_TIMEOUT: a configured 2 seconds (2000 ms) is
     * raised to 5000.
     */
    public static int CLUSTER_PING_TIMEOUT_MIN            = 5000; // 5s minimum timeout


    // the frequency the broker flow control monitor thread is
    // run, used in flow control message processing.
    public static int BROKER_FC_MONITOR_INTERVAL;


    /**
     * GENERAL_SECURITY and QOP_SECURITY are distinct byte codes, 1 and 2.
     */
    public static  final byte GENERAL_SECURITY  = 1;
    public static  final byte QOP_SECURITY           = 2;


   /**
    * Transaction result codes run from 0 for success to 12 with no gaps; new codes must not reuse
    * a value.
    */
   public static final short TXN_SUCCESS                     =  0;
   public static final short TXN_PARAM_ERR           =  1;
   public static final short TXN_NOT_FOUND           =  2;
   public static final short TXN_SEQ_ERR                 =  3;
   public static final short TXN_ABORT                 =  4;
   public static final short TXN_REQDATA_ERR =  5;
   public static final short TXN_ACC_VIOL           =  6;
   public static final short TXN_INDEX_ALREADY_EXISTS = 7;
   public static final short TXN_DATABASE_EXCEPTION = 8;
   public static final short TXN_INVALID_DATA           = 9;
   public static final short TXN_INDICES_NOT_SUPPORTED = 10;
   public static final short TXN_XA_DUPLICATE_XID   = 11;
   public static final short TXN_XA_NO_XID          = 12;


    // the path to the directory log files are located
    public static String             LOG_PATH;
    /**
     * Not assigned by loadConfig.
     */
    public static String         SECURITY_PATH;
    /**
     * LOG_FILE_1 and LOG_FILE_2 are set after the try block of loadConfig, so they are assigned
     * whether or not parsing succeeded.
     */
    public static String             LOG_FILE_1;
    public static String             LOG_FILE_2;

    // transaction log files
    public static String         TXN_FILE_FULLPATH_PREFIX;
    /**
     * Appended to TXN_FILE_PATH to form TXN_FILE_FULLPATH_PREFIX: with the default path and a "/"
     * separator, "./log/" plus "Txn" gives "./log/Txn".
     */
    public static final String   TXN_FILENAME_PREFIX  = "Txn";
    /**
     * Set equal to LOG_PATH at the end of loadConfig.
     */
    public static String         TXN_FILE_PATH;


    // the log block size in bytes
    public static int                LOG_BLOCK_SIZE;

    // the number of blocks to buffer
    public static int                LOG_BUFFERED_BLOCKS               = 16;

    // flag to determin if the operating system flushes file I/O
    public static boolean            LOG_FORCE_SYNC                    = true;

    // the fopen mode balanced w/force synch
    public static String             LOG_OPEN_MODE                     = "rwd";

    // the max time in seconds the log will go w/o flushing
    public static int                LOG_FLUSH_DELAY                   = 5;

        public static boolean LOG_NATIVE_FILE                   = false;

    // the max size in bytes a log file will grow before closing it
    // and creating a new one.
    public static long               MAX_LOG_FILE_SIZE;

    // the percentage full a log queue must be to alert its logging thread
    public static float              LOG_NOTIFY_FACTOR;

    // the size in bytes a message expected to linger
    public static int TARGET_MESSAGE_SIZE = 10240;

    // the size of the log queue memory cache in bytes
    public static int                LOG_QUEUE_SIZE                    = 500000;

    // the size of the log queue memory cache in messages
    public static int                LOG_QUEUE_COUNT                   = (LOG_QUEUE_SIZE/TARGET_MESSAGE_SIZE);

    // the lowest priority in which log flush tasks run
    public static int                LOG_FLUSH_PRIORITY_BOOST          = 0;

    /**
     * Loaded with a fixed default of false, so an earlier value is not kept when the key is
     * missing.
     */
    public static boolean            PRESERVE_NON_DURABLE_WHEN_STOPPED = false;

        /**
         * Keeps its current value when FLOW_TO_DISK is missing.
         */
        public static boolean FLOW_TO_DISK = false;

        public static boolean FLOW_TO_DISK_NOTIFY_DEFAULT = true;

        /**
         * Reset to FLOW_TO_DISK_NOTIFY_DEFAULT, not kept, when FLOW_TO_DISK_NOTIFY is missing.
         */
        public static boolean FLOW_TO_DISK_NOTIFY = FLOW_TO_DISK_NOTIFY_DEFAULT;


    /**
     * When loading leaves this true, loadConfig logs an INFO line saying so.
     */
    public static boolean CHECK_DB_SIZE_ON_PUBLISH = false;

    public static boolean PTP_GUAR_MSG_BUFFER_LIMIT_CHECK = false;

        // max topic db size
       public static int MAX_TOPIC_DB_SIZE = 0;

       /**
        * Read from TOPIC_DB_SIZE_RESTART_THRESHOLD, keeping 1 when the key is absent.
        */
       public static int TOPIC_DB_SIZE_RESTART_THRESHOLD = 1;

       public static int MAX_FTD_MEMORY_SIZE = 32;


    /**
     * Stays 0 unless ACKNOWLEDGE_MONITOR_INTERVAL is configured.
     */
    public static int ACKNOWLEDGE_MONITOR_INTERVAL = 0;


    // pending message queue thresholds
    public static int PENDING_RETRIEVE_THRESHOLD         = 10000;
    /**
     * PENDING_RETRIEVE_THRESHOLD, PENDING_SAVE_THRESHOLD and PENDING_MAX_QUEUE_SIZE are not read
     * by loadConfig and keep these initial values.
     */
    public static int PENDING_SAVE_THRESHOLD             = 15000;
    public static int PENDING_MAX_QUEUE_SIZE             = 2097151;

    // pending message queue thresholds -- disconnected topics.
    public static int DISCONNECTED_PENDING_RETRIEVE_THRESHOLD    = 500;
    /**
     * loadConfig reloads this save threshold and the max size below, but not the retrieve
     * threshold above.
     */
    public static int DISCONNECTED_PENDING_SAVE_THRESHOLD        = 1000;
    public static int DISCONNECTED_PENDING_MAX_QUEUE_SIZE        = 2097151;

    // pending message queue thresholds -- flow control topics.
    public static int FLOW_CONTROLLED_PENDING_RETRIEVE_THRESHOLD     = 10000;
    /**
     * As with the disconnected group, only the save threshold and max size are reloaded; the
     * retrieve threshold keeps its initial value.
     */
    public static int FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD         = 15000;
    public static int FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE         = 2097151;

    // the max size to allow for administratively created queues.
    public static int MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE = 1000; // queues.

    // the max size of temporary queues.
    public static int MAX_TEMPORARY_QUEUE_SIZE = 1000; // queues
    /**
     * Only FLOW_CONTROL_NOTIFY_SIZE is reloaded; FLOW_CONTROL_DEFAULT_NOTIFY_SIZE keeps 1024.
     */
    public static int FLOW_CONTROL_DEFAULT_NOTIFY_SIZE = 1024;
    public static int FLOW_CONTROL_NOTIFY_SIZE = 50000;
    // async cache size limit - 1MB
    public static int DFLT_MAX_QMSG_SAVER_ASYNC_CACHE_SIZE = 1024*1024;
    public static int MAX_QMSG_SAVER_ASYNC_CACHE_SIZE = 0; // will be set to DFLT_ value in loadConfig

    /**
     * Reloaded from the key of the same name, keeping 60 when it is absent.
     */
    public static int DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL = 60;

        /**
         * The PTP database sizes keep their current values when missing; the sync-size monitor
         * flag and the redelivered-on-restart flag fall back to false instead.
         */
        public static int PTP_DB_QUEUE_SIZE = 500000;
        public static int PTP_DB_DELETEOP_SIZE = 100;
        public static int PTP_DB_ASYNC_RETRIEVEOP_SIZE = 250;
        public static boolean PTP_ENABLE_SYNCSIZE_MONITOR = false;
        /**
         * Read from PTP_REDELIVERED_ON_BROKER_RESTART with a fixed false default.
         */
        public static boolean PTP_REDELIVERED_ON_BROKER_RESTART = false;

    /**
     * Keeps 100 unless REDELIVERY_BATCH_SIZE is configured.
     */
    public static int REDELIVERY_BATCH_SIZE = 100;

    /**
     * The service and HTTP fields here are not assigned by loadConfig.
     */
    public static int SERVICE_START_LOCAL_NUM = 0;
    public static String[] SERVICE_START_LOCALS = null;
    public static String[] SERVICE_CONFIG_PATH = null;
    public static boolean ENABLE_HTTP = false;
    public static int HTTP_PORT = 80;
    public static int HTTP_CONNECTION_TIMEOUT = 30;
        

    /**
     * Set by loadDebugParameters and handed to DebugState.parse there.
     */
    public static String DEBUG_NAME;
    /**
     * Set by loadDebugParameters and passed to DebugState.parseCallbacks.
     */
    public static String DEBUG_CALLBACK;

    /**
     * METRICS_REFRESH_INTERVAL loads with 20 as its default; loadConfig stores the configured
     * number without applying the MIN and MAX bounds declared next to it.
     */
    public static final int METRICS_REFRESH_INTERVAL_DEFAULT= 20;
    public static final int METRICS_REFRESH_INTERVAL_MIN= 5;
    public static final int METRICS_REFRESH_INTERVAL_MAX= 60;
    /**
     * Holds the raw configured refresh interval, or 20.
     */
    public static int METRICS_REFRESH_INTERVAL;

    // useful for monitoring, partially determine accuracy of metrics
    public static final int METRICS_COLLECTION_INTERVAL_DEFAULT = 10;
    public static final int METRICS_COLLECTION_INTERVAL_MIN   = 5;
    public static final int METRICS_COLLECTION_INTERVAL_MAX   = 20;
    /**
     * Holds the raw configured collection interval, or 10; the MIN and MAX constants are not
     * applied in loadConfig.
     */
    public static int METRICS_COLLECTION_INTERVAL;

    /**
     * Keeps 0 unless METRICS_MONITOR_INTERVAL is set.
     */
    public static int METRICS_MONITOR_INTERVAL                   = 0; // disabled by default
    public static boolean METRICS_MONITOR_CONNECTION       = true;
    public static final String METRICS_MONITOR_APPID  = "StatsMonitor";
    /**
     * Computed at class load by SubjectUtil.computeSCode over the whole app id string.
     */
    public static final int                  METRICS_MONITOR_APPID_SCODE  = SubjectUtil.computeSCode(METRICS_MONITOR_APPID,0,METRICS_MONITOR_APPID.length());
    public static boolean                  METRICS_MONITOR_EVENTS                = false;
    public static String                         METRICS_MONITOR_OUTPUT          = null;

    public static final String STATS_PREFIX                          = "$SYS.stats";

    public static final String  METRICS_ENABLE_DEFAULT                  = "NONE";
    /**
     * Set to the configured text, or "NONE" when METRICS_ENABLE is absent.
     */
    public static String  METRICS_ENABLE;
    public static int DEBUG_METRICS_DISPLAY_INTERVAL = 0;
    public static int DEBUG_METRICS_COLLECTION_INTERVAL_SECS = 0;
    public static boolean ENABLE_PUBLISH_TIMES = false;

    /**
     * Resource string fetched once at class load.
     */
    public static String DEFAULT_SOCKET_TYPE                    = prAccessor.getString("STR073");
    public static String ALT_SOCKET_TYPE =  null;
    public static int      ALT_SOCKET_PORT                         =  0;

    /**
     * The SSL strings are read without defaults, so a missing key leaves null. SSL_DEBUG is the
     * one exception: it defaults to the text "false".
     */
    public static String SSL_PROVIDER_CLASS                                                            = null;
    public static String SSL_CERTIFICATE_CHAIN                                                  = null;
    public static String SSL_CERTIFICATE_CHAIN_FORM                       = null;
    public static String SSL_PRIVATE_KEY                                                                    = null;
    public static String SSL_PRIVATE_KEY_PASSWORD                      = null;
    public static String SSL_CIPHER_SUITES                                                            = null;
    public static String SSL_CA_CERTIFICATES_DIR                                  = null;
    public static String SSL_CLIENT_AUTHENTICATION                              = null;
    public static String SSL_DEBUG                                                                             = null;
    /**
     * Read from DO_CRL_CHECKING, keeping the current value when that key is missing.
     */
    public static boolean SSL_DO_CRL_CHECKING                                        = false;
    /**
     * The TLSv1-only and SSLv3-only flags come from ENABLE_TLSV1_ONLY and ENABLE_SSLV3_ONLY and
     * are always copied out as "true"/"false" strings.
     */
    public static boolean SSL_ENABLE_TLSV1_ONLY = false;
    public static boolean SSL_ENABLE_SSLV3_ONLY = false;

    /**
     * When TUNNELING_PROXY_URL is set, it is parsed into PROXY_HOST, PROXY_PORT and
     * PROXY_PROTOCOL; otherwise those keep their earlier values.
     */
    public static String TUNNELING_PROXY_URL                        = null;
    public static String PROXY_HOST                                                                 = null;
    /**
     * Held as text: the parsed int port is converted with Integer.toString.
     */
    public static String PROXY_PORT                                                                    = null;
    public static String PROXY_PROTOCOL                                                               = null;
    /**
     * Copied into connection properties only when host and port are both set and this is non-null.
     */
    public static String PROXY_USER_NAME                                                       = null;
    public static String PROXY_PASSWORD                                                          = null;

    /**
     * Username token credentials come from USERNAMETOKEN_USERNAME and USERNAMETOKEN_PASSWORD, with
     * null when they are absent.
     */
    public static String WS_SECURITY_UT_USER                                                        = null;
    public static String WS_SECURITY_UT_PASSWORD                                           = null;
    public static boolean WS_SECURITY_DSIG_PREFIXLIST_REQUIRED            = false;
    /**
     * Reloaded from SEQUENCE_CONTROL_THREADS, keeping 5 when it is absent.
     */
    public static int WS_RM_SEQUENCE_CONTROL_THREADS                            = 5;

    /**
     * Read through the table passed to loadConfig, with the default formatted as "false" from
     * HTTP_DEBUG_DEFAULT.
     */
    public static String HTTP_DEBUG = null;
    public static boolean HTTP_DEBUG_DEFAULT = false;
    /**
     * These package-private HTTP strings stay null unless configured, and getHTTPProperties copies
     * only the non-null ones.
     */
    static String HTTP_MIN_THREADS = null;
    static String HTTP_MAX_THREADS = null;
    static String HTTP_THREAD_IDLE_TIMEOUT = null;
    /**
     * 1000 * 60 = 60000; used as the default for HTTP_CONNECTION_CLEANUP_INTERVAL.
     */
    public static final long HTTP_THREAD_IDLE_TIMEOUT_DEFAULT  = 1000 * 60;
    /**
     * Stored as the decimal text of a long, for example "60000" when unset.
     */
    public static String HTTP_CONNECTION_CLEANUP_INTERVAL = null;
    static String HTTP_CLIENT_IDLE_TIMEOUT = null;
    static String HTTP_CLIENT_READ_TIMEOUT = null;
    static String HTTP_BROKER_READ_TIMEOUT = null;

    /**
     * An empty configured value is turned into null, so getConnectionProperties leaves the key
     * out.
     */
    public static String DOMAIN_SUFFIX_SEARCH_ORDER = null;

    /**
     * Defaults to 50 when SOCKET_QUEUE_LENGTH is absent.
     */
    public static int SOCKET_QUEUE_LENGTH;
    public static boolean DS_DEBUG = false;
    public static int NUM_ACCEPTORS;
    /**
     * Acceptor arrays are indexed by acceptor position. None is filled by loadConfig.
     */
    public static String[] IP_OR_HOSTS = null;
    public static String[] ACCEPTOR_PORTS = null;
    public static String[] ACCEPTOR_PROTOCOLS = null;
    public static String[] ACCEPTOR_NAMES = null;
    /**
     * One inner array per acceptor. getXHTTPProperties uses an acceptor's entries only when all
     * three tables have them at the same index with equal lengths.
     */
    public static String[][] ACCEPTOR_HTTP_X_PROTOCOLS = null;
    public static String[][] ACCEPTOR_HTTP_X_FACTORIES = null;
    public static String[][] ACCEPTOR_HTTP_X_PROPFILES = null;
    public static int INTERBROKER_ACCEPTOR = 1;
    static final int MFR_SERVER_TIMEOUT_SEC = 30;
    static final String MFR_SERVER_ID = prAccessor.getString("STR074");

    // NOTE: -1 signifies no limit
    public static volatile int MAX_CONNECTIONS = -1;
    /**
     * Like MAX_CONNECTIONS, replaced only by a configured non-negative value; otherwise it stays
     * -1.
     */
    public static int MAX_SESSIONS_PER_CONNECTION = -1;
    public static int MAX_TEMPORARY_QUEUES_PER_SESSION = -1;

    /**
     * Equals Integer.MAX_VALUE, 2147483647, held as a long.
     */
    static final long MAX_CONNECTION_ID = 0x7fFFffFFL;
    /**
     * Reloaded from CONNECTION_ID_BLOCK_SIZE, keeping 256 when the key is absent.
     */
    static int CONNECTION_ID_BLOCK_SIZE = 256;

    /**
     * 64 * 1024 = 65536.
     */
    static int PAYLOAD_CHUNK_SIZE = 64 * 1024;

        /**
         * Package-private flag reloaded from ASYNCHRONOUS_REPLICATION with its current value as
         * the default.
         */
        static boolean ASYNCHRONOUS_REPLICATION = false;

    /**
     * Set only by loadDebugParameters.
     */
    static boolean DEBUG_FT_CONNECTIONS = false;



    public  static  final     String         DEAD_MESSAGE_QUEUE                 = "SonicMQ.deadMessage";

    /** Prefix of broker system event subjects. */
    public  static final     String         SYS_EVENT_PREFIX     = "$SYS.broker.";

    public  static final     String          UNDELIVERED_MESSAGE_EVENT_SUFFIX   = "undelivered";

    public  static final     String          QUEUE_STATUS_EVENT_SUFFIX          = "dmqstatus";

    public  static final     String          LOG_STATUS_EVENT_SUFFIX            = "logstatus";

    public  static final     String          PUB_PAUSE_EVENT_SUFFIX             = "pubpause";

    public  static final     String          PUB_RESUME_EVENT_SUFFIX            = "pubresume";

    public  static final     String          SEND_PAUSE_EVENT_SUFFIX             = "sendpause";

    public  static final     String          SEND_RESUME_EVENT_SUFFIX            = "sendresume";

   /**
    * Routing boolean property - indicates that this undeliverable message is to be
    * preserved locally on this broker even though there are outgoing (known) remote brokers.
    **/
    public  static final String     PRESERVE_UNDELIVERED                  = "JMS_SonicMQ_preserveUndelivered";

    /**
     * The DESTINATION_UNDELIVERED
     * property is added to the published Undelivered Message Event.
     **/
    public  static final     String             DESTINATION_UNDELIVERED             = "JMS_SonicMQ_destinationUndelivered";

    /**
     * If the user publishes the message with the property JMS_SonicMQ_notifyUndelivered, he asks
     * the broker to notify him if this message does not get delivered.
     **/
    public  static final String NOTIFY_UNDELIVERED                       = "JMS_SonicMQ_notifyUndelivered";

    /**
     * The undelivered message property names below are package-private, except
     * UNDELIVERED_EXPLANATION_TEXT, which is public.
     */
    static final String UNDELIVERED_REASON_CODE                            = "JMS_SonicMQ_undeliveredReasonCode";
    static final String UNDELIVERED_TIME_STAMP                    = "JMS_SonicMQ_undeliveredTimestamp";
    static final String UNDELIVERED_BROKER_NAME              = "JMS_SonicMQ_undeliveredBrokerName";
    static final String UNDELIVERED_NODE_NAME                    = "JMS_SonicMQ_undeliveredNodeName";
    static final String UNDELIVERED_REASON_REASON_ADDED_TO_DMQ= "JMS_SonicMQ_undeliveredReasonAddedToDMQ";
    public  static final String  UNDELIVERED_EXPLANATION_TEXT    = "JMS_SonicMQ_undeliveredExplanationText";

    /**
     * Per-destination flow-to-disk choices, 0, 1 and 2, with 0 meaning defer to the broker-wide
     * FLOW_TO_DISK.
     */
    public static final       int        FLOW_TO_DISK_USE_BROKER_SETTING       = 0;
    public static final       int        FLOW_TO_DISK_ON                                      = 1;
    public static final       int        FLOW_TO_DISK_OFF                                    = 2;




    /**
     * Routing queue for message distribution in a node.
     */
    public static final String ROUTING_QUEUE = "SonicMQ.routingQueue";

    /**
     * Forced to true when the broker is replicated; only a non-replicated broker reads
     * XONCE_RECOVERY.
     */
    public static boolean XONCE_RECOVERY = true;


    /**
     * Created with the default pattern; the static block that follows replaces the pattern with a
     * resource value.
     */
    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    /**
     * Static initializers run in textual order, so this block sees the instance created on the
     * line above.
     */
    static
    {
        SIMPLE_DATE_FORMAT
        .applyPattern(prAccessor.getString("TIME_STAMP_FORMAT"));
    }

    /**
     * Reloaded with a fixed default of true, then passed to connections as a Boolean.
     */
    public static boolean TCP_NODELAY = true;

    /**
     * Reloaded with a fixed default of true and, like TCP_NODELAY, copied as a Boolean into
     * connection properties.
     */
    public static boolean DISABLE_NIO = true;

    /**
     * Read as a long, keeping 5 when BROKER_SEND_DELAY is absent.
     */
    public static long BROKER_SEND_DELAY = 5;
    /**
     * Written only by setStandAlone.
     */
    private static boolean standAlone = false;
    /**
     * Reloaded from REMOTE_RESTORE_THREAD_CAP, keeping 100 when it is absent.
     */
    static int REMOTE_RESTORE_THREAD_CAP = 100;
    /**
     * These buffer sizes start at the session configuration's values; AGENT_SENDER_*,
     * AGENT_LISTENER_* and TCP_* keys override them.
     */
    public static int MAX_SEND_IO_BUFFER_SIZE = SessionConfig.MAX_SEND_IO_BUFFER_SIZE;
    public static int MIN_SEND_IO_BUFFER_SIZE = SessionConfig.MIN_SEND_IO_BUFFER_SIZE;
    public static int INITIAL_SEND_IO_BUFFER_SIZE = SessionConfig.INITIAL_SEND_IO_BUFFER_SIZE;
    /**
     * The six SOCKET_* sizes are copied as Integer objects by getConnectionProperties.
     */
    public static int SOCKET_MIN_SEND_BUFFER_SIZE = SessionConfig.SOCKET_MIN_SEND_BUFFER_SIZE;
    public static int SOCKET_MAX_SEND_BUFFER_SIZE = SessionConfig.SOCKET_MAX_SEND_BUFFER_SIZE;
    public static int SOCKET_INITIAL_SEND_BUFFER_SIZE = SessionConfig.SOCKET_INITIAL_SEND_BUFFER_SIZE;

    public static int MAX_RCV_IO_BUFFER_SIZE = SessionConfig.MAX_RCV_IO_BUFFER_SIZE;
    public static int MIN_RCV_IO_BUFFER_SIZE = SessionConfig.MIN_RCV_IO_BUFFER_SIZE;
    public static int INITIAL_RCV_IO_BUFFER_SIZE = SessionConfig.INITIAL_RCV_IO_BUFFER_SIZE;
    public static int SOCKET_MIN_RCV_BUFFER_SIZE = SessionConfig.SOCKET_MIN_RCV_BUFFER_SIZE;
    public static int SOCKET_MAX_RCV_BUFFER_SIZE = SessionConfig.SOCKET_MAX_RCV_BUFFER_SIZE;
    public static int SOCKET_INITIAL_RCV_BUFFER_SIZE = SessionConfig.SOCKET_INITIAL_RCV_BUFFER_SIZE;

    /**
     * Log levels from 0 to 7. TRACE shares the value 7 with FINEST, so the two cannot be told
     * apart by number.
     */
    public static final int UNKNOWN = 0;
    public static final int SEVERE  = 1;
    public static final int WARNING = 2;
    public static final int INFO    = 3;
    public static final int CONFIG  = 4;
    public static final int FINE    = 5;
    public static final int FINER   = 6;
    public static final int FINEST  = 7;
    public static final int TRACE   = 7;

    /**
     * Private JSSE settings that loadConfig reads without defaults; getSSLProperties is the only
     * way they leave this class.
     */
    private static String JSSE_KEYSTORE_KEY_ALIAS                               = null;
    private static String JSSE_KEYSTORE_KEY_PASSWORD                 = null;
    private static String JSSE_KEYSTORE_LOCATION                                             = null;
    private static String JSSE_KEYSTORE_PASSWORD                                 = null;
    private static String JSSE_KEYSTORE_TYPE                                     = null;
    private static String JSSE_TRUSTSTORE_LOCATION                                  = null;
    private static String JSSE_TRUSTSTORE_PASSWORD                            = null;
    private static String JSSE_TRUSTSTORE_TYPE                                     = null;
    private static String JSSE_TRUSTMANAGER                                    = null;
    private static String JSSE_KEYMANAGER                                                = null;

    /**
     * Reloaded with a fixed default of false.
     */
    public static boolean ENABLE_CHECKSUM = false;
    /**
     * Not reloaded. While true, loadConfig initialises the compression factory named by
     * COMPRESSION_FACTORY.
     */
    public static boolean ENABLE_COMPRESSION = true;
    public static String    COMPRESSION_FACTORY = SessionConfig.COMPRESSION_FACTORY;

    /**
     * Reloaded from an interceptor property. When true, loadConfig forwards three raw interceptor
     * settings from m_properties.
     */
    public static boolean LG_ENABLE = false;
    public static String LG_SERVER_INTERCEPTOR_CLASS = "com.bradetec.interceptor.impls.actional.LGJMSServerInterceptor";

    /**
     * block shared subs from restoring messages until recovery occurs or the timeout expires.
     */
    public static long SHARED_SUBS_RECOVERY_TIMEOUT_DEFAULT = 60 * 1000;
    /**
     * Reloaded from SHARED_SUBS_RECOVERY_TIMEOUT, falling back to 60 * 1000 = 60000.
     */
    public static long SHARED_SUBS_RECOVERY_TIMEOUT = SHARED_SUBS_RECOVERY_TIMEOUT_DEFAULT;

    public static int MAX_MESSAGE_GROUPS = 128;

    /**
     * Positions of the user id (2) and app id (3) among the dot-separated segments of
     * getAdminPrefix's result, counting from 0.
     */
    public static final int ADMIN_PREFIX_UID_LEVEL = 2;
    public static final int ADMIN_PREFIX_APPID_LEVEL = 3;

    /**
     * Joins two resource strings once, at class load.
     */
    public static final String NO_SECURITY_MSG = prAccessor.getString("STR086") + prAccessor.getString("STR087");
    public static final String NO_INTERBROKER_MSG = prAccessor.getString("STR284") + prAccessor.getString("STR285");



    /**
        * Configurable broker buffer meta data configuration
        */
        public static class MgramQueueConfig
        {
               /**
                * Current size, seeded from SIZE_METADATA.DFLT in the constructor and replaced by
                * loadConfig.
                */
               public int SIZE;
               public final Metadata SIZE_METADATA;
               /**
                * Current minimum size, seeded from and reloaded through MIN_SIZE_METADATA.
                */
               public int MIN_SIZE;
               public final Metadata MIN_SIZE_METADATA;
               /**
                * Current priority size, seeded from and reloaded through PRIORITY_SIZE_METADATA.
                */
               public int PRIORITY_SIZE;
               public final Metadata PRIORITY_SIZE_METADATA;
                /**
                 * Current restart threshold. The three broker buffers share one metadata object
                 * for it, so PS_FLOW_CONTROL_RESTART_THRESHOLD sets all three.
                 */
                public int RESTART_THRESHOLD;
                /**
                 * The shared static RESTART_THRESHOLD_METADATA is declared ahead of the three
                 * buffer fields; static initializers run in order, so declaring it later would
                 * hand them null.
                 */
                public final Metadata RESTART_THRESHOLD_METADATA;

               public static class Metadata
               {
                   /**
                    * Property key looked up by loadConfig.
                    */
                   public final String            NAME;
                   /**
                    * Label for display: either GROUP plus the key, or a name given explicitly.
                    */
                   public final String            DISPLAY_NAME;
                   /**
                    * Value used when the key is absent, and the starting value of the owning
                    * field.
                    */
                   public final int                   DFLT;
                   /**
                    * Prefix for display names built by the two-argument constructor.
                    */
                   public final static String  GROUP = "BROKER_CONNECTION_BUFFERS";

                   /**
                    * Builds the display name from GROUP, so "OUTGOING_MSG_BUFFER_MIN_SIZE" becomes
                    * "BROKER_CONNECTION_BUFFERS.OUTGOING_MSG_BUFFER_MIN_SIZE".
                    */
                   Metadata(String name, int dflt)
                   {
                        NAME = name;
                        DISPLAY_NAME = GROUP + '.' + NAME;
                        DFLT = dflt;
                   }

                   /**
                    * Takes the display name as given, such as "Outgoing Buffer Size", instead of
                    * building it from GROUP.
                    */
                   Metadata(String name, String disp_name, int dflt)
                   {
                    NAME = name;
                    DISPLAY_NAME = disp_name;
                    DFLT = dflt;
               }


                /**
                 * Returns the key's int value from props, or DFLT when it is absent. A non-numeric
                 * value is logged and its NumberFormatException propagates to the caller.
                 */
                int loadConfig(Properties props)
                {
                    // Passing DFLT rather than the owner's current value means a missing key
                    // resets that value to the default.
                    return getIntProperty(NAME, DFLT, props);
                }
           }// end of static class Metadata

           /**
            * Seeds each current value with its metadata default, so the sizes can be used before
            * any properties are loaded.
            */
           MgramQueueConfig(Metadata size, Metadata min_size, Metadata priority_size, Metadata restart_threshold)
           {
               SIZE_METADATA = size;
               SIZE = size.DFLT;
               MIN_SIZE_METADATA = min_size;
               MIN_SIZE = min_size.DFLT;
               PRIORITY_SIZE_METADATA = priority_size;
               PRIORITY_SIZE = priority_size.DFLT;
               RESTART_THRESHOLD_METADATA = restart_threshold;
               RESTART_THRESHOLD = restart_threshold.DFLT;
           }


           /**
            * Reads m_properties. It needs setProperties to have stored a table first; with null
            * the lookup in getIntProperty would dereference null.
            */
           void loadConfig() { loadConfig(getProperties()); }
           /**
            * Reassigns all four values in order. If one key fails to parse, the values before it
            * are already updated and the rest are not.
            */
           void loadConfig(Properties props)
           {
               SIZE = SIZE_METADATA.loadConfig(props);
               MIN_SIZE = MIN_SIZE_METADATA.loadConfig(props);
               PRIORITY_SIZE = PRIORITY_SIZE_METADATA.loadConfig(props);
               RESTART_THRESHOLD = RESTART_THRESHOLD_METADATA.loadConfig(props);
           }
       } // end of class MgramQueueConfig


    // restart threshold shared by all broker buffer configurations
    public final static MgramQueueConfig.Metadata RESTART_THRESHOLD_METADATA = new MgramQueueConfig.Metadata("PS_FLOW_CONTROL_RESTART_THRESHOLD", 1000);

    /*
    *  Broker Buffer configuration for outgoing messages
    */    
    public static final MgramQueueConfig OUTPUT_QUEUE  =
                       new MgramQueueConfig(
                               new MgramQueueConfig.Metadata("OUTGOING_MSG_BUFFER_SIZE",
                                         "Outgoing Buffer Size", 150000) ,
                            new MgramQueueConfig.Metadata("OUTGOING_MSG_BUFFER_MIN_SIZE", 5000),
                            new MgramQueueConfig.Metadata("PRIORITY_OUTGOING_MSG_BUFFER_SIZE", 20000),
                            RESTART_THRESHOLD_METADATA  );

    /*
    *  Broker Buffer configuration for guaranteed messages
    */     
    public  static final MgramQueueConfig GUAR_QUEUE =
                            new MgramQueueConfig(
                                    new MgramQueueConfig.Metadata("PS_GUAR_MSG_BUFFER_SIZE", 
                                              "Guaranteed Buffer Size", 150000),
                            new MgramQueueConfig.Metadata("PS_GUAR_MSG_BUFFER_MIN_SIZE", 5000),
                            new MgramQueueConfig.Metadata("PRIORITY_PS_GUAR_MSG_BUFFER_SIZE", 20000),
                            RESTART_THRESHOLD_METADATA);

    /*
    *  Broker Buffer configuration for waiting messages
    */  
     public static final MgramQueueConfig WAIT_QUEUE =    
                            new MgramQueueConfig(
                                    new MgramQueueConfig.Metadata("WAIT_MSG_BUFFER_SIZE", 
                                              "Wait Buffer Size", 75000),
                            new MgramQueueConfig.Metadata("WAIT_MSG_BUFFER_MIN_SIZE", 2500),
                            new MgramQueueConfig.Metadata("PRIORITY_WAIT_MSG_BUFFER_SIZE", 20000),
                            RESTART_THRESHOLD_METADATA);


        /**
         * Reloaded from PS_DB_QUEUE_SIZE, keeping 500000 when it is absent.
         */
        public static int PS_DB_QUEUE_SIZE = 500000;



    /**
     * Loaded with a fixed default of true, not its current value.
     */
    public static boolean TXN_PARALLEL_PUBLISH;
        /**
         * The primary, secondary and flush thread counts load with defaults of 10, 1 and 1; the 0
         * initial values only hold before loading.
         */
        public static int TXN_SECONDARY_THREADS = 0;
        public static int TXN_PRIMARY_THREADS   = 0;
        public static int TXN_FLUSH_THREADS     = 0;
        /**
         * Reloaded from TXN_BUFFER_SIZE, keeping 32768 when it is absent.
         */
        public static int TXN_BUFFER_SIZE       = 32768;
        /**
         * Negative configured values are raised to 0 after loading.
         */
        public static int TXN_IDLE_TIMEOUT          = 0;

    /**
     * Exit status constant, not read in this class.
     */
    public static final int ERROR_EXIT_CODE      = 1;






    /*-----------------------------------------------------------------------
                Methods
    /*-----------------------------------------------------------------------*/

    public static void logMessage(String msg, int level)
    {
        // Looks up the broker component's context on every call and hands the message and level to
        // it; the level should be one of the constants such as WARNING or INFO.
        BrokerComponent.getBrokerComponent().getComponentContext().logMessage(msg, level);
    }

    /**
     * Same lookup, also forwarding a Throwable with the message.
     */
    public static void logMessage(String msg, Throwable t, int level)
    {
        BrokerComponent.getBrokerComponent().getComponentContext().logMessage(msg,t,level);
    }

    /**
     * Same lookup, forwarding only a Throwable.
     */
    public static void logMessage(Throwable t, int level)
    {
        BrokerComponent.getBrokerComponent().getComponentContext().logMessage(t, level);
    }


    /**
     * Explicitly loads configuration parameters (properties) and store them.
     */
    public  static  boolean loadConfig(Properties properties, boolean check)
    {
        // Guard for repeat calls: once a table is stored, the method returns true without reading
        // anything, even if the earlier pass failed.
        if ( getProperties()!= null)
            return true;

        // Marks the session layer as running inside the broker before its own settings load.
        SessionConfig.IN_BROKER = true;
        // the mgram creator loads the broker's builders now if it was first used before this point
        progress.message.msg.v26.MgramCreator.initBrokerMgramCreator();

        // Loads the session-level settings before this class overrides the buffer sizes it copied
        // from them.
        SessionConfig.sessionLoadConfig();

                // Read here, not at class load, so each LOG_PATH built below uses the JVM's
                // current separator.
                FILE_SEPARATOR = System.getProperties().getProperty("file.separator");

            // Stays false unless the try block reaches its end, so a NumberFormatException makes
            // the method return false.
            boolean success = false;
        try
        {

            // Must come before any getter without a table argument, because those read
            // m_properties; it also arms the guard above.
            setProperties(properties);

            boolean failure = false;

                // Maximum message size for the session layer, defaulting to the broker's own
                // maximum.
                SessionConfig.setMaxMsgSize(
                        getIntProperty("MAX_MSG_SIZE",  SessionConfig.MAX_MSG_SIZE_BROKER_DEFAULT)
                        );


            // Providing ability to control HTTP debug
            // setting with a db property.
            HTTP_DEBUG = getProperty("HTTP_DEBUG", String.valueOf(HTTP_DEBUG_DEFAULT), properties);



            // Keeps the earlier value when CONTROL_NUMBER is absent, because the default passed is
            // the field itself.
            CONTROL_NUMBER = getProperty("CONTROL_NUMBER", CONTROL_NUMBER);

            // Detemine if broker is running in evaluation mode
            EVALUATION_MODE = getBooleanProperty("EVALUATION_MODE", EVALUATION_MODE);

            // Customer specific provisioning
            PROVISION_SPI_CLASSNAME = getProperty("PROVISION_SPI_CLASSNAME", PROVISION_SPI_CLASSNAME_DEFAULT);
            // The null check matters because the default is null when the key is absent.
            if (PROVISION_SPI_CLASSNAME != null) PROVISION_SPI_CLASSNAME = PROVISION_SPI_CLASSNAME.trim();
            // Reset to 60 when PROVISION_SPI_INTERVAL is absent, rather than kept.
            PROVISION_SPI_INTERVAL  = getIntProperty("PROVISION_SPI_INTERVAL", PROVISION_SPI_INTERVAL_DEFAULT);
            if (ProvisionMonitor.DEBUG) System.out.println("#### PROVISION_SPI_CLASSNAME = "+PROVISION_SPI_CLASSNAME+"; PROVISION_SPI_INTERVAL = " +PROVISION_SPI_INTERVAL);



            // Keeps any earlier broker name when the key is absent.
            BROKER_NAME = getProperty("BROKER_NAME", BROKER_NAME);

            // The user id always follows the broker name, so it is null whenever BROKER_NAME is.
            BROKER_UID  = BROKER_NAME;
            // Keeps the current password when BROKER_PASSWORD is absent.
            BROKER_PWD  = getProperty("BROKER_PASSWORD", BROKER_PWD);

            ENABLE_SECURITY = getBooleanProperty("ENABLE_SECURITY",ENABLE_SECURITY);
               // When security is off, all three dependent flags are forced false, whatever their
               // own keys say.
               if(!ENABLE_SECURITY)
               {
                ENABLE_QOPSECURITY = false;
                   ENABLE_ACCESS_MEDIATION = false;
                   SET_JMSXUSERID = false;
               }
                else
                {
                    // With security on, QoP security still honours ENABLE_QOP_SECURITY, but access
                    // mediation does not read any key.
                    ENABLE_QOPSECURITY = getBooleanProperty("ENABLE_QOP_SECURITY",ENABLE_QOPSECURITY);
                    ENABLE_ACCESS_MEDIATION = true; // true by default if security is enabled
                    SET_JMSXUSERID = getBooleanProperty("SET_JMSXUSERID",SET_JMSXUSERID);
                }

            // The comparison below is case-sensitive after trimming: "privacy" is not recognised
            // and falls to the warning branch.
            String defaultQop = getProperty("DEFAULT_QOP","NONE");
            if(defaultQop.equals("NONE"))
                DEFAULT_QOP = 0;
            else if(defaultQop.equals("INTEGRITY"))
                DEFAULT_QOP = 1;
            else if(defaultQop.equals("PRIVACY"))
                DEFAULT_QOP = 2;
            else
            {
                // Unknown QoP names do not fail loading; they log a warning and fall back to 0.
                logMessage(prAccessor.getString("STR075"),WARNING);
                DEFAULT_QOP = 0;
            }

            // Fixed default of false, so an earlier true value is not kept when the key is
            // missing.
            ENABLE_ACL_CHECK_AT_RESTORE = getBooleanProperty("ENABLE_ACL_CHECK_AT_RESTORE", false);


            // The license manager is an object stored in the table, so it is fetched with get;
            // getProperty returns only String values.
            BrokerLicenseMgr lm = (BrokerLicenseMgr) properties.get("LICENSE_MANAGER");

            // Without a license manager, routing and direct HTTP stay off and the product name is
            // unchanged.
            ENABLE_ROUTING =  ( lm == null ) ? false : lm.isRoutingAllowed();
            ENABLE_HTTP_DIRECT = ( lm == null ) ? false : lm.m_enableHTTPDirect;
            PRODUCT_NAME = (lm == null) ? PRODUCT_NAME : lm.getProductName();

             /*
             ***********************************************************************
             *
             * Begin: Fault Tolerant Parameters
             *
             ***********************************************************************
             */
                    FT_START_ACTIVE = getBooleanProperty("START_ACTIVE", FT_START_ACTIVE);
                    // Starting active is logged as a warning each time it is configured.
                    if (FT_START_ACTIVE)
                        logMessage (prAccessor.getString("START_ACTIVE"), WARNING);

                    // A SecurityException from reading the system property is swallowed, leaving
                    // the configured START_ACTIVE value.
                    try {
                             // this property overrides FT_START_ACTIVE property
                                 String value = System.getProperty(FT_START_ACTIVE_PROPERTY);
                                 // Boolean.valueOf(null) is false, so the value != null test below
                                 // is what keeps an unset system property from overriding.
                                 boolean propvalue = (Boolean.valueOf(value)).booleanValue();
                                 // Overrides only when the system property is present and
                                 // disagrees. For example, START_ACTIVE false with the system
                                 // property "true" logs a warning and switches to true.
                                 if (value != null && propvalue != FT_START_ACTIVE)
                                 {
                                     String warning = prAccessor.getString("START_ACTIVE_SYSPROP");
                                     Object[] v = {value};
                                     warning = prMessageFormat.format(warning, v);
                                     // The warning text is a resource pattern filled with the
                                     // system property's raw value.
                                     logMessage(warning, Config.WARNING);
                                         FT_START_ACTIVE = propvalue;
                                 }
                    }
                    catch (SecurityException se) {} // system property not readable; keep the configured value

                    // No default, so the field is null when FAILURE_DETECT_CALLBACK is missing.
                    FT_FAILURE_DETECT_CALLBACK = getProperty("FAILURE_DETECT_CALLBACK");

                    FT_REPLICATE_PERSISTENT = getBooleanProperty("REPLICATE_PERSISTENT", false);
                    // Seconds to milliseconds: a configured 20 gives 20000.
                    FT_FAILURE_DETECT_TIMEOUT = 1000*getLongProperty("FAILURE_DETECT_TIMEOUT", 0);

                    FT_CONNECT_TIMEOUT = 1000*getIntProperty("CONNECT_TIMEOUT", 30);

                    // PING_INTERVAL defaults to 30 seconds, stored as 30000 ms.
                    FT_PING_INTERVAL         = 1000*getLongProperty("PING_INTERVAL", 30);

           // PING_TIMEOUT defaults to 0 seconds, which skips the adjustments below.
           FT_PING_TIMEOUT         = 1000*getIntProperty("PING_TIMEOUT", 0);

          // With a positive timeout, the timeout gets a floor and the interval a ceiling of half
          // the timeout. For example, 3 s gives max(3000, 5000) = 5000 ms, and then the 30000 ms
          // interval drops to 2500.
          if(FT_PING_TIMEOUT > 0)
          {
        // Raises a positive timeout to at least FT_PING_TIMEOUT_MIN.
        FT_PING_TIMEOUT = Math.max(FT_PING_TIMEOUT, FT_PING_TIMEOUT_MIN);

                  // check interval
                  if(FT_PING_INTERVAL > (FT_PING_TIMEOUT>>1))
                           FT_PING_INTERVAL = FT_PING_TIMEOUT>>1;
           }


                    // RETRY_INTERVAL in seconds, stored in milliseconds.
                    FT_RETRY_INTERVAL = 1000*getLongProperty("RETRY_INTERVAL", 180);

                    REPLICATION_CHUNK_SIZE = getIntProperty("REPLICATION_CHUNK_SIZE", REPLICATION_CHUNK_SIZE_DEFAULT);
            // Defaults to the text "Primary", which maps to FT_PRIMARY below.
            String preferredActive = getProperty("PREFERRED_ACTIVE", "Primary");
            FT_PREFERRED_ACTIVE = preferredActive.equalsIgnoreCase("Backup") ? FT_BACKUP : FT_PRIMARY;
              // Keeps the current flag when FT_REPLICATE_NON_PERSISTENT is absent.
              FT_REPLICATE_NON_PERSISTENT = getBooleanProperty("FT_REPLICATE_NON_PERSISTENT", FT_REPLICATE_NON_PERSISTENT);

             /*
             ***********************************************************************
             *
             * Begin: DATABASE Parameters
             *
             ***********************************************************************
             */

            DATABASE_STORE_TYPE = getProperty("DATABASE_STORE_TYPE", DATABASE_STORE_TYPE_EMBEDDED);

            // Keeps the current connect string when the key is absent.
            MQSTORE_DB_CONNECT = getProperty("MQSTORE_DB_CONNECT", MQSTORE_DB_CONNECT);

            // The database thresholds and batch sizes below each keep their current values when
            // missing.
            DB_MSG_CLEAN_THRESHOLD = getIntProperty("DB_MSG_CLEAN_THRESHOLD", DB_MSG_CLEAN_THRESHOLD);
            EXP_MSG_CLEAN_THRESHOLD = getIntProperty("EXP_MSG_CLEAN_THRESHOLD", EXP_MSG_CLEAN_THRESHOLD);

            DB_COMMIT_BATCH_SIZE = getIntProperty("DB_COMMIT_BATCH_SIZE", DB_COMMIT_BATCH_SIZE);

            DB_CLEANUP_BATCH_SIZE = getIntProperty("DB_CLEANUP_BATCH_SIZE", DB_CLEANUP_BATCH_SIZE);

            // Keeps the current value of true unless DB_FORCE_SYNC is configured.
            DB_FORCE_SYNC =  getBooleanProperty("DB_FORCE_SYNC", DB_FORCE_SYNC);


             /*
            ***********************************************************************
            *
            * Begin: Recovery Log Configuration Parameters
            *
            ***********************************************************************
            */

            // set the Recovery Log Parameters
            LOG_PATH = getProperty("RECOVERY_LOG_PATH", "./log") + FILE_SEPARATOR;
            // Maximum log file size, defaulting to 1000000.
            MAX_LOG_FILE_SIZE = getLongProperty("RECOVERY_LOG_MAX_FILE_SIZE", 1000000L);
            // Log block size, defaulting to 8*1024 = 8192.
            LOG_BLOCK_SIZE = getIntProperty("RECOVERY_LOG_BLOCK_SIZE", 8*1024);
            LOG_BUFFERED_BLOCKS = getIntProperty("RECOVERY_LOG_BUFFERED_BLOCKS", LOG_BUFFERED_BLOCKS);
            // Keeps "rwd" when RECOVERY_LOG_OPEN_MODE is absent.
            LOG_OPEN_MODE = getProperty("RECOVERY_LOG_OPEN_MODE", LOG_OPEN_MODE);
            LOG_FORCE_SYNC = getBooleanProperty("RECOVERY_LOG_FORCE_SYNC", LOG_FORCE_SYNC);
            LOG_FLUSH_DELAY = getIntProperty("RECOVERY_LOG_FLUSH_DELAY", LOG_FLUSH_DELAY);
            // LOG_QUEUE_COUNT was computed at class load from the initial size as 500000/10240 =
            // 48 (integer division); this reassignment does not recompute it.
            LOG_QUEUE_SIZE = getIntProperty("RECOVERY_LOG_QUEUE_SIZE", LOG_QUEUE_SIZE);
            LOG_FLUSH_PRIORITY_BOOST = getIntProperty("RECOVERY_LOG_FLUSH_PRIORITY_BOOST", LOG_FLUSH_PRIORITY_BOOST);
            // Fractional value, defaulting to 0.5 and parsed with Float.parseFloat.
            LOG_NOTIFY_FACTOR = getFloatProperty("RECOVERY_LOG_NOTIFY_FACTOR", 0.5f);

            // The key ends in "NOTIFICATIONS" while the field name ends in "NOTIFICATION".
            ENABLE_WSRM_FLOW_CONTROL_NOTIFICATION  = getBooleanProperty("ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS", ENABLE_WSRM_FLOW_CONTROL_NOTIFICATION);

            // Defaults to 50 when SOCKET_QUEUE_LENGTH is absent.
            SOCKET_QUEUE_LENGTH = getIntProperty("SOCKET_QUEUE_LENGTH", 50);

                    /*
            ***********************************************************************
            *
            * Begin: Broker Resource Buffer Size Parameters
            *
            ***********************************************************************
            */

               OUTPUT_QUEUE.loadConfig();
               // Each buffer reloads its four sizes from m_properties. The restart threshold key
               // is read three times, giving all three buffers the same value.
               GUAR_QUEUE.loadConfig();
               WAIT_QUEUE.loadConfig();

           // Keeps the current value, 0 by default, when the key is missing.
           ACKNOWLEDGE_MONITOR_INTERVAL = getIntProperty("ACKNOWLEDGE_MONITOR_INTERVAL", ACKNOWLEDGE_MONITOR_INTERVAL);

                 // Fixed default of false.
                 PTP_GUAR_MSG_BUFFER_LIMIT_CHECK  = getBooleanProperty("PTP_GUAR_MSG_BUFFER_LIMIT_CHECK", false);

            // The buffer size keys differ from the field names; each keeps the session-derived
            // value when its key is absent.
            MAX_SEND_IO_BUFFER_SIZE =
                    getIntProperty("AGENT_SENDER_OUTPUT_BUFFER_SIZE",
                            MAX_SEND_IO_BUFFER_SIZE);

            MIN_SEND_IO_BUFFER_SIZE =
                    getIntProperty("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE",
                            MIN_SEND_IO_BUFFER_SIZE);

            INITIAL_SEND_IO_BUFFER_SIZE =
                    getIntProperty("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE",
                            INITIAL_SEND_IO_BUFFER_SIZE);

            MAX_RCV_IO_BUFFER_SIZE =
                        getIntProperty("AGENT_LISTENER_INPUT_BUFFER_SIZE",
                               MAX_RCV_IO_BUFFER_SIZE);

            MIN_RCV_IO_BUFFER_SIZE =
                    getIntProperty("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE",
                            MIN_RCV_IO_BUFFER_SIZE);

            INITIAL_RCV_IO_BUFFER_SIZE =
                    getIntProperty("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE",
                            INITIAL_RCV_IO_BUFFER_SIZE);

            // TCP_SEND_BUFFER_SIZE sets the maximum socket send buffer; the min and initial sizes
            // have keys of their own.
            SOCKET_MAX_SEND_BUFFER_SIZE =
                    getIntProperty("TCP_SEND_BUFFER_SIZE",
                    SOCKET_MAX_SEND_BUFFER_SIZE);

            SOCKET_MIN_SEND_BUFFER_SIZE =
                    getIntProperty("TCP_MIN_SEND_BUFFER_SIZE",
                    SOCKET_MIN_SEND_BUFFER_SIZE);

            SOCKET_INITIAL_SEND_BUFFER_SIZE =
                    getIntProperty("TCP_INITIAL_SEND_BUFFER_SIZE",
                    SOCKET_INITIAL_SEND_BUFFER_SIZE);

            // TCP_RECEIVE_BUFFER_SIZE sets the maximum socket receive buffer.
            SOCKET_MAX_RCV_BUFFER_SIZE =
                    getIntProperty("TCP_RECEIVE_BUFFER_SIZE",
                    SOCKET_MAX_RCV_BUFFER_SIZE);

            SOCKET_MIN_RCV_BUFFER_SIZE =
                    getIntProperty("TCP_MIN_RCV_BUFFER_SIZE",
                    SOCKET_MIN_RCV_BUFFER_SIZE);

            SOCKET_INITIAL_RCV_BUFFER_SIZE =
                    getIntProperty("TCP_INITIAL_RCV_BUFFER_SIZE",
                    SOCKET_INITIAL_RCV_BUFFER_SIZE);

            // Keeps 500000 when PS_DB_QUEUE_SIZE is absent.
            PS_DB_QUEUE_SIZE = getIntProperty("PS_DB_QUEUE_SIZE", PS_DB_QUEUE_SIZE);

            DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL = getIntProperty("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL",
                DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL);

            // Fixed default of false.
            PRESERVE_NON_DURABLE_WHEN_STOPPED = getBooleanProperty("PRESERVE_NON_DURABLE_WHEN_STOPPED",false);

            REDELIVERY_BATCH_SIZE = getIntProperty("REDELIVERY_BATCH_SIZE", REDELIVERY_BATCH_SIZE);

            THROTTLE_PUBS_DURING_RESTORE  = getBooleanProperty("THROTTLE_PUBS_DURING_RESTORE", THROTTLE_PUBS_DURING_RESTORE);

            // Keeps 100 when RESTORE_MSGS_COUNT is absent, and the same holds for the flow-control
            // count below.
            RESTORE_MSGS_COUNT  = getIntProperty("RESTORE_MSGS_COUNT", RESTORE_MSGS_COUNT);

            RESTORE_MSGS_FC_COUNT  = getIntProperty("RESTORE_MSGS_FC_COUNT", RESTORE_MSGS_FC_COUNT);

        // Keeps its current value when FLOW_TO_DISK is missing, but the notify flag on the next
        // line resets to its default.
        FLOW_TO_DISK  = getBooleanProperty("FLOW_TO_DISK", FLOW_TO_DISK);
           FLOW_TO_DISK_NOTIFY = getBooleanProperty("FLOW_TO_DISK_NOTIFY", FLOW_TO_DISK_NOTIFY_DEFAULT);

        CHECK_DB_SIZE_ON_PUBLISH = getBooleanProperty("CHECK_DB_SIZE_ON_PUBLISH", CHECK_DB_SIZE_ON_PUBLISH);

                // Logs at INFO when database size checks on publish are turned on.
                if(CHECK_DB_SIZE_ON_PUBLISH)  logMessage("CHECK_DB_SIZE_ON_PUBLISH is set to true", Config.INFO);

                // Read as a long, falling back to the default field rather than the current one.
                SHARED_SUBS_RECOVERY_TIMEOUT = getLongProperty("SHARED_SUBS_RECOVERY_TIMEOUT", SHARED_SUBS_RECOVERY_TIMEOUT_DEFAULT);

                MAX_TOPIC_DB_SIZE = getIntProperty("MAX_TOPIC_DB_SIZE", MAX_TOPIC_DB_SIZE);

                TOPIC_DB_SIZE_RESTART_THRESHOLD = getIntProperty("TOPIC_DB_SIZE_RESTART_THRESHOLD", TOPIC_DB_SIZE_RESTART_THRESHOLD);

                MAX_FTD_MEMORY_SIZE = getIntProperty("MAX_FTD_MEMORY_SIZE", MAX_FTD_MEMORY_SIZE);

                PTP_DB_QUEUE_SIZE =  getIntProperty("PTP_DB_QUEUE_SIZE", PTP_DB_QUEUE_SIZE);

                PTP_DB_DELETEOP_SIZE =  getIntProperty("PTP_DB_DELETEOP_SIZE", PTP_DB_DELETEOP_SIZE);

                PTP_DB_ASYNC_RETRIEVEOP_SIZE =  getIntProperty("PTP_DB_ASYNC_RETRIEVEOP_SIZE", PTP_DB_ASYNC_RETRIEVEOP_SIZE);

                // The key has "DB_" in it, but the field name does not.
                PTP_ENABLE_SYNCSIZE_MONITOR =  getBooleanProperty("PTP_DB_ENABLE_SYNCSIZE_MONITOR", false);

                PTP_REDELIVERED_ON_BROKER_RESTART = getBooleanProperty("PTP_REDELIVERED_ON_BROKER_RESTART",false);

            // Key ENABLE_QUEUE_CLEANUP, with a default of true.
            ENABLE_DYNAMIC_QUEUE_CLEANUP = getBooleanProperty("ENABLE_QUEUE_CLEANUP", true);

                QUEUE_CLEANUP_INTERVAL = getLongProperty("QUEUE_CLEANUP_INTERVAL", 600);

                // Defaults to 10 delivery threads.
                QUEUE_DELIVERY_THREADS = getIntProperty("QUEUE_DELIVERY_THREADS", 10);

        MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE =  getIntProperty("MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE", MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE);

        MAX_TEMPORARY_QUEUE_SIZE =  getIntProperty("MAX_TEMPORARY_QUEUE_SIZE", MAX_TEMPORARY_QUEUE_SIZE);

        // Falls back to the DFLT_ value, 1024*1024 = 1048576, not to the current 0.
        MAX_QMSG_SAVER_ASYNC_CACHE_SIZE = getIntProperty("MAX_QMSG_SAVER_ASYNC_CACHE_SIZE", DFLT_MAX_QMSG_SAVER_ASYNC_CACHE_SIZE);

             DISCONNECTED_PENDING_SAVE_THRESHOLD =  getIntProperty("DISCONNECTED_PENDING_SAVE_THRESHOLD", DISCONNECTED_PENDING_SAVE_THRESHOLD);

             DISCONNECTED_PENDING_MAX_QUEUE_SIZE =  getIntProperty("DISCONNECTED_PENDING_MAX_QUEUE_SIZE", DISCONNECTED_PENDING_MAX_QUEUE_SIZE);

             FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD =  getIntProperty("FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD", FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD);

             FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE =  getIntProperty("FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE", FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE);

             // DMQ max delivery count
             int maxDeliveryCount = Integer.getInteger(BROKER_MAX_DELIVERY_COUNT_PROPERTY, BROKER_MAX_DELIVERY_COUNT).intValue();
             // Negative values become 0.
             maxDeliveryCount = maxDeliveryCount < 0 ? 0 : maxDeliveryCount;
             // Values above 127 become 127, the largest signed byte: 200 gives 127, while 50 is
             // kept.
             maxDeliveryCount = maxDeliveryCount > 127 ? 127 : maxDeliveryCount;
             // The clamp above keeps this narrowing cast from wrapping.
             BROKER_MAX_DELIVERY_COUNT = (byte)maxDeliveryCount;

        // Uses 0.85 as the default, not the field's initial 0.0.
        DMQ_NOTIFY_FACTOR = getFloatProperty("DMQ_NOTIFY_FACTOR",0.85f);

           FLOW_CONTROL_NOTIFY_SIZE = getIntProperty("FLOW_CONTROL_NOTIFY_SIZE", FLOW_CONTROL_NOTIFY_SIZE);

             TXN_BUFFER_SIZE = getIntProperty("TXN_BUFFER_SIZE", TXN_BUFFER_SIZE);

             // Defaults to 10.
             TXN_PRIMARY_THREADS = getIntProperty("TXN_PRIMARY_THREADS", 10);

             TXN_SECONDARY_THREADS = getIntProperty("TXN_SECONDARY_THREADS", 1);

             TXN_FLUSH_THREADS = getIntProperty("TXN_FLUSH_THREADS", 1);

             // Defaults to true.
             TXN_PARALLEL_PUBLISH = getBooleanProperty("TXN_PARALLEL_PUBLISH", true);

                TXN_IDLE_TIMEOUT = getIntProperty("TXN_IDLE_TIMEOUT", 0);

                // Raises a negative idle timeout to 0.
                if (TXN_IDLE_TIMEOUT <0) TXN_IDLE_TIMEOUT = 0;

            // PROXY
            TUNNELING_PROXY_URL = getProperty("TUNNELING_PROXY_URL");
            // Host, port and protocol are filled only when a URL is configured; otherwise they
            // keep earlier values.
            if (TUNNELING_PROXY_URL != null)
            {
                // take protocol/host and port out of a "http://host:port" url
                IHttpProxyConfig        pConfig = new HttpProxyConfig(TUNNELING_PROXY_URL, null,  null);

                PROXY_HOST             = pConfig.getHost();
                // The port is stored as text, for example 8080 becomes "8080".
                PROXY_PORT             = Integer.toString(pConfig.getPort());
                PROXY_PROTOCOL   = pConfig.getProtocol();
            }

            // Proxy credentials are read without defaults, so missing keys give null and are left
            // out of connection properties.
            PROXY_USER_NAME = getProperty("PROXY_USER_NAME");
            PROXY_PASSWORD    = getProperty("PROXY_PASSWORD");

            // use username token authentication
           WS_SECURITY_UT_USER = getProperty("USERNAMETOKEN_USERNAME");
           WS_SECURITY_UT_PASSWORD = getProperty("USERNAMETOKEN_PASSWORD");

           // Keeps the current value, false by default, when the key is absent.
           WS_SECURITY_DSIG_PREFIXLIST_REQUIRED = getBooleanProperty("WS_SIGNATURE_PREFIXLIST_REQUIRED", WS_SECURITY_DSIG_PREFIXLIST_REQUIRED);

                    WS_RM_SEQUENCE_CONTROL_THREADS  = getIntProperty("SEQUENCE_CONTROL_THREADS", WS_RM_SEQUENCE_CONTROL_THREADS);

                   DOMAIN_SUFFIX_SEARCH_ORDER = getProperty("DOMAIN_SUFFIX_SEARCH_ORDER");
                   // Turns an empty value into null, so that getConnectionProperties leaves the
                   // key out.
                   if (DOMAIN_SUFFIX_SEARCH_ORDER != null && DOMAIN_SUFFIX_SEARCH_ORDER.equals(""))
                           DOMAIN_SUFFIX_SEARCH_ORDER = null;

            // Fixed default of true.
            TCP_NODELAY = getBooleanProperty("TCP_NODELAY",true);

            DISABLE_NIO = getBooleanProperty("DISABLE_NIO",true);

            // Fixed default of false.
            ENABLE_CHECKSUM = getBooleanProperty("ENABLE_CHECKSUM",false);

            BROKER_SEND_DELAY = getLongProperty("BROKER_SEND_DELAY", BROKER_SEND_DELAY);       

            // -100 marks the key as absent. Any negative result, absent or configured, keeps the
            // existing -1 "no limit".
            int maxconn = getIntProperty("MAX_CONNECTIONS", -100);
            // A configured 0 is accepted and stored; only negative values are ignored.
            if(maxconn >= 0)
            {
               MAX_CONNECTIONS = maxconn;
            } 

            // Same sentinel rule as MAX_CONNECTIONS: only non-negative values replace -1.
            int maxSession = getIntProperty("MAX_SESSIONS_PER_CONNECTION", -100);
            if(maxSession >= 0)
            {
               MAX_SESSIONS_PER_CONNECTION = maxSession;
            } 

            // Same sentinel rule again, for temporary queues per session.
            int maxTempQueue = getIntProperty("MAX_TEMPORARY_QUEUES_PER_SESSION", -100);
            if(maxTempQueue >= 0)
            {
               MAX_TEMPORARY_QUEUES_PER_SESSION = maxTempQueue;
            }                    


            CONNECTION_ID_BLOCK_SIZE = getIntProperty("CONNECTION_ID_BLOCK_SIZE", CONNECTION_ID_BLOCK_SIZE);

            // Read as given; not multiplied by 1000.
            BROKER_CONNECT_TIMEOUT = getIntProperty("BROKER_CONNECT_TIMEOUT", BROKER_CONNECT_TIMEOUT);

            // Seconds to milliseconds. The default is the current value divided by 1000, so an
            // unconfigured 0 stays 0.
            BROKER_PING_TIMEOUT = 1000*getIntProperty("BROKER_PING_TIMEOUT", BROKER_PING_TIMEOUT/1000);

            BROKER_PING_INTERVAL = getIntProperty("BROKER_PING_INTERVAL", BROKER_PING_INTERVAL);

           // A positive timeout gets a 30000 ms floor and caps the interval at half. For example,
           // 10 s gives max(10000, 30000) = 30000, and the 60000 interval drops to 15000.
           if(BROKER_PING_TIMEOUT > 0)
           {
        	   BROKER_PING_TIMEOUT = Math.max(BROKER_PING_TIMEOUT, BROKER_PING_TIMEOUT_MIN);

               // check interval
               if(BROKER_PING_INTERVAL > (BROKER_PING_TIMEOUT>>1))
                   BROKER_PING_INTERVAL = BROKER_PING_TIMEOUT>>1;
           }

            // Read as given; no unit conversion.
            CONNECT_PING_TIMEOUT = getIntProperty("CONNECT_PING_TIMEOUT", CONNECT_PING_TIMEOUT);

            ROUTING_NODE_NAME        = getProperty("ROUTING_NODE_NAME", "");

            // ROUTING_THREADS defaults to 10.
            ROUTING_THREADS        = getIntProperty("ROUTING_THREADS", 10);

            HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS        = getIntProperty("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS", 10);
            // Defaults to 0 reserved threads.
            HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS        = getIntProperty("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS", 0);

            // CONNECT_RETRY_COUNT defaults to 1.
            CONNECT_RETRY_COUNT          = getIntProperty("CONNECT_RETRY_COUNT", 1);

            CONNECT_RETRY_INTERVAL  = getLongProperty("CONNECT_RETRY_INTERVAL", 30);

            CONNECT_ATTEMPT_INTERVAL  = getLongProperty("CONNECT_ATTEMPT_INTERVAL", 30);

            // Defaults to 300, read without conversion.
            CONNECT_IDLE_TIMEOUT  = getIntProperty("CONNECT_IDLE_TIMEOUT", 300);

            RECOVERY_RECONNECT_TIMEOUT  = getIntProperty("RECOVERY_RECONNECT_TIMEOUT", 60);

            // Defaults to 600, read as a long without conversion.
            CLIENT_RECONNECT_TIMEOUT  = getLongProperty("CLIENT_RECONNECT_TIMEOUT", 600);

            // Read in seconds and multiplied below: the default 36000 becomes 36000000 ms.
            INDOUBT_TIMEOUT  = getLongProperty("INDOUBT_TIMEOUT", 36000);
               INDOUBT_TIMEOUT  *= 1000;

            // Read in seconds and multiplied below: the default 300 becomes 300000 ms.
            INDOUBT_RECONNECT_INTERVAL  = getLongProperty("INDOUBT_RECONNECT_INTERVAL", 300);
                  INDOUBT_RECONNECT_INTERVAL  *= 1000;

            // Defaults to 7200 and, unlike the timeouts around it, is not multiplied by 1000.
            ROUTING_TIMEOUT  = getLongProperty("ROUTING_TIMEOUT", 7200);

            // Read in seconds and multiplied below: the default 120 becomes 120000 ms.
            ACKEXCHANGE_TIMEOUT  = getLongProperty("ACKEXCHANGE_TIMEOUT", 120);
                  ACKEXCHANGE_TIMEOUT  *= 1000;

            DISABLE_ACKEXCHANGE = getBooleanProperty("DISABLE_ACKEXCHANGE",false);

            DISABLE_QR_RECOVERY = getBooleanProperty("DISABLE_QR_RECOVERY",false);

                // Must come after DISABLE_ACKEXCHANGE is read, or the forced value would be
                // overwritten.
                if (DISABLE_QR_RECOVERY)
                /* if q-r recovery is disabled then ackexchange must be disabled as well */
                DISABLE_ACKEXCHANGE = true;

            DISABLE_INDOUBT_RECONNECT = getBooleanProperty("DISABLE_INDOUBT_RECONNECT",false);

            // Defaults to 10 and is not converted.
            CLUSTER_RECONNECT_INTERVAL  = getIntProperty("CLUSTER_RECONNECT_INTERVAL", 10);

          // Seconds to milliseconds: the default of 30 gives 30000.
          CLUSTER_CONNECT_TIMEOUT   = 1000*getIntProperty("CLUSTER_BROKER_CONNECT_TIMEOUT",   30);

            // Seconds to milliseconds. This replaces the field's initial 30000 even when the key
            // is absent, with the same result.
            CLUSTER_PING_INTERVAL =  1000*getIntProperty("CLUSTER_BROKER_PING_INTERVAL", 30);
            CLUSTER_PING_TIMEOUT =  1000*getIntProperty("CLUSTER_BROKER_PING_TIMEOUT", 0);

                // A positive cluster timeout gets a 5000 ms floor and caps the interval at half.
                // For example, 8 s gives 8000, and the 30000 interval becomes 4000.
                if(CLUSTER_PING_TIMEOUT > 0)
                {
                   CLUSTER_PING_TIMEOUT = Math.max(CLUSTER_PING_TIMEOUT, CLUSTER_PING_TIMEOUT_MIN);

                   // check interval
                   if(CLUSTER_PING_INTERVAL > (CLUSTER_PING_TIMEOUT>>1))
                        CLUSTER_PING_INTERVAL = CLUSTER_PING_TIMEOUT>>1;
                }
            // Key FC_MONITOR_INTERVAL, defaulting to 15.
            BROKER_FC_MONITOR_INTERVAL  = getIntProperty("FC_MONITOR_INTERVAL", 15 );
            ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING = getBooleanProperty("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING", false);
            // Defaults to 0, read as a long.
            GLOBAL_SUBSCRIPTION_EXPIRATION = getLongProperty("GLOBAL_SUBSCRIPTION_EXPIRATION", 0);

                // The three remote broker values keep their current fields as defaults.
                REMOTE_BROKER_CONNECT_TIMEOUT  = getIntProperty("REMOTE_BROKER_CONNECT_TIMEOUT", REMOTE_BROKER_CONNECT_TIMEOUT);

                REMOTE_BROKER_MONITOR_TIMEOUT  = getIntProperty("REMOTE_BROKER_MONITOR_TIMEOUT", REMOTE_BROKER_MONITOR_TIMEOUT);

                REMOTE_BROKER_MONITOR_INTERVAL  = getIntProperty("REMOTE_BROKER_MONITOR_INTERVAL", REMOTE_BROKER_MONITOR_INTERVAL);

                // Keeps its current value when ASYNCHRONOUS_REPLICATION is absent.
                ASYNCHRONOUS_REPLICATION = getBooleanProperty("ASYNCHRONOUS_REPLICATION", ASYNCHRONOUS_REPLICATION);


                // Both references are raw objects in the table, fetched with get; only whether
                // they are present matters below.
                Object primary    = getProperties().get("PRIMARY_CONFIG_ELEMENT_REF");
                Object backup = getProperties().get("BACKUP_CONFIG_ELEMENT_REF");


                // The broker is treated as replicated when either reference is present.
                REPLICATED = ( (primary != null) || (backup != null) );


                // When the license manager does not allow fault tolerance, replication is turned
                // off and a warning with the product name is logged.
                if(REPLICATED && !lm.isFaultToleranceAllowed())
                {
                    REPLICATED = false;
                    String warning =
                                 MessageFormat.format(prAccessor.getString("REPLICATION_NOT_SUPPORTED"), lm.getProductName());
                        logMessage(warning, Config.WARNING);
                }


                // Replication forces exactly-once recovery on. PRIMARY is derived from the
                // presence of a backup reference, so a broker that names a backup is the primary.
                if(REPLICATED)
                {
                        XONCE_RECOVERY = true;
                    PRIMARY = ( backup != null );
                }
                else
                {
                     // Only a non-replicated broker may turn exactly-once recovery off through
                     // XONCE_RECOVERY.
                     XONCE_RECOVERY   = getBooleanProperty("XONCE_RECOVERY", XONCE_RECOVERY);
            }

                // Fixed default of false; it must be read before the load balancing line that uses
                // it as a default.
                ENABLE_INTERBROKER = getBooleanProperty("ENABLE_INTERBROKER", false);

        // Load balancing follows ENABLE_INTERBROKER unless ENABLE_LOAD_BALANCING is set
        // explicitly.
        ENABLE_LOAD_BALANCING = getBooleanProperty("ENABLE_LOAD_BALANCING", ENABLE_INTERBROKER);

        LOAD_BALANCING_WEIGHT = getIntProperty("LOAD_BALANCING_WEIGHT", 1);
        // A weight below 1 is stored as 0; for example, -3 becomes 0 and 0 stays 0.
        if( LOAD_BALANCING_WEIGHT < 1 )
        {
            LOAD_BALANCING_WEIGHT = 0;
        }

           // The HTTP settings below are kept as text, since getHTTPProperties copies them as
           // text.
           HTTP_MIN_THREADS = getProperty("HTTP_MIN_THREADS", HTTP_MIN_THREADS);

           HTTP_MAX_THREADS = getProperty("HTTP_MAX_THREADS", HTTP_MAX_THREADS);

           HTTP_THREAD_IDLE_TIMEOUT = getProperty("HTTP_THREAD_IDLE_TIMEOUT", HTTP_THREAD_IDLE_TIMEOUT);

            HTTP_CLIENT_IDLE_TIMEOUT = getProperty("HTTP_CLIENT_IDLE_TIMEOUT", HTTP_CLIENT_IDLE_TIMEOUT);

            HTTP_CLIENT_READ_TIMEOUT = getProperty("HTTP_CLIENT_READ_TIMEOUT", HTTP_CLIENT_READ_TIMEOUT);

            HTTP_BROKER_READ_TIMEOUT = getProperty("HTTP_BROKER_READ_TIMEOUT", HTTP_BROKER_READ_TIMEOUT);

            // The long value is turned back into text, defaulting to "60000".
            HTTP_CONNECTION_CLEANUP_INTERVAL = Long.toString(getLongProperty("HTTP_CONNECTION_CLEANUP_INTERVAL", HTTP_THREAD_IDLE_TIMEOUT_DEFAULT));

            SSL_PROVIDER_CLASS = getProperty("SSL_PROVIDER_CLASS");
            // Also copied into the SSL socket factory's static field, so the factory sees the
            // provider without reading this class.
            ProgressSslSocketFactory.SSL_PROVIDER_CLASS = SSL_PROVIDER_CLASS;

            // Defaults to the text "false", so the trim below always has a string to work on.
            SSL_DEBUG = getProperty("SSL_DEBUG", "false");
            // Debug is on only for the text "true" in any letter case; "yes" or "1" leave it off.
            ProgressSslSocketFactory.DEBUG = SSL_DEBUG.trim().equalsIgnoreCase("true");

            // The certificate, key and cipher settings are read without defaults and copied out
            // only when present.
            SSL_CERTIFICATE_CHAIN = getProperty("SSL_CERTIFICATE_CHAIN");

            SSL_CERTIFICATE_CHAIN_FORM = getProperty("SSL_CERTIFICATE_CHAIN_FORM");

            SSL_PRIVATE_KEY          = getProperty("SSL_PRIVATE_KEY");

            SSL_PRIVATE_KEY_PASSWORD = getProperty("SSL_PRIVATE_KEY_PASSWORD");

            SSL_CA_CERTIFICATES_DIR  = getProperty("SSL_CA_CERTIFICATES_DIR");

            SSL_CIPHER_SUITES        = getProperty("SSL_CIPHER_SUITES");

            // The key read here, JSSE_KEYSTORE_ALIAS, is the same key getSSLProperties writes
            // back.
            JSSE_KEYSTORE_KEY_ALIAS             = getProperty("JSSE_KEYSTORE_ALIAS");

            JSSE_KEYSTORE_KEY_PASSWORD   = getProperty("JSSE_KEYSTORE_KEY_PASSWORD");

            JSSE_KEYSTORE_LOCATION               = getProperty("JSSE_KEYSTORE_LOCATION");

            JSSE_KEYSTORE_PASSWORD               = getProperty("JSSE_KEYSTORE_PASSWORD");

            JSSE_KEYSTORE_TYPE                   = getProperty("JSSE_KEYSTORE_TYPE");

            JSSE_TRUSTSTORE_LOCATION        = getProperty("JSSE_TRUSTSTORE_LOCATION");

            JSSE_TRUSTSTORE_PASSWORD  = getProperty("JSSE_TRUSTSTORE_PASSWORD");

            JSSE_TRUSTSTORE_TYPE                   = getProperty("JSSE_TRUSTSTORE_TYPE");

            JSSE_TRUSTMANAGER                  = getProperty("JSSE_TRUSTMANAGER");

            JSSE_KEYMANAGER                          = getProperty("JSSE_KEYMANAGER");


            // The TLSv1-only and SSLv3-only flags keep their current values when their keys are
            // missing.
            SSL_ENABLE_TLSV1_ONLY = getBooleanProperty("ENABLE_TLSV1_ONLY", SSL_ENABLE_TLSV1_ONLY);

            SSL_ENABLE_SSLV3_ONLY = getBooleanProperty("ENABLE_SSLV3_ONLY", SSL_ENABLE_SSLV3_ONLY);

            SSL_DO_CRL_CHECKING = getBooleanProperty("DO_CRL_CHECKING", SSL_DO_CRL_CHECKING);

            // Defaults to "NONE".
            METRICS_ENABLE =  getProperty("METRICS_ENABLE", METRICS_ENABLE_DEFAULT);

            // The refresh and collection intervals fall back to their DEFAULT constants.
            METRICS_REFRESH_INTERVAL = getIntProperty("METRICS_REFRESH_INTERVAL", METRICS_REFRESH_INTERVAL_DEFAULT);

            METRICS_COLLECTION_INTERVAL = getIntProperty("METRICS_COLLECTION_INTERVAL", METRICS_COLLECTION_INTERVAL_DEFAULT);

            METRICS_MONITOR_INTERVAL = getIntProperty("METRICS_MONITOR_INTERVAL", METRICS_MONITOR_INTERVAL);

            METRICS_MONITOR_CONNECTION = getBooleanProperty("METRICS_MONITOR_CONNECTION", METRICS_MONITOR_CONNECTION);

            METRICS_MONITOR_EVENTS = getBooleanProperty("METRICS_MONITOR_EVENTS", METRICS_MONITOR_EVENTS);

            // Keeps its current value, null by default, when METRICS_MONITOR_OUTPUT is missing.
            METRICS_MONITOR_OUTPUT = getProperty("METRICS_MONITOR_OUTPUT", METRICS_MONITOR_OUTPUT);


            // Both debug metrics intervals use fixed defaults of 0.
            DEBUG_METRICS_DISPLAY_INTERVAL = getIntProperty("DEBUG_METRICS_DISPLAY_INTERVAL", 0);

            DEBUG_METRICS_COLLECTION_INTERVAL_SECS = getIntProperty("DEBUG_METRICS_COLLECTION_INTERVAL_SECS", 0);

            REMOTE_RESTORE_THREAD_CAP                   = getIntProperty("REMOTE_RESTORE_THREAD_CAP", REMOTE_RESTORE_THREAD_CAP);


            // The clustered queue prefetch settings keep their current values when missing.
            CLUSTERED_Q_PREFETCH_COUNT = getIntProperty("CLUSTERED_Q_PREFETCH_COUNT", CLUSTERED_Q_PREFETCH_COUNT);

            CLUSTERED_Q_PREFETCH_THRESHOLD = getIntProperty("CLUSTERED_Q_PREFETCH_THRESHOLD", CLUSTERED_Q_PREFETCH_THRESHOLD);

            CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD = getIntProperty("CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD", CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD);

            LG_ENABLE = getBooleanProperty("ACTIONAL_INTERCEPTOR", LG_ENABLE);

            // When enabled, three interceptor settings go through as raw table values, untrimmed
            // and possibly null when absent.
            if(LG_ENABLE)
            {
            	InterceptorManager.updateLGDynamicProperty("INTERCEPTOR_DEBUG", m_properties.get("INTERCEPTOR_DEBUG"));
            	InterceptorManager.updateLGDynamicProperty("EVENTS_LOG_FILE", m_properties.get("EVENTS_LOG_FILE"));
            	InterceptorManager.updateLGDynamicProperty("PAYLOAD_CAPTURE", m_properties.get("PAYLOAD_CAPTURE"));
            }

            //To initialize compression factory
            if(ENABLE_COMPRESSION)
            {
               // Builds or fetches the compression factory at load time, so that compression is
               // ready before connections use it.
               CompressionFactory.getInstance(COMPRESSION_FACTORY);
            }
                // The flags are set only on this path, which a NumberFormatException skips.
                if (!failure)
            {
                success = true;
                    CONFIGURED = true;
            }


        }
        catch (NumberFormatException nfe)
        {
            // Catches a bad number from any getter in the block. That getter has already logged
            // which key failed; this adds a general warning, and the method returns false.
            logMessage(prAccessor.getString("STR079"), Config.WARNING);
        }

        // Init the file paths
        LOG_FILE_1 = LOG_PATH + "recoverylog1.bin";
        // Runs after the try block, so the second log file name and the paths below are assigned
        // on both outcomes.
        LOG_FILE_2 = LOG_PATH + "recoverylog2.bin";

                //init transactions log values
                TXN_FILE_PATH = LOG_PATH;
                // Prefix for transaction log files, for example "./log/" + "Txn" gives
                // "./log/Txn".
                TXN_FILE_FULLPATH_PREFIX = TXN_FILE_PATH + TXN_FILENAME_PREFIX;

        // True only when the try block reached its end without a NumberFormatException.
        return success;
    }


    /**
    * Explicitly loads debug parameters (configuration) and store them.
    */
    public final static void loadDebugParameters(Properties properties) 
    {
        // Reads only the table passed in, not m_properties, so it can run before or apart from
        // loadConfig.
        DEBUG = getBooleanProperty("DEBUG", DEBUG, properties);

        // Fixed default of false.
        DS_DEBUG = getBooleanProperty("DS_DEBUG", false, properties);

        DEBUG_FT_CONNECTIONS = getBooleanProperty("DEBUG_FT_CONNECTIONS", DEBUG_FT_CONNECTIONS, properties);

        // Passes the thread-name flag straight to DebugState.
        DebugState.setDebugThreadName(getBooleanProperty("DEBUG_THREAD_NAME", false, properties));

        // Null when DEBUG_NAME is absent; it is parsed at the end of this method.
        DEBUG_NAME = getProperty("DEBUG_NAME",null, properties);

        // Diagnostic level, defaulting to 0 and passed to DebugState.
        DebugState.setDiagnosticLevel(getIntProperty("DEBUG_DIAGNOSTICS", 0, properties));

        DEBUG_CALLBACK = getProperty("DEBUG_CALLBACK",null, properties);

        // Debug filters default to an empty string rather than null.
        SessionConfig.DEBUG_FILTERS = getProperty("DEBUG_FILTERS","", properties);

        // Keeps the session layer's current flow debug flag when the key is missing.
        SessionConfig.FLOW_DEBUG = getBooleanProperty("FLOW_DEBUG",SessionConfig.FLOW_DEBUG, properties);

        // Must come after DEBUG_NAME is read above.
        DebugState.parse(DEBUG_NAME);

        // Must come after DEBUG_CALLBACK is read above.
        DebugState.parseCallbacks(DEBUG_CALLBACK);

    }

    /**
     * Joins the ids into an admin subject: user "joe" and app "app1" give "$ISYS.admin.joe.app1".
     */
    public final static String getAdminPrefix(String user_id, String application_id)
    { return "$ISYS.admin."+user_id+"."+application_id; }

    public final static String getUidFromAdminSubject(ISubject sub)
    {
        // The subject is expected to begin with the 12-character "$ISYS.admin." prefix built by
        // getAdminPrefix.
        String subject = sub.getSubjectString();
        // Takes the text from index 12 up to the next dot: "$ISYS.admin.joe.app1.x" gives "joe".
        // Without a dot after the user id, indexOf returns -1 and substring throws.
        return subject.substring(12,subject.indexOf(".",12));
    }

    public final static String getAppidFromAdminSubject(ISubject sub)
    {
        // Uses the same layout as getUidFromAdminSubject.
        String subject = sub.getSubjectString();
        // Skips past the dot that ends the user id: in "$ISYS.admin.joe.app1.x" the start is the
        // index of "a" in "app1".
        int start = subject.indexOf(".",12) + 1;
        // Reads up to the next dot, giving "app1". A subject that ends right after the app id, as
        // getAdminPrefix's own output does, has no such dot and makes substring throw.
        return subject.substring(start, subject.indexOf(".",start));
    }

    /**
     * Reads m_properties, so it is usable only after setProperties has stored a table.
     */
    public final static String getProperty( String name )
    { return getProperty(name, m_properties); }

    /**
     * Returns the trimmed value, or null when absent. Properties.getProperty also searches the
     * table's defaults and skips values that are not strings.
     */
    public final static String getProperty( String name, Properties properties)
    {
        // Non-string entries, such as the Boolean and Integer objects other code stores, look
        // absent through this lookup.
        String value = properties.getProperty(name);

        if ( value == null )
            return null;
        else
            return value.trim();
    }


    /**
     * Reads m_properties, so setProperties must have run first.
     */
    public final static String getProperty( String name, String def )
    { return getProperty(name, def, m_properties); }

    /**
     * Returns the trimmed value, or def when absent; an empty string is returned as empty, not
     * replaced by def.
     */
    public final static String getProperty( String name, String def, Properties properties )
    {
        String value = properties.getProperty(name);

        if ( value == null )
            return def;
        else
            return value.trim();
    }

    /**
     * Reads m_properties, so setProperties must have run first.
     */
    public final static boolean getBooleanProperty(String name,  boolean def)
    { return getBooleanProperty(name, def, m_properties); }

    /**
     * Accepts a Boolean object or a string. A string is true only when it equals "true" ignoring
     * case, so " TRUE " after trimming is true and "yes" is false.
     */
    public final static boolean getBooleanProperty(String name,  boolean def, Hashtable properties)
    {
        // Uses Hashtable.get, which sees non-string values but not a Properties object's defaults.
        Object  value = properties.get(name);

        if ( value == null )
            return def;
        else
        {
            // Any value that is neither Boolean nor String fails the String cast with
            // ClassCastException.
            if ( value instanceof Boolean )
                return ((Boolean)value).booleanValue();
            else
               return     Boolean.valueOf( ((String)value).trim() ).booleanValue();
        }
    }

  /**
   * Reads m_properties, so setProperties must have run first.
   */
  public final static float getFloatProperty(String name, float def)
  { return getFloatProperty(name, def, m_properties); }

  /**
   * Returns a stored Float as is, otherwise parses the trimmed text of the value; def is used only
   * when the key is absent.
   */
  public final static float getFloatProperty(String name, float def, Hashtable properties)
    {
    Object        value = properties.get(name);

    if   ( value == null )
            return def;
        else
        {
            if ( value instanceof Float)
                return ((Float)value).floatValue();
      else
      {
        try
        {
                                // String.valueOf accepts non-string values too, so a stored Double
                                // 0.5 is parsed from the text "0.5".
                                return Float.parseFloat(String.valueOf(value).trim());
                        }
                        catch (NumberFormatException nfe)
                        {
                                // The warning names the key and its raw value before the exception
                                // is passed on.
                                final String[] obj = {name, value.toString()};
                                final String msg = prMessageFormat.format(prAccessor.getString("INVALID_NUMERIC_PROPERTY"), obj);
                                logMessage(msg, WARNING);
                                // Rethrows so that loadConfig's catch marks the whole load as
                                // failed.
                                throw nfe;
                        }
                }
    }
  } // getFloatProperty


    /**
     * Reads m_properties, so setProperties must have run first.
     */
    public final static int getIntProperty(String name, int def)
    { return getIntProperty(name, def, m_properties); }

    /**
     * Returns a stored Integer directly, otherwise parses the trimmed text: " 42 " gives 42, while
     * "12.0" or "" throw NumberFormatException after a warning.
     */
    public final static int getIntProperty(String name, int def, Hashtable properties)
    {
        Object  value = properties.get(name);

        if ( value == null )
            return def;
        else
        {
            if ( value instanceof Integer )
                return ((Integer)value).intValue();
            else
            {
                    try
            {
                                return Integer.parseInt(String.valueOf(value).trim());
            }
            catch (NumberFormatException nfe)
                    {
                                final String[] obj = {name, value.toString()};
                                final String msg = prMessageFormat.format(prAccessor.getString("INVALID_NUMERIC_PROPERTY"), obj);
                                logMessage(msg, WARNING);
                                // Rethrows after logging, so a caller can tell a bad value apart
                                // from an absent one, which returns def.
                                throw nfe;
                    }
            }
        }
    } // getIntProperty


    /**
     * Reads m_properties, so setProperties must have run first.
     */
    public final static long getLongProperty(String name, long def)
    { return getLongProperty(name, def, m_properties); }

    /**
     * Returns a stored Long directly, otherwise parses the trimmed text with Long.parseLong. A
     * stored Integer is parsed from its text rather than cast.
     */
    public final static long getLongProperty(String name, long def, Hashtable properties)
    {
        Object  value = properties.get(name);

        if ( value == null )
            return def;
        else
        {
            if ( value instanceof Long )
                return ((Long)value).longValue();
            else
            {
                    try
            {
                        return Long.parseLong(String.valueOf(value).trim());
            }
            catch (NumberFormatException nfe)
                    {
                                final String[] obj = {name, value.toString()};
                                final String msg = prMessageFormat.format(
                                                            prAccessor.getString("INVALID_NUMERIC_PROPERTY"), 
                                                            obj);
                            
                                logMessage(msg, WARNING);
                                // Rethrows after logging, as the int and float getters do.
                                throw nfe;
            }
            }
        }
    } // getLongProperty


    /*-----------------------------------------------------------------------
                Accessor / Mutator Methods
    /*-----------------------------------------------------------------------*/

    public final static Properties getProperties() { return m_properties; }
    /**
     * Replaces the stored table. Once it is non-null, loadConfig returns early.
     */
    public final static void       setProperties(Properties p) { m_properties=p; }

    /**
     * Load properties into the hash table
     */
    public static void getHTTPProperties(Hashtable properties)
    {
        // Copies only the non-null HTTP settings, leaving other keys in the target as they are.
        // HTTP_DEBUG is non-null after loadConfig, because it is read with a default.
        if (HTTP_DEBUG != null)
            properties.put("HTTP_DEBUG", HTTP_DEBUG);
        if (HTTP_MIN_THREADS != null)
            properties.put("HTTP_MIN_THREADS", HTTP_MIN_THREADS);
        if (HTTP_MAX_THREADS != null)
            properties.put("HTTP_MAX_THREADS", HTTP_MAX_THREADS);
        if (HTTP_THREAD_IDLE_TIMEOUT != null)
            properties.put("HTTP_THREAD_IDLE_TIMEOUT", HTTP_THREAD_IDLE_TIMEOUT);
        if (HTTP_CLIENT_IDLE_TIMEOUT != null)
            properties.put("HTTP_CLIENT_IDLE_TIMEOUT", HTTP_CLIENT_IDLE_TIMEOUT);
        if (HTTP_CLIENT_READ_TIMEOUT != null)
            properties.put("HTTP_CLIENT_READ_TIMEOUT", HTTP_CLIENT_READ_TIMEOUT);
        if (HTTP_BROKER_READ_TIMEOUT != null)
            properties.put("HTTP_BROKER_READ_TIMEOUT", HTTP_BROKER_READ_TIMEOUT);
    } // getHTTPProperties


    /**
     * Load properties into the hash table
     */

    public static void getSSLProperties(Hashtable properties)
    {
        // One variable is reused for each SSL and JSSE field below; each is put only when
        // non-null.
        String property = null;

        // Provider and debug text are copied under the same keys loadConfig read them from.
        if (SSL_PROVIDER_CLASS != null)
            properties.put("SSL_PROVIDER_CLASS", SSL_PROVIDER_CLASS);
        if (SSL_DEBUG != null)
            properties.put("SSL_DEBUG", SSL_DEBUG);

        property = SSL_CERTIFICATE_CHAIN;
        if (property != null)
            properties.put("SSL_CERTIFICATE_CHAIN", property);

        property = SSL_CERTIFICATE_CHAIN_FORM;
        if (property != null)
            properties.put("SSL_CERTIFICATE_CHAIN_FORM", property);

        property = SSL_PRIVATE_KEY;
        if (property != null)
            properties.put("SSL_PRIVATE_KEY", property);

        property = SSL_PRIVATE_KEY_PASSWORD;
        if (property != null)
            properties.put("SSL_PRIVATE_KEY_PASSWORD", property);

        property = SSL_CA_CERTIFICATES_DIR;
        if (property != null)
            properties.put("SSL_CA_CERTIFICATES_DIR", property);

        property = SSL_CIPHER_SUITES;
        if (property != null)
            properties.put("SSL_CIPHER_SUITES", property);


        // The alias field is written under JSSE_KEYSTORE_ALIAS, the key loadConfig reads it from,
        // not under its field name.
        property = JSSE_KEYSTORE_KEY_ALIAS;
        if (property != null)
            properties.put("JSSE_KEYSTORE_ALIAS", property);

        property = JSSE_KEYSTORE_KEY_PASSWORD;
        if (property != null)
            properties.put("JSSE_KEYSTORE_KEY_PASSWORD", property);

        property = JSSE_KEYSTORE_LOCATION;
        if (property != null)
            properties.put("JSSE_KEYSTORE_LOCATION", property);

        property = JSSE_KEYSTORE_PASSWORD;
        if (property != null)
            properties.put("JSSE_KEYSTORE_PASSWORD", property);

        property = JSSE_KEYSTORE_TYPE;
        if (property != null)
            properties.put("JSSE_KEYSTORE_TYPE", property);

        property = JSSE_TRUSTSTORE_LOCATION;
        if (property != null)
            properties.put("JSSE_TRUSTSTORE_LOCATION", property);

        property = JSSE_TRUSTSTORE_PASSWORD;
        if (property != null)
            properties.put("JSSE_TRUSTSTORE_PASSWORD", property);

        property = JSSE_TRUSTSTORE_TYPE;
        if (property != null)
            properties.put("JSSE_TRUSTSTORE_TYPE", property);

        property = JSSE_TRUSTMANAGER;
        if (property != null)
            properties.put("JSSE_TRUSTMANAGER", property);

        property = JSSE_KEYMANAGER;
        if (property != null)
            properties.put("JSSE_KEYMANAGER", property);

        // The TLSv1-only flag is always written, as the text "true" or "false", so a reader that
        // parses strings sees the value.
        property = SSL_ENABLE_TLSV1_ONLY ? "true" : "false";
        properties.put("ENABLE_TLSV1_ONLY", property);

        // The SSLv3-only flag is always written in the same text form.
        property = SSL_ENABLE_SSLV3_ONLY ? "true" : "false";
        properties.put("ENABLE_SSLV3_ONLY", property);

    } // getSSLProperties


    /**
     * Load properties into the hash table
     */
    public static void getConnectionProperties(Hashtable properties)
    {
        // A null target is ignored, so a caller may pass null without a check.
        if (properties == null) return;

        // SSL entries go in first, then HTTP; their keys do not overlap.
        getSSLProperties(properties);
        getHTTPProperties(properties);

        // Proxy entries are added only when both host and port were parsed from a tunneling URL.
        if (PROXY_HOST != null && PROXY_PORT != null)
        {
            properties.put("TUNNELING_PROXY_HOST", PROXY_HOST);
            properties.put("TUNNELING_PROXY_PORT", PROXY_PORT);
            // The protocol is put without a null check, unlike the credentials below; Hashtable
            // rejects null values with NullPointerException.
            properties.put("TUNNELING_PROXY_PROTOCOL", PROXY_PROTOCOL);
            if (PROXY_USER_NAME != null)
                properties.put("PROXY_USER_NAME",  PROXY_USER_NAME);
            if (PROXY_PASSWORD != null)
                properties.put("PROXY_PASSWORD",      PROXY_PASSWORD);
        }



        // Left out when null, and loadConfig turns an empty configured value into null.
        if (DOMAIN_SUFFIX_SEARCH_ORDER != null)
            properties.put("DOMAIN_SUFFIX_SEARCH_ORDER", DOMAIN_SUFFIX_SEARCH_ORDER);

        // Stored as Boolean objects, which getBooleanProperty returns through its instanceof
        // branch without parsing.
        properties.put("TCP_NODELAY", new Boolean(TCP_NODELAY));
        properties.put("DISABLE_NIO", new Boolean(DISABLE_NIO));

        // Stored as Integer objects, which getIntProperty returns directly. The keys use the
        // SOCKET_* field names, not the TCP_* keys they were loaded from.
        properties.put("SOCKET_MAX_RCV_BUFFER_SIZE",      new Integer(SOCKET_MAX_RCV_BUFFER_SIZE));
        properties.put("SOCKET_INITIAL_RCV_BUFFER_SIZE", new Integer(SOCKET_INITIAL_RCV_BUFFER_SIZE));
        properties.put("SOCKET_MIN_RCV_BUFFER_SIZE",      new Integer(SOCKET_MIN_RCV_BUFFER_SIZE));

        properties.put("SOCKET_MAX_SEND_BUFFER_SIZE",      new Integer(SOCKET_MAX_SEND_BUFFER_SIZE));
        properties.put("SOCKET_INITIAL_SEND_BUFFER_SIZE", new Integer(SOCKET_INITIAL_SEND_BUFFER_SIZE));
        properties.put("SOCKET_MIN_SEND_BUFFER_SIZE",      new Integer(SOCKET_MIN_SEND_BUFFER_SIZE));

    } // getConnectionProperties


    /**
     * Load properties into the hash table
     */

    public static void getHTTPXProperties(Hashtable properties, int index)
    {
        // Delegates unchanged; both names give the same result.
        getXHTTPProperties(properties, index);
    }

    /**
     * Load properties into the hash table
     */
    public static void getXHTTPProperties(Hashtable properties, int index)
    {
        // Given the index into the acceptor arrays, see if these properties exist
        // and if so, load them into the hash table; otherwise leave it untouched
        // such that the connection can revert to some default.

        final String[][] acceptorHttpXProtocols = ACCEPTOR_HTTP_X_PROTOCOLS;
        // Copies each table reference to a local once, so every check and read below uses the same
        // arrays.
        final String[][] acceptorHttpXFactories = ACCEPTOR_HTTP_X_FACTORIES;
        final String[][] acceptorHttpXPropfiles = ACCEPTOR_HTTP_X_PROPFILES;
        String[]         httpXProtocols         = null;
        String[]         httpXFactories         = null;
        String[]         httpXPropfiles         = null;

        // Returns without changes unless all three tables and their entries at index exist. An
        // index past the end of a table throws ArrayIndexOutOfBoundsException.
        if (    acceptorHttpXProtocols         == null
                || acceptorHttpXProtocols[index] == null
                || acceptorHttpXFactories         == null
                || acceptorHttpXFactories[index] == null
                || acceptorHttpXPropfiles         == null
                || acceptorHttpXPropfiles[index] == null
                )
            return;

        httpXProtocols =                  acceptorHttpXProtocols[index];
        httpXFactories =                  acceptorHttpXFactories[index];
        httpXPropfiles =                  acceptorHttpXPropfiles[index];

        // The protocol list length is the count that the factory and property-file lists must
        // match.
        final int numHttpXProtocols = httpXProtocols.length;

        // With unequal lengths nothing is put: for example, two protocols, two factories and one
        // property file add no entry.
        if (    httpXFactories.length != numHttpXProtocols
                || httpXPropfiles.length     != numHttpXProtocols )
        {
            // Property set size mismatch -- leave the HTTPX props out
            // in favor of defaults.
            return;
        }

        // Puts the arrays themselves, not copies, under the three HTTP_X keys.
        properties.put("HTTP_X_PROTOCOLS", httpXProtocols);
        properties.put("HTTP_X_FACTORIES", httpXFactories);
        properties.put("HTTP_X_PROPFILES", httpXPropfiles);

    } // getXHTTPProperties

    /**
     * Marks whether the configuration is used by a stand-alone tool.
     *
     * @param b true when running stand-alone
     */
    public static void setStandAlone(boolean b)
    { standAlone = b; }
} // end of class
