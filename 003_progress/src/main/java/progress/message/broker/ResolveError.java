/*
 * Resolves an error id to message text from a per-language message file. The request carries a
 * protocol version, language, error id, a whitespace-separated argument string and a file prefix.
 * A table mapping error ids to file offsets is loaded once per file name and cached in static
 * fields shared by all instances. The handler seeks to the stored offset, reads $text, $severity,
 * $cause and $action lines until the next $error line, and replaces %N placeholders with the
 * arguments. It replies with a severity char, cause, action, text and a status code, where 0 means
 * resolved.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * 
 * message handler for resolving broker errors
 * 
 * 
 */
final class ResolveError implements IMessageHandler {

    /**
     * Keyed by file name (prefix + language + ".msg"). Each value maps the decimal string of an
     * error id to a Long file offset. A table is stored only when the file yielded at least one
     * entry, so a failed load is attempted again on the next request.
     */
    static Hashtable language_lookuptables = new Hashtable();
    
	/**
	 * Shared reader that fills the offset tables and hands out the RandomAccessFile for a file
	 * name.
	 */
	static ErrorFileWidget LanguageErrorFile = new ErrorFileWidget();
	
	private AgentRegistrar m_reg;

	// version of the error lookup protocol expected from clients
	static int error_wp_version = 1;
	
	/**
	 * create a new handler for resolving error codes to messages from the
	 * locale
	 */
	ResolveError(AgentRegistrar reg) {
		m_reg = reg;
	}

