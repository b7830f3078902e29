/*
 * Abstract base for a broker's persistent store. It builds object names from the broker instance
 * name and checks their length. It also checks the stored table version against the one this code
 * supports, and shuts down every store that has been created. The constructor records the instance
 * name, decides once whether names must be quoted, and adds the instance to a static list. The
 * static shutdown walks that list twice: first calling close on each store, then onShutdown. The
 * version checks read a DBVersionInfo through the subclass's getDBVersionInfo and build localized
 * error text through prAccessor.
 */
package progress.message.db;

import java.util.Enumeration;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.dbsc.ISchemaDef;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

public abstract class Db extends DebugObject
{
            /**
             * Holds every Db ever constructed, added by the constructor and walked by shutdown.
             * Nothing in this class removes entries, so a store that was already closed is still
             * closed again on a later shutdown.
             */
            private static Vector m_DatabaseList = new Vector();

            private static boolean LOCAL_DEBUG = false;

            private String m_instanceName;

            // Does the instance need to be quoted due to intl or special chars?
            private boolean m_instanceNameQuoted = false;
            
            // The identifier to use in error messages (e.g. 'broker')
            private String m_ident = "broker";

            /**
             * Set in the constructor from bit 0x40 of the inherited debug flags.
             */
            boolean DEBUG1 = false;

            /**
             * Prefixes the base name with the instance name. For a quoted instance the whole name
             * is wrapped in double quotes and upper-cased. For example, instance "b1" and base
             * "Reg" give b1Reg, while instance "_b" gives "_BREG" inside quotes.
             */
            public String rootName(String BaseName)
            {
                if (m_instanceNameQuoted) {
                    String s = "\"" + m_instanceName + BaseName + "\"";
                    return s.toUpperCase();
                }
                return m_instanceName + BaseName;
            }

            /**
             * These two values split the 30-character table-name limit: up to 15 characters for
             * the broker instance prefix, leaving 30 - 15 = 15 for the suffix.
             */
            static int DB_MAX_TABLE_NAME_LENGTH = 30;

            static int DB_MAX_BROKER_NAME_LENGTH = 15;

            /**
             * The broker name is checked first, so a 16-character broker name throws
             * EBrokerNameTooLong even with a short suffix. A broker "b1" with a 16-character
             * suffix throws EAssertFailure instead.
             */
            protected void checkDBObjNameLength(String objNameSuffix) throws EBrokerNameTooLong
            {
                if (m_instanceName.length() > DB_MAX_BROKER_NAME_LENGTH)
                {
                    throw new EBrokerNameTooLong();
                }
                else if (objNameSuffix.length() > (DB_MAX_TABLE_NAME_LENGTH - DB_MAX_BROKER_NAME_LENGTH))
                {
                    throw new EAssertFailure("Table name " + objNameSuffix + 
                                             " is longer than " + (DB_MAX_TABLE_NAME_LENGTH - DB_MAX_BROKER_NAME_LENGTH)
                                             + " characters");
                }
            }

            /**
             * Builds the same string as rootName here. A subclass that overrides rootName (as
             * PSEBrokerDb does) leaves table unchanged.
             */
            public String table(String BaseName)
            {
                if (m_instanceNameQuoted) {
                    String s = "\"" + m_instanceName + BaseName + "\"";
                    return s.toUpperCase();
                }
                return m_instanceName + BaseName;
            }

            // The maxNameLength of a table name (30 chars for now)
            public static int getMaxNameLength()
            {
                return DB_MAX_TABLE_NAME_LENGTH;
            }

            public String getBrokerName()
            {
                return m_instanceName;
            }

            public abstract void start() throws EDatabaseException, EDatabaseNotExists;

            public abstract void createNewDb() throws EDatabaseException;

            public abstract void close() throws EDatabaseException;

            protected abstract void onShutdown() throws EGeneralException, EDatabaseException;

            protected abstract DBVersionInfo getDBVersionInfo() throws EDatabaseException;

            protected abstract void setDBVersionInfo(DBVersionInfo vers) throws EDatabaseException;

            /**
             * Does nothing by default; subclasses may override it.
             */
            public void initPingDatabase() throws EDatabaseException
            {
            }

            // Pings the database to ensure it's still running
            public abstract void pingDatabase() throws EDatabaseException;

            public abstract boolean isRemoteDb();

            // Store the default db version info for a new db
            public void setDBVersion() throws EDatabaseException
            {
                // The major, minor and build values are fixed. The absolute tables version comes
                // from getLatestSupportedDbVersion, so a subclass override of that method flows
                // into what is stored.
                DBVersionInfo vers = new  DBVersionInfo();

                vers.m_major_version_in_database = 8;
                vers.m_minor_version_in_database = 5;
                vers.m_rel_tables_version_in_database = 0;
                vers.m_abs_tables_version_in_database = getLatestSupportedDbVersion();
                vers.m_build_number_in_database = 548;
                vers.m_release_name_in_database = SessionConfig.RELEASE_NAME;
                vers.m_version_in_database = null;

                setDBVersionInfo(vers);
            }

            public abstract boolean seemsConfigured() throws EDatabaseException;

            public abstract boolean seemsConfiguredDD() throws EDatabaseException;

            public abstract ISchemaDef getSchemaDef();
            
            public abstract String getDDName();

