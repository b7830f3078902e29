package com.zenvenix.imp;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.Session;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Base for the storage implementations, picked at run time by the com.zenvenix.storageImpl system
 * property. It keeps one Database object per database id, so every lookup by id or by path yields
 * the same instance.
 */
public abstract class Server {

  // Object manager passed on to the databases this server makes.
  public ObjectManager om;

  /**
   * Database id to Database. Every database made here goes in this map and is never removed by
   * this class.
   */
  private SimpleHashtable databases = new SimpleHashtable(11);

  // Maps pathname strings to Database objects; a subset of the
  // databases map
  private Hashtable pathNamesToDatabaseMap = new Hashtable(11);

  // This is an optimization to avoid frequent allocation of
  // DatabaseIdAndMode objects.

  private DatabaseIdAndMode savedDatabaseIdAndMode = null;

  /**
   * Loads and builds the Server subclass named by the storageImpl property, then sets the product
   * code on omArg. filePath, pageSize and doInitialize are not used here.
   */
  static Server create(
    ObjectManager omArg,
    String serviceName,
    String filePath,
    int pageSize,
    boolean doInitialize) {

    String storageImplParameter = null;
    String subPackage;
    Server svr;

    // The storage implementation package is a string specified in
    // a property called: "com.zenvenix.storageImpl".  The default is "mtsonic".

    storageImplParameter =
      System.getProperty("com.zenvenix.storageImpl", "mtsonic");
    // The trailing dot lets the class name be appended directly. For example, "mtsonic" gives
    // "com.zenvenix.imp.mtsonic.Server".
    subPackage = "com.zenvenix.imp." + storageImplParameter + ".";

    // Load the odi.imp class specified in the storageImpl property.
    // Its "Server" class must be a subclass of this class, Server.

    Class serverClass = null;
    String serverClassName = subPackage+"Server";
    try {
      serverClass = Class.forName(serverClassName);
    } catch (ClassNotFoundException e) {
      throw new FatalInternalException(
        "PSE storageImpl Server class not found: " + serverClassName);
    }

    // Assign the class variable DEFAULT inside the ReferenceType
    // class to be either REF_4BYTE_LOCAL or REF_8BYTE_LOCAL.
    // The sonic and mtsonic implementations use the 8-byte local
    // references; all others use the 4-byte ones.

    if (storageImplParameter.equals("sonic") ||
      storageImplParameter.equals("mtsonic")) {
        // This is a static default that all later reference creation in the process relies on, so
        // it must be set before any server is used.
        ReferenceType.DEFAULT = ReferenceType.REF_8BYTE_LOCAL;
    } else {
        ReferenceType.DEFAULT = ReferenceType.REF_4BYTE_LOCAL;
    }

    // Create an instance of odi.imp.???.Server.

    try {
      // A failure here surfaces as FatalInternalException. A loaded class that is not a Server
      // subclass fails instead with a ClassCastException.
      svr = (Server)serverClass.newInstance();
    } catch (InstantiationException e) {
      throw new FatalInternalException(
        "Couldn't create Server instance: " + e);
    } catch (IllegalAccessException e) {
      throw new FatalInternalException(
        "Couldn't create Server instance: " + e);
    }

    // Determine whether we are running inside PSE Pro or PSE

    String product = omArg.getProperty("com.zenvenix.product", "PSEPro");

    // Initialize appropriately depending upon what product we are.
    if (product.equalsIgnoreCase("PSEPro")) {
      // The product code is set before initialize so that the subclass can read it. Here PSEPro is
      // 2 and PSE is 1, and case is ignored when matching the name.
      omArg.product = 2;
      svr.initialize(omArg, serviceName, true, omArg.plist);
    }
    else if (product.equalsIgnoreCase("PSE")) {
      omArg.product = 1;
      svr.initialize(omArg, serviceName, false, omArg.plist);
    }
    else {
      // Any other product name stops creation, and the server instance already built is dropped.
      throw new IllegalArgumentException("Invalid com.zenvenix.product value: "
        + product);
    }

    return svr;
  }

