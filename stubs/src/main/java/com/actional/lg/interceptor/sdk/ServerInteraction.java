// Stand-in for the interceptor SDK's ServerInteraction (outside code we do not have).
package com.actional.lg.interceptor.sdk;

/**
 * An inbound interaction (a message arriving).
 */
public class ServerInteraction extends Interaction
{
    private static final ThreadLocal<ServerInteraction> s_current = new ThreadLocal<ServerInteraction>();

    protected ServerInteraction()
    {
    }

    /** Begins a new inbound interaction on the calling thread. */
    public static ServerInteraction begin()
    {
        ServerInteraction si = new ServerInteraction();
        s_current.set(si);
        return si;
    }

    /** Begins an inbound interaction continuing the one the stub was split from. */
    public static ServerInteraction begin(SiteStub parent)
    {
        ServerInteraction si = begin();
        if (parent != null)
            si.continueFrom(parent);
        return si;
    }

    /** The interaction begun last on this thread that has not ended, or null. */
    static ServerInteraction current()
    {
        return s_current.get();
    }

    /** Captures this interaction's correlation so a later interaction can continue it. */
    public SiteStub split()
    {
        return toSiteStub();
    }

    public void end()
    {
        if (s_current.get() == this)
            s_current.remove();
        super.end();
    }
}
