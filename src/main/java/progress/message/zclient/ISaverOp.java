package progress.message.zclient;

/**
 * An operation of the broker's message saver, carried to it in a database mgram (type 29).
 */
public interface ISaverOp {
}
