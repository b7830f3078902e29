package progress.message.zclient;

/**
 * The broker's store of users, as the connect handshake looks them up.
 */
public interface IUser {
  /** The user of that name, or null. */
  ProgressPasswordUser getUser(String uid);
}
