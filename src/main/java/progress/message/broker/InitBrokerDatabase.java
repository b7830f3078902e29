/*
 * Prepares the broker's database from the command line or from an embedding component: it parses
 * an action and options, copies the broker configuration into the static Config fields, then
 * creates, drops, upgrades or compacts the broker tables and the duplicate-detection table. main
 * builds a configuration from the ini file and password, passes its properties to setProps and
 * calls execute; embedded callers must call setProps first (and may call setContext), because
 * setupConfig reads getProps. Each method that opens a Db calls setupConfig first and ends with
 * Db.shutdown in a finally block. Messages go to the component context when one is set, otherwise
 * to OStream.
 */
package progress.message.broker;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import progress.message.client.EGeneralException;
import progress.message.db.DBFactory;
import progress.message.db.Db;
import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.dbq.DBQSetup;
import progress.message.dbq.IInitDbDBQ;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.IStatusListener;
import progress.message.dd.NoDupDetectDb;
import progress.message.dd.NoDupDetectDbAdmin;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.server.OStream;

/**
 * InitBrokerDatabase allows users to initialize the broker database.
 * 
 * The following actions are available:
 * - create / createwithsamples - create the broker tables
 * - delete - drop all broker tables and delete the recovery log files
 * - recreate - drop, then create
 * - upgrade - upgrade the database schema
 * - compact - compact the database
 * - transactionTable - don't apply the initializer to the broker tables
 *			but only to the transaction table	
 */
public class InitBrokerDatabase {

	/**
	 * UNKNOWN is null, so an unrecognized action makes getAction return null, which parseArguments
	 * reports as an error.
	 */
	static public final String  UNKNOWN	    = null;
	static public final String  CREATE          = "create";
	static public final String  CREATEWITHSAMPLES          = "createwithsamples";
	static public final String  RECREATE        = "recreate";
	static public final String  DELETE          = "delete";
	static public final String  UPGRADE		= "upgrade";
        static public final String  COMPACT = "compact";

	private String 		action 		            = UNKNOWN;
	/**
	 * Static because main reads them after parseArguments has set them through the instance;
	 * without -ini the file is "db.ini", and without -inipwd the password is null.
	 */
	private static String       iniFile                     = "db.ini";
	private static String       iniPwd                      = null;
	private String 		workDir 		    = ".";
 	/**
 	 * Both default to true, so both the broker tables and the transaction table are processed; the
 	 * transactionTable option turns basicDBTables off so only the transaction table is touched.
 	 */
 	private boolean             duplicateDetectiontable = true;
	private boolean             basicDBTables           = true;
	/**
	 * Each recognized action sets exactly one of these flags; create and createwithsamples both
	 * set create.
	 */
	private boolean             forceDel                = false;
	private boolean		    create                  = false;
	private boolean		    recreate                = false;
	private boolean             upgrade			= false;
	private boolean		    compact			= false;
	private IComponentContext   m_context			= null;
	private Properties          m_props			= null;
	/**
	 * Holds the schema that compactDatabase is running so stopDBCompact can reach it; null until
	 * compactDatabase has obtained a schema.
	 */
	private ISchemaDef	    schemaCompacted	= null;
	

	/**
	 * Usage: InitBrokerDatabase action [-ini file] [-inipwd password] [transactionTable] [-w workdir]
	 */
	public static void main(String[] args)
	{
		// Stays 1 unless execute returns normally, so argument errors and any exception both exit
		// with status 1.
		int exitStatus = 1;
	    InitBrokerDatabase ibd = new InitBrokerDatabase();
		if (ibd.parseArguments(args) ) {
			try {
				Config.setStandAlone(true);
                IBrokerConfig configuration = new ConfigProperties();
                configuration.set(iniFile, iniPwd);
				ibd.setProps(configuration.getPropertyObject());
				ibd.execute();
				exitStatus = 0;
			} catch (Exception e) {
				// Only the exception message is printed; the stack trace is dropped.
				OStream.println(e.getMessage());
			}
		}
		// Printed whether the run succeeded or failed.
		OStream.println("");
		OStream.println(prAccessor.getString("STR197"));
		System.exit(exitStatus);
	}


	
	