            public Db(String BrokerInstance)
            {
                // A debug name is passed only when global debugging is on.
                super(DebugState.GLOBAL_DEBUG_ON ? "Db" : null);
                DEBUG1 = (debugFlags & 0x40) > 0;
                m_instanceName = BrokerInstance;
                // Quoting is decided once, here. The instance name must not be null, because both
                // checks call length() on it.
                m_instanceNameQuoted = isInstanceIntl() ||
                                       isInstanceSpecial();
                // The instance is registered before any subclass constructor body runs, so
                // shutdown reaches it even if that body later throws.
                m_DatabaseList.addElement(this);
            }

            // See if the instance is intl, if so, quote names
            private boolean isInstanceIntl()
            {
                // Any character above 127, that is, outside 7-bit ASCII, makes the name
                // international.
                int i = 0;
                while (i < m_instanceName.length())
                {
                    if (m_instanceName.charAt(i++) > 127)
                        return true;
                }
                return false;
            }

            // See if the instance has special characters, if so, quote names
            private boolean isInstanceSpecial() {
                // An underscore is allowed anywhere except first; every other non-letter,
                // non-digit character counts as special. For example, "b_1" is not special, while
                // "_b1" and "b-1" are. An empty name is neither international nor special, so it
                // is not quoted.
                int i = 0;
                while (i < m_instanceName.length()) {
                    char ch = m_instanceName.charAt(i++);
                    if (ch == '_') {
                        if (i == 1) { //leading underscore
                            return true;
                        }
                    } else if (!Character.isLetterOrDigit(ch))
                        return true;
                }
                return false;
            }

			/**
			 * This is the only table version checkDBVersion accepts and the one setDBVersion
			 * stores.
			 */
			public int getLatestSupportedDbVersion() {
				return 702000;
			}
			
			//checks if 'vers' is the same as any version number in the UPGRADABLE_BROKER_DB_VERSIONS array
			public boolean isUpgradable(int vers) {
			    // A linear scan; an empty array makes every version non-upgradable.
			    for (int i=0; i < SessionConfig.UPGRADABLE_BROKER_DB_VERSIONS.length; i++)
			        if (SessionConfig.UPGRADABLE_BROKER_DB_VERSIONS[i] == vers)
			            return true;
			    return false;
			}
			
            //throws an exception if version number is NOT matching the latest supported one
            public void checkDBVersion() throws EDatabaseException
            {
                boolean version_mismatch = true;

                DBVersionInfo vers = getDBVersionInfo();

                // Only the absolute tables version is compared. Major, minor and build values in
                // the store are not consulted.
                if (vers.m_abs_tables_version_in_database ==
                    getLatestSupportedDbVersion())
                    version_mismatch = false;

                // The message is joined from bundle fragments. If the bundle fails to load, the
                // raw keys such as STR003 appear in the text instead.
                if (version_mismatch)
                    throw new EDatabaseException(prAccessor.getString("STR003")
                                                 + m_ident
                                                 + prAccessor.getString("STR004")
                                                 + vers.m_version_in_database
                                                 + prAccessor.getString("STR005") 
                                                 + 
                                                 SessionConfig.RELEASE_NAME 
                                                 + " (" + prAccessor.getString("BUILD") + 548 +")" 
                                                 + 
                                                 "." );

            }

           // Throws an exception if version number is NOT matching the latest supported one, or an upgradable one
            public int checkUpgrade() throws EDatabaseException
            {
                
                DBVersionInfo vers = getDBVersionInfo();

                if (DEBUG) debug("checkUpgrade version of db tables= " + vers.m_abs_tables_version_in_database
                                    + " broker dbversion= " + getLatestSupportedDbVersion());

                // The stored version is returned both when it is current and when it is
                // upgradable. The caller tells these cases apart by comparing the result with
                // getLatestSupportedDbVersion.
                if (vers.m_abs_tables_version_in_database == getLatestSupportedDbVersion()) {
                    return vers.m_abs_tables_version_in_database;
                } else {
                    if (isUpgradable(vers.m_abs_tables_version_in_database)) {
                        return vers.m_abs_tables_version_in_database;
                    } else {
                       throw new EDatabaseException(prAccessor.getString("CANT_UPGRADE")
                                                 + m_ident + prAccessor.getString("STR004")
                                                 + vers.m_version_in_database
                                                 + prAccessor.getString("STR005")
                                                 + SessionConfig.RELEASE_NAME
                                                 + " (" + prAccessor.getString("BUILD") + 548 +")" 
                                                 + 
                                                 "." );
                   }
                }
            }


            // Shut down the database, if necessary
            public static void shutdown()
            {
                if(LOCAL_DEBUG) class_debug("Database",
                                            "Shutting down database...");

                Enumeration databases = m_DatabaseList.elements();
                Db db = null;

                // EDatabaseException extends EGeneralException, so a failed close is swallowed and
                // the loop goes on to the remaining stores.
                while (databases.hasMoreElements())
                {
                    db = (Db)databases.nextElement();
                    try
                    {
                        db.close();
                    }
                    catch (EGeneralException e) {}
                }

                // Run through the list again in case there are any lingering
                // cross db operations.
                databases = m_DatabaseList.elements();
                db = null;

                // onShutdown runs only after every store's close pass has finished, and its
                // EGeneralException failures are swallowed the same way.
                while (databases.hasMoreElements())
                {
                    db = (Db)databases.nextElement();
                    try
                    {
                        db.onShutdown();
                    }
                    catch (EGeneralException e) {}
                }
            }
            
            // Build the version info string for use when printing out error messages
            public static String buildDbVersionString(String releaseNameInDb, int buildNumInDb){
                // With release "R" and build 12 this yields "R (build 12)" when the bundle loads,
                // and "R (BUILD12)" when it does not.
                return (releaseNameInDb + 
                        " (" + prAccessor.getString("BUILD") + buildNumInDb + ")");
            }
}
