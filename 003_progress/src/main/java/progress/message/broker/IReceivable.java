/*
 * Manages local JMS receivers keyed by recipient id: opening one with a selector, closing, testing
 * whether open, and counting them.
 */
package progress.message.broker;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;

public interface IReceivable
{
    public void closeLocalJMSReceiver(long recip_id);

    public boolean isLocalJMSReceiverOpen(long recip_id);

    /**
     * The selector string is parsed on open, so a malformed selector surfaces as ParseException or
     * TokenMgrError rather than a false return.
     */
    public boolean openLocalJMSReceiver(long recip_id, String selector)
        throws ParseException, TokenMgrError;

    public int getLocalJMSReceiverCount();
}
