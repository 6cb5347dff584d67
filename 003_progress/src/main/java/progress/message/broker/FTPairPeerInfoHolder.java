package progress.message.broker;

import java.util.ArrayList;

/**
 * Holds the peer info and the IB connect URLs of the primary and the backup of a fault tolerant pair.
 */
public class FTPairPeerInfoHolder
{

	/**
	 * The URL lists are stored by reference, not copied, so later changes made by the caller show
	 * through the getters.
	 */
	public FTPairPeerInfoHolder( PeerInfoHolder primaryHolder, PeerInfoHolder backupHolder,
							  ArrayList primaryURLs, ArrayList backupURLs )
	{
		m_primaryHolder = primaryHolder;
		m_backupHolder = backupHolder;
		m_primaryIBConnectUrls = primaryURLs;
		m_backupIBConnectUrls = backupURLs;
	}
	public PeerInfoHolder getPrimaryPeerInfoHolder()
	{
		return m_primaryHolder;
	}
	public PeerInfoHolder getBackupPeerInfoHolder()
	{
		return m_backupHolder;
	}
	/**
	 * These return the stored lists themselves, so a caller that modifies them changes this
	 * holder.
	 */
	public ArrayList getPrimaryIBConnectUrls() { return m_primaryIBConnectUrls; }
	public ArrayList getBackupIBConnectUrls() { return m_backupIBConnectUrls; }

	private PeerInfoHolder m_primaryHolder;
	private PeerInfoHolder m_backupHolder;
	private ArrayList m_primaryIBConnectUrls;
	private ArrayList m_backupIBConnectUrls;

}
