package com.bradetec.mq.gui.runtime.browser;

import com.bradetec.ma.gui.runtime.propsheets.RuntimeBean;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.impl.BrowseMessage;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Message;
import javax.management.MBeanException;
import javax.management.ReflectionException;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;

/**
 * Browses the messages stored for one durable subscription through the broker's management
 * operations: a browse token reserves a browser on the subscription (on this broker only when
 * local, otherwise across the cluster), the headers come in batches of the fetch size, and a
 * single message is fetched, searched for or removed by its header token.
 */
public class DSBrowser implements IBrowser
{
    /**
     * This is the batch size used until setFetchSize changes it.
     */
    private static final int DEFAULT_FETCH_SIZE = 10;

    /**
     * The JMX invoke signatures name parameter types by class name, so these must match the broker
     * operations' declared types.
     */
    private static final String DSD_TYPE = IDurableSubscriptionData.class.getName();
    private static final String BROWSE_TOKEN_TYPE = IBrowseToken.class.getName();
    private static final String HEADER_TOKEN_TYPE = IMessageHeaderToken.class.getName();

    private final RuntimeBean m_runtime;
    private final IDurableSubscriptionData m_subscription;
    /**
     * This is not final because setLocal changes it; it is only sent to the broker when a token is
     * created.
     */
    private boolean m_local;
    private int m_fetchSize = DEFAULT_FETCH_SIZE;
    private IBrowseToken m_token;

    /**
     * Reserves the browser on the subscription's messages.
     *
     * @exception BrowserException if the broker refuses the browse
     */
    public DSBrowser(RuntimeBean runtime, IDurableSubscriptionData subscription, boolean local)
        throws BrowserException
    {
        m_runtime = runtime;
        m_subscription = subscription;
        m_local = local;
        // The browser is reserved at once, so a refused browse fails the constructor.
        m_token = createToken();
    }

    /**
     * The title of the browser of a subscription; the same subscription and scope always give the
     * same title, so an open browser can be found by it.
     */
    public static String toString(IDurableSubscriptionData subscription, boolean local)
    {
        // For example, user "u", client id "c", subscription "s", topic "t" and local give
        // "Durable Subscription u/c/s on t (local)". Without a client id the result is "u/s on t
        // (local)".
        StringBuffer title = new StringBuffer("Durable Subscription ");
        title.append(subscription.getUser()).append('/');
        if (subscription.getClientID() != null)
        {
            title.append(subscription.getClientID()).append('/');
        }
        title.append(subscription.getSubscriptionName());
        title.append(" on ").append(subscription.getTopicName());
        title.append(local ? " (local)" : " (global)");
        return title.toString();
    }

    public String toString()
    {
        return toString(m_subscription, m_local);
    }

    // -----------------------------------------------------------------------
    // IBrowser
    // -----------------------------------------------------------------------

    public void cleanup()
    {
        // After cleanup, a later fetch reserves a new browser and starts again from the first
        // message.
        closeToken();
    }

    /** Starts the browse again from the first message. */
    public void reset() throws BrowserException
    {
        // The old browser is released before a new one is reserved. If creation fails, the token
        // stays null and the next fetch tries again.
        closeToken();
        m_token = createToken();
    }

    /** The next batch of at most fetch-size headers; empty at the end of the browse. */
    public IMessageHeader[] getNext() throws BrowserException
    {
        return toArray(fetch(m_fetchSize));
    }

    /**
     * Runs the browse to its end and returns the last batch: the last fetch-size headers (empty
     * when the browse was already at its end).
     */
    public IMessageHeader[] getLast() throws BrowserException
    {
        // With fetch size 10 and 25 messages, the batches are 10, 10 and 5. The window keeps only
        // the last 10, which are messages 16 to 25. The browse is then at its end, so getNext
        // returns empty until reset.
        LinkedList last = new LinkedList();
        List batch;
        while (!(batch = fetch(m_fetchSize)).isEmpty())
        {
            last.addAll(batch);
            while (last.size() > m_fetchSize)
            {
                last.removeFirst();
            }
        }
        return toArray(last);
    }

    /**
     * The whole message (header, properties and body) of a browsed header, as a read-only JMS
     * message; null when the broker no longer holds it.
     */
    public Message getMessage(IMessageHeader msgRef) throws BrowserException
    {
        IMessage message = (IMessage) invoke("getMessage",
                                             new Object[] { getToken(msgRef) },
                                             new String[] { HEADER_TOKEN_TYPE });
        // Null means the broker no longer holds the message.
        if (message == null)
        {
            return null;
        }
        try
        {
            // The broker writes the message's mgram in the current wire format; it is read back
            // the way a client reads a delivered message.
            byte[] mgramBytes = ((BrowseMessage) message).getMgramBytes();
            IMgram mgram = MgramFactory.getMgramConverter(MgramFactory.CURRENT_VERSION)
                                       .createMgram(new ByteArrayInputStream(mgramBytes));
            progress.message.jimpl.Message jmsMessage =
                progress.message.jimpl.Message.createMessage(new Envelope(mgram, false, null, null));
            // Marked read-only as on a received message, so JMS setters on it are refused.
            jmsMessage.setPropertiesReadOnly(true);
            jmsMessage.setBodyReadOnly(true);
            return jmsMessage;
        }
        catch (Exception e)
        {
            // Any failure while decoding becomes a BrowserException carrying the cause's text.
            throw new BrowserException("Unable to read the message: " + e);
        }
    }