	// Utility Methods
	private void usage() {
		log(prAccessor.getString("STR192"));
		log("");
		log(prAccessor.getString("STR296"));
		log(prAccessor.getString("STR195"));
		log(prAccessor.getString("STR196"));
		log(prAccessor.getString("STR193"));
		log(prAccessor.getString("STR194"));
	}

	private boolean parseArguments(String[] args){

		//at least a single argument
		if( args.length < 1 || args.length > 7) {
			log(prAccessor.getString("STR143") + args.length);
			log("");
			usage();
			return(false);
		}
		// Argument Processing
		if( args.length <= 7){
			// The action must come first; the remaining options may follow in any order.
			setAction(args[0]);
			if (getAction() == null) {
				log(prAccessor.getString("STR146") + args[0]);
				log("");
				usage();
				return(false);
			} else {
                            for (int i = 1; i < args.length; i++) {
                                String arg = args[i];
                                if (arg.equalsIgnoreCase("-ini")) {
                                    // The flag needs a following value that does not start with
                                    // '-', so "-ini -w dir" is rejected, as is any value beginning
                                    // with '-'.
                                    if (((i + 1) < args.length) && (!args[i + 1].startsWith("-"))) {	    // one more than the flag
                                        // Pre-increment consumes the value so the loop does not
                                        // parse it as a flag.
                                        iniFile = args[++i];
                                    } else {
                                        log(prAccessor.getString("STR146") + arg);
                                        usage();
                                        return(false);
                                    }
                                } else if (arg.equalsIgnoreCase("-inipwd")) {
                                    if (((i + 1) < args.length) && (!args[i + 1].startsWith("-"))) {	    // one more than the flag
                                        iniPwd = args[++i];
                                    } else {
                                        log(prAccessor.getString("STR146") + arg);
                                        usage();
                                        return(false);
                                    }
					
                                } else if (arg.equalsIgnoreCase("transactionTable")) {
                                    setTransactionTable(true);
                                    setBasicDBTables(false);
                                } else if (arg.equalsIgnoreCase("-w")) {
                                    if (((i + 1) < args.length) && (!args[i + 1].startsWith("-"))) {	    // one more than the flag
                                        workDir = args[++i];
                                    } else {
                                        log(prAccessor.getString("STR146") + arg);
                                        usage();
                                        return(false);
                                    }
                                } else {
                                    log(prAccessor.getString("STR146") + arg);
                                    usage();
                                    return(false);
                                }
                            }
			}
		}
		return(true);
	}


		
	
	// getters and setters for the options
	public java.lang.String getAction() { return action; }
	public void setAction(java.lang.String v) {
                // A null argument leaves the current action and flags unchanged; otherwise the
                // text is lower-cased, so "Create" and "CREATE" are accepted.
                if (v != null) {
		v = v.toLowerCase();

		this.action = v;

		if ( v.equals(CREATE) ){ create = true;  }
		else if( v.equals(CREATEWITHSAMPLES) ){ create = true;  } 
		else if( v.equals(RECREATE) ){ recreate = true; }
		else if( v.equals(DELETE) ){ forceDel = true; }
		else if( v.equals(UPGRADE) ){ upgrade = true; }
		else if( v.equals(COMPACT) ){ compact = true; }
		else { this.action = UNKNOWN; } // parseArguments reports an unknown action
                }
	}

	public void setBasicDBTables(boolean val) { basicDBTables = val; }
	public boolean getBasicDBTables() { return basicDBTables; }


	/**
	 * Reports the duplicate-detection flag that execute uses to decide whether to process the
	 * transaction table.
	 */
	public boolean getTransactionTable() { return duplicateDetectiontable; }
	public void setTransactionTable(boolean v) { duplicateDetectiontable = v; }

