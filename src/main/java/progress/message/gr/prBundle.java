/*
 * Holds the routing message table that prAccessor loads by this class's full name,
 * progress.message.gr.prBundle, and that callers read through prAccessor.getString. Each row pairs
 * a lookup key with a TranslatableString. Its first argument is the message pattern with numbered
 * placeholders, and its second lists class names, such as RoutingTargetFactory for the two
 * RTFACT_PROPFILE rows that class looks up.
 */
package progress.message.gr;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Keys are matched as exact strings, so the text passed to getString must equal a row's first
 * column character for character. The escaped double quotes in the patterns print as literal quote
 * marks around the substituted values.
 */
public class prBundle extends ProgressResources {
    double versionNumber = 1.0;
    Locale  theLocale;

    /**
     * Returns the static array itself rather than a copy, so every instance serves the same rows.
     */
    @Override
    public Object[][] getContents() { return contents; }
    /**
     * Placeholder numbers index the argument array the caller formats with. RoutingTargetFactory
     * passes { propFile, formatted date } for RTFACT_PROPFILE_NOT_FOUND and
     * RTFACT_PROPFILE_READ_ERROR, so {0} becomes the file path and the date at index 1 never
     * appears in the text. Some patterns start above zero: RNROUTE_NOT_DEFINED reads only {1} and
     * {2}, and INDOUBT_RECONN_FAILURE reads {1} through {5}, so any value at index 0 is dropped.
     * The RTCONN patterns that print two colon-joined pairs need four arguments, {0} through {3},
     * and RTCONN_FAILURE_AND_RETRY needs six.
     */
    static final Object[][] contents = {
	{ "RTAUTH_CONNECT_FAILED", new TranslatableString("User \"{0}\" not authenticated at remote node - connect to \"{1}\" failed.", "RemoteBrokerHelper", (double)80, "", true) },

	{ "RTAUTH_RECONNECT_FAILED", new TranslatableString("User \"{0}\" not authenticated at remote node - reconnect attempt to \"{1}\" failed.", "RemoteBrokerHelper", (double)80, "",true) },

	{ "RBUSER_NOT_FOUND", new TranslatableString("Remote node does not have a routing user \"{0}\" defined - connect attempt failed.", "RouterConnect, RouterManager", (double)60,"",true) },

	{ "LNUSER_NOT_FOUND", new TranslatableString("Local node does not have a routing user \"{0}\" defined for node \"{1}\" - connect attempt failed.", "RouterConnect, RouterManager", (double)60, "",true) },

	{ "RNROUTE_NOT_DEFINED", new TranslatableString("Remote node \"{1}\" does not define routing information for node \"{2}\", or assumes SSL mutual authentication - connect attempt failed.", "RouterConnect, RouterManager", (double)60, "", true) },

	{ "RN_NOT_SECURE", new TranslatableString("Remote node \"{0}\" does not have security enabled.",
	"RouterConnect", (double)75, "",true) },

	{ "RTAUTH_NODE_PERMISSION_REMOTE", new TranslatableString("User \"{0}\" not authorized to route node \"{1}\" at the remote node.", "RouterConnect", (double)80, "",true) },
	{ "RTAUTH_UNKNOWN", new TranslatableString("Unknown routing security error.", "RouterConnect", (double)50, "", true) },

	{ "RTCONN_IDLE_TIMEOUT", new TranslatableString("Broker \"{0}:{1}\" disconnected from \"{2}:{3}\" due to idle timeout.", "RouterManager", (double)80, "", true) },

	{ "RTCONN_PEER_DISCONNECT", new TranslatableString("Broker \"{0}:{1}\" disconnected from \"{2}:{3}\" .", "RouterManager", (double)80, "", true) },

	{ "RTCONN_LOST", new TranslatableString("Broker \"{0}:{1}\" lost connection to \"{2}:{3}\" .", "RouterManager", (double)80, "", true) },

	{  "RTCONN_ACCEPTED", new TranslatableString("Broker \"{0}:{1}\" accepted connection from remote broker \"{2}:{3}\".", "RouterManager", (double)80, "", true) },

	{  "RTCONN_SUCCESS", new TranslatableString("Broker \"{0}:{1}\" successfully connected to remote broker \"{2}:{3}\".",
	"RemoteBrokerHelper", (double)80, "", true) },

	{  "RTCONN_FAILURE", new TranslatableString("Broker \"{0}:{1}\" was unable to connect to node \"{2}\" - connection attempt failed.",
	"RemoteBrokerHelper", (double)120, "", true) },

    {  "INDOUBT_RECONN_FAILURE", new TranslatableString("Broker \"{1}:{2}\" was unable to reconnect to remote broker \"{3}:{4}\" to resolve indoubt messages - connection attempt failed. {5}",
    "RouterManager", (double)120, "", true) },

	{  "RTCONN_FAILURE_AND_RETRY", new TranslatableString("Broker \"{0}:{1}\" was unable to reconnect to remote broker \"{2}:{3}\" - retry count is {4} (pausing {5} seconds).",
	"RouterConnect", (double)140, "", true) },

	{  "RTCONN_ROUTING_TIMEOUT", new TranslatableString("Broker \"{0}:{1}\" was unable to connect to node \"{2}\" - routing timeout reached", "RouterConnect", (double)140, "", true) },

	{  "RTCONN_USER_ALREADY_CONNECTED", new TranslatableString("Connection to remote broker \"{0}:{1}\" for user \"{2}\" already exists - cannot create another one.", "RouterConnect", (double)100, "", true) },

	{  "RTAUTH_REMOTE_USER_NOT_AUTHENTICATED", new TranslatableString("Remote node \"{1}\" could not be authenticated as user \"{0}\" at the local node - connection refused.", "RouterConnect", (double)80, "", true) },

	{  "RTAUTH_NODE_PERMISSION_LOCAL", new TranslatableString("User \"{0}\" not authorized to route node \"{1}\" at the local node - connection refused.", "RouterConnect", (double)80, "",true) },

	{  "RTCONN_SET_MON", new TranslatableString("Connecting to node \"{0}\" ", "RemoteBrokerHelper", (double)80, "", true) },

	{  "RTRECONN_SET_MON", new TranslatableString("Reconnecting to node \"{0}\" ", "RemoteBrokerHelper", (double)80, "", true) },

    {  "RTINDOUBT_SET_MON", new TranslatableString("Reconnecting to node \"{0}\" to resolve in-doubt messages", "RouterManager", (double)80, "", true) },

	{  "RTCONN_MON_ABORT", new TranslatableString("Aborting DRA connection attempt after {0}ms: {1}", "RemoteBrokerHelper", (double)80, "", true) },

	{  "RTCONN_MON_TIMEOUT", new TranslatableString("DRA connection monitor timeout after {0}ms: {1}", "RemoteBrokerHelper", (double)80, "", true) },

	{  "RTFACT_CLASS_NOT_FOUND", new TranslatableString("Routing extension \"{0}\" class not found.  Continuing initialization.", "RouterManager", (double)80, "", true) },

	{  "RTFACT_PROPFILE_NOT_FOUND", new TranslatableString("Property file \"{0}\" not found for routing extension.  Initializing without properties.", "RoutingTargetFactory", (double)80, "", true) },

	{  "RTFACT_PROPFILE_READ_ERROR", new TranslatableString("Error reading from property file \"{0}\" for routing extension.  Initializing without properties.", "RoutingTargetFactory", (double)80, "", true) },

	{  "DRA_NOT_SUPPORTED2", new TranslatableString("Dynamic Routing is not supported with {0} license.  Connection attempt from {1}::{2} rejected.", "", (double)85, "", true) },

	{ "NETWORK_FAILURE_FT_PAIR", new TranslatableString("({0}, {1})", "", (double)80, "", true) }

    };

}
