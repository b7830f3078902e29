package progress.message.msg.v25;

/**
 * The static header of a version 25 mgram. It has the layout of the version 26 header
 * (msg.v26.StaticHeader), with 25 in the version byte: MgramConverter25 turns one into the other
 * by copying the 20 bytes and changing only the version (and the channel, when given).
 */
public final class StaticHeader {
  /**
   * The only field that sets a v25 header apart from a v26 one.
   */
  public static final byte VERSION = 25;

  /**
   * Static helpers only.
   */
  private StaticHeader() {
  }

  /** A new header: a version 26 default header (data, send, priority 4) marked version 25. */
  public static byte[] getDefaultByteArray() {
    byte[] sh = progress.message.msg.v26.StaticHeader.getDefaultByteArray();
    // Only the version byte is overwritten; everything else is v26's default.
    setVersion(VERSION, sh);
    return sh;
  }

  public static byte getVersion(byte[] sh) {
    // Every helper delegates, so the offsets come from the v26 layout alone and cannot drift
    // apart.
    return progress.message.msg.v26.StaticHeader.getVersion(sh);
  }

  public static void setVersion(byte version, byte[] sh) {
    progress.message.msg.v26.StaticHeader.setVersion(version, sh);
  }

  public static byte getType(byte[] sh) {
    return progress.message.msg.v26.StaticHeader.getType(sh);
  }

  public static int getChannel(byte[] sh) {
    return progress.message.msg.v26.StaticHeader.getChannel(sh);
  }

  public static void setChannel(int channel, byte[] sh) {
    progress.message.msg.v26.StaticHeader.setChannel(channel, sh);
  }

  public static void setType(byte type, byte[] sh) {
    progress.message.msg.v26.StaticHeader.setType(type, sh);
  }

  public static void setPriority(byte priority, byte[] sh) {
    progress.message.msg.v26.StaticHeader.setPriority(priority, sh);
  }

  public static void setRequestReplyType(int type, byte[] sh) {
    progress.message.msg.v26.StaticHeader.setRequestReplyType(type, sh);
  }
}
