package progress.message.broker;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;

/*
 * This interface is implemented by any JMS client 
 * context which wants to browse its queues
 */
public interface IBrowsable
{
    /**
     * Opens a browser under the caller's id. A selector that cannot be parsed surfaces as
     * ParseException or TokenMgrError.
     */
    public boolean openBrowser(long browser_id, String selector) 
            throws ParseException, TokenMgrError;
    public boolean closeBrowser(long browser_id);
    public boolean isBrowserOpen(long browser_id);
    public Object browse(long browser_id);
}
