/*
 * Supplies a fixed table of screen text for the JMS test client and its explorer views, as
 * key/value pairs handed to the ProgressResources base class through getContents. Each pair maps a
 * lookup key, usually the English text itself, to a TranslatableString holding the text to show.
 * The table is one static array built when the class is initialized and shared by every instance,
 * so getContents needs no setup call first. Keys that name a parameter in angle brackets map to
 * text with a numbered {0} placeholder in its place.
 */
package com.bradetec.mq.gui.testclient;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * This object provides the translated strings for the Sonic Explorer
 */

public class prBundle extends ProgressResources {
    /**
     * Set to 1.0 for each instance; the entries in the static table below do not depend on it or
     * on any other instance state.
     */
    private double versionNumber = 1.0;

    private Locale theLocale;

    /**
     * Returns the shared static array itself rather than a copy, so any change a caller makes to
     * its rows would be seen by every instance and every later lookup.
     */
    public Object[][] getContents() {
        // The forward reference to contents is valid because static final fields are set during
        // class initialization, which finishes before any instance can call this method, so the
        // full table is returned.
        return contents;
    }

    /**
     * Each row is {key, TranslatableString}, where the first constructor argument is the displayed
     * text; all but three rows also pass "", 0.0, "", true. "Max" passes "maximum" as its second
     * argument, and MetricsNode and EventsNode pass 11.0 and 10.0 with false. Keys match only
     * their exact string, so " Create " and "Create" are separate entries. Some keys differ from
     * their text: "Are you sure you want to delete the queue <QueueName> ?" maps to a quoted {0},
     * so with orders as the argument the dialog reads the queue "orders". Repeated keys such as
     * "MESSAGE:" and "XML_MESSAGE:" carry identical text, so either row gives the same result.
     */
    static final Object[][] contents = {{"JMS Test Client", new TranslatableString("JMS Test Client", "", 0.0, "", true)}, {"File", new TranslatableString("File", "", 0.0, "", true)}, {"unknown directory", new TranslatableString("Directory does not exist: {0}", "", 0.0, "", true)}, {"incorrect props", new TranslatableString("Incorect JNDI property values specification", "", 0.0, "", true)},
            {"About JMS Test Client", new TranslatableString("About JMS Test Client", "", 0.0, "", true)}, {"\u00a9 2002 Sonic Software Corporation.", new TranslatableString("\u00a9 2002 Northwind Labs.", "", 0.0, "", true)}, {"All rights reserved.", new TranslatableString("All rights reserved.", "", 0.0, "", true)}, {"Message Type: ", new TranslatableString("Message Type: ", "", 0.0, "", true)}, {"MESSAGE:", new TranslatableString("MESSAGE:", "", 0.0, "", true)}, {"TEXT_MESSAGE:", new TranslatableString("TEXT_MESSAGE:", "", 0.0, "", true)}, {"BYTES_MESSAGE:", new TranslatableString("BYTES_MESSAGE:", "", 0.0, "", true)}, {"XML_MESSAGE:", new TranslatableString("XML_MESSAGE:", "", 0.0, "", true)}, {"OBJECT_MESSAGE:", new TranslatableString("OBJECT_MESSAGE:", "", 0.0, "", true)}, {"STREAM_MESSAGE:", new TranslatableString("STREAM_MESSAGE:", "", 0.0, "", true)}, {"MAP_MESSAGE:", new TranslatableString("MAP_MESSAGE:", "", 0.0, "", true)}, {"MULTIPART_MESSAGE:", new TranslatableString("MULTIPART_MESSAGE:", "", 0.0, "", true)}, {"Topic", new TranslatableString("Topic", "", 0.0, "", true)}, {"Queue", new TranslatableString("Queue", "", 0.0, "", true)}, {"Queue Expression", new TranslatableString("Queue Expression", "", 0.0, "", true)}, {"Manage JMS test sessions", new TranslatableString("Manage JMS test sessions", "", 0.0, "", true)}, {"Manage message broker configuration and JMS test sessions", new TranslatableString("Manage message broker configuration and JMS test sessions", "", 0.0, "", true)},
            {"Connection to broker \"{0}\" dropped.", new TranslatableString("Connection to broker \"{0}\" dropped.", "", 0.0, "", true)}, {"Acknowledgment Mode", new TranslatableString("Acknowledgment Mode", "", 0.0, "", true)}, {"Create New Session", new TranslatableString("Create New Session", "", 0.0, "", true)}, {"Refresh", new TranslatableString("Refresh", "", 0.0, "", true)},
            {"Sessions", new TranslatableString("Sessions", "", 0.0, "", true)}, {"JMS Test Session Maintenance", new TranslatableString("JMS Test Session Maintenance", "", 0.0, "", true)}, {"Connections", new TranslatableString("Connections", "", 0.0, "", true)}, {"Client Connections Display", new TranslatableString("Client Connections Display", "", 0.0, "", true)}, {"Name: ", new TranslatableString("Name: ", "", 0.0, "", true)}, {"Type: ", new TranslatableString("Type: ", "", 0.0, "", true)}, {" Create ", new TranslatableString(" Create ", "", 0.0, "", true)}, {" Clear ", new TranslatableString(" Clear ", "", 0.0, "", true)}, {"Transacted", new TranslatableString("Transacted", "", 0.0, "", true)}, {"Auto Acknowledged", new TranslatableString("Auto Acknowledged", "", 0.0, "", true)}, {"Client Acknowledged", new TranslatableString("Client Acknowledged", "", 0.0, "", true)}, {"Duplicates OK Acknowledge", new TranslatableString("Duplicates OK Acknowledge", "", 0.0, "", true)}, {"Established Sessions", new TranslatableString("Established Sessions", "", 0.0, "", true)}, {"User", new TranslatableString("User", "", 0.0, "", true)}, {"Close", new TranslatableString("Close", "", 0.0, "", true)}, {"Commit", new TranslatableString("Commit", "", 0.0, "", true)}, {"Rollback", new TranslatableString("Rollback", "", 0.0, "", true)}, {"Recover", new TranslatableString("Recover", "", 0.0, "", true)}, {"Manage message broker connections", new TranslatableString("Manage message broker connections", "", 0.0, "", true)}, {"Message Brokers", new TranslatableString("Message Brokers", "", 0.0, "", true)}, {"Broker Host: ", new TranslatableString("Broker Host: ", "", 0.0, "", true)}, {"Connect ID: ", new TranslatableString("Connect ID: ", "", 0.0, "", true)}, {"User: ", new TranslatableString("User: ", "", 0.0, "", true)}, {"Routing Node: ", new TranslatableString("Routing Node: ", "", 0.0, "", true)}, {"Password: ", new TranslatableString("Password: ", "", 0.0, "", true)}, {"New Connections", new TranslatableString("New Connections", "", 0.0, "", true)}, {"Stop Delivery", new TranslatableString("Stop Delivery", "", 0.0, "", true)}, {"Start Delivery", new TranslatableString("Start Delivery", "", 0.0, "", true)}, {"Please enter a broker host.", new TranslatableString("Please enter a broker host.", "", 0.0, "", true)}, {"Please enter a session name.", new TranslatableString("Please enter a session name.", "", 0.0, "", true)}, {"Please enter a topic name.", new TranslatableString("Please enter a topic name.", "", 0.0, "", true)}, {"Please enter a queue name.", new TranslatableString("Please enter a queue name.", "", 0.0, "", true)}, {"Please enter a Connect ID.", new TranslatableString("Please enter a Connect ID.", "", 0.0, "", true)}, {
            "You are not connected to the selected broker.",
                    new TranslatableString("You are not connected to the selected broker.", "", 0.0, "", true)},
            {"Select a broker you are connected to.",
                    new TranslatableString("Select a broker you are connected to.", "", 0.0, "", true)},
            {"Yes", new TranslatableString("Yes", "", 0.0, "", true)},
            {"No", new TranslatableString("No", "", 0.0, "", true)},
            {"Shutdown the selected broker ?",
                    new TranslatableString("Shutdown the selected broker ?", "", 0.0, "", true)},
            {"Perform broker shutdown",
                    new TranslatableString("Perform broker shutdown", "", 0.0, "", true)},
            {"You must be connected to the broker\nin order to shut it down.",
                    new TranslatableString("You must be connected to the broker\nin order to shut it down.",
                    "", 0.0, "", true)},
            {"Unable to update message delivery status.",
                    new TranslatableString("Unable to update message delivery status.", "", 0.0, "", true)},
            {"Remove the selected broker from the Prior Connections table ?",
                    new TranslatableString("Remove the selected broker from the Prior Connections table ?",
                    "", 0.0, "", true)},
            {"Remove from table",
                    new TranslatableString("Remove from table", "", 0.0, "", true)},
            {"The broker must be disconnected before\nit can be removed from the table.",
                    new TranslatableString("The broker must be disconnected before\nit can be removed from the table.",
                            "", 0.0, "", true)},
                            
            {"Connect", new TranslatableString("Connect", "", 0.0, "", true)},
            {"Clear", new TranslatableString("Clear", "", 0.0, "", true)}, {"Connected", new TranslatableString("Connected", "", 0.0, "", true)}, {"Broker Host", new TranslatableString("Broker Host", "", 0.0, "", true)}, {"Connect ID", new TranslatableString("Connect ID", "", 0.0, "", true)}, {"Disconnect", new TranslatableString("Disconnect", "", 0.0, "", true)}, {"Shutdown", new TranslatableString("Shutdown", "", 0.0, "", true)}, {"Remove", new TranslatableString("Remove", "", 0.0, "", true)}, {"Manage inter-message broker cluster configurations", new TranslatableString("Manage inter-message broker cluster configurations", "", 0.0, "", true)}, {"Clusters", new TranslatableString("Clusters", "", 0.0, "", true)}, {"Delete", new TranslatableString("Delete", "", 0.0, "", true)}, {"broker is currently connected to the configuration server.", new TranslatableString("Failed to delete {0}:\nbroker is currently connected to the configuration server.", "", 0.0, "", true)}, {"New", new TranslatableString("New", "", 0.0, "", true)}, {"Name", new TranslatableString("Name", "", 0.0, "", true)}, {"Host", new TranslatableString("Host", "", 0.0, "", true)}, {"Header", new TranslatableString("Header", "", 0.0, "", true)}, {"Properties", new TranslatableString("Properties", "", 0.0, "", true)}, {
                    "Body",
                    new TranslatableString("Body", "", 0.0, "", true)}, {"Subscribed Messages", new TranslatableString("Subscribed Messages", "", 0.0, "", true)}, {
                    "Received Messages",
                    new TranslatableString("Received Messages", "", 0.0, "", true)},
            {"Acknowledge", new TranslatableString("Acknowledge", "", 0.0, "", true)}, {"Topic: ", new TranslatableString("Topic: ", "", 0.0, "", true)}, {"Queue: ", new TranslatableString("Queue: ", "", 0.0, "", true)}, {"Message Selector: ", new TranslatableString("Message Selector: ", "", 0.0, "", true)}, {"Receiver", new TranslatableString("Receiver", "", 0.0, "", true)}, {"Subscriber", new TranslatableString("Subscriber", "", 0.0, "", true)}, {"Create New <consumerName>", new TranslatableString("Create New {0}", "", 0.0, "", true)}, {" receivers.", new TranslatableString(" receivers.", "", 0.0, "", true)}, {" subscriptions.", new TranslatableString(" subscriptions.", "", 0.0, "", true)}, {"Stop delivery for connection prior to creating new <consumerType>", new TranslatableString("Stop delivery for connection prior to creating new {0}", "", 0.0, "", true)}, {"Create", new TranslatableString("Create", "", 0.0, "", true)}, {"Durable", new TranslatableString("Durable", "", 0.0, "", true)}, {"No Local Delivery", new TranslatableString("No Local Delivery", "", 0.0, "", true)}, {"Established Subscribers", new TranslatableString("Established Subscribers", "", 0.0, "", true)}, {"Established Receivers", new TranslatableString("Established Receivers", "", 0.0, "", true)}, {"Unsubscribe and Close", new TranslatableString("Unsubscribe and Close", "", 0.0, "", true)}, {"Administration Events", new TranslatableString("Administration Events", "", 0.0, "", true)}, {"Display", new TranslatableString("Display", "", 0.0, "", true)}, {"Event List", new TranslatableString("Event List", "", 0.0, "", true)}, {"Display event information", new TranslatableString("Display event information", "", 0.0, "", true)},
            {"Events", new TranslatableString("Events", "", 0.0, "", true)}, {"SonicMQ Explorer", new TranslatableString("SonicMQ Explorer", "", 0.0, "", true)}, {"(no information)", new TranslatableString("(no information)", "", 0.0, "", true)}, {"Explorer", new TranslatableString("Explorer", "", 0.0, "", true)}, {"Exit", new TranslatableString("Exit", "", 0.0, "", true)}, {"Help", new TranslatableString("Help", "", 0.0, "", true)}, {"About...", new TranslatableString("About...", "", 0.0, "", true)}, {"Alert", new TranslatableString("Alert", "", 0.0, "", true)}, {"Groups", new TranslatableString("Groups", "", 0.0, "", true)}, {"Group Members", new TranslatableString("Group Members", "", 0.0, "", true)}, {"Manage Groups and Group members", new TranslatableString("Manage Groups and Group members", "", 0.0, "", true)}, {"Add >>>", new TranslatableString("Add >>>", "", 0.0, "", true)}, {"<<< Remove", new TranslatableString("<<< Remove", "", 0.0, "", true)}, {"OK", new TranslatableString("OK", "", 0.0, "", true)}, {"Cancel", new TranslatableString("Cancel", "", 0.0, "", true)}, {"MESSAGE:", new TranslatableString("MESSAGE:", "", 0.0, "", true)}, {"NON_PERSISTENT_REPLICATED", new TranslatableString("NON_PERSISTENT_REPLICATED", "", 0.0, "", true)}, {"NON_PERSISTENT", new TranslatableString("NON_PERSISTENT", "", 0.0, "", true)}, {"PERSISTENT", new TranslatableString("PERSISTENT", "", 0.0, "", true)}, {"DISCARDABLE", new TranslatableString("DISCARDABLE", "", 0.0, "", true)}, {"Property Name: ", new TranslatableString("Property Name: ", "", 0.0, "", true)}, {"Property Value: ", new TranslatableString("Property Value: ", "", 0.0, "", true)}, {"Property Type: ", new TranslatableString("Property Type: ", "", 0.0, "", true)}, {"Set", new TranslatableString("Set", "", 0.0, "", true)}, {"Value", new TranslatableString("Value", "", 0.0, "", true)}, {"JMSDestination", new TranslatableString("JMSDestination", "", 0.0, "", true)}, {"JMSDeliveryMode", new TranslatableString("JMSDeliveryMode", "", 0.0, "", true)}, {"JMSMessageID", new TranslatableString("JMSMessageID", "", 0.0, "", true)}, {"JMSTimestamp", new TranslatableString("JMSTimestamp", "", 0.0, "", true)}, {"JMSCorrelationID", new TranslatableString("JMSCorrelationID", "", 0.0, "", true)}, {"JMSReplyTo", new TranslatableString("JMSReplyTo", "", 0.0, "", true)}, {"JMSRedelivered", new TranslatableString("JMSRedelivered", "", 0.0, "", true)}, {"JMSType", new TranslatableString("JMSType", "", 0.0, "", true)},
            {"JMSExpiration", new TranslatableString("JMSExpiration", "", 0.0, "", true)}, {"JMSPriority", new TranslatableString("JMSPriority", "", 0.0, "", true)}, {"Type", new TranslatableString("Type", "", 0.0, "", true)}, {"Reset", new TranslatableString("Reset", "", 0.0, "", true)}, {"Delivery Mode: ", new TranslatableString("Delivery Mode: ", "", 0.0, "", true)}, {"Priority: ", new TranslatableString("Priority: ", "", 0.0, "", true)}, {"Time To Live (ms): ", new TranslatableString("Time To Live (ms): ", "", 0.0, "", true)}, {"Send", new TranslatableString("Send", "", 0.0, "", true)}, {"Sender", new TranslatableString("Sender", "", 0.0, "", true)}, {"Publisher", new TranslatableString("Publisher", "", 0.0, "", true)}, {"Create New <producerName>", new TranslatableString("Create New {0}", "", 0.0, "", true)}, {"Established Publishers", new TranslatableString("Established Publishers", "", 0.0, "", true)}, {"Established Senders", new TranslatableString("Established Senders", "", 0.0, "", true)}, {"Publish test messages", new TranslatableString("Publish test messages", "", 0.0, "", true)}, {"Manage test publishers", new TranslatableString("Manage test publishers", "", 0.0, "", true)}, {"Publishers", new TranslatableString("Publishers", "", 0.0, "", true)}, {"Manage Queues, Queue QOP, Group/User ACLs and Queue Messages", new TranslatableString("Manage Queues, Queue QOP, Group/User ACLs and Queue Messages", "", 0.0, "", true)},
            {"Manage Queues and Queue Messages", new TranslatableString("Manage Queues and Queue Messages", "", 0.0, "", true)},
            {"Queues", new TranslatableString("Queues", "", 0.0, "", true)}, {"None", new TranslatableString("None", "", 0.0, "", true)}, {"Integrity", new TranslatableString("Integrity", "", 0.0, "", true)}, {"Privacy", new TranslatableString("Privacy", "", 0.0, "", true)}, {"Access...", new TranslatableString("Access...", "", 0.0, "", true)}, {"Messages", new TranslatableString("Messages", "", 0.0, "", true)}, {"Queue Maintenance", new TranslatableString("Queue Maintenance", "", 0.0, "", true)}, {"Messages Maintenance", new TranslatableString("Messages Maintenance", "", 0.0, "", true)}, {"Wildcard Security", new TranslatableString("Wildcard Security", "", 0.0, "", true)}, {"Queue Security Maintenance", new TranslatableString("Queue Security Maintenance", "", 0.0, "", true)}, {"exclusive", new TranslatableString("exclusive", "", 0.0, "", true)}, {"Are you sure you want to delete the queue <QueueName> ?", new TranslatableString("Are you sure you want to delete the queue \"{0}\" ?", "", 0.0, "", true)}, {"Are you sure you want to delete the QoP for <QueueName> ?", new TranslatableString("Are you sure you want to delete the QoP for \"{0}\" ?", "", 0.0, "", true)}, {"Delete Queue", new TranslatableString("Delete Queue", "", 0.0, "", true)}, {"Delete QoP", new TranslatableString("Delete QoP", "", 0.0, "", true)}, {"Select a Queue to delete.", new TranslatableString("Select a Queue to delete.", "", 0.0, "", true)}, {"Maintain Queue ACL", new TranslatableString("Maintain Queue ACL", "", 0.0, "", true)}, {"Select a Queue.", new TranslatableString("Select a Queue.", "", 0.0, "", true)}, {"Unassigned", new TranslatableString("Unassigned", "", 0.0, "", true)}, {"Assigned", new TranslatableString("Assigned", "", 0.0, "", true)}, {"Users", new TranslatableString("Users", "", 0.0, "", true)}, {"Routing Users", new TranslatableString("Routing Users", "", 0.0, "", true)}, {"Are you sure you want to clear the selected queue(s) ?", new TranslatableString("Are you sure you want to clear the selected queue(s) ?", "", 0.0, "", true)}, {"Clear Messages", new TranslatableString("Clear Messages", "", 0.0, "", true)}, {"Select queue(s) to clear.", new TranslatableString("Select queue(s) to clear.", "", 0.0, "", true)}, {"Exclusive", new TranslatableString("Exclusive", "", 0.0, "", true)}, {"Retrieve", new TranslatableString("Retrieve", "", 0.0, "", true)}, {
                    "Save",
                    new TranslatableString("Save", "", 0.0, "", true)},
            {
                    "Max",
                    new TranslatableString("Max", "maximum", 0.0, "", true)}, {
                    "Global",
                    new TranslatableString("Global", "", 0.0, "", true)},
            {
                    "QOP",
                    new TranslatableString("QOP", "", 0.0, "", true)}, {
                    "Group/User Access",
                    new TranslatableString("Group/User Access", "", 0.0, "", true)}, {
                    "Queue already exists.",
                    new TranslatableString("Queue already exists.", "", 0.0, "", true)},
            {
                    "Queue name cannot be blank.",
                    new TranslatableString("Queue name cannot be blank.", "", 0.0, "", true)},
            {
                    "Receive",
                    new TranslatableString("Receive", "", 0.0, "", true)},
            {
                    "Grant",
                    new TranslatableString("Grant", "", 0.0, "", true)},
            {
                    "Deny",
                    new TranslatableString("Deny", "", 0.0, "", true)},
            {"View received messages",
                    new TranslatableString("View received messages", "", 0.0, "", true)},
                    
            {"Manage test receivers", new TranslatableString(
                    "Manage test receivers", "", 0.0, "", true)},
                    
            {"Receivers", new TranslatableString("Receivers", "", 0.0, "", true)},
            
            {"Select a tree node or menu item",
                    new TranslatableString("Select a tree node or menu item",
                            "", 0.0, "", true)},
            
            {"Root", new TranslatableString("Root", "", 0.0, "", true)},
            
            // for Sender
            {"Send test messages",
                    new TranslatableString("Send test messages", "", 0.0, "", true)},
            {"Manage test senders",
                    new TranslatableString("Manage test senders", "", 0.0, "", true)},
            {"Senders",
                    new TranslatableString("Senders", "", 0.0, "", true)},
            {"Manage test publishers/subscribers", new TranslatableString(
                    "Manage test publishers/subscribers", "", 0.0, "", true)},
            {"Manage test senders/receivers", new TranslatableString(
                    "Manage test senders/receivers", "", 0.0, "", true)},
            {"Session:",
                    new TranslatableString("Session:", "", 0.0, "", true)},
            {"transacted",
                    new TranslatableString("transacted", "", 0.0, "", true)},
            {"non-transacted",
                    new TranslatableString("non-transacted", "", 0.0, "", true)},
            {"AUTO_ACKNOWLEDGE",
                    new TranslatableString("AUTO_ACKNOWLEDGE", "", 0.0, "", true)},
            {"CLIENT_ACKNOWLEDGE",
                    new TranslatableString("CLIENT_ACKNOWLEDGE", "", 0.0, "",
                    true)},
            {"DUPS_OK_ACKNOWLEDGE",
                    new TranslatableString("DUPS_OK_ACKNOWLEDGE", "", 0.0, "",
                    true)},
                    
            {"Store",
                    new TranslatableString("Store", "", 0.0, "", true)},
            {"Manage JMS Administered Objects stored at this location",
                    new TranslatableString(
                            "Manage JMS Administered Objects stored at this location",
                                    "", 0.0, "", true)},
            {"Lookup Name",
                    new TranslatableString("Lookup Name", "", 0.0, "", true)},
            {"Protocol",
                    new TranslatableString("Protocol", "", 0.0, "", true)},
            {"Lookup Name: ",
                    new TranslatableString("Lookup Name: ", "", 0.0, "", true)},
            {"Factory Type: ",
                    new TranslatableString("Factory Type: ", "", 0.0, "", true)},
            {"Host: ",
                    new TranslatableString("Host: ", "", 0.0, "", true)},
            {"Protocol: ",
                    new TranslatableString("Protocol: ", "", 0.0, "", true)},
            {"Default User: ",
                    new TranslatableString("Default User: ", "", 0.0, "", true)},
            {"Default Password: ",
                    new TranslatableString("Default Password: ", "", 0.0, "",
                    true)},
            {"Confirm Password: ",
                    new TranslatableString("Confirm Password: ", "", 0.0, "",
                    true)},
            {"Connection Factory Maintenance", new TranslatableString(
                    "Connection Factory Maintenance", "", 0.0, "", true)},
            {"Destinations", new TranslatableString("Destinations", "", 0.0,
                    "", true)},
                    
            {"Destination Maintenance", new TranslatableString(
                    "Destination Maintenance", "", 0.0, "", true)},
            {"Connection Factories", new TranslatableString(
                    "Connection Factories", "", 0.0, "", true)},
                    
            {"Connection Factory Maintenance", new TranslatableString(
                    "Connection Factory Maintenance", "", 0.0, "", true)},
            {
                    "Destination <lookupName> is already on the list",
                    new TranslatableString(
                            "Destination \"{0}\" is already on the list", "", 0.0,
                            "", true)},
            {"Destination name cannot be blank.", new TranslatableString(
                    "Destination name cannot be blank.", "", 0.0, "", true)},
            {"Lookup name cannot be blank.", new TranslatableString(
                    "Lookup name cannot be blank.", "", 0.0, "", true)},
            {"Are you sure you want to delete destination <destToDelete> ?",
                    new TranslatableString(
                            "Are you sure you want to delete destination \"{0}\" ?",
                                    "", 0.0, "", true)},
            {
                    "Are you sure you want to delete the factory <selectedFactory> ?",
                    new TranslatableString(
                            "Are you sure you want to delete the factory \"{0}\" ?", "",
                            0.0, "", true)},
            {"Delete Destination", new TranslatableString("Delete Destination",
                    "", 0.0, "", true)},
            {"Select a destination to delete.", new TranslatableString(
                    "Select a destination to delete.", "", 0.0, "", true)},
            {"Delete Connection Factory", new TranslatableString(
                    "Delete Connection Factory", "", 0.0, "", true)},
            {"Select a connection factory to delete.",
                    new TranslatableString(
                            "Select a connection factory to delete.", "", 0.0, "",
                            true)},
                            
            {"Factory name cannot be blank.", new TranslatableString(
                    "Factory name cannot be blank.", "", 0.0, "", true)},
            {"Factory <newFactory> is already on the list",
                    new TranslatableString(
                            "Factory \"{0}\" is already on the list", "", 0.0, "", true)},
            {
                    "Password and password confirmation do not match, please try again.",
                    new TranslatableString(
                            "Password and password confirmation do not match, please try again.",
                                    "", 0.0, "", true)},
            {"URL(s) is a required field.", new TranslatableString(
                    "URL(s) is a required field.", "", 0.0, "", true)},
            {"Select a connection factory to update.",
                    new TranslatableString(
                            "Select a connection factory to update.", "", 0.0, "", true)},
            {"Update", new TranslatableString("Update", "", 0.0, "", true)},
            {"Manage JMS Administered Object store locations", new TranslatableString(
                    "Manage JMS Administered Object store locations", "", 0.0, "", true)},
            {"JMS Administered Object Stores", new TranslatableString(
                    "JMS Administered Object Stores", "", 0.0, "", true)},
            {"Create New Connection", new TranslatableString(
                    "Create New Connection", "", 0.0, "", true)},
            {"Please specify an initial context", new TranslatableString(
                    "Please specify an initial context", "", 0.0, "", true)},
            {"File System", new TranslatableString("File System", "", 0.0, "",
                    true)},
            {"JNDI Naming Service", new TranslatableString(
                    "JNDI Naming Service", "", 0.0, "", true)},
            {"Directory: ", new TranslatableString("Directory: ", "", 0.0, "",
                    true)},
            {"Properties: ", new TranslatableString("Properties: ", "", 0.0,
                    "", true)},
            {"Established Stores", new TranslatableString(
                    "Established Stores", "", 0.0, "", true)},
            {"View consumed messages", new TranslatableString(
                    "View consumed messages", "", 0.0, "", true)},
            {"durable", new TranslatableString("durable", "", 0.0, "", true)},
            {"non-durable", new TranslatableString("non-durable", "", 0.0, "",
                    true)},
            {"no local delivery", new TranslatableString(
                    "no local delivery", "", 0.0, "", true)},
            {"local delivery", new TranslatableString("local delivery", "",
                    0.0, "", true)},
            {"Manage test subscribers", new TranslatableString(
                    "Manage test subscribers", "", 0.0, "", true)},
            {"Subscribers", new TranslatableString("Subscribers", "", 0.0, "",
                    true)},
            {"Manage Topic QOP, Group/User ACLs and Durable Subscriptions",
                    new TranslatableString(
                            "Manage Topic QOP, Group/User ACLs and Durable Subscriptions",
                            "", 0.0, "", true)},
            {"Manage Durable Subscriptions", new TranslatableString(
                    "Manage Durable Subscriptions", "", 0.0, "", true)},
            {"Topics", new TranslatableString("Topics", "", 0.0, "", true)},
            {"Topic Security", new TranslatableString("Topic Security", "", 0.0,
                    "", true)},
            {"Include System Topics", new TranslatableString(
                    "Include System Topics", "", 0.0, "", true)},
            {"Include System Queues", new TranslatableString(
                    "Include System Queues", "", 0.0, "", true)},
            {"Client ID", new TranslatableString("Client ID", "", 0.0, "",
                    true)},
            {"Subscriber Name", new TranslatableString("Subscriber Name", "",
                    0.0, "", true)},
            {"Topic Maintenance", new TranslatableString(
                    "Topic Maintenance", "", 0.0, "", true)},
            {"Durable Subscriptions", new TranslatableString(
                    "Durable Subscriptions", "", 0.0, "", true)},
            {"Durable Subscription Maintenance", new TranslatableString(
                    "Durable Subscription Maintenance", "", 0.0, "", true)},
            {
                    "Are you sure you want to delete topic <topicToDelete> ?",
                    new TranslatableString(
                            "Are you sure you want to delete topic \"{0}\" ?", "", 0.0,
                            "", true)},
            {"Delete Topic", new TranslatableString("Delete Topic", "", 0.0,
                    "", true)},
            {"Select a Topic to delete.", new TranslatableString(
                    "Select a Topic to delete.", "", 0.0, "", true)},
            {"Maintain Topic ACL", new TranslatableString(
                    "Maintain Topic ACL", "", 0.0, "", true)},
            {"Are you sure you want to delete the selected durable subscriptions ?",
                    new TranslatableString(
                            "Are you sure you want to delete the selected durable subscriptions ?",
                            "", 0.0, "", true)},
            {"Delete Durable Subscriptions", new TranslatableString(
                    "Delete Durable Subscriptions", "", 0.0, "", true)},
            {"Topic <topicName> already exists.", new TranslatableString(
                    "Topic \"{0}\" already exists.", "", 0.0, "", true)},
            {"Topic name cannot be blank.", new TranslatableString(
                    "Topic name cannot be blank.", "", 0.0, "", true)},
            {"Publish", new TranslatableString("Publish", "", 0.0, "", true)},
            {"Subscribe", new TranslatableString("Subscribe", "", 0.0, "", true)},
            {"HelloWorld", new TranslatableString("HelloWorld", "", 0.0, "", true)},
            {"Mr Client says, 'Hello XML World!'", new TranslatableString("Mr Client says, 'Hello XML World!'", "", 0.0, "", true)},
            {"Wow!", new TranslatableString("Wow!", "", 0.0, "", true)},
            {"How are you?", new TranslatableString("How are you?", "", 0.0, "", true)},
            {"this is a comment", new TranslatableString("this is a comment", "", 0.0, "", true)},
            {"I am ", new TranslatableString("I am ", "", 0.0, "", true)},
            {"fine", new TranslatableString("fine", "", 0.0, "", true)},
            {"Hope you are too!", new TranslatableString("Hope you are too!", "", 0.0, "", true)},
            {"XML_MESSAGE:", new TranslatableString("XML_MESSAGE:", "", 0.0, "", true)},
            {"Queue name cannot include wildcard characters.", new TranslatableString("Queue name cannot include wildcard characters.", "", 0.0, "", true)},
            {"Queue name must include wildcard characters.", new TranslatableString("Queue name must include wildcard characters.", "", 0.0, "", true)},
            {"Queue name must include wildcard characters.", new TranslatableString("Queue name must include wildcard characters.", "", 0.0, "", true)},
            {"Subscription Name", new TranslatableString("Subscription Name", "", 0.0, "", true)},
            {"Select a durable subscription(s).", new TranslatableString("Select a durable subscription(s).", "", 0.0, "", true)},
            {"Inherit", new TranslatableString("Inherit", "", 0.0, "", true)},
            {"Connection already exists.", new TranslatableString("Connection already exists.", "", 0.0, "", true)},
            {"Working", new TranslatableString("Working", "", 0.0, "", true)},
            {"Destination Name", new TranslatableString("Destination Name", "", 0.0, "", true)},
            {"Retrieve extent cannot be blank", new TranslatableString("Retrieve extent cannot be blank", "", 0.0, "", true)},
            {"Save extent cannot be blank", new TranslatableString("Save extent cannot be blank", "", 0.0, "", true)},
            {"Retrieve extent must be less than or equal to save extent.", new TranslatableString("Retrieve extent must be less than or equal to save extent.", "", 0.0, "", true)},

        {"MetricsNode",
         new TranslatableString("MetricsNode", "", 11.0, "", false)},
         
        {"EventsNode",
         new TranslatableString("EventsNode", "", 10.0, "", false)},         
         
            {"Browsers", new TranslatableString("Browsers", "", 0.0, "", true)},
            {"Manage test browsers", new TranslatableString("Manage test browsers", "", 0.0, "", true)},
            {"Browse messages", new TranslatableString("Browse messages", "", 0.0, "", true)},
            {"Create New Browser", new TranslatableString("Create New Browser", "", 0.0, "", true)},
            {"Buffer Size (msgs):", new TranslatableString("Buffer Size (msgs):", "", 0.0, "", true)},
            {"Established Browsers", new TranslatableString("Established Browsers", "", 0.0, "", true)},
    };
}
