/*
 * Holds the interbroker message catalog as key and text pairs served through ProgressResources.
 * prAccessor looks the texts up by key. Callers either append their own detail to a text or fill
 * its {0}, {1} placeholders with MessageFormat. A text given to MessageFormat needs any apostrophe
 * doubled, because a single quote starts a quoted section.
 */
package progress.message.interbroker;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {

	/**
	 * These are per-instance fields, and getContents does not read them.
	 */
	double versionNumber = 1.0;
	Locale theLocale;

	/**
	 * Returns the shared static array itself, so every instance serves the same entries.
	 */
	@Override
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Each row pairs a key with a TranslatableString whose first argument is the message text.
	 * Keys must be unique, but texts may repeat under different keys, as STR002 and STR003 do, so
	 * each call site keeps its own key. Texts ending in a space, colon or "at " are prefixes that
	 * callers extend, for example STR068 followed by the exception text in SubscriptionListEnd.
	 * Texts with {n} are patterns: TempMessageHandler formats CONN_DROP_CONVERT with the peer name
	 * as {0}, so the log reads the fixed wording followed by that name.
	 */
	private static final Object[][] contents = {
		{"STR001", new TranslatableString("in TempMessageHandler: ", "CollectiveConnect", 45.0, "", true)},
		{"STR002", new TranslatableString("{0} attempted to remove non-existent subscription to {1}", "CollectiveGroup", 81.0, "", true)},
		{"STR003", new TranslatableString("{0} attempted to remove non-existent subscription to {1}", "CollectiveGroup", 81.0, "", true)},
		{"STR004", new TranslatableString("{0} attempted to update non-existent subscription to {1}", "CollectiveGroup", 81.0, "", true)},
		{"STR005", new TranslatableString("{0} attempted to update non-existent subscription to {1}", "CollectiveGroup", 81.0, "", true)},
		{"STR006", new TranslatableString("Error in proxy subscribe op {0}, subject {1}: {2}", "CollectiveGroup", 71.0, "", true)},
		{"STR007", new TranslatableString("Error in proxy subscribe op {0}, format {1}: {2}", "CollectiveGroup", 70.0, "", true)},
		{"STR008", new TranslatableString("IOException writing to byte array output stream: {0}", "GuarAckXchgEvt", 75.0, "", true)},
		{"STR009", new TranslatableString("{0}Interbroker guaranteed acknowledgment exchange", "GuarAckXchgEvt", 71.0, "", true)},
		{"STR010", new TranslatableString("IBConfigBeanImpl: initializing cluster ", "IBConfigBeanImpl", 70.0, "", true)},
		{"STR011", new TranslatableString("Unknown broker {0} in cluster {1}", "IBConfigBeanImpl", 60.0, "", true)},
		{"STR012", new TranslatableString("Broker {0}, Cluster {1}", "", 50.0, "", true)},
		{"STR013", new TranslatableString("Broker {0}, Cluster {1}", "IBConfigBeanImpl", 50.0, "", true)},
		{"STR038", new TranslatableString("Configuring interbroker...", "Interbroker", 50.0, "", true)},
		{"STR039", new TranslatableString("Unable to configure interbroker.", "Interbroker", 54.0, "", true)},
		{"STR040", new TranslatableString("Could not connect to interbroker configuration server at ", "Interbroker", 82.0, "", true)},
		{"STR041", new TranslatableString(": invalid username/password", "Interbroker", 52.0, "", true)},
		{"STR042", new TranslatableString("Unable to get interbroker configuration from broker at ", "Interbroker", 79.0, "", true)},
		{"STR043", new TranslatableString("Unable to configure interbroker.", "Interbroker", 54.0, "", true)},
		{"STR044", new TranslatableString("Error activating connection ", "Interbroker", 48.0, "", true)},
		{"STR045", new TranslatableString("Error activating connection ", "Interbroker", 48.0, "", true)},
		{"STR046", new TranslatableString("Error activating connection ", "Interbroker", 48.0, "", true)},
		{"STR047", new TranslatableString("Error activating connection ", "Interbroker", 48.0, "", true)},
		{"STR048", new TranslatableString("Error in interbroker transfer of subscription to ", "Interbroker", 71.0, "", true)},
		{"STR049", new TranslatableString("Error sending subscription list to ", "Interbroker", 59.0, "", true)},
		{"STR050", new TranslatableString("Error in interbroker transfer of subscription to ", "Interbroker", 71.0, "", true)},
		{"STR051", new TranslatableString("Error sending subscription list to ", "Interbroker", 59.0, "", true)},
		{"STR052", new TranslatableString("Waiting to connect to ", "Interbroker", 43.0, "", true)},
		{"STR053", new TranslatableString("Could not get local host: ", "InterbrokerConfig", 50.0, "", true)},
		{"STR054", new TranslatableString("Invalid state for activate: ", "Neighbor", 48.0, "", true)},
		{"STR055", new TranslatableString("Connected to ", "Neighbor", 30.0, "", true)},
		{"STR055A", new TranslatableString("Connected to {0} at {1} in cluster \"{2}\" {3}", "Neighbor", 30.0, "", true)},
		{"STR055B", new TranslatableString("Accepted connection from {0} on {1} in cluster \"{2}\" {3}", "Neighbor", 30.0, "", true)},
		{"STR056", new TranslatableString("disconnect event while in ACTIVE_CONNECT state: ", "Neighbor", 70.0, "", true)},
		{"STR057", new TranslatableString("Lost connection to ", "Neighbor", 37.0, "", true)},
		{"STR057A", new TranslatableString("Lost connection to {0} at {1} in cluster \"{2}\" {3}", "Neighbor", 37.0, "", true)},
		{"STR057B", new TranslatableString("Lost connection from {0} on {1} in cluster \"{2}\" {3}", "Neighbor", 37.0, "", true)},
		{"STR058", new TranslatableString(": invalid state for abortConvert(): ", "Neighbor", 60.0, "", true)},
		{"STR059", new TranslatableString("Invalid state after failed ib connect: ", "Neighbor", 65.0, "", true)},
		{"STR060", new TranslatableString("Interbroker configuration database not found.  Either run the dbtool script to create interbroker tables or set IB_CONFIG_SERVER to a remote configuration server.", "Neighbors", 183.0, "", true)},
		{"STR061", new TranslatableString("Unable to start interbroker config server: ", "Neighbors", 72.0, "", true)},
		{"STR062", new TranslatableString("Could not get interbroker configuration from broker at ", "Neighbors", 79.0, "", true)},
		{"STR063", new TranslatableString(".  Make sure the remote broker has ENABLE_INTERBROKER=true and no IB_CONFIG_SERVER parameter.", "Neighbors", 123.0, "", true)},
		{"STR064", new TranslatableString("Unable to get interbroker configuration from broker at ", "Neighbors", 79.0, "", true)},
		{"STR065", new TranslatableString("Unable to get interbroker configuration from ", "Neighbors", 75.0, "", true)},
		{"STR066", new TranslatableString("Error communicating with interbroker config server: ", "Neighbors", 75.0, "", true)},
		{"STR067", new TranslatableString("\nInterbroker Network:", "Neighbors", 43.0, "", true)},
		{"STR068", new TranslatableString("In SubscriptionListEnd: ", "SubscriptionListEnd", 46.0, "", true)},
		{"STR069", new TranslatableString("In SubscriptionListEnd: ", "SubscriptionListEnd", 46.0, "", true)},
		{"STR070", new TranslatableString("Bad INTERBROKER_ACCEPTOR: ", "InterbrokerConfig", 46.0, "", true)},
		{"STR073", new TranslatableString("Cluster {0} is not empty.","",0.0,"",true)},
		{"STR074", new TranslatableString("Creating table IBDBVer.", "", 50.0, "", true)},
		{"STR075", new TranslatableString("Routing connection doesn't exist.","",0.0,"",true)},
		{"STR076", new TranslatableString("Already in cluster: ","",0.0,"",true)},
		{"STR077", new TranslatableString("Cycle formed: ","",0.0,"",true)},
		{"STR078", new TranslatableString("Cluster already exists: ","",0.0,"",true)},
		{"STR079", new TranslatableString("Broker {0} currently in cluster.","",0.0,"",true)},
		{"STR080", new TranslatableString("No such cluster: ","",0.0,"",true)},
		{"STR081", new TranslatableString("No such broker: ","",0.0,"",true)},
		{"NEIGHBOR_CHANNEL_SWITCH", new TranslatableString("Initiating switch to primary cluster connection for broker {0} in cluster {1}", "Neighbor", 80.0, "", true)},
		{"SECONDARY_NETWORK_PATH", new TranslatableString("(secondary network path)", "Neighbor", 30.0, "", true)},
		{"CONN_DROP_CONVERT", new TranslatableString("Connection dropped during connection conversion for cluster peer: {0}", "CollectiveConnect", 50.0, "", true)},
		{"IB_BROKER_VERSION_MISMATCH", new TranslatableString("Interbroker Version mismatch; Peer Broker is V{0}, This broker is V{1}", "Neighbor", 72.0, "", true)},
		{"NEIGHBOR_CONNECTION_COUNT_NORMAL", new TranslatableString("Neighbor {0} reported new connection(s).", "Neighbor", 72.0, "", true)},
		{"NEIGHBOR_CONNECTION_COUNT_SUSPENDED", new TranslatableString("Neighbor {0} may have become unresponsive since it has not been accepting new connections.", "Neighbor", 72.0, "", true)}
	};
}
