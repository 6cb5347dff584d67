package progress.message.broker;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessage;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 * Dispatcher class for routing input
 *
 * If two or more components wish to share a top-level
 * topic, A Subdispatcher may be specified in the component's message
 * table to do dispatching based on the component name.
 *
 * nth is the number of dots preceding the token to dispatch on; for example, to
 * dispatch on Progress.<componentname>, nth would be 1.
 * The default_handler handles input on
 * Progress.<foobar>, where foobar is not defined as a
 * component name. Note that each Subdispatcher instance assumes a particular
 * separator.
 */
public class Subdispatcher extends MessageHandler implements IMessageHandler
{
    /**
     * Create a dispatcher on the nth token of the subject, falling back
     * to the default handler.
     */
    public Subdispatcher(int nth, IMessageHandler default_handler)
        throws EGeneralException
    {
        // Replaces the handler passed to the superclass with this object, so messages reach
        // handleMessage below.
        super(null);
        replaceHandler(this);
        m_default_handler = default_handler;
        m_nth = nth;
    }
    /**
     * Called by components wishing to register
     * here.
     */
    public void addDispatcher(String subcategory, IMessageHandler handler)
    {
        // A later registration for the same subcategory replaces the earlier one.
        m_table.put(subcategory, handler);
    }
    
    /**
     * Extract the Nth substring, delimited by "delim"
     * from message subject
     *
     * @param subj  message subject
     * @param n     N'th substring to extract
     * @return the substring or null if none exists.
     */
    public static String extractNthToken(String subj, int n)
    {
        int ndelimiters = 0;
        String delim = ".";
        // Delimiters are returned as tokens so they can be counted.
        StringTokenizer stz = new StringTokenizer(subj, delim, true);
        String substring = null;
        try {
        while (true) {
            String elem = stz.nextToken();
            // Empty segments are not tokens, so "a..b" counts two delimiters before "b", with no
            // empty token between them.
            if (elem.equals(delim))
            {
                ndelimiters++;
            }
            // With n 0 the first token is consumed and the one after it returned: for "a.b" and n
            // 0, "." is skipped and the result is ".", while "Progress.X" with n 1 returns "X".
            if (ndelimiters < n)
            {
                continue;
            } else {
                // Reads the token right after the nth delimiter; a subject ending with that
                // delimiter yields null.
                substring = stz.nextToken();
                break;
            }
        }
        } catch (NoSuchElementException e) {
            // no n'th element exists
            return null;
        }
        return substring;
    } // end extractNthToken
        
    
    /**
     * Implementation of IMessageHandler
     */
    public void handleMessage(Session s, Envelope env)
    {
        IMessage msg = null;
        msg = env.getMessage();
        // Get nth dotted substring of subject.
        Object obj = null;
        //
        // look for an entry matching the nth token.  This may be null if
        // no subcategory is present.  If no subcategory match, pass
        // the message to the default handler.
        //
        String subcat = extractNthToken(msg.getSubject().getSubjectString(), m_nth);
            
        // A missing token or unregistered subcategory both fall back to the default handler.
        if (subcat != null) 
            obj = m_table.get(subcat); 
        if (obj != null)
            ((IMessageHandler)obj).handleMessage(s, env);
        else 
            m_default_handler.handleMessage(s, env);
    } // end Subdispatcher.handleMessage


    private Hashtable m_table = new Hashtable();

    /*
     * Fallback
     */
    private IMessageHandler m_default_handler;

    private int m_nth;
}
