package progress.message.dbsc.data;

/**
 * A record read from a broker database.
 */
public interface IDbData
{
}
