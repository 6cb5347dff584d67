package progress.message.net.ssl.jsafe.providers;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.NotSupportedException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.CRL;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.net.ssl.CRLCache;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.net.ssl.CRLCacheUpdateException;
import progress.message.net.ssl.CRLStore;
import progress.message.net.ssl.InvalidCRLStoreParametersException;
import progress.message.net.ssl.prAccessor;
import progress.message.zclient.SessionConfig;

/**
 * An in-memory CRL cache. It provides all the required operations
 * to access the CRL cache as well as the database implementation that is
 * used by RSA CertJ engine for CRL validation.<p>
 *
 * Because RSA CertJ is implemented on top of the notion of a registered
 * service provider, this class extends the Provider class to advertise that
 * it has the capability to do a database search. By implementing this
 * capability, the provider gives the RSA CertJ engine a set of
 * services to obtain any CRLs returned by our CRL cache.
 *
 * See also
 *		CRLCache,
 *		com.rsa.certj.Provider
 */
public final class MemoryDB extends Provider implements CRLCache, Runnable
{
	private static MemoryDB s_db = null;
	private static Object s_dbInitSync = new Object();

	/**
	 * Obtains an instance of a CRL cache.
	 *
	 * See also
	 *		CRLCache
	 */
	public static MemoryDB getInstance()
		throws InvalidParameterException, InvalidCRLStoreParametersException,
			CRLCacheUpdateException
	{
		// Double-checked creation. The unsynchronized read gives a fast return once the instance
		// exists, and the check under s_dbInitSync keeps a race from creating two instances.
		if (s_db != null)
			return s_db;

		synchronized (s_dbInitSync)
		{
			if (s_db == null)
			{
				CRLStore crlStore = CRLStore.getStore();
				crlStore.init();

				s_db = new MemoryDB(crlStore);
			}
		}

		return s_db;
	}

	/**
	 * Constructs an instance of the CRL cache provider
	 */
	private MemoryDB(CRLStore crlStore)
		throws InvalidParameterException, CRLCacheUpdateException
	{
		super(1, "CRLCache");

		m_crlStore = crlStore;
		// The store is bound before init, because init downloads CRLs through m_crlStore for every
		// registered policy.
		m_crlStore.bind(this);

		// init can throw CRLCacheUpdateException when the first download for a policy fails. The
		// constructor then fails and s_db stays null, so the next getInstance call tries again.
		try
		{
			init(CRLCachePolicy.register(this));
		}
		catch (CRLCacheUpdateException e)
		{
			stopUpdateThread();
			throw e;
		}
	}

	/**
	 * Instantiates a new instance of the MemoryDB provider
	 *
	 * See also
	 *		com.rsa.certj.Provider
	 */
	public ProviderImplementation instantiate(CertJ certJ)
		throws ProviderManagementException
	{
		try
		{
			return new Implementation(certJ, getName());
		}
		catch (InvalidParameterException e)
		{
			throw new ProviderManagementException(
				"MemeoryDB.instantiate: " + e.getMessage());
		}
	}

	private CRLStore m_crlStore = null;
	private Vector m_crls = new Vector(); // holds a list of X509CRLs

