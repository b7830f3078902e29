/*
 * Coordinates one replicated storage file between a primary and a backup node. The constructor
 * validates its arguments and the file, reads the persisted replication state, builds a
 * StateManager and a communication manager, wires listeners between them, opens the connections
 * and announces the initial state. Each reported state transition goes to StateHandler, which
 * persists the state and, on a daemon thread, opens either an ActiveStorageManager or a
 * StandbyStorageManager, closing the other role first. Incoming data is routed to the standby
 * manager, and incoming requests go to the active manager or are held until one exists.
 * CallerListener translates states for the caller, and the nested classes convert message maps and
 * keep diagnostics histories.
 */
package com.bradetec.mtstorage.replication;

import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.StorageFileDoesNotExistException;
import com.bradetec.mtstorage.impl.Storage;
import com.bradetec.mtstorage.replication.util.Tracer;
import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IStateWriter;

import java.io.IOException;
import java.util.HashMap;

/**
 ***************************************************************
 The ReplicationManager ties together the ActiveStorageManager, and
 StandbyStorageManager, a CommunicationManager and a StateManager
 ***************************************************************
 */

final public class ReplicationManager
{
  /**
   * Read from the database parameters in the constructor; when the key is absent the default below
   * is passed to StateManager.
   */
  private static final String FAILURE_DETECT_TIMEOUT_PARAMETER =          // Time to wait before declaring failure of peer node
                                     "REPLICATION_FAILURE_DETECTION_TIMEOUT" ;
  private static final Integer FAILURE_DETECT_TIMEOUT_DEFAULT = new Integer( 0 ) ;


  /**
   * Keys of the response map exchanged between peers; ReplicationDataIndicator converts between
   * these entries and its own fields, and the trailing comments give each value's boxed type.
   */
  final static String RESPONSE_DATA_ID = "RESPONSE_DATA_ID" ;             // Sequential Response ID from primary// long
  final static String RESPONSE_REQUEST_ID = "RESPONSE_REQUEST_ID" ;        // ID of request that prompted this response// long
  final static String RESPONSE_DEEPSYNC_CHECKPOINT_ID = "RESPONSE_DEEPSYNC_CHECKPOINT_ID" ;    // long
  // The most recently written note ID whose oldest reference (either a write or an allocation) occurs BEFORE the replicated page state
  final static String RESPONSE_DEEPSYNC_OLDEST_NEEDED_NOTE = "RESPONSE_DEEPSYNC_OLDEST_NEEDED_NOTE" ; // long
  /**
   * The only Integer-valued response entry, and the only one that may be absent: toHashmap omits
   * it when the field is null, and the constructor then reads null back.
   */
  final static String RESPONSE_FIRST_PAGE_END_NOTE_POINTER = "RESPONSE_FIRST_PAGE_END_NOTE_POINTER" ; // Integer
  final static String RESPONSE_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION = "RESPONSE_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION" ; // long


  /**
   * All boolean response properties travel packed into this one Integer, using the bit masks
   * below.
   */
  final static String RESPONSE_FLAGS = "RESPONSE_FLAGS" ;                 // Communicate flags - Integer

  /**
   * The bits are independent, so flags 0x13 (0x10 | 0x2 | 0x1) decode as dirty, log data and sync
   * log set, with deep-sync data clear.
   */
  private final static int RESPONSE_DIRTY_FLAG = 0x1 ;                   // True if storage has been committed
  private final static int RESPONSE_LOG_DATA_FLAG = 0x2 ;                // True if serialized log data is included
  private final static int RESPONSE_DEEP_SYNC_LOG_DATA_FLAG = 0x4 ;              // True if serialized deep dive sync data is included
  private final static int RESPONSE_SYNC_LOG_FLAG = 0x10 ;                // True if storage files can be synchronized, without removing active requests

  /**
   * Keys of the request map; DeepSyncRequest reads its fields from these entries.
   */
  final static String REQUEST_ID = "REQUEST_ID" ;                     // Sequential Request ID - long
  final static String REQUEST_LOG_DATA = "REQUEST_LOG_DATA" ;               // Requests complete logs - boolean
  final static String REQUEST_DATAID = "REQUEST_DATAID" ;               // Requests all data up to and including given data ID - long
  final static String REQUEST_DEEPSYNC_OLDEST_NEEDED_NOTE = "REQUEST_DEEPSYNC_OLDEST_NEEDED_NOTE" ; // The earliest note ID which is required - long
  final static String REQUEST_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION = "REQUEST_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION" ; // long

  final static int DATA_SENT_RESULT = 0 ;
  final static int DATA_SEND_FAILED_RESULT = 1 ;

