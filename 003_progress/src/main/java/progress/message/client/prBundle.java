/*
 * Holds the client library's error and status message texts as one static table that maps each key
 * to a TranslatableString, and hands that table out through getContents. The rest of its behaviour
 * comes from ProgressResources. Each row pairs a lookup key with a TranslatableString that carries
 * five arguments: the message text, a label string (empty for some rows), a number, an empty
 * string and a boolean flag. Some texts carry numbered placeholders such as {0}. Others end in a
 * colon or a trailing space, so the caller joins the specific detail onto the end of the text.
 */
package progress.message.client;

import java.util.Locale;

import progress.message.jclient.Constants;
import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * A resource class whose only added behaviour is exposing the contents table. It also carries two
 * per-instance fields. The message data itself is static, so every instance shares the same rows.
 */
public class prBundle extends ProgressResources
{
    double versionNumber = 1.0;
    Locale theLocale;

		/**
 	 * Returns the key/message table of this bundle.
 	 * @return the contents as key and TranslatableString pairs
 	 */
    	public Object[][] getContents() {
        	// Returns the static array itself rather than a copy. Every instance therefore hands
        	// out the same rows, and a caller that writes into the outer array or into any inner
        	// row changes that row for all later lookups.
        	return contents;
    	}

    /**
     * Each inner array has exactly two elements: the String key first, then the
     * TranslatableString. A new message needs a new row of that same shape. Rows are grouped by
     * area, with separator comments naming each area. The INVALID_INTERVAL text is built by string
     * concatenation when this static array is initialised, so it embeds the value of
     * Constants.MONITOR_INTERVAL_USE_BROKER_SETTING in parentheses. INCOMPATIBLE_VERSION is the
     * only row whose final flag is false.
     */
    private static final Object[][] contents = {

      	{"STR001", new TranslatableString(
			"ANONYMOUS", "Anonymous", 22.0, "", true)},
      	{"STR002", new TranslatableString(
			"The session is already in a transaction", "EAlreadyInTransaction", 65.0, "", true)},
      	{"STR003", new TranslatableString(
			"{0}Broker is V{1}, Client is V{2}. The broker either does not support this client version, or you may have forgot to use ssl:// in your connect string.", "EBrokerVersionMismatch", 117.0, "", true)},
      	{"STR004", new TranslatableString(
			"No reason given.", "EGeneralException", 36.0, "", true)},
      	{"STR005", new TranslatableString(
			"No reason given.", "EGeneralException", 36.0, "", true)},
      	{"STR006", new TranslatableString(
			"Thread interrupted", "EInterrupted", 36.0, "", true)},
      	{"STR007", new TranslatableString(
			"Wrong message type", "EMessageTypeMismatch", 36.0, "", true)},
      	{"STR008", new TranslatableString(
			"An open connection has not been established", "ENotConnected", 72.0, "", true)},

      	{"SESSION_IS_ASYNC", new TranslatableString(
			"Synchronous Delivery or ConnectionConsumer not allowed on this session", "jimpl.Session", 72.0, "", true)},
      	{"SESSION_IS_SYNC", new TranslatableString(
			"Asynchronous Delivery not allowed on this session", "jimpl.Session", 72.0, "", true)},
      	{"SESSION_IS_CC", new TranslatableString(
			"This session is already used for connection consumer", "jimpl.Session", 72.0, "", true)},
      	{"INVALID_ACKMODE", new TranslatableString(
			"Invalid acknowledgeMode", "jimpl.Session", 72.0, "", true)},
      	{"INVALID_TOPIC_NAME", new TranslatableString(
			"Invalid topic name", "jimpl.TopicSubscriber", 72.0, "", true)},
      	{"PRI_OUT_RANGE", new TranslatableString(
			"Priority out of range 0 to 9", "jimpl.QueueSender", 72.0, "", true)},
      	{"XMLUTIL_UNKNOWN_NODE", new TranslatableString(
			"copyNode(): Unknown Node type code: {0}", "jimpl.XMLUtils", 72.0, "", true)},
      	{"XMLMESSAGE_001", new TranslatableString(
			"getDocument() call failed. Unable to read Message body", "jimpl.XMLMessage", 72.0, "", true)},
      	{"XMLMESSAGE_002", new TranslatableString(
			"getDocument() failed: unable to parse XML text", "jimpl.XMLMessage", 72.0, "", true)},
      	{"XMLMESSAGE_003", new TranslatableString(
			"Failed to copy Document into com.ibm.xml.parser.TXDocument", "jimpl.XMLMessage", 72.0, "", true)},
      	{"XMLMESSAGE_004", new TranslatableString(
			"marshal operation failed: unable to convert source org.w3c.dom.Document object to XML text", "jimpl.XMLMessage", 72.0, "", true)},
      	{"XMLMESSAGE_005", new TranslatableString(
			"createXMLdomMessage() failed: unable to either find or instantiatiate an implementation of XMLdomMessage", "jimpl.XMLMessage", 72.0, "", true)},
      	{"XMLMESSAGE_006", new TranslatableString(
			"setXMLdomMessageClassname() failed: XMLdomMessage has already been instantiated", "jimpl.XMLMessage", 72.0, "", true)},
      	{"NOT_AUTH_SEND", new TranslatableString(
			"Not authorized to send to queue: ", "jimpl.MessageProducer", 72.0, "", true)},
      	{"NOT_AUTH_PUBLISH", new TranslatableString(
			"Not authorized to publish on topic: ", "jimpl.MessageProducer", 72.0, "", true)},
      	{"NOT_AUTH_DEST", new TranslatableString(
			"Not authorized to send to destination: ", "jimpl.MessageProducer", 72.0, "", true)},
      	{"NOT_AUTH_HTTP_NODE_URL", new TranslatableString(
 			"Not authorized to send to URL of HTTP Node: ", "jimpl.MessageProducer", 72.0, "", true)},
      	{"DEST_T_NULL", new TranslatableString(
			"Invalid destination topic (null)", "jclient.TopicSession", 72.0, "", true)},
      	{"DEST_Q_NULL", new TranslatableString(
			"Invalid destination queue (null)", "jimpl.QueueSender", 72.0, "", true)},
      	{"DEST_NULL", new TranslatableString(
			"Invalid destination (null)", "jimpl.Session", 72.0, "", true)},
      	{"DEST_Q_ALREADY_SET", new TranslatableString(
			"Destination queue already identified in message", "jimpl.QueueSender", 72.0, "", true)},
      	{"DEST_D_ALREADY_SET", new TranslatableString(
			"Producer already bound to a destination", "jimpl.MessageProducer", 72.0, "", true)},
      	{"NOT_AUTH_RECV", new TranslatableString(
			"Not authorized to receive from queue ", "jimpl.QueueReceiver", 72.0, "", true)},
      	{"Q_RECEIVER_CLOSED", new TranslatableString(
			"QueueReceiver is closed.", "jimpl.QueueReceiver", 72.0, "", true)},
      	{"EXCLUSIVE_Q_ALREADY_OPEN", new TranslatableString(
			"Exclusive queue is already open.", "jimpl.QueueReceiver", 72.0, "", true)},
      	{"SUBSCRIBER_CLOSED", new TranslatableString(
			"TopicSubscriber is closed.", "jimpl.TopicSubscriber", 72.0, "", true)},
      	{"INVALID_PREFETCH_THRESHOLD", new TranslatableString(
			"Invalid value: prefetch threshold cannot exceed prefetch count.", "jimpl.QueueReceiver", 72.0, "", true)},
      	{"INVALID_PREFETCH_COUNT", new TranslatableString(
			"Invalid value: prefetch count must be at least 1 and greater or equal to prefetch threshold.", "jimpl.QueueReceiver", 72.0, "", true)},
      	{"MSG_BODY_WRITE_ONLY", new TranslatableString(
			"Message Body is Write-Only", "jimpl.BytesMessage", 72.0, "", true)},
      	{"MSG_BODY_READ_ONLY", new TranslatableString(
			"Message Body is Read-Only", "jimpl.BytesMessage", 72.0, "", true)},
      	{"INVALID_OBJECT_TYPE", new TranslatableString(
			"Invalid Object Type", "jimpl.BytesMessage", 72.0, "", true)},

      	{"CONN_INVALID_USER", new TranslatableString(
			"Invalid username", "jimpl.Connection", 72.0, "", true)},
      	{"EXT_AUTH_FAIL", new TranslatableString(
			"External authentication failed: ", "", 72.0, "", true)},
      	{"CLASS_CAST_ERROR", new TranslatableString(
			" not an instance of ", "", 100.0, "", true)},
      	{"CLASSPATH_NOT_FOUND", new TranslatableString(
			" classpath not found: ", "", 100.0, "", true)},
      	{"CLASS_NOT_FOUND", new TranslatableString(
			" class not found: ", "", 100.0, "", true)},
      	{"EXCEPTION_IN_INIT", new TranslatableString(
			" initialization failed: ", "", 100.0, "", true)},
      	{"CANNOT_INST_CLASS", new TranslatableString(
			" : There was an internal error in instantiating the classes.", "", 100.0, "", true)},
      	{"ACCESS_ERROR", new TranslatableString(
			" class or its nullary constructor is not accessible: ", "", 100.0, "", true)},
      	{"LINKAGE_ERROR", new TranslatableString(
			" class linkage failed: ", "", 100.0, "", true)},
      	{"SECURITY_ERROR", new TranslatableString(
			" : No permission to create a new instance: ", "", 100.0, "", true)},
      	{"LOAD_CLASS_FAILED", new TranslatableString(
			" : Failed to load the class: ", "", 72.0, "", true)},
      	{"CONN_ALREADY_EXISTS", new TranslatableString(
			"A connection for ID \"{0}\" and user \"{1}\" already exists.", "jimpl.Connection", 72.0, "", true)},
      	{"CONN_INVALID_CLIENT_ID", new TranslatableString(
			"Invalid client id: ", "jimpl.Connection", 72.0, "", true)},
      	{"CLIENT_ID_ALREADY_SET", new TranslatableString(
			"ClientID already set. Cannot be set now. ", "jimpl.Connection", 72.0, "", true)},
      	{"SESS_INVALID_NAME", new TranslatableString(
			"Invalid session name: ", "jimpl.Session", 72.0, "", true)},
      	{"DUR_SUB_DOES_NOT_EXIST", new TranslatableString(
			"Subscription does not exist", "jclient.DurableSubscriber", 72.0, "", true)},
      	{"DUR_SUB_ALREADY_ACTIVE", new TranslatableString(
			"Subscriber Already Active", "jimpl.DurableSubscriber", 72.0, "", true)},
      	{"MAP_MSG_BODY_READ_ONLY", new TranslatableString(
			"Message body is Read-Only", "jimpl.MapMessage", 72.0, "", true)},
      	{"MSG_INVALID_BODY_TYPE", new TranslatableString(
			"Invalid Message Body Type", "jimpl.Message", 72.0, "", true)},
      	{"MSG_UNKNOWN_DEST_TYPE", new TranslatableString(
			"Unknown destination type - ", "jimpl.Message", 72.0, "", true)},
      	{"MSG_DEST_NOT_TOPIC", new TranslatableString(
			"Destination is not a Topic", "jimpl.Message", 72.0, "", true)},
      	{"MSG_DEST_NOT_Q", new TranslatableString(
			"Destination is not a Queue", "jimpl.Message", 72.0, "", true)},
      	{"MSG_TYPE_CONVERSN_INVALID", new TranslatableString(
			"Type Conversion is Invalid", "jimpl.Message", 72.0, "", true)},
      	{"MSG_PROPS_READ_ONLY", new TranslatableString(
			"Message Properties are Read-Only", "jimpl.Message", 72.0, "", true)},
      	{"MSG_PROPERTY_NOT_CLIENT_SETTABLE", new TranslatableString(
			"Message Property cannot be set by a JMS client", "jimpl.Message", 72.0, "", true)},
      	{"MSG_INVALID_OBJ_TYPE", new TranslatableString(
			"Invalid Object Type", "jimpl.Message", 72.0, "", true)},
      	{"OBJ_MSG_READ_ONLY", new TranslatableString(
			"Message is Read-Only", "jimpl.ObjectMessage", 72.0, "", true)},
      	{"SSN_EXCEPT_IN_MSG_LSTNR", new TranslatableString(
			"Exception thrown in MessageListener: ", "jimpl.Session", 72.0, "", true)},

// Topic-specific
      	{"TOPIC_EMPTY", new TranslatableString(
			"Topic is empty", "jimpl.DestUtil", 72.0, "", true)},
      	{"TOPIC_INVALID_CHARS", new TranslatableString(
			"Topic contains invalid characters", "jimpl.DestUtil", 72.0, "", true)},
      	{"TOPIC_NAME_TOO_LONG", new TranslatableString(
			"Topic name is too long. The maximum length is {0} characters.", "jimpl.DestUtil", 72.0, "", true)},
      	{"TOP_PUB_UNIDENT_TOPIC", new TranslatableString(
			"Unidentified Topic", "jimpl.TopicPublisher", 72.0, "", true)},
      	{"TOP_PUB_INVALID_GROUP_PREFIX", new TranslatableString(
			"Topic name cannot contain the group prefix.", "jimpl.TopicPublisher", 72.0, "", true)},
      	{"TOP_PUB_DELETED_TEMPORARY_TOPIC", new TranslatableString(
			"Temporary topic deleted.", "jimpl.TopicPublisher", 72.0, "", true)},
      	{"TOP_PUB_ALREADY_SET", new TranslatableString(
			"Topic already set for this TopicPublisher", "jimpl.TopicPublisher", 72.0, "", true)},
      	{"TOP_PUB_INVALID_CHARS", new TranslatableString(
			"Publish Topic contains invalid characters", "jimpl.TopicPublisher", 72.0, "", true)},
      	{"TOPIC_INVALID_GROUP_ROUTING_COMBINATION", new TranslatableString(
			"Using [[ and :: in the same topic name (in any order) is not allowed", "jimpl.Topic", 72.0, "", true)},
// Group-specific
      	{"TOPIC_INVALID_GROUP_NAME", new TranslatableString(
			"Invalid or empty group prefix", "jimpl.DestUtil", 72.0, "", true)},
      	{"TOPIC_GROUP_INVALID_CHARS", new TranslatableString(
			"Group prefix contains invalid characters", "jimpl.DestUtil", 72.0, "", true)},
      	{"TOPIC_GROUP_NAME_TOO_LONG", new TranslatableString(
			"Group prefix is too long. The maximum length is {0} characters.", "jimpl.DestUtil", 72.0, "", true)},
// Parser-specific
      	{"PARSER_INVALID_ESCAPE_CHAR", new TranslatableString(
			"Invalid escape character at line (0) column (1).", "jimpl.parser.ASCII_UCodeESC_CharStream", 72.0, "", true)},
      	{"PARSER_INVALID_BOOLEAN_IDENT", new TranslatableString(
			"Invalid Boolean Identifier", "jimpl.parser.BooleanIdentifier", 72.0, "", true)},
      	{"PARSER_INVALID_NUMERIC", new TranslatableString(
			"Invalid Numeric Identifier", "jimpl.parser.NumericIdentifier", 72.0, "", true)},

// Queue-specific
      	{"QUEUE_EMPTY", new TranslatableString(
			"Queue is empty", "jimpl.DestUtil", 72.0, "", true)},
      	{"QUEUE_INVALID_CHARS", new TranslatableString(
			"Queue contains invalid characters", "jimpl.DestUtil", 72.0, "", true)},
      	{"QUEUE_NAME_TOO_LONG", new TranslatableString(
			"Queue name is too long. The maximum length is {0} characters.", "jimpl.DestUtil", 72.0, "", true)},
      	{"QUEUE_INVALID_ACCESS", new TranslatableString(
			"Access to system queue is disallowed.", "jimpl.DestUtil", 72.0, "", true)},
      	{"DELETED_TEMPORARY_QUEUE", new TranslatableString(
			"Temporary queue deleted.", "jimpl.Session", 72.0, "", true)},
      	{"TEMPORARY_QUEUE_INVALID_ACCESS", new TranslatableString(
			"Cannot open queue receiver on temporary queue that was created from another connection.", "jclient.QueueSession", 180.0, "", true)},
      	{"TEMPORARY_TOPIC_INVALID_ACCESS", new TranslatableString(
			"Cannot open topic subscriber on temporary topic that was created from another connection.", "jclient.TopicSession", 180.0, "", true)},
      	{"TEMPORARY_TOPIC_INVALID_DURABLE_SUBSCRIPTION", new TranslatableString(
			"Cannot create durable subscriber on a temporary topic.", "jclient.TopicSession", 180.0, "", true)},
// Routing-specific
      	{"ROUTING_NAME_INVALID_CHARS", new TranslatableString(
			"Routing node name contains invalid characters", "jimpl.DestUtil", 72.0, "", true)},
      	{"ROUTING_NAME_MULTI_HOP", new TranslatableString(
			"Routing can only extend across a single routing connection.", "jimpl.DestUtil", 72.0, "", true)},
      	{"ROUTING_NAME_TOO_LONG", new TranslatableString(
			"Routing node name is too long. The maximum length is {0} characters.", "jimpl.DestUtil", 72.0, "", true)},
      	{"DURABLESUBSCRIPTION_INVALID_TEMP_TOPIC", new TranslatableString(
			"Can not create a durable subscription to a temporary topic", "jimpl.DurableSubscriber", 72.0, "", true)},
      	{"QUEUEBROWSER_CANNOT_USE_REMOTE_QUEUE", new TranslatableString(
			"Cannot create QueueBrowser on remote queue.", "jimpl.QueueBrowser", 72.0, "", true)},
      	{"QUEUERECEIVER_CANNOT_USE_REMOTE_QUEUE", new TranslatableString(
			"Cannot create QueueReceiver on remote queue.", "jimpl.QueueReceiver", 72.0, "", true)},
      	{"REMOTE_TOPIC_ILLEGAL", new TranslatableString(
			"Topics cannot contain routing node information in this release.", "jimpl.Topic", 72.0, "", true)},
      	{"TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC", new TranslatableString(
			"Cannot create TopicSubscriber on remote topic.", "jimpl.TopicSubscriber", 72.0, "", true)},
      	{"DURABLESUBSCRIBER_CANNOT_USE_REMOTE_TOPIC", new TranslatableString(
			"Cannot create DurableSubscriber on remote topic.", "jimpl.DurableSubscriber", 72.0, "", true)},
// Misc
      	{"INCOMPATIBLE_VERSION", new TranslatableString(
			"Incompatible storage version: ", "", 0.0, "", false)},
 	{"NON_Q_RECEIVER", new TranslatableString(
 			"The message was not received by a javax.jms.QueueReceiver message consumer.", "jimpl.Message", 72.0, "", true)},
 	{"SINGLE_MSG_ACK_ONLY", new TranslatableString(
 			"acknowledgeAndForward is supported only by SINGLE_MESSAGE_ACKNOWLEDGE sessions.", "jimpl.Message", 72.0, "", true)},
 	{"DEST_MUST_BE_Q", new TranslatableString(
 			"Messages can be forwarded only to javax.jms.Queue destinations.", "jimpl.Message", 72.0, "", true)},
 	{"MESSAGE_ALREADY_ACKNOWLEDGED", new TranslatableString(
 			"Cannot acknowledge and forward an already acknowledged message.", "jimpl.Message", 72.0, "", true)},
 	{"TRANSACTED", new TranslatableString(
 			"Session is transacted.", "jimpl.Session", 72.0, "", true)},
 	{"NON_TRANSACTED", new TranslatableString(
 			"Session is non-transacted.", "jimpl.Session", 72.0, "", true)},
      	{"SESSION_CLOSED", new TranslatableString(
			"The session is closed.", "jimpl.QueueSender", 72.0, "", true)},
      	{"CONNECTION_CLOSED", new TranslatableString(
			"The connection is closed.", "jimpl.Connection", 72.0, "", true)},
      	{"CONNECTION_CLOSED_BY_ADMINISTRATOR", new TranslatableString(
			"The connection is closed by the broker administrator.", "jimpl.Connection", 72.0, "", true)},
      	{"CONNECTION_STATE_DISCARDED", new TranslatableString(
			"The broker has discarded state for this connection.", "jimpl.Connection", 72.0, "", true)},
      	{"SESSION_CLOSED_TXN_TIMEOUT", new TranslatableString(
			"The session was closed because of transaction timeout.", "jimpl.Session", 72.0, "", true)},
      	{"BROWSER_CLOSED_DURING_RECONNECT", new TranslatableString(
			"The browser was closed during a fault-tolerant reconnect attempt.", "jimpl.QueueBrowser", 72.0, "", true)},

      	{"APPID_TOO_LONG", new TranslatableString(
			"ClientID + SubscriptionName too long", "jimpl.DurableSubscriber", 72.0, "", true)},
      	{"DISCARDABLE_INVALID", new TranslatableString(
			"Invalid delivery mode DISCARDABLE", "", 72.0, "", true)},
      	{"ID_INVALID_CHARACTERS", new TranslatableString(
			"ID contains invalid characters", "", 72.0, "", true)},

      	{"VERSION_MISMATCH", new TranslatableString(
			"Version mismatch", "jimpl.Connection", 72.0, "", true)},
      	{"LOAD_CLASS_FAILED", new TranslatableString(
			"Failed to load Sonic class: ", "jimpl.Connection", 72.0, "", true)},
	{"CHANNEL_CLASS_NOT_FOUND", new TranslatableString(
			"Channel support not found.  sonic_Channel.jar could not be loaded.", "jimpl.Connection", 100.0, "", true)},
	{"CHANNEL_CLASS_LOAD_EXCEPTION", new TranslatableString(
			"There was an internal error in instantiating channel classes.","jimpl.Connection", 72.0, "", true)},
	{"CHANNEL_CLASS_PERMISSION_DENIED", new TranslatableString(
			"There was an access error in attempting to load the channel classes.", "jimpl.Connection", 72.0, "", true)},
 	{"CHANNEL_SEND_ON_TXN_SESSION", new TranslatableString(
 			"There was an attempt to send a message with a channel on a transacted session", "jimpl.Connection", 72.0, "", true)},
 	{"REMOTE_PUBSUB_NOT_SUPPORTED", new TranslatableString(
 			" Broker doesn't support publishing to a remote topic.", "jimpl.TopicPublisher", 72.0, "", true)},

// Message body parts
      	{"CID_ALREADY_EXISTS", new TranslatableString(
			"ContentID already exists. ", "jimpl.xmessage.Header", 72.0, "", true)},
      	{"NO_INPUTSTREAM", new TranslatableString(
			"no input stream available for reading content in part", "jimpl.xmessage.Multipart", 72.0, "", true)},
      	{"PART_EXISTS", new TranslatableString(
			"a part with same cid already exists", "jimpl.xmessage.Multipart", 72.0, "", true)},
      	{"PART_NOT_EXIST", new TranslatableString(
			"The part does not exist.", "jimpl.xmessage.Multipart", 72.0, "", true)},
      	{"NOT_MESSAGE", new TranslatableString(
			"This part is not a message.", "jimpl.xmessage.Multipart", 72.0, "", true)},
      	{"INVALID_INDEX", new TranslatableString(
			"Invalid index ", "jimpl.xmessage.Multipart", 72.0, "", true)},

      	{"CONNECTION_MANAGER_TIMEOUT", new TranslatableString(
			"Reconnect timeout exceeded.", "", 72.0, "", true)},

      	{"SF_NOT_ALLOWED", new TranslatableString(
			"{0} not allowed when persistence is enabled ", "", 72.0, "", true)},

      	{"BROKER_SIDE_SELECTOR_VERSION_MISMATCH", new TranslatableString(
			"JMS Server side selector is not supported in the current Client version", "", 95.0, "", true)},
      	{"NO_CHANNEL_INFO", new TranslatableString(
			"There is no channel information for this message", "", 95.0, "", true)},
      	{"MESSAGE_ALREADY_HAS_CHANNEL", new TranslatableString(
			"The target message already has a channel", "", 95.0, "", true)},
      	{"INVALID_SELECTOR", new TranslatableString(
			"Invalid Selector String", "", 95.0, "", true)},

      	{"CLIENT_BROKER_VERSION_MISMATCH", new TranslatableString(
			"{0}Broker is V{1}, Client is V{2}", "EBrokerVersionMismatchNoSSL", 0.0, "", true)},
        {"CHANNEL_PUSUB_UNSUPPORTED", new TranslatableString(
 			"You can not send a message with a channel via a TopicPublisher", "", 100.0, "", true)},
		{"MESSAGE_UNACKED", new TranslatableString(
			"The message has not been committed or acknowledged.", "", 100.0, "", true)},
		{"INVALID_INTERVAL", new TranslatableString(
			"Monitor interval must be 0 or greater, or Constants.MONITOR_INTERVAL_USE_BROKER_SETTING (" + Constants.MONITOR_INTERVAL_USE_BROKER_SETTING + ").", "", 100.0, "", true)},
		{"UNSUPPORTED_MGRAM", new TranslatableString(
			"Mgram version {0} is not supported", "MgramDeserializer", 40.0, "", true)},
		{"SELECTOR_TOO_LONG", new TranslatableString(
			"Selector string is too long. The maximum length is {0} characters.", "jimpl.DestUtil", 72.0, "", true)},
		{"UNSUPPORTED_AAF", new TranslatableString(
			"Persistent to Non Persistent AAF and vice versa are not supported on a FT enabled connection.", "jimpl.Message", 72.0, "", true)},
		{"UNSUPPORTED_NPTF_AAF", new TranslatableString(
			"Non Persistent Replicated to Persistent or Non Persistent AAF and vice versa are not supported on a FT enabled connection.", "jimpl.Message", 72.0, "", true)},
		{"STRING_PROPERTY_TOO_LARGE", new TranslatableString(
			"UTF representation of the specified String value is longer than 65535 bytes.", "jimpl.Message", 72.0, "", true)},
		{"MULTI_TOPIC_NOT_ALLOWED", new TranslatableString(
			"MultiTopic destination not allowed.", "jimpl.Message", 72.0, "", true)},
		{"URL_INVALID_SYNTAX", new TranslatableString(
			"URL is not well formatted", "jimpl.DestUtil", 72.0, "", true)},
		{"URL_INVALID_CHAR", new TranslatableString(
			"URL containing invalid character", "jimpl.DestUtil", 72.0, "", true)},
		{"UNDEL_DEST_ROUTING_QUEUE", new TranslatableString(
			"destinationUndelivered property cannot specify the routing queue", "jimpl.Message", 72.0, "", true)},
		{"UNDEL_DEST_DELAYED_DELIVERY_QUEUE", new TranslatableString(
			"destinationUndelivered property cannot specify delayed delivery queue", "jimpl.Message", 72.0, "", true)},
		{"UNDEL_DEST_DEAD_MESSAGE_QUEUE", new TranslatableString(
			"destinationUndelivered property cannot specify dead message queue at another node", "jimpl.Message", 72.0, "", true)},
		{"UNDEL_DEST_SAME_AS_MESSAGE_DEST", new TranslatableString(
			"destinationUndelivered property cannot be the same as message destination", "jimpl.Message", 72.0, "", true)},
		{"DESTINATION_PROPERTY_NOT_ALLOWED", new TranslatableString(
			"Destination type property not allowed", "jimpl.Message", 50.0, "", true)},
		{"AMBIGUOUS_URL_DESTINATION", new TranslatableString(
			"Ambiguous HTTP URL destination.  Both X-HTTP-DestinationURL property and HTTP JMS destination exist.", "jimpl.MessageProducer", 50.0, "", true)},
      	{"CHECKSUM_VALIDATION_FAILED", new TranslatableString(
			"Checksum validation failed.", "EChecksumValidationFailed", 72.0, "", true)},
	{"REJECTION_LISTENER_EXCEPTION", new TranslatableString(
			"Exception thrown from application RejectionListener.", "RejectionThread", 72.0, "", true)},
	{"MESSAGE_CREATION_ERROR", new TranslatableString(
			"Error constructing JMS Message.", "Session", 72.0, "", true)},
	{"INVALID_COMPRESSION_FACTORY", new TranslatableString(
			"Compression factory {0} not available.", "zclient.Connection", 72.0, "", true)},
	{"DELIVERY_TIMEOUT_ON_CLOSE", new TranslatableString(
			"Delivery timed out on close", "Session", 72.0, "", true)},
	{"AUTH_SPI_EXCEPTION", new TranslatableString(
			"Authentication SPI has thrown an exception from class: ", "Session", 72.0, "", true)},
	{"CAA_BROKER_VERSION_MISMATCH", new TranslatableString(
		"CAA Broker Version mismatch; Peer Broker is V{0}, This broker is V{1}", "ft.ConnectionManager", 72.0, "", true)},
	{"CAA_REPL_DIRECTION_ERROR", new TranslatableString(
		"Invalid replication direction; Peer Broker is {0}, This broker is {1}", "ft.ConnectionManager", 72.0, "", true)},
	{"SEND_TIMEOUT", new TranslatableString(
		"JMS send timed out", "Session", 28.0, "", true)},
	{"NEGATIVE_DELAY", new TranslatableString(
		"Delivery delay must be greater or equal to zero", "jimpl.MessageProducer", 72.0, "", true)},
	{"INVALID_DELAY", new TranslatableString(
		"Delivery delay must be lower or equal to expiration", "jimpl.MessageProducer", 72.0, "", true)},
    };
}
