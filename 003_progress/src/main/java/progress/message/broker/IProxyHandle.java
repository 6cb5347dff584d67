/*
 * Tracks proxy client contexts: registering and unregistering them, marking some as in doubt, and
 * keeping recipient vectors per proxy id. It also coordinates disconnect of proxying handles
 * through notification registration, a prepare call and a completion call.
 */
package progress.message.broker;

import progress.message.client.ENotConnected;
import progress.message.zclient.FastVector;

public interface IProxyHandle
{
    /**
     * Registration can block (InterruptedException) and fails with ENotConnected for a proxy that
     * is not connected.
     */
    public void proxyRegister(IClientContext newProxy)
        throws InterruptedException, ENotConnected;

    public void proxyUnregister(IClientContext proxy);

    public void setProxyRecips(long proxyID, FastVector recips);

    public FastVector getProxyRecips(long proxyID);

	public void proxyDoubtResolved(boolean complete);
	
	public void registerInDoubt(IClientContext newProxy);
	
	public void unregisterInDoubt(IClientContext proxy);

    public void registerDisconnectNotication(IProxyingHandle handle);

    public void unregisterDisconnectNotication(IProxyingHandle handle);

    /**
     * Returns a boolean outcome for the prepare step; proxyingDisconnectComplete is the matching
     * completion call for the same handle.
     */
    public boolean prepareProxyingDisconnect(IProxyingHandle handle);

    public void proxyingDisconnectComplete(IProxyingHandle handle);
}