  /**
   * Created in the constructor; every transition it reports reaches StateHandler and
   * CallerListener.
   */
  private StateManager m_stateManager ;
  private AbstractCommunicationManager m_commManager ;
  /**
   * At most one of these two managers is created at a time: closeStandby(true) and
   * closeActive(true) each throw if the manager they would create already exists.
   */
  private ActiveStorageManager m_activeStorageManager ;
  private StandbyStorageManager m_standbyStorageManager ;
  /**
   * Starts true and is updated by peerAccessible(); its value is passed to the active manager when
   * it opens.
   */
  private boolean m_peerAccessible ;
  private StateHandler m_stateHandler ;
  private String m_dbName ;
  private HashMap m_storageParameters ;
  /**
   * Request that arrived while no active manager existed; only the latest one is kept, and
   * setDelayedRequest hands it over once.
   */
  private HashMap m_savedRequest ;
  /**
   * Set by close(); once true, StateHandler ignores transitions and starts no new open threads.
   */
  private boolean m_closing ;
  private boolean m_thisPrimary ;
  private ReplicationStateHandler m_callerListener ;
  /**
   * Field initializer, so the diagnostics provider is registered before the constructor body runs.
   */
  private IDiagnosticsContext m_diagnosticsContext = new ReplicationDiagnostics().register() ;

  // Number of entries kept by each diagnostics history cache
  static final int HISTORY_SIZE = 20 ;


  /**
   * Command-line driver: "create" makes an empty primary.odb, "update" runs updates on it, and any
   * other argument starts a node on "<arg>.odb".
   */
  public static void main ( String [] args) throws Exception
  {
    if ( args[0].equals("create")) {
      IStorage stg = new Storage () ;
      stg.open("primary.odb", true, new HashMap()) ;
      stg.close() ;
      return ;
    } else if ( args[0].equals("update")) {
      IStorage stg = new Storage () ;
      stg.open("primary.odb", false, new HashMap()) ;
      System.out.println("START UPDATING") ;
      TestCreateStorage.updateObjects(stg, 0) ;
      System.out.println("END UPDATING") ;
      stg.close() ;
      return ;
    }


    // Any argument other than "primary" starts this node as the backup.
    boolean primary = args[0].equals("primary") ;

    // A single TCP connection descriptor, with the primary listening on localhost port 2506 and
    // the backup on port 2507.
    HashMap connParams = new HashMap () ;
    connParams.put("PROTOCOL", "TCP");
    connParams.put("PRIMARY_HOST", "localhost");
    connParams.put("WEIGHT", new Integer(1)) ;
    connParams.put("PRIMARY_PORT", new Integer(2506)) ;
    connParams.put("BACKUP_HOST","localhost") ;
    connParams.put("BACKUP_PORT",new Integer(2507)) ;
    connParams.put("RECONNECT_FREQUENCY", "10") ;
    HashMap [] connections = new HashMap [1] ;
    connections[0] = connParams ;

    HashMap db_params = new HashMap () ;

    db_params.put("REPLICATION_PING_INTERVAL", new Integer (30)) ;

    db_params.put("REPLICATION_RETRY_INTERVAL", new Integer (180)) ;


    TestReplicationStateHandler obs = new TestReplicationStateHandler() ;
    ReplicationManager manager = new ReplicationManager( new TestReplicationController(), obs, args[0] +".odb", db_params, false /* not new file */ , primary, false /* start active */, false, connections) ;
    // Waits 2 seconds; if no active manager has been opened by then, getActiveStorage returns
    // null.
    Thread.sleep ( 2000) ;

    if ( primary )
    {
      System.out.println("createDeleteLoop") ;
      TestCreateStorage.createDeleteLoop (manager.getActiveStorage()) ;
    }

    // Keeps the main thread alive, because the threads StateHandler starts are daemon threads and
    // do not hold the JVM open by themselves.
    Thread.sleep ( 2000000000L) ;
  }

  public static void setTracing ( boolean on, boolean with_timestamp )
  {
    // Tracing is a global static setting, so it affects every manager in the process.
    Tracer.setTrace ( on, with_timestamp) ;
  }

