package progress.message.db.pse.util;

import progress.message.db.pse.PSEDbContext;

/** class that contains the context of a particular operation, ie. 
 * read, update.
 */

public class OpContext {

    /** operation type */
    public static final int OPTYPE_READ = 1;
    /** operation type */
    public static final int OPTYPE_UPDATE = 2;

    /** read uncommitted */
    public static final int READ_UNCOMMITTED = 1;
    /** read serializable */
    public static final int READ_SERIALIZABLE = 2;
    
    /** utility mapping for show in debugging */
    public static final String[] OPTYPE_STRINGS = { "<none>","READ", "UPDATE" };
    /** utility mapping for show in debugging */
    public static final String[] READ_STRINGS = { "<none>","UNCOMMITTED", "SERIALIZABLE" };
    
    /** type of operation */
    public int m_opType;
    /** type of read */
    public int m_readType;
    /** a reference to the PSE db related context */
    public PSEDbContext m_dbCtx;

    public OpContext(int optype, int readtype, PSEDbContext ctx) {
	m_opType = optype;
	m_readType = readtype;
        m_dbCtx = ctx;
    }

    /**
    Constructor with readtype as SERIALIZABLE.
    */
    public OpContext(int optype, PSEDbContext ctx) {
	m_opType = optype;
        // An operation built without a read type is serializable.
        m_readType = READ_SERIALIZABLE;
        m_dbCtx = ctx;
    }

    public String toString() {
	// The codes index the string tables directly, so only values 1 and 2 are valid. Any other
	// value throws ArrayIndexOutOfBoundsException.
	return new String("OpContext: "+"optype= "+OPTYPE_STRINGS[m_opType]+", readtype= "+READ_STRINGS[m_readType]);
    }
}
