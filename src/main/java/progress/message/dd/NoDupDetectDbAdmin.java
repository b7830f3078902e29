/*
 * Creates and removes the duplicate-detection schema in the Db it is given. init starts the Db,
 * creating the database if it does not exist, and builds the schema only when the Db does not
 * already look configured; a status listener logs each object created. drop removes the schema
 * only when the database exists and is configured. Messages go to the component context once
 * setContext has supplied one, otherwise to OStream.
 */
package progress.message.dd;

import com.bradetec.mf.common.IComponentContext;

import java.text.MessageFormat;

import progress.message.db.Db;
import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.IStatusListener;
import progress.message.util.DebugState;
import progress.message.util.server.OStream;
import progress.message.zclient.DebugObject;

/**
 * Instances of this class serve a broker administrative role: they create,
 * drop and upgrade the Duplicate Detection schema in the database.
 */

public final class NoDupDetectDbAdmin
    extends DebugObject
{
	/**
	 * The database passed in by NoDupDetectDb.getAdmin; every operation here acts on it.
	 */
	Db mDb;
	private IComponentContext m_context = null;

	NoDupDetectDbAdmin(Db db)
	{
		// A debug name is passed only when global debugging is on.
		super(DebugState.GLOBAL_DEBUG_ON ? "NoDupDetectDbAdmin" : null);
		if (DEBUG)
	         debug("ctor") ;
	
		mDb = db;
	} // end of NoDupDetectDbAdmin.ctor( Db )


	/**
	 * drop
	 * 
	 * @throws EDatabaseException -
	 */
	public synchronized void
	drop()
	    throws EDatabaseException
	{
	    try
        {
            // A missing database means there is nothing to remove, so drop returns quietly instead
            // of creating one.
            mDb.start();
        }
	    catch (EDatabaseNotExists e)
        {
	        // nothing to drop
	        return;
        }
	    
	    // The schema is dropped only when the Db reports it as configured; otherwise nothing is
	    // removed.
	    if (mDb.seemsConfiguredDD())
	    {
	        ISchemaDef sdef = mDb.getSchemaDef();
	        sdef.dropDD();
	    }
	    
	} // end of NoDupDetectDbAdmin.drop()


	/**
	 * init
	 * 
	 * @throws EDatabaseException -
	 * @throws EBrokerNameTooLong 
	 */
	public synchronized void
	init()
	    throws EDatabaseException, EBrokerNameTooLong
	{
        try
        {
            mDb.start();
        }
        catch (EDatabaseNotExists e)
        {
            // The new database is started after creation so the schema check below runs against
            // it.
            mDb.createNewDb();
            mDb.start();
        }
	    
        try
        {
            // A schema that is already configured is only logged, so repeated init calls do not
            // recreate it.
            if (mDb.seemsConfiguredDD())
            {
                log(prAccessor.getString("STR003"));
            }
            else
            {
                ISchemaDef sdef = mDb.getSchemaDef();
    	        // The listener only turns creation events into log lines; upgrade messages are
    	        // ignored.
    	        sdef.setStatusListener(new IStatusListener()
    			{
    			    public void
    			    upgradingSchema(
    			        String message) { }
    			    
    			    
		    		public void
		    		creatingSchemaObj(
		    			int objectType,
		    			String name,
		    			boolean created )
		    		{
		                Object[] parms;
		                
		                switch (objectType)
		                {
		                case 1: // database object
		                    // Objects reported as not created produce no log line, and object
		                    // types other than 1, 2 and 3 fall to default and are ignored.
		                    if (created)
		                    {
		                        parms =  new Object[] { name };
		                        log(MessageFormat.format(prAccessor.getString("CREATING_DBOBJECT"), parms));
		                    }
		                    break;
                            
		                case 2: // table
		                    if (created)
		                    {
        		                parms =  new Object[] { name };
		                        log(MessageFormat.format(prAccessor.getString("CREATING_TABLE"), parms));
		                    }
		                    break;
                            
		                case 3: // index
		                    if (created)
		                    {
		                        parms =  new Object[] { name };
		                        log(MessageFormat.format(prAccessor.getString("CREATING_INDEX"), parms));
		                    }
		                    break;
                     
		                default:
		                    break;
                    
		                }
                    
		    		} // end of NoDupDetectDbAdmin.init.IStatusListener.creatingSchemaObj( int, String, boolean )
                    
		    	});  // end of NoDupDetectDbAdmin.init.IStatusListener.ctor( IStatusListener )
                
		    	sdef.createDD();
            }
        }
        catch (EDatabaseException ex)
        {
            throw ex;
        }
	   
	} // end of NoDupDetectDbAdmin.init()

	
	/**
	 * upgrade
	 *
	 * @param from - the old schema version
	 * @throws EDatabaseException -
	 */
	public synchronized void
	upgrade(int from)
	    throws EDatabaseException
	{
	    // Unlike drop and init, this does not call mDb.start() first.
	    ISchemaDef sdef = mDb.getSchemaDef();
	    sdef.upgradeDD(from);
	    
	} // end of NoDupDetectDbAdmin.upgrade()


	/** 
     * @param context
     * @throws Exception
	 */
	public void 
	setContext(
		IComponentContext context)
		throws Exception
	{
		m_context = context;
	}

	
	private void 
	log(
		String out)
	{
		// setContext may be called at any time; until it is, messages go to OStream.
		if (m_context != null)
		{
			m_context.logMessage(out, 3);
		}
		else
		{
			OStream.println(out);
		}
	}

} // end of class NoDupDetectDbAdmin