  /**
   * The order matters: arguments and the file are checked first, then the state is read, then
   * managers and listeners are wired, and only then are connections opened and the initial state
   * announced.
   */
  public ReplicationManager ( ReplicationController repController, ReplicationStateHandler listener, String fileName, HashMap db_params, boolean createFile, boolean primary,
                              boolean startActive, boolean autoRecoverAllowed,
                              HashMap [] connections) throws IOException
  {

    m_thisPrimary = primary ;
    // Checked before any file is touched, so a null or empty connection array fails without side
    // effects.
    if ( connections == null || connections.length == 0 ) {
      throw new IOException ("At least one replication connection must be configured.") ;
    }

    // A value stored under this key that is not an Integer throws ClassCastException here.
    Integer failureDetectTimeout = (Integer) db_params.get( FAILURE_DETECT_TIMEOUT_PARAMETER ) ;
    if ( failureDetectTimeout == null )
      failureDetectTimeout = FAILURE_DETECT_TIMEOUT_DEFAULT ;


    m_closing = false ;

    // Only the primary may create a new file, so the backup must obtain its data from the peer.
    if ( createFile && !m_thisPrimary ) {
      throw new IOException ("The backup instance cannot create a new database") ;
    }
    m_dbName = fileName ;

    m_storageParameters = db_params ;
    m_peerAccessible = true ;

    long creationTimestamp = 0 ;


    IReplicatedStorage replicationStorage = (IReplicatedStorage) new com.bradetec.mtstorage.impl.Storage () ;

    boolean databaseFileExists = replicationStorage.dbExists ( m_dbName ) ;

    // The same exception type is used for the opposite case, with an "already exists" message.
    if ( databaseFileExists && createFile ) {
      throw new StorageFileDoesNotExistException ("" + m_dbName + " already exists") ;
    }

    // Starting active needs local data, so a missing file is refused unless it is about to be
    // created.
    if ( !databaseFileExists && !createFile && startActive ) {
      throw new StorageFileDoesNotExistException ("" + m_dbName + " does not exist; cannot start active") ;
    }

    short replicationState ;

    // Creates an empty file by opening with the create flag and closing it; the code then
    // continues as if the file had existed, so its state and creation timestamp are read from the
    // new file.
    if ( !databaseFileExists && createFile ) {
      IStorage localStorage = new com.bradetec.mtstorage.impl.Storage () ;

      localStorage.open( m_dbName, true, new java.util.HashMap()) ;
      localStorage.close() ;
      databaseFileExists = true ;
    }

    if ( databaseFileExists ) {
      replicationStorage.checkWhetherMiddleOfBackup ( fileName) ;
      replicationState = replicationStorage.getPersistentReplicationState ( m_dbName) ;
      creationTimestamp = replicationStorage.getCreationTimestamp ( m_dbName, db_params) ;

    } else {
      // With no file and no creation, the state is set to 517 and the creation timestamp stays 0;
      // the message names the peer: "BACKUP" on the primary and "PRIMARY" on the backup.
      replicationState = 517 ;
      String dataHostKey = "BACKUP" ;

      if ( primary ) {
        dataHostKey = "BACKUP" ;
      }  else {
        dataHostKey = "PRIMARY" ;
      }
      String message = "Storage is uninitialized, data will be copied from " + dataHostKey ;
      listener.newMessage( message, false) ;
    }


    // The failure timeout is unboxed here; with no parameter set it is 0.
    m_stateManager = new StateManager(repController, m_thisPrimary, startActive, creationTimestamp, autoRecoverAllowed, replicationState, failureDetectTimeout.intValue() ) ;


    /*
     Make a guess whether this DB was in the middle of communications.  This is not definite,
     as testing the database by itself still leaves a window of opportunity between querying
     the state and calling open() for another thread to open it, but BlackbirdCommunicationManager.open()
     will do a more thorough check before trying to open it.

     Do this BEFORE starting communications, so as never to accidentally have the peer involve
     the master in an unnecessary re-synchronization
     */
    boolean connectedRecently = false ;

    if ( replicationState == 3 || replicationState == 2) connectedRecently = true ;


    // The second handler routes messages back into handleData and handleRequest; connectedRecently
    // or startActive is passed as the last argument.
    m_commManager = new BlackbirdCommunicationManager(m_stateManager.getMessageHandler(), new ReplicationMessageHandler (),  m_thisPrimary, connectedRecently || startActive) ;

    // CommListener turns connection changes into peerAccessible() calls and forwards event
    // messages to the caller.
    m_commManager.addListener
    (
        new CommListener ()
    ) ;

    // Two-way wiring: communication status feeds the state manager, and state changes are reported
    // back to the communication manager.
    m_commManager.addListener ( m_stateManager.getCommHandler() ) ;
    m_stateManager.addListener ( m_commManager.getStateReporter() ) ;

    // Start monitoring state transitions
    m_stateHandler = new StateHandler()  ;
    m_stateManager.addListener( m_stateHandler) ;

    m_callerListener = listener ;
    // Registered last, so the caller hears about each state only after StateHandler has acted on
    // it.
    m_stateManager.addListener ( new CallerListener () ) ;

    // All listeners are registered before connections open and before announceInitialState, so the
    // very first transition already reaches StateHandler and CallerListener.
    m_commManager.open ( connections, m_storageParameters) ;

    m_stateManager.announceInitialState() ;

  }


  /**
   * Returns null whenever this node holds no active manager, for example while it is in standby.
   */
  public synchronized IStorage getActiveStorage ()
  {
    if  ( m_activeStorageManager != null )
      return m_activeStorageManager.getStorage () ;
    return null ;
  }

  /**
   * Runs on the daemon thread started by StateHandler.startActive; closeStandby(true) closes any
   * standby and creates a fresh active manager, which is then opened.
   */
  private void openActive ()
  {
    try {
      // If an active manager already exists, closeStandby(true) throws IOException, which is
      // handled below by shutting down the state.
      closeStandby(true) ;
      m_activeStorageManager.open ( m_dbName, m_storageParameters, m_commManager, m_stateManager, m_peerAccessible) ;

      // Requests that arrive after closeStandby(true) go straight to the new manager, because
      // handleRequest then sees it non-null; only earlier requests wait in m_savedRequest.
      setDelayedRequest() ;

    }
    catch ( IOException e)
    {
      // IOExceptions shut down the replication state; any other exception is only traced.
      Tracer.TRACE( e) ;
      m_stateManager.shutdownState ( e ) ;
    } catch (Exception e ) {
      Tracer.TRACE(e) ;
    }
  }

