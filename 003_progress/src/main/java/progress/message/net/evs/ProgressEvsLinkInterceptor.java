/*
 * Single shared hook that routes EVS host name resolution and local host name lookup through
 * ProgressInetAddress. It also logs the local and remote address and port of each established link
 * when IP address debugging is on.
 */
package progress.message.net.evs;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkInterceptor;

import java.net.InetAddress;
import java.net.UnknownHostException;

import progress.message.net.ProgressInetAddress;

public class ProgressEvsLinkInterceptor
	implements INetworkLinkInterceptor
{

	/**
	 * Created eagerly at class load, so getInstance always returns this same object.
	 */
	private final static ProgressEvsLinkInterceptor s_instance = new ProgressEvsLinkInterceptor();
	
	public static INetworkLinkInterceptor getInstance () { return s_instance; }
	
	/* (non-Javadoc)
	 * @see com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkInterceptor#onLinkEstablished(com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink, java.lang.String)
	 */
	public void onLinkEstablished(IEvsNetworkLink link, String contextInfo) {
		if ( ProgressInetAddress.debugIPAddress() )
		{
			ProgressInetAddress.showIPAddressDiagnostic("Link established (" + contextInfo + ") - local: " + link.getLocalInetAddress() + ":" + link.getLocalPort()
						+ ", remote: " + link.getRemoteInetAddress() + ":" + link.getRemotePort() );
		}
	}
	
	public InetAddress getInetAddressByName(String host) throws EEvsIOException
	{
		try
		{
			return ProgressInetAddress.getByName(host).getDelegateInetAddress();
		} catch (UnknownHostException e)
		{
			// Wraps the lookup failure in the EVS exception type, keeping its message and cause.
			throw new EEvsIOException(e.getMessage(), e);
		}
	}
	
	public String getLocalHostName()
	{
		return ProgressInetAddress.getLocalHostName();
	}

}
