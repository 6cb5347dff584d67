// Stand-in for the interceptor SDK's ClientInteraction (outside code we do not have).
package com.actional.lg.interceptor.sdk;

/**
 * An outbound interaction (a message sent). Begun while a server interaction is
 * open on the same thread, it continues that interaction's flow.
 */
public class ClientInteraction extends Interaction
{
    protected ClientInteraction()
    {
    }

    public static ClientInteraction begin()
    {
        ClientInteraction ci = new ClientInteraction();
        ServerInteraction parent = ServerInteraction.current();
        if (parent != null)
            ci.continueFrom(parent.toSiteStub());
        return ci;
    }

    private boolean m_requestAnalyzed;

    /** Marks the request phase (headers and payload captured) as complete. */
    public void requestAnalyzed()
    {
        m_requestAnalyzed = true;
    }
}