  /**
   * Synchronized with handleRequest, so a saved request is either applied here or replaced there,
   * never both.
   */
  private synchronized void setDelayedRequest () {
    if ( m_savedRequest != null ) {
      m_activeStorageManager.setRequest ( m_savedRequest) ;
      m_savedRequest = null ;
    }
  }

  /**
   * Runs on the daemon thread started by StateHandler.startStandby and opens a fresh standby
   * manager each time, even if one was already open.
   */
  private void openStandby ()
  {
    try
    {
      // Must come first: closeActive(true) throws IOException if a standby manager still exists.
      closeStandby(false) ; // Get rid of the old one if it exists
      closeActive(true) ;
      m_standbyStorageManager.open ( m_dbName, m_storageParameters, m_stateManager, m_commManager) ;

      // The initial request asks the peer for the data the standby needs, once the files are open.
      m_standbyStorageManager.sendInitialRequest() ;
    }
    catch ( IOException e)
    {
      Tracer.TRACE( e) ;
      m_stateManager.shutdownState ( e ) ;
    }catch ( Exception e) {
      Tracer.TRACE(e) ;
    } catch ( Throwable e) {
      Tracer.TRACE(e) ;
    }
  }

  /**
   * Data that arrives while no standby manager exists is dropped; failures are only traced.
   */
  private synchronized void handleData ( HashMap response, byte [] buffer, int dataOffset, int dataLength)
  {
    try {
      if ( m_standbyStorageManager != null ) {
        m_standbyStorageManager.setData ( response, buffer, dataOffset, dataLength) ;
      }
    }
    catch ( Exception e) {  Tracer.TRACE(e) ; }
  }

  /**
   * A request that arrives before any active manager exists is kept for setDelayedRequest,
   * replacing any earlier saved request.
   */
  private synchronized void handleRequest ( HashMap request)
  {
    try {
      if ( m_activeStorageManager != null ) {
        m_activeStorageManager.setRequest ( request) ;
      } else {
        m_savedRequest = request ;
      }
    }
    catch ( Exception e) {  Tracer.TRACE(e) ; }
  }

  /**
   * Closes and clears the active manager; with openNew it then creates an unopened
   * StandbyStorageManager, throwing if one already exists.
   */
  private synchronized void closeActive(boolean openNew)  throws IOException
  {
    if ( m_activeStorageManager != null) { m_activeStorageManager.close() ; m_activeStorageManager = null ; }
    if ( openNew) {
      if ( m_standbyStorageManager != null) throw new IOException ("ERROR: Try to create a new m_standbyStorageManager when one already exists") ;
      m_standbyStorageManager = new StandbyStorageManager( m_diagnosticsContext ) ;
    }
  }

  /**
   * Mirror of closeActive: closes and clears the standby manager; with openNew it creates an
   * unopened ActiveStorageManager, throwing if one already exists.
   */
  private synchronized void closeStandby(boolean openNew)  throws IOException
  {
    if ( m_standbyStorageManager != null) { m_standbyStorageManager.close() ; m_standbyStorageManager = null ; }
    if ( openNew) {
      if ( m_activeStorageManager != null) throw new IOException ("ERROR: Try to create a new m_activeStorageManager when one already exists") ;
      m_activeStorageManager = new ActiveStorageManager( m_diagnosticsContext ) ;
    }
  }

  private synchronized void peerAccessible ( boolean peerAccessible)
  {

    // A message is sent only on a false-to-true change; since the field starts true, the first
    // connection after construction produces no message.
    if (( !m_peerAccessible) && peerAccessible )
    {
      if ( m_callerListener != null)
      {
        String remoteHost = "PRIMARY";

        if ( m_thisPrimary) {
          remoteHost = "BACKUP" ;
        }
        String message = "(Re)Established access to the " + remoteHost + " replication peer" ;
        m_callerListener.newMessage ( message, false) ;
      }

    }

    m_peerAccessible = peerAccessible ;
    // The active manager, if any, is told about every change, including repeated values.
    if ( m_activeStorageManager != null) {
      m_activeStorageManager.peerAccessible( peerAccessible) ;
    }

    // When the peer returns while the node is in any standby state, the standby is reopened on a
    // new thread, which sends a fresh initial request.
    if ( peerAccessible && m_stateManager.inAnyStandby() )
    {
      m_stateHandler.startStandby() ;
    }
  }


  void shutdown ( String reason)
  {
    m_stateManager.shutdownState(reason) ;
  }


  /**
   * m_closing is set first, so transitions caused by the teardown start no new managers; both
   * close calls pass false, so nothing new is created.
   */
  public void close () throws IOException
  {
    m_closing = true ;

    this.closeStandby(false) ;
    this.closeActive(false) ;
    // Connections are closed last, after both storage managers.
    m_commManager.close() ;
  }


