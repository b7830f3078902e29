package progress.message.zclient;

/**
 * An application message: a subject and a body.
 */
public interface IMessage {
  ISubject getSubject();

  /**
   * Whether the sender set a subject on this message.
   */
  boolean isSubjectSet();
}
