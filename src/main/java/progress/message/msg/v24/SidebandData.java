package progress.message.msg.v24;

/**
 * The sideband data of a v24 mgram. Its form is the one later versions kept
 * (msg.v26.SidebandData), routing included: v24 carries the routing node here rather than in the
 * payload.
 */
public class SidebandData extends progress.message.msg.v26.SidebandData {
  /**
   * Adds nothing to the v26 sideband data; it only gives v24 mgrams a type of their own.
   */
  public SidebandData() {
    super();
  }
}