  /**
   * Typed view of one response map; the constructor and toHashmap convert between the map and
   * these fields.
   */
  public static final class ReplicationDataIndicator
  {
    public boolean m_okStatus ;
    public boolean m_dirtyFlag ;
    public boolean m_logData ;
    public boolean m_deepSyncLogData ;
    public boolean m_syncLog ;
    public long m_dataID ;
    public long m_requestID ;
    public long m_deepSyncCheckpointID ;
    public Integer m_firstPageEndNotePointer ;
    public long m_deepSyncOldestNeededNote ;
    public long m_deepSyncLastNoteWrittenAfterPageReplication ;
    public byte [] m_buffer ;
    public int m_dataOffset ;
    public int m_dataLength ;

    public ReplicationDataIndicator () {}

    /**
     * Every Long entry and the flags are unboxed, so a missing one throws NullPointerException;
     * only the first-page pointer may be absent.
     */
    ReplicationDataIndicator ( HashMap response)
    {
      m_dataID = (Long) response.get( RESPONSE_DATA_ID) ;
      m_requestID = (Long) response.get( RESPONSE_REQUEST_ID) ;
      m_deepSyncCheckpointID = (Long) response.get( RESPONSE_DEEPSYNC_CHECKPOINT_ID) ;
      m_deepSyncOldestNeededNote = (Long) response.get( RESPONSE_DEEPSYNC_OLDEST_NEEDED_NOTE) ;
      m_firstPageEndNotePointer = (Integer) response.get( RESPONSE_FIRST_PAGE_END_NOTE_POINTER) ;
      m_deepSyncLastNoteWrittenAfterPageReplication = (Long) response.get( RESPONSE_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION) ;
      int flags = (Integer) response.get( RESPONSE_FLAGS) ;
      m_dirtyFlag = ( flags & RESPONSE_DIRTY_FLAG) != 0 ;
      m_logData = ( flags & RESPONSE_LOG_DATA_FLAG) != 0 ;
      m_deepSyncLogData = ( flags & RESPONSE_DEEP_SYNC_LOG_DATA_FLAG) != 0 ;
      m_syncLog = ( flags & RESPONSE_SYNC_LOG_FLAG) != 0 ;
    }

    /**
     * Builds a new map each call; for example, with only the dirty and sync-log fields set, the
     * flags entry is 0x11 (17).
     */
    HashMap toHashmap ()
    {
      HashMap response = new HashMap () ;
      response.put( RESPONSE_DATA_ID, new Long( m_dataID)) ;
      response.put( RESPONSE_REQUEST_ID, new Long( m_requestID)) ;
      response.put( RESPONSE_DEEPSYNC_CHECKPOINT_ID, new Long( m_deepSyncCheckpointID)) ;
      response.put( RESPONSE_DEEPSYNC_OLDEST_NEEDED_NOTE, new Long( m_deepSyncOldestNeededNote)) ;
      response.put( RESPONSE_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION, new Long( m_deepSyncLastNoteWrittenAfterPageReplication)) ;
      if ( m_firstPageEndNotePointer != null) {
        response.put( RESPONSE_FIRST_PAGE_END_NOTE_POINTER, m_firstPageEndNotePointer) ;
      }
      int flags = 0 ;
      if ( m_dirtyFlag) flags |= RESPONSE_DIRTY_FLAG ;
      if ( m_logData) flags |= RESPONSE_LOG_DATA_FLAG ;
      if ( m_deepSyncLogData) flags |= RESPONSE_DEEP_SYNC_LOG_DATA_FLAG ;
      if ( m_syncLog) flags |= RESPONSE_SYNC_LOG_FLAG ;
      response.put( RESPONSE_FLAGS, new Integer( flags)) ;
      return response ;
    }
  }


  /**
   * Typed view of a request map; all four entries are unboxed, so any missing key throws
   * NullPointerException.
   */
  public static final class DeepSyncRequest
  {
    public boolean m_logRequest ;
    public long m_requestDataID ;
    public long m_requestID ;
    public long m_deepSyncOldestNeededNote ;

    DeepSyncRequest ( HashMap request)
    {
      m_logRequest = (Boolean) request.get( REQUEST_LOG_DATA) ;
      m_requestDataID = (Long) request.get( REQUEST_DATAID) ;
      m_requestID = (Long) request.get( REQUEST_ID) ;
      m_deepSyncOldestNeededNote = (Long) request.get( REQUEST_DEEPSYNC_OLDEST_NEEDED_NOTE) ;
    }
  }


  /**
   * The overload that carries a buffer delivers response data to the standby side; the map-only
   * overload delivers a request to the active side.
   */
  private class ReplicationMessageHandler implements IMessageHandler
  {

    public void handleMessage(HashMap response, byte[] buffer,
                              int dataOffset, int dataLength) {
      handleData ( response, buffer, dataOffset, dataLength) ;
    }
    public void handleMessage(HashMap request) {
      handleRequest ( request) ;
    }


  }


  private class CommListener implements ICommunicationStatusHandler
  {
    /**
     * Permanent failures and exception reports are ignored here; only connection changes and
     * events are acted on.
     */
    public void permanentCommFailure(Exception e) {}
    public void connected(boolean isConnected)
    {
      peerAccessible ( isConnected) ;
    }
    public void reportException(String exceptionText, Exception e) {}