	/**
	 * handle a request to resolve an error code
	 * 
	 * @param s
	 *            the broker session
	 * @param env
	 *            the message envelope
	 */
	public void handleMessage(Session s, Envelope env) {
	    // Holds the last line read from the message file; null from readLine ends the scan.
	    String currentline = new String();

		try {
			// Sent as the severity when the entry has no $severity line.
			char tchar = 'I';
			StringBuffer tcause = new StringBuffer();
			StringBuffer taction = new StringBuffer();
			StringBuffer roption = new StringBuffer();
			StringBuffer rtext = new StringBuffer();
			int Error_Code = 0;
			Message req = env.getMessage();
			// The fields are read in a fixed order: short version, UTF language, int id, UTF args,
			// UTF prefix. A version mismatch sets -1, which fails the Error_Code == 0 check
			// further down, so the reply carries only default texts.
			int client_version = req.readShort();
			String error_language = req.readUTF();
			Integer error_id = new Integer(req.readInt());
			String message_args = req.readUTF();
			String error_prefix = req.readUTF();
            
            // version mismatch comparison
            if (error_wp_version != client_version)
            {
                // the mismatch is reported to the client as error code -1
            	Error_Code = -1;
            }
			
            boolean pattern_matching = true;
		    Hashtable patterns = new Hashtable();

			// Null or blank arguments turn substitution off, so %N placeholders stay in the text
			// literally.
			if ((message_args == null) || (message_args.trim().isEmpty())){
			       pattern_matching = false;
			}
			
			if (pattern_matching)
			{
              // Arguments are numbered from 1. For example, "disk full" maps 1 to "disk" and 2 to
              // "full", matching %1 and %2.
              int numtokens = 1;
			  StringTokenizer tokenargs = new StringTokenizer(message_args);

			  String text_token; 
				while (tokenargs.hasMoreTokens()) {
					text_token = tokenargs.nextToken();
					Integer tempInt = new Integer(numtokens);
					patterns.put(tempInt, text_token);
					numtokens++;
				}
			}

			// For example, prefix "err_" and language "en" give "err_en.msg".
			String fl_filename = error_prefix + error_language + ".msg";
			Hashtable alanguage_table = (Hashtable)ResolveError.language_lookuptables.get(fl_filename);
			
			if (null == (alanguage_table)) {
					Hashtable fl_lookuptable = new Hashtable();
					// The return value is the number of entries read. A count above 0 caches the
					// table, 0 sets code -2, and a negative count becomes the code itself.
					int fl_errors_read = ResolveError.LanguageErrorFile.readErrorFile(fl_filename, fl_lookuptable);
					if (fl_errors_read > 0) {	
						ResolveError.language_lookuptables.put(fl_filename, fl_lookuptable);
						alanguage_table = (Hashtable)ResolveError.language_lookuptables.get(fl_filename);
					}
					else 
					{
					    	if (fl_errors_read == 0)
					    	{
			    			   Error_Code = -2;
					    	}
					    	else
					    	{
					    		 Error_Code = fl_errors_read;
					    	}
					    	
					}
			}

			// The file handle is fetched on every request, separately from the cached table. A
			// null handle sets -2.
			RandomAccessFile defaultRAfile = ResolveError.LanguageErrorFile.getRandomAccessFile(fl_filename);

			if (null == (defaultRAfile)) {
                  Error_Code = -2;	   
			}
						
			if ((alanguage_table!= null) && (Error_Code == 0)){
			
				Long newFilePointer = (Long)alanguage_table.get(error_id.toString());
				
				if (null == newFilePointer) {
					Error_Code = -3;
				}
				else {
					// After seeking to the stored offset, the loop reads lines until it hits a
					// line whose first token is $error, end of file, or a read error.
					defaultRAfile.seek(newFilePointer);
				

			// MinimumInfo turns true once a $text, $cause or $action line has been seen; a
			// $severity line alone leaves it false.
			boolean readytoprocess = true;
			boolean MinimumInfo = false;
							 
			while (readytoprocess) { 		
			String text_token; 

			try {
					currentline = defaultRAfile.readLine();					

				} catch (IOException e) {
			     	readytoprocess = false;
				} 	
				if (null == currentline) readytoprocess = false;
				if (readytoprocess) {
				    // Only the first token of a line selects the field. Blank lines have no tokens
				    // and are skipped, and runs of spaces collapse because tokens are rejoined
				    // with single spaces.
				    StringTokenizer stcurrentline = new StringTokenizer(currentline);
				    if (stcurrentline.hasMoreTokens()) {
				    
				    	String aToken = stcurrentline.nextToken();     
				    	//the next $error entry ends this error message
				    	if ((aToken.compareTo("$error") == 0)) {
				    		 readytoprocess = false;
				    	} 
				    	else if ((aToken.compareTo("$text") == 0)) {
				    		// Each $text line is appended without a separator after its last
				    		// token, so the lines "a b" and "c" become "a bc".
				    		while (stcurrentline.hasMoreTokens()) {
				    			text_token = stcurrentline.nextToken();
				    			// Only the first % in a token is handled, and only the single
				    			// character after it is read as the argument index. For example,
				    			// token "(%2)" with args "x y" gives scloc 1, index 2, begin "("
				    			// and end ")", which yields "(y)".
				    			if ((text_token.indexOf("%") != -1) && (pattern_matching)) {
                                    boolean singletoken = false;
                                    if ((text_token.indexOf("%") == text_token.lastIndexOf("%")))
                                    {
                                    	singletoken = true;
                                    }
				    				int scloc = text_token.indexOf("%");
									String nextchar = new String();
									boolean islast = false;
									try {
									// A % at the end of the token throws here. The token is then
									// left unchanged, because "U" fails the number parse below.
									nextchar = text_token.substring(scloc+1,scloc+2);
									}
									catch (StringIndexOutOfBoundsException siobe) {
										nextchar = "U";
										islast = true;
									}
									
									boolean isvalidnumber = true;
									boolean isfirst = false;
									int tindex = -1;
									Integer tempindex;
									
									try {
										// A non-digit after % throws NumberFormatException, and
										// the token is copied unchanged.
										tempindex = new Integer(nextchar);
										if (null == tempindex) { 
											isvalidnumber = false;
										}
										else {
											tindex = tempindex.intValue();
									}
									} catch (NumberFormatException nfe) {
										isvalidnumber = false;
									}

                                     String prev_char = new String();
                                     try {
                                     // A % at position 0 makes substring(-1, 0) throw. That marks
                                     // the token as first, so begin is empty.
                                     prev_char = text_token.substring(scloc-1, scloc);
                                     }
                                     catch (StringIndexOutOfBoundsException siobe) {
                                    	 prev_char = "U";
                                    	 isfirst = true;
                                     }
                                     
                                     
									if (isvalidnumber) {
										String argval;
										Integer tempInt = new Integer(tindex);
										argval = (String) patterns.get(tempInt);
										String begin = new String();
										String end = new String();
										if ((!isfirst)&& (scloc != 0))
										{
										begin = text_token.substring(0,scloc);
										}
										else {
											begin = "";
										}
										
										// end is whatever follows the digit. It is empty when the
										// digit is the token's last character.
										if ((!islast) && ((scloc+2)!=text_token.length())) 
										{
										end = text_token.substring(scloc+2,text_token.length());
										}
										else {
											end = "";
										}
                                         String replacement = begin+argval+end;

										appendTokenAndSpace(rtext, replacement, stcurrentline);
								      }
									else { appendTokenAndSpace(rtext, text_token, stcurrentline);
									}
				    			}
				    			else {
				    				appendTokenAndSpace(rtext, text_token, stcurrentline);
				    			}
				    		}
				    		MinimumInfo = true;
				    	} 
				    	else if ((aToken.compareTo("$severity") == 0)){
				    		while (stcurrentline.hasMoreTokens()) {  
				    			String severe_token = stcurrentline.nextToken();
				    			// Only the first character of the last token on a $severity line
				    			// is kept.
				    			tchar = severe_token.charAt(0);
				    		}
				    	}
				    	else if ((aToken.compareTo("$cause") == 0)){
							MinimumInfo = appendData(stcurrentline, tcause);
				    	}
				    	else if ((aToken.compareTo("$action") == 0)){
							MinimumInfo = appendData(stcurrentline, taction);
				    	}
				    }
				}
                 // Code -5 is set when the entry gave no text, cause or action, even if a severity
                 // was found.
                 if (!MinimumInfo) Error_Code = -5;
				}
				} 
				} 
			// Reply layout is char severity, UTF cause, UTF action, UTF text, int code, and the
			// client must read it in this order.
			Message rep = new Message();
			rep.writeChar(tchar);
			
			if ( (null == (tcause)) || (tcause.toString().compareTo("")  == 0))
			{
				// Empty cause, action and text fields are replaced with the Config defaults before
				// they are written.
				tcause.append(Config.DEFAULT_ERROR_CAUSE);
			}
			rep.writeUTF(tcause.toString());
			
			if ( (null == (taction)) || (taction.toString().compareTo("")  == 0))
			{
				taction.append(Config.DEFAULT_ERROR_ACTION);
			}
			rep.writeUTF(taction.toString());
			
			if ( (null == (rtext)) || (rtext.toString().compareTo("")  == 0))
			{
				rtext.append(Config.DEFAULT_ERROR_TEXT);
			}
			rep.writeUTF(rtext.toString());
		
			rep.writeInt(Error_Code);
			s.reply(rep, env);
	 } catch (IOException e) {
	    	// An IOException from reading the request, seeking or replying lands here, so no reply
	    	// is sent. It is logged only while the broker is not shutting down.
	    	if (!Broker.isInShutdown())
		              BrokerComponent.getComponentContext().logMessage(e.toString(), e, Config.WARNING);
		}
	}

	/**
	 * Used for both $cause and $action despite the parameter name. It appends the rest of the line
	 * and always returns true.
	 */
	private boolean appendData(StringTokenizer stcurrentline,
			StringBuffer taction) {
		String action_token;
		boolean MinimumInfo;
		while (stcurrentline.hasMoreTokens()) {  
			action_token = stcurrentline.nextToken();
			appendTokenAndSpace(taction, action_token, stcurrentline);
		}
		MinimumInfo=true;
		return MinimumInfo;
	}

	/**
	 * A space is added only when the tokenizer has more tokens, so tokens on a line are joined by
	 * single spaces with no trailing space.
	 */
	private void appendTokenAndSpace(StringBuffer taction, String action_token, StringTokenizer stcurrentline) {
		taction.append(action_token);

        if (stcurrentline.hasMoreTokens())
        	{
            taction.append(" ");
        	}
	}
	
}
