package com.zenvenix;

/**
 *Interface implemented by the com.zenvenix.ObjectStore class.
 */
public interface ObjectStoreConstants {

    // Product identifiers.
    public static final int PSE = 1;
    /**
     * The product identifiers are what whichProduct() is compared against.
     */
    public static final int PSE_PRO = 2;
    public static final int OBJECTSTORE = 3;
    public static final int OBJECTSTORE_NET = 4;
    
    // Retain modes.
    public static final int RETAIN_STALE = 1;
    /**
     * Retain modes are passed as newState to the evict methods; evict without a state uses
     * RETAIN_HOLLOW.
     */
    public static final int RETAIN_HOLLOW = 2;
    public static final int RETAIN_READONLY = 3;
    public static final int RETAIN_UPDATE = 4;
    public static final int RETAIN_TRANSIENT = 5;

    // UNIX-style definitions for database file protection settings
    public static final int OWNER_READ = 0400;
    /**
     * These are octal literals, so each bit matches a Unix mode bit; for example OWNER_READ is
     * 256.
     */
    public static final int OWNER_WRITE = 0200;
    public static final int OWNER_EXECUTE = 0100;
    
    public static final int GROUP_READ = 0040;
    public static final int GROUP_WRITE = 0020;
    public static final int GROUP_EXECUTE = 0010;
    
    public static final int OTHER_READ = 0004;
    public static final int OTHER_WRITE = 0002;
    public static final int OTHER_EXECUTE = 0001;
    
    /* Macros for commonly used groupings of protection settings */
    public static final int ALL_READ = (OWNER_READ | GROUP_READ | OTHER_READ);
    /**
     * ALL_READ is 0444, ALL_WRITE is 0222 and ALL_EXECUTE is 0111, all in octal.
     */
    public static final int ALL_WRITE = (OWNER_WRITE | GROUP_WRITE | OTHER_WRITE);
    public static final int ALL_EXECUTE = (OWNER_EXECUTE | GROUP_EXECUTE |
                                            OTHER_EXECUTE);

    // Open modes
    public static final int READONLY = 6;
    /**
     * The values here are not in order, and MVCC is 3 like RETAIN_HOLLOW + 1; open modes and
     * retain modes must not be mixed up.
     */
    public static final int UPDATE = 7;
    public static final int MVCC = 3;
    public static final int MULTI_DB_MVCC = 10;
    public static final int DEFAULT = 8;
    public static final int XA_TRANSACTION = 9;
    /**
     * This is a value for setAutoOpenMode, not an open mode for a database.
     */
    public static final int DISABLE_AUTO_OPEN = 99;
    public static final int UPDATE_NON_BLOCKING = 4;
    public static final int READONLY_NON_BLOCKING = 5;
    

    /**
     * wait forever.
     */
    public static final int WAIT_FOREVER = -1;


    // Schema installation modes.
    public static final int INSTALL_SCHEMA_BATCH = 1;
    public static final int INSTALL_SCHEMA_INCREMENTAL = 2;
    
    // B-tree locking

    // Parameter to set lowest granularity of locking
    public static final java.lang.String BTREE_LOCKING_LEVEL_PARAMETER 
                    = "BTREE_LOCKING_LEVEL";
    // Possible values to use with key above
    public static final int PSE_BTREE_LOCKING_NO_LOCK = 0;
    public static final int PSE_BTREE_LOCKING_ENTRY_LOCK = 1;
    public static final int PSE_BTREE_LOCKING_RANGE_LOCK = 2;

}