    public void reportEvent(String message, boolean message_important)
    {
      m_callerListener.newMessage( message, message_important) ;
    }
  }



  private class StateHandler implements IStateListener
  {
    /**
     * A separate Storage instance, used only to write the persistent replication state by file
     * name.
     */
    private IReplicatedStorage m_storage = (IReplicatedStorage) new Storage () ;
    public void stateComment(String comment) {     }
    /**
     * Errors in the active manager's pre-shutdown are traced so that the shutdown still proceeds.
     */
    public void preShutdown()
    {
      if ( m_activeStorageManager != null) {
        try {
          m_activeStorageManager.preShutdown() ;
        } catch ( Throwable e) {
          Tracer.TRACE(e) ;
        }
      }
    }
    public  void newState( StateManager.State state, boolean failoverInProgress)
    {
      // No action, not even persisting the state, during a failover or after close() has begun.
      if ( failoverInProgress || m_closing) return ;

      Tracer.TRACE ( "ReplicationManager reported " + state) ;

      // Do some stuff whenever any state starts, to set up persistent state
      try {
        // The prepare flag is removed before storing; states 1 and 6 are never persisted, so the
        // file keeps the state it last recorded.
        short storedState = StateManager.removePrepareFlag ( state.m_currentState) ;
        if ( storedState != 1 && storedState != 6)
          m_storage.setPersistentReplicationState( m_dbName, storedState) ;
      }
      catch ( IOException e) {
        Tracer.TRACE( e) ;
        // A failure to persist the state shuts replication down, but the switch below still runs.
        m_stateManager.shutdownState( e ) ;
      }

      // Paired states do not reopen a manager when moving within the pair: 517 to 4 keeps the
      // standby, but 3 to 4 starts a new one; 1026 and 1027 behave the same way for the active
      // side, and all other states start nothing.
      switch (state.m_currentState ) {
        case 517 :
          startStandby() ;
          break ;
        case 4:
          if ( state.m_prevState != 5 && state.m_prevState != 517)
            startStandby() ;
          break ;
        case 5:
          if ( state.m_prevState != 4 && state.m_prevState != 517 )
            startStandby() ;
          break ;


        case 1026:
          if ( state.m_prevState != 1027  )
            startActive() ;
          break ;
        case 1027:
          if ( state.m_prevState != 1026  )
            startActive() ;
          break ;
      }
    }

    /**
     * Opening runs on a separate daemon thread, so the caller, which can be the state manager's
     * listener loop or peerAccessible, returns immediately.
     */
    private void startStandby ()
    {
      if ( m_closing) return ;
      Tracer.TRACE ( "ReplicationManager startStandby") ;
      Thread t = new Thread ("ReplicationManager.StateHandler Open Standby Thread")
      {
        public void run () { openStandby() ; }

      } ;
      t.setDaemon(true) ;
      t.start() ;
    }

    /**
     * activationDone is called once openActive returns, even when opening failed, because
     * openActive catches its exceptions.
     */
    private void startActive ()
    {
      if ( m_closing) return ;
      Tracer.TRACE ( "ReplicationManager startActive") ;
      Thread t = new Thread ("ReplicationManager.StateHandler Open Active Thread")
      {
        public void run () {
          openActive() ;
          m_stateManager.activationDone () ;
        }
      } ;
      t.setDaemon(true) ;
      t.start() ;
    }
  } ;

  static class TestReplicationController extends ReplicationController
  {
    /**
     * Test controller that always permits this node to become active.
     */
    public boolean allowedToGetActive ()
    {
      return true ;
    }
  }


  /**
   * Translates internal states into the caller's codes: 3 to 1, 2 to 2, 4 to 3, 5 to 4 and 517 to
   * 5, while 6 reports shutdown with its reason; other states are not reported.
   */
  private class CallerListener implements IStateListener
  {
    public void preShutdown() { }

    public void stateComment(String s)
    {
      // State comments are always passed to the caller marked as important.
      m_callerListener.newMessage( s, true) ;
    }

    public void newState( StateManager.State state, boolean failoverInProgress)
    {
      // Transitions during a failover are not reported to the caller.
      if ( failoverInProgress ) return ;

      switch ( state.m_currentState)
      {

        case 2:
          m_callerListener.newState( (short) 2) ;
          break ;
        case 3:
          m_callerListener.newState( (short) 1) ;
          break ;
        case 4:
          m_callerListener.newState( (short) 3) ;
          break ;
        case 5:
          m_callerListener.newState( (short) 4) ;
          break ;
        case 6:
          m_callerListener.shutdownState( state.m_shutdownReason, state.m_shutdownException) ;
          break ;
        case 517:
          m_callerListener.newState( (short) 5) ;
          break ;

      }

    }


  }


  static class TestReplicationStateHandler extends ReplicationStateHandler
  {
  }


  /**
   * Platform line separator used by every diagnostics dump.
   */
  static final String NEWLINE = System.getProperty("line.separator") ;
  private static String [] OPERATIONS ;