	public String getIniFile() { return iniFile; }
	public void setIniFile(java.lang.String v) {
		// Assigns the static field, so the value is shared by all instances and is what main
		// reads.
		this.iniFile = v;
	}

	public String getIniPassword() { return iniPwd; }
	public void setIniPassword(java.lang.String v) {
		this.iniPwd = v;
	}

	private void setupConfig() {
		// set up the broker config
		if (!Config.loadConfig(getProps(), true)) {
			if( BrokerComponent.getComponentContext() == null ){
				OStream.println(prAccessor.getString("STR047"));
			}else {
				BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR047"), 3);
			}
			throw new RuntimeException(prAccessor.getString("STR047"));
		}
	
		// Each property falls back to the value already held in Config, so unset keys keep the
		// current setting.
		String dbtype = getProps().getProperty("DATABASE_STORE_TYPE",Config.DATABASE_STORE_TYPE);
		String mqconnect = getProps().getProperty("MQSTORE_DB_CONNECT",Config.MQSTORE_DB_CONNECT);
		String enableSecurity = getProps().getProperty("ENABLE_SECURITY",String.valueOf(Config.ENABLE_SECURITY));
		String enableQopSecurity = getProps().getProperty("ENABLE_QOPSECURITY",String.valueOf(Config.ENABLE_QOPSECURITY));
		String brokerName = getProps().getProperty("BROKER_NAME",Config.BROKER_NAME);
		String fileSeparator = null;
		String logPath = null;
		java.util.Properties p = System.getProperties();
		fileSeparator = p.getProperty("file.separator"); // getting OS specific file separator
	
		// Standalone runs read LOG_PATH and embedded runs (context set) read RECOVERY_LOG_PATH,
		// both defaulting to "."; on Unix "." becomes "./" and the first log file
		// "./recoverylog1.bin".
		if (getContext() == null){
			logPath = getProps().getProperty("LOG_PATH",".");
		} else {
			logPath = getProps().getProperty("RECOVERY_LOG_PATH",".");
		}
		
		logPath += fileSeparator;
	
		Config.DATABASE_STORE_TYPE = dbtype;
		Config.MQSTORE_DB_CONNECT = mqconnect;
		Config.BROKER_NAME = brokerName;
		// Boolean.valueOf yields true only for "true" in any case; any other text disables the
		// setting.
		Config.ENABLE_SECURITY=Boolean.valueOf(enableSecurity).booleanValue();
		Config.ENABLE_QOPSECURITY=Boolean.valueOf(enableQopSecurity).booleanValue();
		Config.LOG_PATH = logPath;
	
		Config.LOG_FILE_1 = Config.LOG_PATH + "recoverylog1.bin";
		Config.LOG_FILE_2 = Config.LOG_PATH + "recoverylog2.bin";
		Config.TXN_FILE_PATH = Config.LOG_PATH;

		// DEBUG_NAME has no Config fallback, so it is null when the property is absent.
		Config.DEBUG_NAME = getProps().getProperty("DEBUG_NAME", null);
		
		// set the debug state after loading config properties
		DebugState.parse(Config.DEBUG_NAME);
	}

