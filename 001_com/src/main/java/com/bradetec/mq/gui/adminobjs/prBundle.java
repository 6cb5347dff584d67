/*
 * Holds the key-to-text table that prAccessor loads by this class's full name and reads through
 * the ProgressResources lookup. Each key is the tag callers pass to prAccessor.getString. A
 * TranslatableString holds the text shown for that key.
 */
package com.bradetec.mq.gui.adminobjs;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * <p>
 *     The prBundle class is a resources class for Explorer to handle
 *     both internationalization and localization</p>
 * 
 */
public class prBundle extends ProgressResources {

	/**
	 * Returns the shared static array itself rather than a copy, so every instance and every
	 * caller sees the same rows.
	 */
	public Object[][] getContents() {
		return contents;
	}
	
	
	double versionNumber = 1.0;
	
	Locale theLocale;

	/**
	 * Each row pairs a lookup key with a TranslatableString whose first argument is the text to
	 * show. Keys must match exactly, including case, punctuation and trailing spaces, so "Host: "
	 * and "Host:" are different tags. A key need not equal its text. For example, the key
	 * "Destination <lookupName> is already on the list" maps to text with a {0} placeholder that
	 * receives the destination name. Likewise "Store lookup warning label" maps to "Store lookup
	 * warning". The "store lookup error" text is built by joining two string literals and spans
	 * several lines through its \n breaks. Only the "sequential" row passes false as the last
	 * constructor argument; every other row passes true. New entries follow the same five-argument
	 * form, with the key as the first element of the row.
	 */
	static final Object[][] contents = {
		{ "unknown directory", 	new TranslatableString("Directory does not exist: {0}", "", 0.0,"",true) },
		{ "incorrect props", 	new TranslatableString("Incorect JNDI property values specification", "", 0.0,"",true) },
		{ "About SonicMQ Explorer", 	new TranslatableString("About SonicMQ Explorer", "", 0.0,"",true) },
		{ "JMS Administered Objects", new TranslatableString("JMS Administered Objects", "", 0.0,"",true)},
		{ "Object Stores", 	new TranslatableString("Object Stores", "", 0.0,"",true) },
		{ "Topic", new TranslatableString("Topic", "", 0.0,"",true)},
		{ "Queue", new TranslatableString("Queue", "", 0.0,"",true)},
		{ "Connection", new TranslatableString("Connection", "", 0.0,"",true)},
		{ "Refresh", new TranslatableString("Refresh", "", 0.0,"",true)},
		{ "User", new TranslatableString("User", "", 0.0,"",true)},
		{ "Broker Host: ", new TranslatableString("Broker Host: ", "", 0.0,"",true)},
		{ "Yes", new TranslatableString("Yes", "", 0.0,"",true)},
		{ "No", new TranslatableString("No", "", 0.0,"",true)},
		{ "Connect", new TranslatableString("Connect", "", 0.0,"",true)},
		{ "Clear", new TranslatableString("Clear", "", 0.0,"",true)},
		{ "Connect ID", new TranslatableString("Connect ID", "", 0.0,"",true)},
		{ "Disconnect", new TranslatableString("Disconnect", "", 0.0,"",true)},
		{ "Delete", new TranslatableString("Delete", "", 0.0,"",true)},
		{"New", new TranslatableString("New", "", 0.0,"",true) },
		{"(no information)", new TranslatableString("(no information)", "", 0.0,"",true) },
		{"Alert", new TranslatableString("Alert", "", 0.0,"",true) },	
		{"Type", new TranslatableString("Type", "", 0.0,"",true) },
		{"Store", new TranslatableString("Store", "", 0.0,"",true) },
		{"Lookup Name", new TranslatableString("Lookup Name", "", 0.0,"",true) },	
		{"Protocol", new TranslatableString("Protocol", "", 0.0,"",true) },
		{"Lookup Name: ", new TranslatableString("Lookup Name: ", "", 0.0,"",true) },
		{"Factory Type: ", new TranslatableString("Factory Type: ", "", 0.0,"",true) },
		{"Host: ", new TranslatableString("Host: ", "", 0.0,"",true) },
		{"Protocol: ", new TranslatableString("Protocol: ", "", 0.0,"",true) },
		{"Default User: ", new TranslatableString("Default User: ", "", 0.0,"",true) },
		{"Default Password: ", new TranslatableString("Default Password: ", "", 0.0,"",true) },
		{ "Confirm Password: ", new TranslatableString("Confirm Password: ", "", 0.0,"",true) },
		{ "Connection Factory Maintenance", new TranslatableString("Connection Factory Maintenance", "", 0.0,"",true) },
		{ "Destinations", new TranslatableString("Destinations", "", 0.0,"",true) },
		{ "Destination Maintenance", new TranslatableString("Destination Maintenance", "", 0.0,"",true) },
		{ "Connection Factories", new TranslatableString("Connection Factories", "", 0.0,"",true) },
		{ "Connection Factory Maintenance", new TranslatableString("Connection Factory Maintenance", "", 0.0,"",true) },
		{ "Destination <lookupName> is already on the list", new TranslatableString("Destination \"{0}\" is already on the list", "", 0.0,"",true) },
		{ "Destination name cannot be blank.", new TranslatableString("Destination name cannot be blank.", "", 0.0,"",true) },
		{ "Lookup name cannot be blank.", new TranslatableString("Lookup name cannot be blank.", "", 0.0,"",true) },
		{ "Are you sure you want to delete destination <destToDelete> ?", new TranslatableString("Are you sure you want to delete destination \"{0}\" ?", "", 0.0,"",true) },
		{ "Are you sure you want to delete the factory <selectedFactory> ?", new TranslatableString("Are you sure you want to delete the factory \"{0}\" ?", "", 0.0,"",true) },
		{ "Delete Destination", new TranslatableString("Delete Destination", "", 0.0,"",true) },
		{ "Select a destination to delete.", new TranslatableString("Select a destination to delete.", "", 0.0,"",true) },
		{ "Delete Connection Factory", new TranslatableString("Delete Connection Factory", "", 0.0,"",true) },
		{ "Select a connection factory to delete.", new TranslatableString("Select a connection factory to delete.", "", 0.0,"",true) },
		{ "Factory name cannot be blank.", new TranslatableString("Factory name cannot be blank.", "", 0.0,"",true) },
		{ "Factory <newFactory> is already on the list", new TranslatableString("Factory \"{0}\" is already on the list", "", 0.0,"",true) },
		{ "Password and password confirmation do not match, please try again.", new TranslatableString("Password and password confirmation do not match, please try again.", "", 0.0,"",true) },
		{ "URL(s) is a required field.", new TranslatableString("URL(s) is a required field.", "", 0.0,"",true) },
		{ "Select a connection factory to update.", new TranslatableString("Select a connection factory to update.", "", 0.0,"",true) },
		{ "Update", new TranslatableString("Update", "", 0.0,"",true) },
		{ "Manage JMS Administered Object store locations", new TranslatableString("Manage JMS Administered Object store locations", "", 0.0,"",true) },
		{ "JMS Administered Object Stores", new TranslatableString("JMS Administered Object Stores", "", 0.0,"",true) },
		{ "Create New Connection", new TranslatableString("Create New Connection", "", 0.0,"",true) },
		{ "Please specify an initial context", new TranslatableString("Please specify an initial context", "", 0.0,"",true) },
		{ "File System", new TranslatableString("File System", "", 0.0,"",true) },
		{ "JNDI Naming Service", new TranslatableString("JNDI Naming Service", "", 0.0,"",true) },
		{ "Directory: ", new TranslatableString("Directory: ", "", 0.0,"",true) },
		{ "Properties: ", new TranslatableString("Properties: ", "", 0.0,"",true) },
		{"Established Stores", new TranslatableString("Established Stores", "", 0.0,"",true) },
		{"Client ID", new TranslatableString("Client ID", "", 0.0,"",true) },
		{"Destination Name", new TranslatableString("Destination Name", "", 0.0,"",true) },
		{"User", new TranslatableString("User", "", 0.0,"",true) },
		{"Refresh", new TranslatableString("Refresh", "", 0.0,"",true) },
		{"sequential", new TranslatableString("sequential", "", 0.0,"",false) },
		{ "This store is already open", new TranslatableString("This store is already open", "", 0.0,"",true) },
		{ "store lookup error", new TranslatableString(
			"The following names caused an error during lookup:      \n\n{0} \n\n" +
			"Try removing this object using the JNDI API unbind() or using JndiCLI sample to unbind it.",
				"", 0.0,"",true)},
		{ "Store lookup warning label", new TranslatableString("Store lookup warning","Explorer dialog title", 0.0,"",true) }
	};

}