  /**
   * Writes one "key value" line per entry in HashMap iteration order, with null values printed as
   * "null", then a separator line.
   */
  static void printMap ( HashMap map, StringBuffer buffer)
  {
    for ( Object key : map.keySet()) {
      Object value = map.get( key) ;
      buffer.append( key).append(" ").append( value).append( NEWLINE) ;
    }
    buffer.append("------------------------------------------" + NEWLINE) ;
  }


  // Diagnostics history of transactions waiting for replication
  protected static class SDFTransactionTracker
  {
    /**
     * Snapshot of one transaction waiting for replication; entries are reused from a fixed-size
     * cache.
     */
    long m_afterTransEndLogID ;
    long m_starttime = 0 ;
    long m_timetowait ;
    boolean m_peerAccessible ;
    long m_nextLogIDToReplicate ;
    boolean m_isDirty ;
    boolean m_toldStandbyItsNotDirty ;
    long m_doneWaitingTime ;
    /**
     * Null means the transaction is still waiting; doneWaitingTransaction sets the outcome.
     */
    Boolean m_wasNotReplicated = null ;

    void waitingTransaction ( long afterTransEndLogID, long starttime, long timetowait, boolean peerAccessible,
                              long nextLogIDToReplicate, boolean isDirty, boolean toldStandbyItsNotDirty)
    {
      m_afterTransEndLogID = afterTransEndLogID ;
      m_starttime = starttime ;
      m_timetowait = timetowait ;
      m_peerAccessible = peerAccessible ;
      m_nextLogIDToReplicate = nextLogIDToReplicate ;
      m_isDirty = isDirty ;
      m_toldStandbyItsNotDirty = toldStandbyItsNotDirty ;
      // Resetting the outcome marks a reused entry as waiting again.
      m_wasNotReplicated = null ;
    }

    void doneWaitingTransaction ( boolean wasNotReplicated)
    {
      m_wasNotReplicated = wasNotReplicated ? Boolean.TRUE : Boolean.FALSE ;
      // The completion time is taken here, while the start time is supplied by the caller.
      m_doneWaitingTime = System.currentTimeMillis() ;
    }

    public String toString ()
    {
      StringBuffer buffer = new StringBuffer() ;
      buffer.append("afterTransEndLogID " + m_afterTransEndLogID + ReplicationManager.NEWLINE) ;
      buffer.append("starttime " + m_starttime + "UTC" + ReplicationManager.NEWLINE) ;
      buffer.append("timetowait " + m_timetowait + ReplicationManager.NEWLINE) ;
      buffer.append("peerAccessible " + m_peerAccessible + ReplicationManager.NEWLINE) ;
      buffer.append("nextLogIDToReplicate " + m_nextLogIDToReplicate + ReplicationManager.NEWLINE) ;
      buffer.append("isDirty " + m_isDirty + ReplicationManager.NEWLINE) ;
      buffer.append("toldStandbyItsNotDirty " + m_toldStandbyItsNotDirty + ReplicationManager.NEWLINE) ;
      if ( m_wasNotReplicated == null) {
        buffer.append("TRANSACTION IS WAITING" + ReplicationManager.NEWLINE) ;
      } else {
        buffer.append("Time " + m_doneWaitingTime + ( m_wasNotReplicated.booleanValue()
                      ? " Done Waiting NOT REPLIACTED " : " Done Waiting WAS REPLIACTED ")
                      + ReplicationManager.NEWLINE) ;
      }
      buffer.append("------------------------------------------") ;
      return buffer.toString() ;
    }

    /**
     * Pre-fills every slot, so toString never meets a null entry in the cache.
     */
    static SDFTransactionTracker [] getCache ()
    {
      SDFTransactionTracker [] cache = new SDFTransactionTracker [HISTORY_SIZE] ;
      for ( int i = 0 ; i < HISTORY_SIZE ; i++) {
        cache[i] = new SDFTransactionTracker() ;
      }
      return cache ;
    }
  }


  // Diagnostics history of responses sent to the standby
  protected static class SDFResponseTracker
  {
    /**
     * Record of one response sent to the standby; a null m_successfulSend means the send is still
     * pending.
     */
    long m_sendTime = 0 ;
    HashMap m_response = null ;
    Boolean m_successfulSend ;
    int m_dataLength ;
    long m_psendingRequestID ;
    String m_errorMsg ;

    SDFResponseTracker () {}

    void setResponse ( HashMap response, int dataLength, Boolean successfulSend, long psendingRequestID, String errorMsg)
    {
      m_sendTime = System.currentTimeMillis() ;
      // HashMap.clone is a shallow copy, so entries added to or removed from the caller's map
      // later do not change the record.
      m_response = (HashMap) response.clone() ;
      m_dataLength = dataLength ;
      m_successfulSend = successfulSend ;
      m_psendingRequestID = psendingRequestID ;
      m_errorMsg = errorMsg ;
    }

