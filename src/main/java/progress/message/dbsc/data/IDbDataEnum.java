package progress.message.dbsc.data;

import progress.message.db.EDatabaseException;

/**
 * Walks the records of a broker database query; close releases what the walk holds.
 */
public interface IDbDataEnum
{
    public boolean hasMoreElements() throws EDatabaseException;

    public IDbData nextElement() throws EDatabaseException;

    /**
     * Call close even when the walk ends early.
     */
    public void close();
}
