/*
 * Keeps process-wide static state for the broker's duplicate-detection database. init reads the
 * settings from a Properties object and clears any previous Db, admin, connection and cleaner.
 * getAdmin and getConnection then build the Db through DBFactory from those stored properties and
 * the broker Db. getAdmin, getConnection and startCleaner call checkState, so init must have run
 * first. getConnection caches one NoDupDetectDbConnection, which the cleaner and
 * clearTransactionTable use, and startCleaner launches a Cleaner with the configured interval.
 */
package progress.message.dd;

import java.text.MessageFormat;
import java.util.Properties;

import progress.message.client.EGeneralException;
import progress.message.db.DBFactory;
import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.util.DebugState;
import progress.message.util.server.OStream;
import progress.message.zclient.DebugObject;

/**
 * This class represents Broker's no duplicate detection database.
 * 
 */

public final class NoDupDetectDb
    extends DebugObject
{
    /**
     * Column widths for the commit and channel identifiers; DbSchemaDD declares its CommitId and
     * ChannelID columns with the same lengths.
     */
    public static final int COMMIT_ID_LEN = 64;
    public static final int CHANNEL_ID_LEN = 254; 
    
    private static NoDupDetectDbAdmin mAdmin;
    private static NoDupDetectDbConnection mConnection;
    private static Db mDb;  // duplicate detection db...
    /**
     * The broker database handed to init; DBFactory receives it when building mDb, and getAdmin
     * closes it when the two differ.
     */
    private static Db mBrokerDb; // broker db, could be same as mDb above

    private static boolean mInitialized = false; 
    private static Properties mDbConfigProperties;
    /**
     * Both durations are in seconds; init resets each to 86400 (one day) before reading
     * properties.
     */
    private static long mDefaultLifeSpan = 86400;  // sec. default 1 day
    private static long mCleanupInterval = 86400;  // sec. default 1 day
    private static boolean mEnabled = false; 
    private static Cleaner mCleaner; 
    private static boolean mFTShared = false;
    
    /**
     * init
     * 
     * @param props -
     * @param brokerDb -
     */
    public static synchronized void
    init(
        Properties props,
        Db brokerDb )
        throws EInvalidConfiguration
    {
        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb", "Starting");

        // Setting mInitialized lets checkState pass after init returns. Clearing the cached
        // objects means a later getAdmin or getConnection builds a new Db from the new properties.
        mInitialized = true;
        mAdmin = null;
        mConnection = null;
        mDb = null;
        mCleaner = null;
        mBrokerDb = brokerDb;
        mDbConfigProperties = props;
        // set the invariants: each setting gets its default right away
        // and is then overridden by the given properties
        
        mEnabled = false; 
        
        // props.get returns the stored object, so the flag must be held as a Boolean rather than a
        // string; if the key is absent, the feature stays disabled.
        Boolean indexedTxnEnabled = (Boolean)props.get("INDEXED_TXN");
        
        if (indexedTxnEnabled != null)
        {
            mEnabled = indexedTxnEnabled;
        }
        
        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb", "Enabled= " + mEnabled ); 
        
        mDefaultLifeSpan = 86400; 
        Long defaultLifespan = (Long) props.get("INDEXED_TXN_DEFAULT_LIFESPAN") ;
        if ( defaultLifespan != null) {
            try {
            	mDefaultLifeSpan = defaultLifespan.longValue();
            	// A zero or negative lifespan aborts startup with EInvalidConfiguration; a value
            	// of 3600, for example, is kept and later reported by getDefaultLifeSpan as
            	// 3,600,000 ms.
            	if (mDefaultLifeSpan <= 0) {
            		throw (new EInvalidConfiguration(""));
            	}
            } catch (NumberFormatException e) {
                OStream.println(prAccessor.getString("STR001"));
                // Log error and raise configuration invalid error will abort the broker start
                throw (new EInvalidConfiguration(""));
            }
        }

        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb", "mDefaultLifeSpan= " +
                        mDefaultLifeSpan);

        
        mCleanupInterval = 86400; // default 1 day
        Long cleanupInterval = (Long) props.get("INDEXED_TXN_CLEANUP_INTERVAL");

        if (cleanupInterval != null)
        {
            try
            {
            	mCleanupInterval = cleanupInterval.longValue();
                // Zero falls back to the one-day default instead of failing, unlike the lifespan
                // check; any other value, including a negative one, is kept as given.
                if (mCleanupInterval == 0)
                {
                    mCleanupInterval = 86400;
                }
            }
            catch (NumberFormatException e)
            {
                OStream.println(prAccessor.getString("STR002"));
                throw e;  // pass the exception up
            }
        }

        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb", "mCleanupInterval= " +
                        mCleanupInterval);

        String txnTableName =
                        props.getProperty("INDEXED_TXN_TABLE_NAME") ;
        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb", "txnTableName= " + txnTableName);

        // Only a non-blank name is checked against Db.getMaxNameLength; a longer name is logged
        // and aborts startup, while a null or blank name passes unchecked.
        if ( txnTableName != null &&
                ! txnTableName.trim().equals("")) {

            if ( txnTableName.length() > Db.getMaxNameLength()) {
                Object[] parms = { txnTableName };
                String msg = MessageFormat.format(prAccessor.getString("STR004"), parms);
                // Log error and invalid will abort the broker start
                OStream.println(msg);
                throw (new EInvalidConfiguration(msg));
            }
        }
        
        // check broker DD db shared flag
        mFTShared = false;
        // As with INDEXED_TXN, this must be held as a Boolean; an absent key means the database is
        // not shared.
        Boolean FTShared = (Boolean) props.get("INDEXED_TXN_DB_SHARED");
        if (FTShared != null)
            mFTShared = FTShared;

        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb", "mFTShared= " + mFTShared);
        
    } // end of NoDupDetectDb.init( Properties, Db )


    /**
     * getAdmin
     * 
     * @param props -
     * @param brokerDb -
     * @return NoDupDetectDbAdmin
     * @throws IllegalStateException
     * @throws EDatabaseException -
     * @throws EGeneralException -
     */
    public static synchronized NoDupDetectDbAdmin
    getAdmin(
        Properties props,
        Db brokerDb )
        throws IllegalStateException,
               EDatabaseException,
               EGeneralException
    {
        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb", "getAdmin starting");

        // init runs on every call and clears mAdmin and mDb, so each call rebuilds the Db and a
        // new admin from the given properties.
        init(props, brokerDb);
        checkState();

        if (mAdmin == null)
        {
            if (mDb == null)
            {
                createDb();
                // When DBFactory returns a Db other than the broker's, the broker Db is closed;
                // when it returns the same object, that Db stays open.
                if (mBrokerDb != mDb)
                {
                    mBrokerDb.close();
                }

                if (DebugState.GLOBAL_DEBUG_ON)
                    class_debug("NoDupDetectDb", 
                                "getAdmin createdDb; txnTableName= " +
                                 mDb.getDDName() );
            }

            mAdmin = new NoDupDetectDbAdmin(mDb);
        }

        return mAdmin;
        
    } // end of NoDupDetectDb.getAdmin( Properties, Db )


    /**
     * getConnection
     * 
     * @return NoDupDetectDbConnection
     * @throws IllegalStateException
     * @throws EDatabaseException -
     * @throws EGeneralException -
     */
    public static NoDupDetectDbConnection
    getConnection()
        throws IllegalStateException,
               EDatabaseException, EGeneralException
    {
        // Unlike getAdmin, this method is not synchronized and does not rerun init; it reuses mDb
        // and mConnection once they exist.
        checkState();

        if ( mConnection == null )
        {
            if (DebugState.GLOBAL_DEBUG_ON)
                class_debug("NoDupDetectDb",
                            "getConnection: initializing NoDupDetectDbConnection ");

            if ( mDb == null )
            {
                createDb();
                // Here the Db is started right after creation, whereas getAdmin leaves starting it
                // to NoDupDetectDbAdmin.
                mDb.start();

                if (DebugState.GLOBAL_DEBUG_ON)
                    class_debug("NoDupDetectDb",
                                "getConnection: created Db ");
            }

            // A Db without the duplicate-detection schema raises EDatabaseException and leaves
            // mConnection null, so the next call checks again.
            if ( ! mDb.seemsConfiguredDD() )
            {
                if (DebugState.GLOBAL_DEBUG_ON)
                    class_debug("NoDupDetectDb",
                                "getConnection: Db not configured for DD; throwing exception");

                throw new EDatabaseException( prAccessor.getString("STR005") );
            }

            mConnection = new NoDupDetectDbConnection(mDb);

            if (DebugState.GLOBAL_DEBUG_ON)
                class_debug("NoDupDetectDb",
                            "getConnection: initialized NoDupDetectDbConnection ");
        }

        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb",
                        "getConnection:  returning NoDupDetectDbConnection ");

        return mConnection;
        
    } // end of NoDupDetectDb.getConnection()

    public static void
    startCleaner()
            throws IllegalStateException, EDatabaseException, EGeneralException
    {
        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb", "startCleaner: creating Cleaner ");

        checkState();
        // Each call starts a new Cleaner thread, and the previous mCleaner reference is replaced
        // rather than finished.
        mCleaner = new Cleaner(mCleanupInterval);
        
    } // end of NoDupDetectDb.startCleaner()


    public static void
    stopCleaner()
    {
        // Requires an earlier startCleaner, since init resets mCleaner to null; finish makes the
        // cleaner run one last pass and stop.
        mCleaner.finish();
        
    } // end of NoDupDetectDb.stopCleaner()


    private static void
    checkState()
        throws IllegalStateException
    {
        if ( ! mInitialized )
        {
            throw new IllegalStateException(
                "NoDupDetectDb class instance must be initialized before used!"
            );
        }

    } // end of NoDupDetectDb.checkState()


    private static synchronized void
    createDb()
        throws EDatabaseException,
               EGeneralException
    {
        // mDbConfigProperties is the Properties object passed to the latest init.
        mDb = DBFactory.createDupDetectDb(mDbConfigProperties, mBrokerDb);
        
    } // end of NoDupDetectDb.createDb()

    public static boolean 
    isEnabled()
    {
    	return mEnabled ;
    }
    
    public static long 
    getDefaultLifeSpan()
    {
        // The value is stored in seconds and returned in milliseconds: the default 86400 gives
        // 86,400,000.
        return (mDefaultLifeSpan*1000) ; // ms
    }
    
    public static boolean
    isFTShared() {
        return mFTShared;
    }

    /**
     * clearTransactionTable
     * 
     * @throws EGeneralException -
     */
    public static void clearTransactionTable() throws EGeneralException
    {
        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb", "clearTransactionTable starting");

		// When the feature is disabled this returns without touching the database; otherwise
		// getConnection may first create and start the Db.
		if (isEnabled()) {
			NoDupDetectDbConnection con = NoDupDetectDb.getConnection();
			con.deleteAll();
		}
			
        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("NoDupDetectDb", "clearTransactionTable completed");


    } // end of NoDupDetectDb.clearTransactionTable()

} // end of class NoDupDetectDb