        public void compactDatabase(final String workingDir){
            setupConfig();
            try {
                // Maps message types to levels (fatal error 1, result 3, verbose 5, anything else
                // 2) and emits only levels up to 3, so verbose messages are dropped.
                ISchemaDef.LogTarget lt = new ISchemaDef.LogTarget() {
                
                    @Override
                    public void log(String type, String message) {
                        int level = 2;
                        if( type == "fatal error" ){
                            level = 1;
                        }else if( type == "verbose" ){
                            level = 5;
                        }else if( type == "result" ){
                            level = 3;
                        }
                        if( level <= 3 ){
                            if( InitBrokerDatabase.this.getContext() != null ){
                                InitBrokerDatabase.this.getContext().logMessage(message, level);
                            }else {
                                OStream.println(message);
                            }
                        }
                    }
                };
                Db db = DBFactory.createBrokerDb();
                // Stored before compact starts so stopDBCompact can stop a compaction already in
                // progress.
                schemaCompacted = db.getSchemaDef();
                schemaCompacted.setLogTarget(lt);
                schemaCompacted.compact(workingDir);
            } catch (EDatabaseException e) {
                // Logs through the broker component context, then wraps the error in a
                // RuntimeException for the caller.
                BrokerComponent.getComponentContext().logMessage("Failed to compact database:" + e.getMessage(), e, 2);
                throw new RuntimeException(e);
            } finally {
                // Shuts the database down whether compaction succeeded or failed; schemaCompacted
                // keeps the schema reference afterwards.
                Db.shutdown();
            }
        }

        public void stopDBCompact(){
            // Does nothing if compactDatabase has not yet obtained a schema.
            if( schemaCompacted != null ){
                schemaCompacted.stopCompact();
            }
        }

	public boolean initNeeded(){
		setupConfig();
		File log1 = new File(Config.LOG_FILE_1);
                File log2 = new File(Config.LOG_FILE_2);
		// When both recovery log files exist the broker counts as initialized without opening the
		// database; otherwise the database decides.
		if( log1.exists() && log2.exists() ){
			return false;
		}
		try {
			Db db = DBFactory.createBrokerDb();
			db.start();
			return !db.seemsConfigured();
		} catch (EDatabaseNotExists dbne) {
			return true;
		} catch (EDatabaseException dbe) {
			return false;
		} finally {
			Db.shutdown();
		}
	}

	public boolean upgradeNeeded(){
		setupConfig();
		boolean result = false;
		try {
			Db db = DBFactory.createBrokerDb();
			db.start();
			// An unconfigured database reports no upgrade; the finally block still shuts the
			// database down on this return.
			if( !db.seemsConfigured() )
				return(false);
	
			int vers = db.checkUpgrade();
			// Any mismatch counts, older or newer: checkUpgrade 5 against a latest of 6 gives
			// true.
			result =  (vers != db.getLatestSupportedDbVersion());
	
			
		} catch (EDatabaseException dbe) {
			// Database errors are treated as no upgrade needed.
			result = false;
		} finally {
			Db.shutdown();
		}
		return result;
	}


