/*
 * Holds the interbroker message catalogue as a static table of key and TranslatableString pairs
 * and hands it out through getContents. Text containing {0}, {1} and so on has indexed slots for
 * values supplied with the message. Text that starts or ends with a space, a colon or a period
 * reads as a fragment placed next to other text, so rewording must keep those edges. Keys stay
 * distinct even where texts repeat, so each key can be reworded without touching the others.
 */
package progress.message.interbroker;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {

  double versionNumber = 1.0;
  Locale theLocale;

  /**
   * Returns the shared static array itself rather than a copy, so every instance hands out the
   * same rows, and a change made to an element through one caller is seen by all of them.
   */
  public Object[][] getContents() { 
    return contents; 
  }

  /**
   * Each row is a key followed by its TranslatableString. The keys are not consecutive: they jump
   * from STR013 to STR038 and from STR070 to STR073, and some carry an A or B suffix or are
   * descriptive names. Pairs such as STR002 and STR003, or STR044 through STR047, carry identical
   * text under separate keys. In STR055A, STR055B, STR057A and STR057B the cluster slot {2} sits
   * inside literal double quotes written as \" escapes. STR067 begins with a newline, and STR060
   * and STR063 name broker configuration parameters inside their text.
   */
  static final Object[][] contents = {
	{"STR001", new TranslatableString("in TempMessageHandler: ", "CollectiveConnect", (double) 45, "", true)}, 
	{"STR002", new TranslatableString("{0} attempted to remove non-existent subscription to {1}", "CollectiveGroup", (double) 81, "", true)}, 
	{"STR003", new TranslatableString("{0} attempted to remove non-existent subscription to {1}", "CollectiveGroup", (double) 81, "", true)}, 
	{"STR004", new TranslatableString("{0} attempted to update non-existent subscription to {1}", "CollectiveGroup", (double) 81, "", true)}, 
	{"STR005", new TranslatableString("{0} attempted to update non-existent subscription to {1}", "CollectiveGroup", (double) 81, "", true)}, 
	{"STR006", new TranslatableString("Error in proxy subscribe op {0}, subject {1}: {2}", "CollectiveGroup", (double) 71, "", true)}, 
	{"STR007", new TranslatableString("Error in proxy subscribe op {0}, format {1}: {2}", "CollectiveGroup", (double) 70, "", true)}, 
	{"STR008", new TranslatableString("IOException writing to byte array output stream: {0}", "GuarAckXchgEvt", (double) 75, "", true)}, 
	{"STR009", new TranslatableString("{0}Interbroker guaranteed acknowledgment exchange", "GuarAckXchgEvt", (double) 71, "", true)}, 
	{"STR010", new TranslatableString("IBConfigBeanImpl: initializing cluster ", "IBConfigBeanImpl", (double) 70, "", true)}, 
	{"STR011", new TranslatableString("Unknown broker {0} in cluster {1}", "IBConfigBeanImpl", (double) 60, "", true)}, 
	{"STR012", new TranslatableString("Broker {0}, Cluster {1}", "", (double) 50, "", true)}, 
	{"STR013", new TranslatableString("Broker {0}, Cluster {1}", "IBConfigBeanImpl", (double) 50, "", true)}, 
	{"STR038", new TranslatableString("Configuring interbroker...", "Interbroker", (double) 50, "", true)}, 
	{"STR039", new TranslatableString("Unable to configure interbroker.", "Interbroker", (double) 54, "", true)}, 
	{"STR040", new TranslatableString("Could not connect to interbroker configuration server at ", "Interbroker", (double) 82, "", true)}, 
	{"STR041", new TranslatableString(": invalid username/password", "Interbroker", (double) 52, "", true)}, 
	{"STR042", new TranslatableString("Unable to get interbroker configuration from broker at ", "Interbroker", (double) 79, "", true)}, 
	{"STR043", new TranslatableString("Unable to configure interbroker.", "Interbroker", (double) 54, "", true)}, 
	{"STR044", new TranslatableString("Error activating connection ", "Interbroker", (double) 48, "", true)}, 
	{"STR045", new TranslatableString("Error activating connection ", "Interbroker", (double) 48, "", true)}, 
	{"STR046", new TranslatableString("Error activating connection ", "Interbroker", (double) 48, "", true)}, 
	{"STR047", new TranslatableString("Error activating connection ", "Interbroker", (double) 48, "", true)}, 
	{"STR048", new TranslatableString("Error in interbroker transfer of subscription to ", "Interbroker", (double) 71, "", true)}, 
	{"STR049", new TranslatableString("Error sending subscription list to ", "Interbroker", (double) 59, "", true)}, 
	{"STR050", new TranslatableString("Error in interbroker transfer of subscription to ", "Interbroker", (double) 71, "", true)}, 
	{"STR051", new TranslatableString("Error sending subscription list to ", "Interbroker", (double) 59, "", true)}, 
	{"STR052", new TranslatableString("Waiting to connect to ", "Interbroker", (double) 43, "", true)}, 
	{"STR053", new TranslatableString("Could not get local host: ", "InterbrokerConfig", (double) 50, "", true)}, 
	{"STR054", new TranslatableString("Invalid state for activate: ", "Neighbor", (double) 48, "", true)}, 
	{"STR055", new TranslatableString("Connected to ", "Neighbor", (double) 30, "", true)}, 
	{"STR055A", new TranslatableString("Connected to {0} at {1} in cluster \"{2}\" {3}", "Neighbor", (double) 30, "", true)}, 
	{"STR055B", new TranslatableString("Accepted connection from {0} on {1} in cluster \"{2}\" {3}", "Neighbor", (double) 30, "", true)}, 
	{"STR056", new TranslatableString("disconnect event while in ACTIVE_CONNECT state: ", "Neighbor", (double) 70, "", true)}, 
	{"STR057", new TranslatableString("Lost connection to ", "Neighbor", (double) 37, "", true)}, 
	{"STR057A", new TranslatableString("Lost connection to {0} at {1} in cluster \"{2}\" {3}", "Neighbor", (double) 37, "", true)}, 
	{"STR057B", new TranslatableString("Lost connection from {0} on {1} in cluster \"{2}\" {3}", "Neighbor", (double) 37, "", true)}, 
	{"STR058", new TranslatableString(": invalid state for abortConvert(): ", "Neighbor", (double) 60, "", true)}, 
	{"STR059", new TranslatableString("Invalid state after failed ib connect: ", "Neighbor", (double) 65, "", true)}, 
	{"STR060", new TranslatableString("Interbroker configuration database not found.  Either run the dbtool script to create interbroker tables or set IB_CONFIG_SERVER to a remote configuration server.", "Neighbors", (double) 183, "", true)}, 
	{"STR061", new TranslatableString("Unable to start interbroker config server: ", "Neighbors", (double) 72, "", true)}, 
	{"STR062", new TranslatableString("Could not get interbroker configuration from broker at ", "Neighbors", (double) 79, "", true)}, 
	{"STR063", new TranslatableString(".  Make sure the remote broker has ENABLE_INTERBROKER=true and no IB_CONFIG_SERVER parameter.", "Neighbors", (double) 123, "", true)}, 
	{"STR064", new TranslatableString("Unable to get interbroker configuration from broker at ", "Neighbors", (double) 79, "", true)}, 
	{"STR065", new TranslatableString("Unable to get interbroker configuration from ", "Neighbors", (double) 75, "", true)}, 
	{"STR066", new TranslatableString("Error communicating with interbroker config server: ", "Neighbors", (double) 75, "", true)}, 
	{"STR067", new TranslatableString("\nInterbroker Network:", "Neighbors", (double) 43, "", true)}, 
	{"STR068", new TranslatableString("In SubscriptionListEnd: ", "SubscriptionListEnd", (double) 46, "", true)}, 
	{"STR069", new TranslatableString("In SubscriptionListEnd: ", "SubscriptionListEnd", (double) 46, "", true)}, 
	{"STR070", new TranslatableString("Bad INTERBROKER_ACCEPTOR: ", "InterbrokerConfig", (double) 46, "", true)}, 
	{"STR073", new TranslatableString("Cluster {0} is not empty.", "", (double) 0, "", true)}, 
	{"STR074", new TranslatableString("Creating table IBDBVer.", "", (double) 50, "", true)}, 
	{"STR075", new TranslatableString("Routing connection doesn't exist.", "", (double) 0, "", true)}, 
	{"STR076", new TranslatableString("Already in cluster: ", "", (double) 0, "", true)}, 
	{"STR077", new TranslatableString("Cycle formed: ", "", (double) 0, "", true)}, 
	{"STR078", new TranslatableString("Cluster already exists: ", "", (double) 0, "", true)}, 
	{"STR079", new TranslatableString("Broker {0} currently in cluster.", "", (double) 0, "", true)}, 
	{"STR080", new TranslatableString("No such cluster: ", "", (double) 0, "", true)}, 
	{"STR081", new TranslatableString("No such broker: ", "", (double) 0, "", true)},
	{"NEIGHBOR_CHANNEL_SWITCH", new TranslatableString("Initiating switch to primary cluster connection for broker {0} in cluster {1}", "Neighbor", (double) 80, "", true)}, 
	{"SECONDARY_NETWORK_PATH", new TranslatableString("(secondary network path)", "Neighbor", (double) 30, "", true)}, 
	{"CONN_DROP_CONVERT", new TranslatableString("Connection dropped during connection conversion for cluster peer: {0}", "CollectiveConnect", (double) 50, "", true)}, 
	{"IB_BROKER_VERSION_MISMATCH", new TranslatableString("Interbroker Version mismatch; Peer Broker is V{0}, This broker is V{1}", "Neighbor", (double) 72, "", true)}
  };
}