	/**
	 * The database provider implementation used by CertJ during
	 * certificate verification.
	 */
	private final class Implementation
		extends ProviderImplementation implements DatabaseInterface
	{
		private Vector crlStore;
		// The pointer (index) for CRL iteration against crlStore
		private int crlPointer;
		private Object crlIteratorLock = new Object();

		private Implementation(CertJ certJ, String name)
			throws InvalidParameterException
		{
			super(certJ, name);

			// Set up a handy pointer to the CRL cache list
			crlStore = m_crls;
			// A pointer of -1 means no CRL iteration is set up. firstCRL or setupCRLIterator must
			// run before nextCRL or hasMoreCRLs, which throw otherwise.
			crlPointer = -1;
		}

		/**********************
		 **********************
		 ** DatabaseInterface
		 **********************
		 **********************/

		public void insertCRL(CRL crl)
			throws NotSupportedException
		{
			throw new NotSupportedException(
				"Inserting CRL has to be done via the wrapper CRLCache object.");
		}

		// An ExpiredCachedCRL matching the issuer is handed back as-is,
		// without cloning; regular CRLs are returned as clones.
		public int selectCRLByIssuerAndTime(
			X500Name issuerName, Date time, Vector crlList
		) throws DatabaseException
		{
			if (DEBUG)
				System.out.println(
					"Selecting CRL(s) by " + issuerName.toString() +
					" and date " + time);

			if (issuerName == null || time == null)
				throw new DatabaseException(
					"MemeoryDBProvider.selectCRLByIssuerAndTime: " +
					"Neither issuerName nor time should be null.");

			Date bestTime = new Date(0);
			X509CRL bestCrl = null;

			synchronized (crlStore)
			{
				for (int i = 0; i < crlStore.size(); i ++)
				{
					try
					{
						Object obj = crlStore.elementAt(i);
						// An expiry marker returns at once with a count of 1, whatever the
						// requested time. The caller receives the marker itself, not a clone.
						if (obj instanceof ExpiredCachedCRL)
						{
							if (((ExpiredCachedCRL)obj).getIssuerName().equals(issuerName))
							{
								if (DEBUG)
									System.out.println(
										"MemeoryDB: returning expired cached CRL issued by " +
										issuerName);

								crlList.addElement(obj);
								return 1;
							}
							continue;
						}

						X509CRL crl = (X509CRL)obj;
						X500Name testName = crl.getIssuerName();
						if (!issuerName.equals(testName))
							continue;

						Date lastUpdate = crl.getThisUpdate();
						// This picks the newest CRL whose thisUpdate is not after the requested
						// time. bestTime starts at the epoch, so any CRL dated after 1970
						// qualifies.
						if (!lastUpdate.after(time) &&
							lastUpdate.after(bestTime))
						{
							bestTime = lastUpdate;
							bestCrl = crl;
						}

					}
					catch (ClassCastException cEx)
					{
						cEx.printStackTrace();
					}
				}

				if (bestCrl == null)
					return 0;

				// If the caller's list already holds this CRL, nothing is added, but 1 is still
				// returned.
				if (!crlList.contains(bestCrl))
				{
					try
					{
						// Callers get a clone so the cached CRL cannot be changed through the
						// returned list.
						crlList.addElement((CRL)bestCrl.clone());
					}
					catch (CloneNotSupportedException cse)
					{
						throw new DatabaseException(
							"MemeoryDBProvider.selectCRLByIssuerAndTime: " +
							"Unable to clone a CRL(" + cse.getMessage() + ").");
					}
				}

				return 1;
			}
		}

		public boolean isCRLIteratorSetup()
		{
			synchronized (crlIteratorLock)
			{
				return crlPointer >= 0;
			}
		}

		public void setupCRLIterator()
		{
			synchronized (crlIteratorLock)
			{
				crlPointer = 0;
			}
		}

		public CRL firstCRL()
			throws DatabaseException
		{
			synchronized (crlIteratorLock)
			{
				// Internal set up for an iterator
				setupCRLIterator();

				// crlIteratorLock is always taken before crlStore. Keeping that order in every
				// method avoids lock-order deadlock between them.
				synchronized (crlStore)
				{
					// Return null immediately if there's no CRLs in the store
					if (crlStore.size() == 0)
					{
						crlPointer = -1;
						return null;
					}

					try
					{
						// This call is reached only with a non-empty store, so index 0 exists. The
						// pointer is left at 1 for nextCRL.
						return (CRL)(
							(X509CRL)crlStore.elementAt(crlPointer++)).clone();
					}
					catch (CloneNotSupportedException cse)
					{
						throw new DatabaseException(
							"MemeoryDBProvider.firstCRL: " +
							"Unable to clone a CRL(" + cse.getMessage() + ").");
					}
				}
			}
		}

		public CRL nextCRL()
			throws DatabaseException
		{
			synchronized (crlIteratorLock)
			{
				if (isCRLIteratorSetup() == false)
					throw new DatabaseException(
						"MemeoryDB.nextCRL: crl iterator is not set up.");

				synchronized (crlStore)
				{
					if (crlPointer >= crlStore.size())
					{
						// Null out iterator setup
						crlPointer = -1;
						return null;
					}

					try
					{
						return (CRL)(
							(X509CRL)crlStore.elementAt(crlPointer++)).clone();
					}
					catch (CloneNotSupportedException cse)
					{
						throw new DatabaseException(
							"MemeoryDBProvider.nextCRL: " +
							"Unable to clone a CRL(" + cse.getMessage() + ").");
					}
				}
			}
		}

		public boolean hasMoreCRLs()
			throws DatabaseException
		{
			synchronized (crlIteratorLock)
			{
				if (isCRLIteratorSetup() == false)
					throw new DatabaseException(
						"MemeoryDB.hasMoreCRL: crl iterator is not set up.");

				synchronized (crlStore)
				{
					return crlPointer < crlStore.size();
				}
			}
		}

		public void deleteCRL(X500Name issuerName, Date lastUpdate)
			throws NotSupportedException
		{
			throw new NotSupportedException(
				"Deleting CRL has to be done via the wrapper CRLCache object.");
		}

		public String toString()
		{
			return "In-memory database provider named: " + this.getName();
		}

		//////////////////////////////////////////////////
		//	Certificate related APIs
		//////////////////////////////////////////////////

		public void insertCertificate(Certificate certificate)
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void insertPrivateKeyByCertificate(
			Certificate certificate, JSAFE_PrivateKey privateKey)
				throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void insertPrivateKeyByPublicKey(
			JSAFE_PublicKey publicKey, JSAFE_PrivateKey privateKey)
				throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public int selectCertificateByIssuerAndSerialNumber(
			X500Name issuerName, byte[] serialNumber, Vector certificates)
				throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public int selectCertificateBySubject(
			X500Name subject, Vector certificates)
				throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public int selectCertificateByExtensions(
			X500Name issuerName, X509V3Extensions extensions, Vector certificates)
				throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public boolean isCertificateIteratorSetup()
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void setupCertificateIterator() 
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public Certificate firstCertificate()
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public Certificate nextCertificate()
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public boolean hasMoreCertificates()
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public JSAFE_PrivateKey selectPrivateKeyByCertificate(
			Certificate certificate) throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public JSAFE_PrivateKey selectPrivateKeyByPublicKey(
			JSAFE_PublicKey publicKey)
				throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public boolean isPrivateKeyIteratorSetup() 
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void setupPrivateKeyIterator() 
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public JSAFE_PrivateKey firstPrivateKey()
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public JSAFE_PrivateKey nextPrivateKey()
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public boolean hasMorePrivateKeys()
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void deleteCertificate(
			X500Name issuerName, byte[] serialNumber)
				throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void deletePrivateKeyByCertificate(Certificate certificate)
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void deletePrivateKeyByPublicKey(JSAFE_PublicKey publicKey)
			throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}
	} // Implementation

	////////////////////////////////////////
	//	MemeoryDB specific methods
	////////////////////////////////////////

	public final class ExpiredCachedCRL extends X509CRL
	{
		ExpiredCachedCRL(X500Name issuerName)
		{
			try
			{
				setIssuerName(issuerName);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	private Hashtable m_policies = null;

	/**
	 * Caches a list of policies for performing CRL updates
	 */
	private CRLCachePolicy[] m_policyList = null;

	/**
	 * The cache policy that encapsulates the CRL that should be downloaded
	 * next
	 */
	private CRLCachePolicy m_nextUpdate = null;
	private Object m_nextUpdateSync = new Object();

	/**
	 * Debugging messages
	 */
	private boolean DEBUG = false;

	public void setDebug(boolean on)
	{
		DEBUG = on;
	}

	/**
	 * Initializes the CRL cache with a set of CRL cache policies
	 *
	 * See also
	 *		CRLCachePolicy
	 */
	public synchronized void init(CRLCachePolicy[] policies)
		throws CRLCacheUpdateException
	{
		// 1. create policy list
		m_policies = new Hashtable();
		// With no policies, the table stays empty but not null. From then on, populate accepts
		// only CRLs whose issuer belongs to a registered policy.
		if (policies == null || policies.length == 0)
			return;

		// 2. populate the table
		for (int i = 0; i < policies.length; i ++)
			addPolicy(policies[i]);
	}

	/**
	 * Populates the local CRL cache with the CRL contained in the input
	 * data. Upon successful cache operation, returns the issuer name of the
	 * CRL cached. Otherwise, upon failure, a null is returned.
	 */
	public String populate(byte[] crlData)
	{
		String issuerName = null;

		try
		{
			// Any parse failure, or a CRL whose issuer has no policy, makes populate return null.
			// Exceptions are printed only in debug mode.
			X509CRL crl = new X509CRL(crlData, 0, 0);

			boolean okToCache = true;
			if (m_policies != null)
			{
				// The lookup uses the issuer X500Name recorded by addPolicy for each distribution
				// point.
				if (!m_issuerByDP.contains(crl.getIssuerName()))
					okToCache = false;
			}

			if (okToCache)
			{
				insert(crl);
				issuerName = crl.getIssuerName().toString();

				if (DEBUG)
					System.out.println(
						"CRL by " + issuerName + " is cached.");
			}
		}
		catch (Exception ex)
		{
			if (DEBUG)
				ex.printStackTrace();
		}

		return issuerName;
	}

	public String getIssuerName(byte[] crlData)
	{
		String issuerName = null;
		try
		{
			X509CRL crl = new X509CRL(crlData, 0, 0);
			issuerName = crl.getIssuerName().toString();
		}
		catch (Exception e) {}

		return issuerName;
	}

	// Maps distribution point URI to issuer name
	private Hashtable m_issuerByDP = new Hashtable();

	/**
	 * Adds a policy into the cache. If the policy already exists, replaces
	 * the existing policy object with the new one. As a side effect, this
	 * issues a download of the corresponding CRL.
	 */
	public synchronized void addPolicy(CRLCachePolicy policy)
		throws CRLCacheUpdateException
	{
		String uri = null;
		// A policy without a distribution point is ignored without an error, because the URI is
		// the key of the policy table.
		if ((uri = policy.getDistributionPoint()) == null)
		{
			if (DEBUG)
				System.out.println(
					"Invalid cache policy - no URI specified.");
			return;
		}

		//	1. Put the policy in the container.
		if (m_policies == null)
			m_policies = new Hashtable();
		m_policies.put(uri, policy);
		m_policyList = newPolicyList();

		// 2. insert CRL in MemeoryDB if the policy/URI is valid
		X509CRL crl = null;
		// A failed download does not stop scheduling. The policy stays registered and gets a retry
		// time, and the exception is thrown only after the retry is scheduled.
		if ((crl = refresh(policy)) != null)
		{
			// set the issuer name of the CRL into the policy
			policy.setIssuerName(crl.getIssuerName().toString());
			m_issuerByDP.put(uri, crl.getIssuerName());
		}

		// 3. schedule next update
		scheduleNextUpdate(policy);

		// Report a failed initial download
		if (crl == null)
		{
			String err = prAccessor.getString("CRL_UPDATE_ERROR") +
				policy.getDistributionPoint();
			throw new CRLCacheUpdateException(err);
		}
	}

	/**
	 * Removes a policy and its cached CRL from the cache.
	 */
	public synchronized void deletePolicy(CRLCachePolicy policy)
	{
		if (m_policies == null)
			return;

		// 1. retrieve policy from list
		String uri = null;
		if ((uri = policy.getDistributionPoint()) == null)
			return;

		// delete CRL cache object from MemeoryDB.
		delete((X500Name)m_issuerByDP.remove(uri));

		// 2. remove from table by distribution point (the unique key)
		CRLCachePolicy deleted = (CRLCachePolicy)m_policies.remove(uri);
		m_policyList = newPolicyList();

		// This policy was next on the update list: reset the schedule
		if (deleted == m_nextUpdate)
			scheduleNextUpdate(null);
	}

	/**
	 * Forces an update into the local cache with a CRL from a given
	 * distribution point.
	 *
	 * See also
	 *		deletePolicy(CRLCachePolicy)
	 */
	public void forceUpdate(String distributionPoint)
	{
		CRLCachePolicy crl = (CRLCachePolicy)m_policies.get(distributionPoint);
		if (crl == null)
			return;

		// refresh the on-demand update
		refresh(crl);

		// If this CRL was next on the update list,
		// a new schedule would be issued
		if (crl == m_nextUpdate)
			scheduleNextUpdate(null);
	}

	/**
	 * Schedules the next update in time. With no policy given, the next
	 * update is picked among all the policies in the container; otherwise
	 * the given policy becomes next if it is due earlier.
	 */
	private void scheduleNextUpdate(CRLCachePolicy next)
	{
		// The update thread starts on the first scheduling call. While it is alive, no second
		// thread is started.
		if (m_nextUpdate == null)
			startUpdateThread();

		synchronized (m_nextUpdateSync)
		{
			if (next == null)
			{
				m_nextUpdate = CRLCachePolicy.nextUpdate(m_policyList);
				m_nextUpdateSync.notifyAll();
			}
			else if (m_nextUpdate == null ||
				(m_nextUpdate.getNextUpdate() > next.getNextUpdate()))
			{
				m_nextUpdate = next;
				m_nextUpdateSync.notifyAll();
			}
		}
	}

	/**
	 * Deletes all cached CRLs and stops the update thread.
	 */
	public void reset()
	{
		// 1. Clear the CRLCache
		m_crls.removeAllElements();

		// 2. Stop the update thread if any
		stopUpdateThread();
		synchronized (m_nextUpdateSync)
		{
			m_nextUpdate = null;
		}
	}

	/**
	 * Inserts the CRL into the cache
	 */
	public boolean insert(X509CRL newCRL)
	{
		return update(newCRL, false);
	}

	/**
	 * Updates the cached CRL with this new CRL. The new CRL should have an
	 * this update that is later than the one cached for the same issuer or
	 * the same issuerName tagged with an expired CRL (a CRL whose next
	 * update has been earlier than the specified valid duration)
	 */
	public boolean update(X509CRL newCRL)
	{
		if (DEBUG)
			System.out.println(
				"Updating cache with CRL issued by " + newCRL.getIssuerName());

		return update(newCRL, true);
	}

	/**
	 * This method updates the local CRL cache if new CRL has a last update
	 * time that's later than the one cached for the current issuer.
	 */
	private boolean update(X509CRL newCRL, boolean checkLatest)
	{
		if (newCRL == null)
			return false;

		// Cache a clone of the CRL
		try
		{
			// The cache keeps its own clone, so later changes to the caller's object never reach
			// the stored CRL.
			newCRL = (X509CRL)newCRL.clone();
		}
		catch (CloneNotSupportedException e)
		{
			if (DEBUG)
				e.printStackTrace();
			return false;
		}

		X500Name issuerName = newCRL.getIssuerName();
		Date thisUpdate = newCRL.getThisUpdate();
		boolean update = true;

		synchronized (m_crls)
		{
			// Each issuer has at most one entry, because every path that adds an entry first
			// removes the existing one for that issuer. The loop therefore stops at the first
			// match.
			for (int i = 0; i < m_crls.size(); i ++)
			{
				try {
					X509CRL crl = (X509CRL)m_crls.elementAt(i);
					if (!crl.getIssuerName().equals(issuerName))
						continue;

					// An unconditional insert, or a cached expiry marker, always gives way to the
					// new CRL, whatever its thisUpdate. Only a real cached CRL is compared by
					// date.
					if (!checkLatest || crl instanceof ExpiredCachedCRL)
					{
						m_crls.removeElementAt(i);
						break;
					}

					// An equal or newer cached thisUpdate keeps the cached CRL and rejects the new
					// one. Only a strictly later CRL replaces it.
					if (!crl.getThisUpdate().before(thisUpdate))
					{
						update = false;
						break;
					}

					// Cleanup: remove the previously cached CRL
					m_crls.removeElementAt(i);
					break;
				}
				catch (ClassCastException cEx)
				{
					if (DEBUG)
						cEx.printStackTrace();
				}
			}

			// Insert the CRL only when reached this point
			if (update)
			{
				m_crls.addElement(newCRL);
				if (DEBUG)
					System.out.println(
						"Updated CRL by " +
						newCRL.getIssuerName() + " at " +
						new Date(System.currentTimeMillis()));
			}

			return update;
		}
	}

	/**
	 * Expires the CRL cached for certain CA in the local database. This
	 * method could be useful when the administrator chooses to set a timeout
	 * on a cached CRL.
	 */
	private void expire(X500Name issuerName)
	{
		synchronized (m_crls)
		{
			for (int i = 0; i < m_crls.size(); i ++)
			{
				try
				{
					X509CRL crl = (X509CRL)m_crls.elementAt(i);
					if (!crl.getIssuerName().equals(issuerName))
						continue;

					m_crls.removeElementAt(i);

					// The marker keeps the issuer and the thisUpdate of the expired CRL, but none
					// of its revocation entries.
					ExpiredCachedCRL expired =
						new ExpiredCachedCRL(crl.getIssuerName());
					expired.setThisUpdate(crl.getThisUpdate());
					m_crls.addElement(expired);
					return;
				}
				catch (ClassCastException cEx)
				{
					cEx.printStackTrace();
				}
			}
		}
	}

	/**
	 * In contrast to update(), this method removes the specified CRL from
	 * the store immediately.
	 *
	 * @param issuerName a null issuer name is not allowed
	 * @return true if the CRL cached by this issuer name is deleted for sure
	 *
	 * See also
	 *		update(X509CRL)
	 */
	private boolean delete(X500Name issuerName)
	{
		if (issuerName == null)
		{
			if (DEBUG)
				System.out.println("issuerName should not be null.");
			return false;
		}

		synchronized (m_crls)
		{
			for (int i = 0; i < m_crls.size(); i ++)
			{
				try
				{
					X509CRL crl = (X509CRL)m_crls.elementAt(i);
					if (!issuerName.equals(crl.getIssuerName()))
						continue;

					m_crls.removeElementAt(i);
					return true;
				}
				catch (ClassCastException cEx)
				{
					if (DEBUG)
						cEx.printStackTrace();
				}
			}

			return false;
		}
	}

	/************************
	*	Maintenance code
	************************/

	/**
	 * Returns a snapshot of the contained policies as an object array
	 */
	private CRLCachePolicy[] newPolicyList()
	{
		// This must be called after every change to m_policies. The scheduler reads only this
		// snapshot.
		CRLCachePolicy[] policyList = new CRLCachePolicy[m_policies.size()];

		int i = 0;
		Enumeration elms = m_policies.elements();
		while (elms.hasMoreElements())
		{
			policyList[i] = (CRLCachePolicy)elms.nextElement();
			i ++;
		}

		return policyList;
	}

	//
	// Downloads the CRL for the given policy and caches it. Returns the
	// fetched CRL, or null if it could not be retrieved.
	//
	private X509CRL refresh(CRLCachePolicy theCRL)
	{
		SessionConfig.logMessage(
			prAccessor.getString("CRL_UPDATING") + theCRL.getDistributionPoint(),
			SessionConfig.getLevelInfo());

		// 1. download or retrieve the CRL
		X509CRL crl = null;
		byte[] crlData = m_crlStore.getCRLByDP(theCRL.getDistributionPoint());
		long currentTime = System.currentTimeMillis();
		if (crlData != null)
		{
			try
			{
				crl = new X509CRL(crlData, 0, 0);
			}
			catch (Exception ex)
			{
				if (DEBUG)
					ex.printStackTrace();
			}
		}

		// 1.1 if got the CRL
		if (crl != null)
		{
			// 1.2 cache the CRL
			update(crl);

			// 1.3 schedule next update on this updated CRL policy
			theCRL.setLastUpdated(currentTime);
			// The next fetch is the earlier of the CRL's own nextUpdate and the configured refresh
			// interval, which is given in seconds. For example, a refresh interval of 3600 and a
			// CRL valid for two more hours give now + 3,600,000 ms.
			theCRL.setNextUpdate(
				Math.min(
					crl.getNextUpdate().getTime(),
					currentTime + theCRL.getRefreshInterval() * 1000L));

			if (DEBUG)
				System.out.println(
					"Next update for CRL by " +
					crl.getIssuerName() + " is " +
					new Date(theCRL.getNextUpdate()));
		}

		// 1.4 keep retrying the previously unavailable CRL
		else
		{
			// 1.5 retry at the refresh interval if the CRL could not
			// be retrieved
			theCRL.setNextUpdate(
				currentTime + theCRL.getRefreshInterval() * 1000L);

			if (DEBUG)
				System.out.println(
					"Failed to fetch CRL by " + theCRL.getIssuerName() +
					" from " + theCRL.getDistributionPoint());

			SessionConfig.logMessage(
				prAccessor.getString("CRL_UPDATE_ERROR") + theCRL.getDistributionPoint(),
				SessionConfig.getLevelWarning());
			
			// If it exists and is past the lifetime of the cached item, 
			// expire it
			if (!theCRL.getIssuerName().equals(CRLCachePolicy.UNKNOWN_CA) &&
				theCRL.getCacheLifeTime() != -1 &&
				System.currentTimeMillis() - theCRL.getLastUpdated() >(
					theCRL.getCacheLifeTime() * 1000L))
			{
				try
				{
					SessionConfig.logMessage(
						prAccessor.getString("CRL_EXPIRED_ERROR") + theCRL.getIssuerName(),
						SessionConfig.getLevelSevere());
					// The cached CRL is replaced by an ExpiredCachedCRL marker instead of being
					// dropped. Lookups for this issuer then get the marker back instead of finding
					// no CRL.
					expire(new X500Name(theCRL.getIssuerName()));
				}
				catch (Exception ex)
				{
					if (DEBUG)
						System.out.println(
							"Failed to expire CRL by " + theCRL.getIssuerName());
				}
			}
		}

		return crl;
	}

	private Thread m_updateThread = null;

	private void startUpdateThread()
	{
		if (m_updateThread != null && m_updateThread.isAlive())
			return;

		m_updateThread = new Thread(this, "CRL update thread.");
		m_updateThread.setDaemon(true);
		m_updateThread.start();
	}

	/**
	 * The method stops the current local update thread.
	 */
	private void stopUpdateThread()
	{
		Thread t = m_updateThread;
		m_updateThread = null;

		if (t != null)
			t.interrupt();
	}

	/**
	 * Starts an autonomous update thread
	 */
	public void run()
	{
		if (DEBUG)
			System.out.println(Thread.currentThread().getName() + " started.");

		CRLCachePolicy theCRL = null;
		long waitTime = -1;

		// The loop runs only while this thread is the registered update thread. stopUpdateThread
		// clears m_updateThread before interrupting, so a stopped thread sees the mismatch and
		// exits instead of scheduling another refresh.
		while (Thread.currentThread() == m_updateThread)
		{
			synchronized (m_nextUpdateSync)
			{
				try {
					// 1. wait for the next update object to arrive
					//
					//  -- or --
					//
					// 2. wait for next update to come
					while (m_nextUpdate == null) m_nextUpdateSync.wait();

					// 3. wait for schedule
					theCRL = m_nextUpdate;
					waitTime =
						theCRL.getNextUpdate() - System.currentTimeMillis();

					if (DEBUG)
						System.out.println(
							"About to update CRL by " + theCRL.getIssuerName() +
							" in " + waitTime + " ms.");

					// A shorter wait also ends early when scheduleNextUpdate installs an earlier
					// policy and calls notifyAll. That is why the due time is checked again after
					// the lock is released.
					if (waitTime > 0)
						m_nextUpdateSync.wait(waitTime);
				}
				catch (InterruptedException ex)
				{
					// An interrupt from stopUpdateThread leaves m_updateThread pointing elsewhere,
					// so the thread breaks out. Any other interrupt clears the field itself, and
					// the loop condition then ends the thread on its next check.
					if (m_updateThread != Thread.currentThread())
						break;

					m_updateThread = null;
					ex.printStackTrace();
				}
			}

			// The refresh happens outside m_nextUpdateSync, so a download that blocks never holds
			// up scheduleNextUpdate callers. A wait that ends before the due time, by a notify or
			// a spurious wakeup, just loops and recomputes the wait.
			if (waitTime <= 0 ||
				theCRL.getNextUpdate() <= System.currentTimeMillis())
			{
				refresh(theCRL);
				// Passing null picks the earliest policy out of the whole snapshot again, because
				// refresh has just moved this policy's next update time.
				scheduleNextUpdate(null);
			}
		}
	}
} // MemoryDB