	/*****
	 * Runs the requested action against the broker tables and/or
	 * the transaction table.
	 *****/
	public void execute() throws Exception
	{

		try {
				setupConfig();
				
				// initialize db file
				Db db = DBFactory.createBrokerDb();
				// initialize DB if required
				if (getBasicDBTables()) {
					boolean dbexists = true;
						// Only EDatabaseNotExists is absorbed here; other start failures reach the
						// outer catch blocks.
						try {
							db.start();	
						} catch (EDatabaseNotExists ex) {
							dbexists = false;
						}

					// The drop, upgrade and compact steps run only on an existing database that
					// already holds the broker schema, so an upgrade or compact on a new database
					// does nothing to the broker tables.
					if (dbexists && db.seemsConfigured()) {
						// create refuses to overwrite a configured database and fails with the
						// broker name; recreate is the action that replaces one.
						if (create ) {
							Db.shutdown();
							String msgf = prAccessor.getString("STR295");
							Object[] obj = { Config.BROKER_NAME };

							throw new Exception(prMessageFormat.format(msgf, obj));
						}

						// delete and recreate remove the tables, both recovery log files and all
						// transaction files before any re-creation.
						if (forceDel || recreate) {
							InitBrokerDatabase.dropLocalTables(db);
							InitBrokerDatabase.deleteLogFiles();
							TransactionMgr.deleteAllTxnFiles();
							log(prAccessor.getString("STR147"));
						}

						if (upgrade) {
							upgrade(db);
							log(prAccessor.getString("OBJS_UPGRADED"));
						}
						
						if(compact){
							// compactDatabase re-runs setupConfig and shuts the database down in
							// its own finally block.
							compactDatabase(workDir);
						}
						
					}
					if (create || recreate)
						{
							// A missing database is created and started first; an existing but
							// unconfigured one gets its tables created in place.
							if( !dbexists ){ db.createNewDb();db.start();}
							ISchemaDef dbs = db.getSchemaDef();
							dbs.setStatusListener(new IStatusListener()
								{
									public void upgradingSchema(String message)
									{
									}

									// type: 1 = database object, 2 = table, 3 = index
									public void creatingSchemaObj(int type, String objName, boolean created)
									{
										// Indexes are logged whether created or found unnecessary;
										// tables and database objects are logged only when
										// actually created.
										switch (type)
										{
										case 3:
											if (created) {
												Object[] parms = { objName };
												log(MessageFormat.format(prAccessor.getString("CREATING_INDEX"), parms));
											} else {
												Object[] parms = { objName };
												log(MessageFormat.format(prAccessor.getString("INDEX_NOT_REQUIRED"), parms));
											}

											break;
										case 2:
											if (created) {
												Object[] parms = { objName };
												log(MessageFormat.format(prAccessor.getString("CREATING_TABLE"), parms));
											}

											break;
										case 1:
											if (created) {
												Object[] parms = { objName };
												log(MessageFormat.format(prAccessor.getString("CREATING_DBOBJECT"), parms));
											}

											break;
										default:
											break;
										}
									}
								});

							dbs.createAll();

							
							IInitDbDBQ initDBQ = DBQSetup.initDbInitDBQ(db);
							// Stamps the schema with the current version so a later upgradeNeeded
							// returns false.
							db.setDBVersion();

							//  
							// initialize with current security settings
							//  
							byte mode = 0; 
							// Bit 1 records security and bit 2 records QOP security, which counts
							// only when security is on: both enabled gives 3, QOP alone gives 0.
							if ( Config.ENABLE_SECURITY ){ 
								mode |= 1;
								if ( Config.ENABLE_QOPSECURITY ){
									mode |= 2;
								} 
							} 
							initDBQ.initializeSecurityMode(mode);

							//  
							// initialize broker state
							//   
							initDBQ.initializeBrokerState(0);
							log(prAccessor.getString("STR180"));

							// 
							// initialize sync point
							//
							initDBQ.initializeSyncPoint();
							log(prAccessor.getString("STR184"));

							// 
							// initialize starting point for successful log
							//
							long now = (new Date()).getTime();
							initDBQ.initializeLogTime(now);
							log(prAccessor.getString("STR185"));

							try {
								File dir = new File(Config.LOG_PATH);

								if (dir.exists() == false) {
									dir.mkdirs(); 
								}
								
								// Opening and closing the LogFile straight away leaves an empty
								// recovery log on disk.
								LogFile broker_log = new LogFile(now);
								broker_log.close();
							} catch (java.io.IOException e) {
								Db.shutdown();
								String msg = prAccessor.getString("STR186");
								Object[] obj = { e.toString() };
								
								throw new Exception(prMessageFormat.format(msg, obj));
							} catch (Exception e) {
								Db.shutdown();
								String msg = prAccessor.getString("STR187");
								Object[] obj = { e.toString() };
								
								throw new Exception(prMessageFormat.format(msg, obj));
							}
							log(prAccessor.getString("STR188"));
						}
				}
				// Let's create the TransactionTable if requested
				if (getTransactionTable()) {
					try {
						NoDupDetectDbAdmin ddAdmin = NoDupDetectDb.getAdmin(getProps(),db);
						ddAdmin.setContext(getContext());
						// delete and recreate drop, create and recreate initialize, and upgrade
						// upgrades; compact does nothing to this table.
						if( forceDel || recreate){
							ddAdmin.drop();
						}
	
						if( create || recreate){
							ddAdmin.init();
						}
						if( upgrade ){
							ddAdmin.upgrade(-1);
						}
					}catch(Exception ex){
						// Shuts down and rethrows the original exception unchanged.
						Db.shutdown();
						throw ex;
					}
				}
				db.close();
			}
		 catch(EBrokerNameTooLong e ){
			// Rethrown as is, unlike other database errors, which are wrapped with a message
			// prefix.
			Db.shutdown();
			 throw e;
		// general broker database exception.  Wrap it and rethrow.
		} catch (EDatabaseException e) {
			Db.shutdown();
			throw new Exception( prAccessor.getString("STR189") + e);			

		//catch general broker exceptions...
		}catch (EGeneralException e0) {
			Db.shutdown();
			// Without a broker component context the message is printed; otherwise it is logged
			// together with the exception, and rethrown either way.
			if ( BrokerComponent.getComponentContext() == null ){
				log(prAccessor.getString("STR190") + e0  );
			}else {
				BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR190") + e0.getMessage(), e0, 2);
			}
			throw e0;
		}finally{
			// Runs after every outcome, in addition to the explicit shutdowns in the catch blocks.
			Db.shutdown();
		}
		
	}

