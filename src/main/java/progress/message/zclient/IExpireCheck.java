package progress.message.zclient;

/**
 * Tells whether a message held back has expired.
 */
public interface IExpireCheck {
  /**
   * It takes the INackable that holds the message, not the mgram itself.
   */
  boolean isMsgExpired(INackable nackable);
}
