/*
 * Supplies this package's string table as rows of key and TranslatableString, which getContents
 * hands to the resource lookup.
 */
package progress.message.interbroker.admin;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/** This class is an encapsulation for resource bundles.
*/
public class prBundle extends ProgressResources {
    double versionNumber = 1.0;
    Locale theLocale;

    public Object[][] getContents() { return contents; } 

    /**
     * Each row pairs a lookup key with its text; the leading and trailing spaces inside the text
     * are part of the stored value.
     */
    private static final Object[][] contents = {
	{"STR001", new TranslatableString ("Unknown broker ", "InterbrokerAdmin", 34.0, "", true)}, 	
	{"STR002", new TranslatableString (" in cluster ", "InterbrokerAdmin", 34.0, "", true)}, 	
	{"STR003", new TranslatableString ("Error processing configuration event: ", "InterbrokerAdmin", 64.0, "", true)}
    }; 
    
}