  public abstract void initialize(
    ObjectManager omArg, String serviceName, boolean pro, Properties plist);

  public abstract void initialize(
    ObjectManager omArg, String serviceName, String filePath,
    int pageSize, boolean doInitialize, Properties plist);

  void shutdown(Session sess) {
    serverShutdown(sess);
  }

  public abstract void serverShutdown(Session sess);

  public abstract Database makeDatabase(int databaseId, String databaseName,
    int openMode, ObjectManager session);

  public abstract Transaction makeTransaction(int txType);

  public abstract GenericObject makeGenericObject();

  /**
   * Keeps at most one saved instance, which is handed out again. The saved object is cleared when
   * it is handed out, so overlapping calls never share one.
   */
  private synchronized DatabaseIdAndMode allocateDatabaseIdAndMode() {
    DatabaseIdAndMode dbm = savedDatabaseIdAndMode;
    if (dbm != null) {
      savedDatabaseIdAndMode = null;
      return dbm;
    }
    else {
      return new DatabaseIdAndMode();
    }
  }

  private synchronized void freeDatabaseIdAndMode(DatabaseIdAndMode dbm) {
    savedDatabaseIdAndMode = dbm;
  }

  /**
   * Open mode 7 is forced on both a new and an already known Database, whatever openMode was
   * passed. The id returned by the subclass is what keys the cache.
   */
  Database createDatabase(String name, int pageSize, HashMap properties, 
      int openMode) {

    int databaseId;
    Database database;

    databaseId = serverCreateDatabase(name, pageSize, properties, openMode);
    database = (Database)databases.get(databaseId);

    // Reuses the cached object so that existing holders of it see the new mode.
    if (database != null) {
      database.setOpenModeInternal(7);
    }
    else {
      database = makeDatabase(databaseId, name, 7, om);
      databases.put(databaseId, database);
      // Keyed by the Database's own path, which may differ from the name passed in.
      pathNamesToDatabaseMap.put(database.getPath(), database);
    }
    return database;
  }

  /**
   * The subclass fills dbidm with the id and mode. A known id keeps its cached Database and the
   * returned mode is ignored for it.
   */
  Database openDatabase(String name, int cacheSize, HashMap properties) {

    Database database;
    DatabaseIdAndMode dbidm;
    final boolean alreadyOpen;

    dbidm = allocateDatabaseIdAndMode();
    try {
      alreadyOpen = serverOpenDatabase(name, cacheSize, properties, dbidm);

      database = getDatabase(dbidm.getDatabaseId(), name, dbidm.getOpenMode());
      database.alreadyOpen = alreadyOpen;
    } finally {
      // Returned in finally so that a failed open still gives the object back for reuse.
      freeDatabaseIdAndMode(dbidm);
    }

    return database;
  }

  public abstract int serverCreateDatabase(String name, int pageSize, HashMap properties, 
      int openMode);

  public abstract boolean serverOpenDatabase(String name, int cacheSize, HashMap properties, 
      DatabaseIdAndMode dbidm);

  public abstract int serverGetDatabaseId(String pathName);

  Database lookupDatabase(int databaseId) {
    return (Database)databases.get(databaseId);
  }

  /**
   * Tries the path cache first and falls back to the subclass id lookup. Only an open database is
   * accepted. An open one found by id is then cached under filePath too, so later lookups skip the
   * subclass.
   */
  Database getOpenDatabase(String filePath) {
    Database database;

    database = (Database)pathNamesToDatabaseMap.get(filePath);
    if (database == null) {
      int databaseId = serverGetDatabaseId(filePath);
      database = (Database)databases.get(databaseId);
    }
    if ((database != null) && database.isOpen()) {
      pathNamesToDatabaseMap.put(filePath, database);
      return database;
    }
    // Reached both when the database is unknown and when it is known but closed.
    throw new DatabaseNotOpenException("The database " + filePath + 
      " is not open in session:" + Session.getCurrent().getName());
  }

