/*
 * Supplies the message templates for the crypto classes as a fixed table of key and message pairs,
 * which getContents hands to the ProgressResources machinery for lookup. Each message is a
 * TranslatableString built from a template with numbered placeholders, the name of the component
 * that raises it, a number, an empty string and true. Callers pick a message by its STRnnn key and
 * fill the placeholders with their own arguments.
 */
package progress.message.crypto;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Extends ProgressResources and adds only the contents table plus two instance fields that are not
 * read anywhere in this class.
 */
public class prBundle extends ProgressResources {
	/**
	 * Returns the shared static array itself rather than a copy, so every instance and every
	 * caller reads the same rows, and a caller that changes a row changes it for all of them.
	 */
	public Object[][] getContents() {
		return contents;
	}

	double versionNumber = 1.0;

	Locale theLocale;

	/**
	 * Each row is a two-element pair of key and TranslatableString, and keys must stay unique.
	 * Placeholders are filled in index order: STR020 takes three arguments, two key file names and
	 * then the password file. Some texts repeat under different keys, such as STR003 and STR005,
	 * so a lookup must use the key and not the text.
	 */
	private static final Object contents[][]= {
			{"STR001", new TranslatableString ("{0}: encrypt buffers must be the same size", "BlockCipher", 70.0, "", true)},
			{"STR002", new TranslatableString ("{0}: decrypt output must be the same size", "BlockCipher", 68.0, "", true)},
			{"STR003", new TranslatableString ("{0}: Negative offset not allowed", "BlockCipher", 54.0, "", true)},
			{"STR004", new TranslatableString ("{0}: Offset past end of array", "BlockCipher", 49.0, "", true)},
			{"STR005", new TranslatableString ("{0}: Negative offset not allowed", "BlockCipher", 54.0, "", true)},
			{"STR006", new TranslatableString ("{0}: Offset past end of array", "BlockCipher", 49.0, "", true)},
			{"STR007", new TranslatableString ("\nNative Security Library could not be loaded. Pure Java implementation will be used.", "CryptoError", 113.0, "", true)},
			{"STR008", new TranslatableString ("Reason = {0}", "CryptoError", 28.0, "", true)},
			{"STR009", new TranslatableString ("Class not loaded", "DES", 36.0, "", true)},
			{"STR010", new TranslatableString ("Invalid operation: {0}", "DES", 43.0, "", true)},
			{"STR011", new TranslatableString ("Hash length incorrect {0}", "HashMD5", 48.0, "", true)},
			{"STR012", new TranslatableString ("Hash length incorrect {0}", "HashSHA", 48.0, "", true)},
			{"STR013", new TranslatableString ("Usage:", "KeyTabGen", 24.0, "", true)},
			{"STR014", new TranslatableString ("Password length should be at least 8", "KeyTabGen", 60.0, "", true)},
			{"STR015", new TranslatableString ("KeyTabGen: Generating a DSA key pair..", "KeyTabGen", 64.0, "", true)},
			{"STR016", new TranslatableString ("KeyTabGen: Exception in key generation: {0}", "KeyTabGen", 72.0, "", true)},
			{"STR017", new TranslatableString ("KeyTabGen: Exception while encrypting pwd: {0}", "KeyTabGen", 76.0, "", true)},
			{"STR018", new TranslatableString ("KeyTabGen: Exception while saving pwd: {0}", "KeyTabGen", 70.0, "", true)},
			{"STR019", new TranslatableString ("KeyTabGen: Exception while saving keys: {0}", "KeyTabGen", 72.0, "", true)},
			{"STR020", new TranslatableString ("KeyTabGen: DSA key pair saved in {0} and {1}, \nt   and Password in {2}", "KeyTabGen", 94.0, "", true)},
			{"STR024", new TranslatableString ("hex to ascii failed", "MD5", 37.0, "", true)},
			{"STR025", new TranslatableString ("Cannot hash a null string", "MessageDigest", 48.0, "", true)},
			{"STR026", new TranslatableString ("Negative length", "MessageDigest", 34.0, "", true)},
			{"STR027", new TranslatableString ("Negative offset", "MessageDigest", 34.0, "", true)},
			{"STR028", new TranslatableString ("Offset past end of data", "MessageDigest", 45.0, "", true)},
			{"STR029", new TranslatableString ("Cannot hash a null string", "MessageDigest", 48.0, "", true)},
			{"STR030", new TranslatableString ("Cannot hash a null array", "MessageDigest", 46.0, "", true)},
			{"STR031", new TranslatableString ("Negative length", "MessageDigest", 34.0, "", true)},
			{"STR032", new TranslatableString ("Negative offset", "MessageDigest", 34.0, "", true)},
			{"STR033", new TranslatableString ("Offset past end of data", "MessageDigest", 45.0, "", true)},
			{"STR034", new TranslatableString ("Unknown operation: {0}", "MessageProtection", 43.0, "", true)},
			{"STR035", new TranslatableString ("Supplied buffer too short", "MessageProtection", 48.0, "", true)},
			{"STR036", new TranslatableString ("bits must be 56, 40 or 0", "MessageProtection", 46.0, "", true)},
			{"STR040", new TranslatableString ("ascii to hex failed", "SHA", 37.0, "", true)},
			{"STR041", new TranslatableString ("hex to ascii failed", "SHA", 37.0, "", true)}
	};
}
