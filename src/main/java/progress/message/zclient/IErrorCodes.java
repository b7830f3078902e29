package progress.message.zclient;

/**
 * Marks the classes that report errors by the broker's numeric error codes.
 */
public interface IErrorCodes {
}
