package progress.message.zclient;

import java.util.Arrays;
import java.util.Vector;

/**
 * Handles the messages directed to the connection itself (its directed
 * address subject): replies to requests complete the request, replies to a
 * solicitation go to the solicitation's handler; anything else goes to the
 * connection's default handler.
 */
public class DirectedMsgHandler extends MessageHandler
{
    /**
     * @param noThread  true to handle the messages on the receiving thread
     */
    public DirectedMsgHandler(boolean noThread)
    {
        super(null, false, false);
        m_noThread = noThread;
        setName("DirectedMsgHandler");
        setVisible(false);
    }

    private final boolean m_noThread;

    public boolean isInline()
    {
        return m_noThread;
    }

    public boolean selfReportsDone()
    {
        return false;
    }

    public void handleMessage(Session session, Envelope env)
    {
        Connection c = getConnection();
        if (c == null)
            return;
        if (env.isReply())
        {
            long tracking = -1;
            try
            {
                // The tracking number is read as unsigned 32 bits, so an int of -1 becomes
                // 4294967295. The result is never negative here, and -1 remains only when there is
                // no tracking number.
                tracking = env.getReplyTracking() & 0xffffffffL;
            }
            catch (ENoTrackingNum e)
            {
                // a reply without a tracking number completes no request
            }
            Request r = (tracking < 0) ? null : c.getRequest(tracking);
            if (r != null)
            {
                c.removeJob(tracking);
                r.setReply(env);
                return;
            }
            // A reply that completes no request may still answer a solicitation. One that matches
            // neither falls through to the inner subject and then the default handler.
            Solicitation s = c.getSolicitation(env);
            if (s != null)
            {
                s.deliverReply(env);
                return;
            }
        }
        if (dispatchInner(c, env))
            return;
        try
        {
            MessageHandler def = c.getDefaultMessageHandler();
            // The def != this check keeps a connection whose default handler is this one from
            // calling itself without end.
            if (def != null && def != this)
                def.handleMessage(session, env);
        }
        catch (progress.message.client.EUnusableConnection e)
        {
            // the connection is going away; the message is dropped
        }
    }

    /** levels of the client address: $ISYS.USERS.operation.uid.appid.collective.broker */
    private static final int ADDRESS_LEVELS = 7;

    /**
     * A message sent to the client address ("client address.other+") goes, with the rest of its
     * subject as its subject, to the handlers bound to that rest.
     *
     * @return false if no handler is bound to it
     */
    private boolean dispatchInner(Connection c, Envelope env)
    {
        ISubject inner = innerSubject(env.getSubject());
        // With no inner subject or no subject space, the caller falls back to the default handler.
        if (inner == null || c.m_subjects == null)
            return false;
        SearchResults r = new SearchResults();
        c.m_subjects.get(inner, r);
        Vector found = r.getObjects();
        boolean handled = false;
        for (int i = 0; i < found.size(); i++)
        {
            if (!(found.elementAt(i) instanceof HandlerIHandlerContainer))
                continue;
            HandlerIHandlerContainer hih = (HandlerIHandlerContainer) found.elementAt(i);
            // This handler's own binding is skipped, so the message does not come back here.
            if (hih.getHandler() == this)
                continue;
            // The envelope's subject is rewritten once, before the first delivery, so every
            // handler after that gets the inner subject.
            if (!handled)
                env.setSubject(inner, env.getMgram().getSubjectFormat());
            handled = true;
            hih.getMessageHandler().deliver(env, hih.getHandler());
        }
        return handled;
    }

    private static ISubject innerSubject(ISubject directed)
    {
        if (directed == null)
            return null;
        String s = directed.getSubjectString();
        if (s != null)
        {
            int pos = -1;
            // The inner subject is what follows the seventh separator. Fewer than seven separators
            // means no inner subject, and a subject that ends at the seventh gives an empty inner
            // subject.
            for (int i = 0; i < ADDRESS_LEVELS; i++)
            {
                pos = s.indexOf(SubjectUtil.SEPARATOR, pos + 1);
                if (pos < 0)
                    return null;
            }
            return new Subject(s.substring(pos + 1));
        }
        int[] mv = directed.getMatchVector();
        // Without a subject string the match vector is used, one entry per level. A vector of 9
        // entries gives an inner subject of the last 2, and 7 or fewer gives none.
        if (mv == null || mv.length <= ADDRESS_LEVELS)
            return null;
        Subject inner = new Subject();
        inner.initMatchVector(Arrays.copyOfRange(mv, ADDRESS_LEVELS, mv.length));
        return inner;
    }
}