  /**
   * Returns the cached Database for the id, or makes one with the given path and mode and
   * registers it under both id and path.
   */
  private Database getDatabase(int databaseId, String dbPath, int openMode) {

    Database database = (Database)databases.get(databaseId);

    if (database == null) {
      database = makeDatabase(databaseId, dbPath, openMode, om);
      databases.put(databaseId, database);
      pathNamesToDatabaseMap.put(database.getPath(), database);
    }
    return database;
  }

  /**
   * Makes an unknown database with open mode 0 and the path the subclass reports for the id.
   */
  public Database getDatabase(int databaseId) {

    Database database = (Database)databases.get(databaseId);

    if (database == null) {
      database = makeDatabase(databaseId,
                              serverGetPathname(databaseId),
                              0, om);
      // Keyed by the id the new Database reports, not the argument, so the two are expected to
      // match.
      databases.put(database.getDatabaseId(), database);
      pathNamesToDatabaseMap.put(database.getPath(), database);
    }
    return database;
  }

  public ObjectAccess getObjectAccess() {
    return om.objectAccess;
  }

  public boolean needObjectSizeForGetObjects() {
    return false;
  }

  public abstract void serverWriteLock(ObjectReference ref);

  /**
   * By default the storage offset is the reference's location. Subclasses may override this.
   */
  public long serverGetStorageOffset(ObjectReference ref) {
    return ref.getLocation();
  }

  // Create a fresh empty ObjectReference for this cluster.

  public abstract ObjectReference serverCreateEmptyObject(
    Cluster cluster,
    Object extRefInfo,
    int extRefOffset,
    int extRefLength,
    int size);

  // Get the pathname for the given database ID.

  public abstract String serverGetPathname(int databaseId);

  public abstract byte[] serverGetExtRef(
    int type, int extLength, int extRefOffset, long location);

  public abstract void serverAcquireLock(
    ObjectReference ref, int lockLevel, int locatability);

  protected abstract void validate(ObjectReference objRef);

  public abstract void elaborateLazyReference(MutatingObjRef ref,
    boolean forUpdate);

  /**
   * Only a non-exported reference may be wrapped. An exported one is a fatal internal error.
   */
  public Reference getLazyReference(
    ObjectReference objRef,
    ReferenceType refType) {
    if (ObjRefUtils.isExportedForm(objRef)) {
      throw new FatalInternalException("Shouldn't be exported.");
    }
    return refType.getReference(objRef);
  }

  public abstract boolean leaveBarriersDownAcrossTransactions();

  public abstract boolean objectValid(ObjectReference ref);

  public abstract boolean supportsObjectCaching();

  public abstract boolean checkCachedObjectsValid();

  public abstract boolean checkCachedObjectValid(ObjectReference ref,
    long location);

  public abstract void serverEvolveSchema(String schemaPath,
    String namespace);

  protected abstract int serverGetTransactionPriority();

  protected abstract void serverSetTransactionPriority(int priority);

  public abstract void serverInstanceBecome(ObjectReference ref1,
    ObjectReference ref2);

  public abstract void serverClassBecome(Hashtable maps);

  public abstract void serverRenameClass(String oldName, String newName);

  public abstract void serverDeleteClass(String className);

  public abstract void join();

  public abstract void leave();

  protected abstract void serverGetCounters(Properties props,
    boolean reset);

  /**
   * This default has no current database. Subclasses may override it.
   */
  public com.zenvenix.Database getCurrentDatabase() {
    return null;
  }

  public abstract int getCacheSize();

  public abstract int getLockTimeout();

  public abstract void setLockTimeout(int milliSeconds);

  public abstract int getPageSize();

  public abstract int serverGetAutoOpenMode();

  public abstract void serverSetAutoOpenMode(int mode);
}