    public String toString ()
    {
      StringBuffer buffer = new StringBuffer() ;
      buffer.append("Send time " + m_sendTime + "UTC Data length " + m_dataLength) ;
      if ( m_successfulSend != null) {
        buffer.append( m_successfulSend.booleanValue() ? " Successful send "
                       : " Send failed with exception message " + m_errorMsg) ;
      } else {
        // A pending send shows its request ID instead of an outcome.
        buffer.append(" Pending request ID " + m_psendingRequestID) ;
      }
      buffer.append( ReplicationManager.NEWLINE) ;
      ReplicationManager.printMap( m_response, buffer) ;
      return buffer.toString() ;
    }

    static SDFResponseTracker [] getCache ()
    {
      SDFResponseTracker [] cache = new SDFResponseTracker [HISTORY_SIZE] ;
      for ( int i = 0 ; i < HISTORY_SIZE ; i++) {
        cache[i] = new SDFResponseTracker() ;
      }
      return cache ;
    }
  }


  // Diagnostics history of requests received or sent
  protected static class SDFRequestTracker
  {
    /**
     * Record of one request; a null m_successfulSend means it was received, otherwise it was sent.
     */
    long m_receptionTime = 0 ;
    HashMap m_request = null ;
    Boolean m_successfulSend ;
    String m_sendError ;

    SDFRequestTracker () {}

    /**
     * The one-argument overload below records a received request by passing null for both send
     * fields.
     */
    synchronized void setRequest ( HashMap request, Boolean successfulSend, String sendError)
    {
      m_receptionTime = System.currentTimeMillis() ;
      m_request = (HashMap) request.clone() ;
      m_successfulSend = successfulSend ;
      m_sendError = sendError ;
    }

    void setRequest ( HashMap request)
    {
      setRequest( request, null, null) ;
    }

    public String toString ()
    {
      StringBuffer buffer = new StringBuffer() ;
      // The same timestamp field is labelled as a reception time or a send time depending on
      // whether an outcome was recorded.
      String timeLabel = m_successfulSend == null ? " Reception time " : " Send time " ;
      buffer.append( timeLabel + m_receptionTime + "UTC") ;
      if ( m_successfulSend != null) {
        buffer.append( m_successfulSend.booleanValue() ? " Successfully sent " : " Send failed: " + m_sendError) ;
      }
      buffer.append( ReplicationManager.NEWLINE) ;
      ReplicationManager.printMap( m_request, buffer) ;
      return buffer.toString() ;
    }

    static SDFRequestTracker [] getCache ()
    {
      SDFRequestTracker [] cache = new SDFRequestTracker [HISTORY_SIZE] ;
      for ( int i = 0 ; i < HISTORY_SIZE ; i++) {
        cache[i] = new SDFRequestTracker() ;
      }
      return cache ;
    }
  }


  /**
   * Static initializers run in textual order, so these maps already exist when the static block
   * below fills them.
   */
  private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap () ;
  private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap () ;
  private static HashMap PARAM_DESCRIPTOR = new HashMap () ;

  static
  {
    PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR) ;
    PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR) ;
    // The operation names are derived from the descriptor keys, "dumpState" and "describe".
    OPERATIONS = AbstractDiagnosticsProvider.toOpnameArray( PARAM_DESCRIPTOR) ;
  }


  /**
   * An inner class, so the instance registered by the field initializer reads the managers of its
   * own ReplicationManager.
   */
  class ReplicationDiagnostics extends AbstractDiagnosticsProvider
  {
    ReplicationDiagnostics ()
    {
      super("sonic.pse.replication") ;
    }

    public String describe ()
    {
      return "Provides in-memory history tracking for PSE replication" ;
    }

    /**
     * Writes the state of whichever managers currently exist to a file from the state writer, then
     * appends that file's path to the buffer; on any Throwable only a failure line is appended.
     */
    public void appendStateDump ( String operation, HashMap parameters, StringBuffer buffer)
    {
      IStateWriter writer = null ;
      try {
        writer = m_diagnosticsContext.getStateWriter() ;
        StringBuffer stateBuffer = new StringBuffer() ;
        if ( m_activeStorageManager != null) {
          m_activeStorageManager.printState( stateBuffer) ;
        }
        if ( m_standbyStorageManager != null) {
          m_standbyStorageManager.printState( stateBuffer) ;
        }
        writer.write( stateBuffer.toString()) ;
      } catch ( Throwable e) {
        buffer.append("ReplicationDiagnostics.appendStateDump() Failed to dump its state: " + e) ;
        return ;
      } finally {
        if ( writer != null) {
          writer.close() ;
        }
      }
      buffer.append("PSE ReplicationDiagnostics state was written to file " + writer.getFilePath()) ;
      writer.close() ;
    }

    public HashMap describeParameters ( String operation)
    {
      // Returns null for an operation name that is not one of the two descriptor keys.
      return (HashMap) PARAM_DESCRIPTOR.get( operation) ;
    }

    public void updateTraceLevel ( String operation, HashMap parameters, StringBuffer buffer) {}

    public String [] getOperations ()
    {
      return OPERATIONS ;
    }
  }


} ;
