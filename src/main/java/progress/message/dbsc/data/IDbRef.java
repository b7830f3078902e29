package progress.message.dbsc.data;

/**
 * Where a stored message can be fetched from again.
 */
public interface IDbRef
{
}
