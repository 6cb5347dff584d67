/*
 * Supplies this package's message texts as key and TranslatableString pairs, returned by
 * getContents. prAccessor loads the bundle by its class name and looks up messages by key.
 */
package progress.message.net.http.server.direct;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {

	double versionNumber = 1.0;
	Locale theLocale;
	
	public Object[][] getContents() {
		return contents;
	}


	/**
	 * In the file messages, {0} is the file name and {1} the bracketed prefix, both filled in when
	 * the message is formatted.
	 */
	private static final Object[][] contents = {
	{"HTTP_X_PROPERTY_FILE_NOT_FOUND", new TranslatableString("[{1}] Unable to locate file \"{0}\".", "HttpXProtocolHandlerFactory", 80.0, "", true)},
	{"HTTP_X_PROPERTY_FILE_READ_ERROR", new TranslatableString("[{1}] Unable to read property file \"{0}\".", "HttpXProtocolHandlerFactory", 80.0, "", true)},
	{"HTTP_X_PROTOCOL_NOT_SUPPORTED", new TranslatableString("Unregistered or improperly configured URL", "UnsupportedProtocolHandler", 80.0, "", true)},
	};
}
