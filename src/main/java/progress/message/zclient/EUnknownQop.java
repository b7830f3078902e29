package progress.message.zclient;

/**
 * A protection level that is not known.
 */
public class EUnknownQop extends Exception {
  public EUnknownQop() {
    super();
  }

  public EUnknownQop(String s) {
    super(s);
  }
}
