package progress.message.msg.v25;

/**
 * The sideband data of a version 25 mgram: the version 26 sideband data (JMS header fields and
 * properties) plus the routing node and the GSA publication flag, which version 26 moved to the
 * payload's routing handle.
 */
public class SidebandData extends progress.message.msg.v26.SidebandData {
  public SidebandData() {
    super();
  }

  /** The whole routing string (v26 IRoutingHandle.getAllRoutingString), or null. */
  public String getAllRoutingString() {
    // In v25 the routing lives here, so the name used by v26's routing handle maps to this
    // sideband field.
    return getRouting();
  }

  public boolean isGSAPublication() {
    // The v25 name for the v26 sideband GSA flag.
    return isGSAFlag();
  }

  public void setGSAPublication(boolean gsa) {
    setGSAFlag(gsa);
  }
}