    /**
     * The header of the subscription's message with the given JMS message id.
     *
     * @exception BrowserException (informational) if the subscription holds no such message
     */
    public IMessageHeader searchMessage(String idToSearch) throws BrowserException
    {
        // A blank id is refused before any broker call, as an informational exception.
        if (idToSearch == null || idToSearch.trim().length() == 0)
        {
            throw new BrowserException("Enter the id of the message to search for.", true);
        }
        // The header token is built from the subscription and the trimmed id.
        IMessageHeaderToken token = (IMessageHeaderToken) invoke("createDurableMessageHeaderTokenDSD",
                                                                 new Object[] { m_subscription, idToSearch.trim() },
                                                                 new String[] { DSD_TYPE, String.class.getName() });
        IMessageHeader header = (IMessageHeader) invoke("searchMessage",
                                                        new Object[] { token },
                                                        new String[] { HEADER_TOKEN_TYPE });
        if (header == null)
        {
            throw new BrowserException("Message " + idToSearch.trim() + " not found.", true);
        }
        return header;
    }

    /** Removes the messages from the subscription. */
    public void deleteMessages(IMessageHeader[] msgRefs) throws BrowserException
    {
        // Messages are removed one at a time. A failure stops the loop, and removals already made
        // stay done.
        for (int i = 0; i < msgRefs.length; i++)
        {
            invoke("removeMessage", new Object[] { getToken(msgRefs[i]) }, new String[] { HEADER_TOKEN_TYPE });
        }
    }

    public void setFetchSize(int fetchSize)
    {
        // No check is made here; the new size applies from the next fetch.
        m_fetchSize = fetchSize;
    }

    public int getFetchSize()
    {
        return m_fetchSize;
    }

    /** The scope applies from the next reset. */
    public void setLocal(boolean local)
    {
        m_local = local;
    }

    public boolean isLocal()
    {
        return m_local;
    }

    // -----------------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------------

    private IBrowseToken createToken() throws BrowserException
    {
        IBrowseToken token = (IBrowseToken) invoke("createDurableBrowseTokenFromDSD",
                                                   new Object[] { m_subscription, Boolean.valueOf(m_local) },
                                                   new String[] { DSD_TYPE, Boolean.class.getName() });
        // A null token is treated as a refused browse.
        if (token == null)
        {
            throw new BrowserException("Unable to browse " + toString() + ".");
        }
        return token;
    }

    /** Releases the broker's browser; a failure only means it is gone already. */
    private void closeToken()
    {
        if (m_token == null)
        {
            return;
        }
        try
        {
            // A failure is ignored, and the token is cleared either way so it is never closed
            // twice.
            invoke("closeBrowser", new Object[] { m_token }, new String[] { BROWSE_TOKEN_TYPE });
        }
        catch (BrowserException e)
        {
        }
        m_token = null;
    }

    private List fetch(int count) throws BrowserException
    {
        // The browser is reserved lazily after cleanup or after a failed reset.
        if (m_token == null)
        {
            m_token = createToken();
        }
        List headers = (List) invoke("getBrowseMessages",
                                     new Object[] { m_token, Integer.valueOf(count) },
                                     new String[] { BROWSE_TOKEN_TYPE, Integer.class.getName() });
        // A null reply counts as the end of the browse, which gives an empty batch and ends the
        // getLast loop.
        return (headers == null) ? new LinkedList() : headers;
    }

    private static IMessageHeaderToken getToken(IMessageHeader header) throws BrowserException
    {
        try
        {
            return header.getToken();
        }
        catch (Exception e)
        {
            throw new BrowserException(e.getMessage());
        }
    }

    private static IMessageHeader[] toArray(List headers)
    {
        return (IMessageHeader[]) headers.toArray(new IMessageHeader[headers.size()]);
    }

    /** Invokes the broker operation; a failure comes back as a BrowserException with its reason. */
    private Object invoke(String operation, Object[] args, String[] signature) throws BrowserException
    {
        try
        {
            return m_runtime.invoke(operation, args, signature);
        }
        catch (Exception e)
        {
            // Nested JMX wrappers are unwrapped down to the innermost target. For example, an
            // MBeanException wrapping a ReflectionException wrapping the broker's exception yields
            // the broker's exception.
            Throwable cause = e;
            while (true)
            {
                if (cause instanceof MBeanException && ((MBeanException) cause).getTargetException() != null)
                {
                    cause = ((MBeanException) cause).getTargetException();
                }
                else if (cause instanceof ReflectionException && ((ReflectionException) cause).getTargetException() != null)
                {
                    cause = ((ReflectionException) cause).getTargetException();
                }
                else
                {
                    break;
                }
            }
            String reason = cause.getMessage();
            // A null or empty message falls back to the exception's toString.
            throw new BrowserException((reason == null || reason.length() == 0) ? cause.toString() : reason);
        }
    }
}
