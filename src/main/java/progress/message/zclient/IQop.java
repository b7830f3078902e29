package progress.message.zclient;

/**
 * A quality of protection: 0 public, 1 private, 2 wire (the most stringent).
 */
public interface IQop {
  short getProtection();

  /**
   * Throws EUnknownQop for a protection it does not know.
   */
  short setProtection(short qop) throws EUnknownQop;
}
