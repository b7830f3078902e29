package progress.message.msg;

import java.util.Vector;

/**
 * Access to the routing of a message between brokers: the routing node (or a list of them, for
 * multi-hop routing), the nodes it went through and whether it is a global subscription
 * publication.
 */
public interface IRoutingHandle {
  String getRouting();

  void setRouting(String routing);

  /** All routing nodes, in order. */
  Vector getAllRouting();

  /** All routing nodes joined as one string, as setRouting takes them. */
  String getAllRoutingString();

  /**
   * True when the routing holds a list of nodes rather than a single node.
   */
  boolean isMultiHopRouting();

  /** Drops the first routing node when it is the local node. */
  void removeNextRouting(String localNodeName);

  /**
   * The path holds the nodes already passed, while the routing holds the nodes still ahead.
   */
  void addNodeToPath(String node);

  boolean isNodeInPath(String node);

  boolean isGSAPublication();

  void setGSAPublication(boolean value);
}
