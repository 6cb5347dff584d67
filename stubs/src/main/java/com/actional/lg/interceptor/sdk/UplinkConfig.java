// Stand-in for the interceptor SDK's UplinkConfig (outside code we do not have).
package com.actional.lg.interceptor.sdk;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The link to the monitoring agent. This stand-in keeps the ended interactions
 * in memory (the most recent ones) instead of sending them to an agent.
 */
public class UplinkConfig
{
    private static final int MAX_KEPT = 1000;
    private static final UplinkConfig s_current = new UplinkConfig();

    private final LinkedList<Interaction> m_reported = new LinkedList<Interaction>();

    public static UplinkConfig getCurrent()
    {
        return s_current;
    }

    /** The in-memory uplink always accepts interactions. */
    public boolean getAlive()
    {
        return true;
    }

    synchronized void report(Interaction interaction)
    {
        m_reported.addLast(interaction);
        if (m_reported.size() > MAX_KEPT)
            m_reported.removeFirst();
    }

    /** The interactions reported so far (most recent last). */
    public synchronized List<Interaction> getReported()
    {
        return new ArrayList<Interaction>(m_reported);
    }
}
