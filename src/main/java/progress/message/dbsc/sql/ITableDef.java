package progress.message.dbsc.sql;

import java.util.Vector;

import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;

/**
 * One table of an SQL schema with its indexes.
 */
public interface ITableDef
{
    public String getName();

    /**
     * Creation can fail on a name that is too long as well as on database errors.
     */
    public void createTable() throws EDatabaseException, EBrokerNameTooLong;

    public void createIndexes() throws EDatabaseException;

    public void drop();

    public Vector getColumns();
}
