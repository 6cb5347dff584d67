/*
 * Supplies the localized message table for this package. getContents returns a fixed two-column
 * array: the first column is the lookup key that prAccessor.getString receives, and the second is
 * a TranslatableString holding the default text and the name of the class that raises it. Keys
 * with {0} and {1} placeholders are filled by prMessageFormat with the arguments the caller
 * passes.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * prAccessor names this class by its fully qualified string, so the two must be kept in step if
 * the class is renamed or moved.
 */
class prBundle extends ProgressResources {


    double versionNumber = 1.0;
    Locale theLocale;

    /**
     * Kept public and empty so the bundle can be created without arguments. All of its data lives
     * in the static contents table.
     */
    public prBundle()
    {
    }

    /**
     * Returns the shared static array itself, so every instance hands out the same single table.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each key must match the string callers pass character for character. For example,
     * getIntConnectionHeaderProperty looks up "Invalid connection parameter {0} - {1}" and fills
     * {0} with the property name and {1} with the raw value, or null when the value is absent.
     */
    static private final Object[][] contents = {
		{"Invalid connection parameter {0} - {1}",		new TranslatableString("Invalid connection parameter {0} - {1}",		"EvsHTTPNetworkLink",				512d,"",true)},
		{"Illegal State: Connection Closed",			new TranslatableString("Illegal State: Connection Closed",			"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"Error writing HTTP connect request.",			new TranslatableString("Error writing HTTP connect request.",		"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"Error reading HTTP connect response",			new TranslatableString("Error reading HTTP connect response",		"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"Illegal State in Link Connect",				new TranslatableString("Illegal State in Link Connect",				"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"Accept not supported for client link",		new TranslatableString("Accept not supported for client link",		"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"HTTP Client Link Write",						new TranslatableString("HTTP Client Link Write",					"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"Bad HTTP Response: {0} {1}",					new TranslatableString("Bad HTTP Response: {0} {1}",				"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"Illegal HTTP Client write state reached",		new TranslatableString("Illegal HTTP Client write state reached",	"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"HTTP Client link read response",				new TranslatableString("HTTP Client link read response",			"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"Invalid write sequence header in response: {0}. Expected {1}",new TranslatableString("Invalid write sequence header in response: {0}. Expected {1}",		"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"Invalid read sequence header: {0}. Expected {1}",new TranslatableString("Invalid read sequence header: {0}. Expected {1}",		"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"Bad Read response: {0} {1}",					new TranslatableString("Bad Read response: {0} {1}",				"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"HTTP client link read response",				new TranslatableString("HTTP client link read response",			"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"Error creating HTTP Connection, bad response: {0}",		new TranslatableString("Error creating HTTP Connection, bad response: {0}",		"EvsHTTPClientNetworkLink",			100d,"",true)},
		{"HTTP server link accept queue create",		new TranslatableString("HTTP server link accept queue create",		"EvsHTTPServerNetworkLink",			100d,"",true)},
		{"Invalid Server Link Type: ACTIVE",			new TranslatableString("Invalid Server Link Type: ACTIVE",			"EvsHTTPServerNetworkLink",			100d,"",true)},
		{"HTTP Server Link accept",						new TranslatableString("HTTP Server Link accept",					"EvsHTTPServerNetworkLink",			100d,"",true)},
		{"Illegal state in http server link request read", new TranslatableString("Illegal state in http server link request read",	"EvsHTTPServerNetworkLink",			100d,"",true)},
		{"HTTP Connection closed, no more requests",	new TranslatableString("HTTP Connection closed, no more requests",	"EvsHTTPServerNetworkLink",			100d,"",true)},
		{"Unhandled state in HTTP server link write: {0}",new TranslatableString("Unhandled state in HTTP server link write: {0}","EvsHTTPServerNetworkLink",			100d,"",true)},
		{"Unable to fill request queue pipe",			new TranslatableString("Unable to fill request queue pipe",			"EvsHTTPServerNetworkLink",			100d,"",true)},

    };
}
