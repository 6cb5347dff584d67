package progress.message.broker;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Properties;

import progress.message.crypto.PBETool;

/**
 * Broker configuration (.ini) properties class.
 * Handles properties from optionally-encrypted files as well as regular plaintext files
 */
public class ConfigProperties extends Properties implements IBrokerConfig {
	
	// This is the configuration file to read
	private static volatile String configFile = "";
	
	// This is the configuration password to be used to decrypt the file
	private static volatile String configPwd = null;
	
	/**
	* This sets the configuration file without a password -- this is a configuration file in
	* cleartext
	*/
	public void set(String fileName) {
		// configFile is static, so this changes the file read by every instance. configPwd keeps
		// any earlier value, so a password set before still triggers decryption.
		configFile = fileName;
	}
		

	/**
	* This sets the configuration file with a password - this is a configuration file that is
	* encrypted with PBE
	*/
	public void set(String fileName, String password) {
		configFile = fileName;
		configPwd = password;
	}
		
	/**
	 * returns broker configuration properties object.
	 */
	public Properties getPropertyObject() throws Exception {
		try {
			InputStream fis = null;
			// With a password, the whole file is decrypted into memory. Any decryption error is
			// rethrown with only its message.
			if(configPwd != null) {
				try {
					byte[] inidata = PBETool.readPBEStream(configFile, configPwd);
					fis = new ByteArrayInputStream(inidata);					
				}
				catch(Exception e) {
					throw new Exception("Unable to decrypt configuration file: " + e.getMessage());				
				}
			}
			else {
				fis = new FileInputStream(configFile);
			}
			// The reader uses the platform default charset.
			InputStreamReader fin = new InputStreamReader(fis);
			load(fin);
			fin.close();
			return this;
		} catch (FileNotFoundException ex1) {
  			// Rethrown with a localized message that includes the file name.
  			String mf = prAccessor.getString("STR044");
  			Object [] ob = {configFile};
  			throw new FileNotFoundException(MessageFormat.format(mf, ob));
		} catch (Exception ex2) {
			throw ex2;
		}
	}
	
	/**
	 * A simplified properties parser with no escapes and no line continuations, so backslashes are
	 * kept as-is. Each line is key, optional '=' or ':', then a value up to the line end, with
	 * trailing blanks kept. "port : 2506 " gives key "port" and value "2506 ". "a b" gives key "a"
	 * and value "b". A key alone gets the value "".
	 */
	public synchronized void load (InputStreamReader in) throws IOException 
	{
		int ch;

		do 
		{
			ch = in.read();
			switch (ch) 
			{
			// End of input (-1) falls through here, and the loop condition then stops.
			case -1:
			case '\r':
			case '\n':
			case '\t':
			case ' ':
				break;			
			// '!' and '#' start a comment only as the first non-blank character of a line.
			case '!':
			case '#':
				do 
				{
					ch = in.read();
				} while ((ch >= 0) && (ch != '\n') && (ch != '\r'));
				break;			
			default:
				StringBuffer key = new StringBuffer();
				while ((ch >= 0) && (ch != '=') &&	(ch != ':') && (ch != ' ') &&
					(ch != '\t') && (ch != '\n') && (ch != '\r')) 
				{
					key.append((char) ch);
					ch = in.read();
				}
				while ((ch == ' ') || (ch == '\t'))
					ch = in.read();
				if ((ch == '=') || (ch == ':')) 
				{
					ch = in.read();
				}
				while ((ch == ' ') || (ch == '\t'))
					ch = in.read();
				StringBuffer val = new StringBuffer();
//Every character until a line end is encountered is considered a part of value				
				while ((ch >= 0) && (ch != '\n') && (ch != '\r')) 
				{
					val.append((char) ch);
					ch = in.read();
				}
				// A repeated key overwrites the earlier value.
				put(key.toString(), val.toString());
				break;
			}
		} while (ch >= 0);
	}
} // class ConfigProperties