	private static void dropLocalTables(Db db) throws EDatabaseException {
		ISchemaDef dbs = db.getSchemaDef();
		dbs.dropAll();
		
	}

	private static void deleteLogFiles()
	{
		// Each delete has its own try so a failure on one file does not skip the rest; a missing
		// file is simply not deleted.
		try {
			File f1 = new File(Config.LOG_FILE_1);
			f1.delete();
		} catch (Exception _x) { }
		try {
			File f2 = new File(Config.LOG_FILE_2);
			f2.delete();
		} catch (Exception _x) { }

		try {
			// Also removes the companion file named with an 'x' suffix, e.g. "recoverylog1.binx".
			String x = Config.LOG_FILE_1 + 'x';
			File fx = new File(x);
			fx.delete();
		} catch (Exception _x) { }

		try {
			String x = Config.LOG_FILE_2 + 'x';
			File fx = new File(x);
			fx.delete();
		} catch (Exception _x) { }
	}

	private void upgrade(Db db) throws EDatabaseException {
		int vers = db.checkUpgrade();

		// An already current schema is left untouched and the version is not rewritten.
		if( vers == db.getLatestSupportedDbVersion() ){
			log("Upgrade not necessary; db schema version is correct  " + db.getLatestSupportedDbVersion() );
			return;
		}

		log("Upgrading db from " + vers + " to " + db.getLatestSupportedDbVersion());

		ISchemaDef dbs = db.getSchemaDef();
		dbs.setStatusListener( new IStatusListener() {
			public void creatingSchemaObj(int type, String objName, boolean created)
			{
			}

			public void upgradingSchema(String message) {
				log(message);
			}
			
		});
		// Upgrades from the detected version while the listener forwards progress text, then
		// removes the listener and stamps the new version.
		dbs.upgradeAll(vers);
		dbs.setStatusListener(null);
		db.setDBVersion();
	}

	/**
	 * Returns the IComponentContext.
	 * 
	 * @return IComponentContext  Component Context for this component.
	 */
	public IComponentContext getContext()
	{
		return(m_context);
	}
	
	/**
	 * Sets the IComponentContext.
	 * 
	 * @param  ctx  IComponentContext -  Component Context for this component.
	 */
	
	public void setContext(IComponentContext ctx)
	{
		m_context = ctx;
	}
	
	public Properties getProps(){
		return m_props;
	}
	
	public void setProps(Properties props){
		m_props = props;
	}

	private void log(String out){
		if( getContext() != null ){
			// Context messages are logged at level 3; without a context they go to OStream.
			getContext().logMessage(out, 3);
		}else {
			OStream.println(out);
		}
	}
	
}
