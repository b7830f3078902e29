package progress.message.msg;

/**
 * Access to a mgram that carries another mgram replicated to a standby broker.
 */
public interface IReplicatedMgramHandle {
  /**
   * The mgram carried inside this one for the standby broker.
   */
  IMgram getReplicatedMgram();
}
