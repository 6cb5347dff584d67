package progress.message.zclient;

import com.bradetec.security.pass.broker.ConnectionException;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.broker.UnauthenticatedException;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pcs.CipherSuiteInfo;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.StringUtil;

/**
 * Broker side of the connect handshake.
 */
public final class BrokerConnectHandshaker extends ConnectHandshaker
{
	// The authentication SPI object used to locate user.
	private IAuthentication m_authenticationSPI = null;	
	
	// Indicates whether the authentication SPI is enabled.
	private boolean m_isAuthenticationSPIEnabled   = false;

	public BrokerConnectHandshaker(BaseConnection con)
	{
		super(con);
	} // end BrokerConnectHandshaker
	
	// Static helper methods for response

	public static final IMgram buildBrokerRedirectedReply(String newBrokerURL) throws IOException
	{   
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Subtype 9 is followed by the URL. With a null URL the reply is the subtype byte alone.
		bos.write(9);
		DataOutputStream dos = new DataOutputStream(bos);
		if (newBrokerURL != null)
			dos.writeUTF(newBrokerURL);
		dos.flush();
		return MgramFactory.getMgramFactory().buildConnectMgram(
			bos.toByteArray(), 0);
	} // end buildBrokerRedirectedReply
						
	// Handles routine connect messages
	@Override
	public void handleConnectMgram(IMgram m) throws EInauthenticClient, EInauthenticBroker, EUnexpectedMgram, EMgramFormatError, EInvalidCipherSuiteException
	{
		// State 1 expects the client info message and state 6 expects the password reply. Every
		// other state, and any other message in state 6, goes to the base class.
		switch(m_state)
		{
			case 1: // Handle client hello message
				verifySubtype(m,(byte)3);
				readClientInfo(m);
				
				m_pwKey = new byte[8];

				if (m_user == null && !m_isAuthenticationSPIEnabled) 
				{
					String s = prAccessor.getString("STR121");
					s += ". " + prAccessor.getString("STR192");

					throw new EInauthenticClient(s);
				} 
				else if (m_user != null && m_user.isInternalPrincipal()) 
				{
					byte[] testPattern = m_user.getTestPattern();
					// The key is bytes 6 to 13 of the user's test pattern. A pattern shorter than
					// 14 bytes makes arraycopy throw IndexOutOfBoundsException.
					System.arraycopy(testPattern, 6, m_pwKey, 0, 8);
				} 
				else if (m_user != null && m_isAuthenticationSPIEnabled) 
				{
					// reset m_user so SPI can authenticate the user again
					// with the specified password.
					m_user = null;
				}
				// An active connection only advances to state 2 and sends no reply from here.
				if (m_active) 
					m_state = 2;
				else if (m_securityEnabled) 
					// Security is enabled, negotiate with client
					processSecurity();
				else 
				{
					// Security is disabled: tell the peer and finish.
					m_sender.send(buildSecDisabledMgram());
					setDoneState();
				} // end else if
				break;
	
			case 6: // Handle the client's password response by passing it
					// to the SPI module
				if (compareSubtype(m,(byte)11)) 
				{
					// When the user is an internal principal, a subtype 11 message changes nothing
					// here and the state stays at 6.
					if (m_isAuthenticationSPIEnabled && m_authenticationSPI != null && (m_user == null || !m_user.isInternalPrincipal())) // if no internal principal
					{
						ByteArrayInputStream bis = new ByteArrayInputStream(
							m.getRawBody(), 1, m.getBodyLength() - 1);
						DataInputStream dis = new DataInputStream(bis);

						// Get the password from the stream
						try 
						{
							// Password length
							int i = dis.readInt();
							// The declared length must fit in the bytes actually received. A
							// negative or overstated length is rejected before anything is
							// allocated.
							if (i < 0 || i > dis.available())
							{
								m_transformedPassword = null;
								throw new EInauthenticClient();
							}
							byte[] psw = new byte[i];

							// Read password
							dis.read(psw, 0, i);

							// Cache password to be used in sending master
							// secret.
							if (psw != null) 
							{
								m_transformedPassword = psw;
							}
						} 
						catch (IOException ex) 
						{
							m_transformedPassword = null;
							throw new EInauthenticClient(ex.getMessage());
						} 
						catch (ArrayIndexOutOfBoundsException ex) 
						{
							m_transformedPassword = null;
							throw new EInauthenticClient(ex.getMessage());
						} // end catch

						// User Id for external authentication.
						String uid = m_uid.replace('$', '.');

						// perform authenticate
						try 
						{
							// The first 20 bytes of the password reply are skipped and the rest
							// goes to the SPI as the credential. For a 28-byte reply the
							// credential is 8 bytes. A reply under 20 bytes gives a negative size,
							// and the catch blocks below turn that into EInauthenticClient.
							int credentialSize = m_transformedPassword.length - 20;
							byte[] credential = new byte[credentialSize];
			
							System.arraycopy(m_transformedPassword, 20, credential, 0, credential.length);
							IPasswordUser passwordUser = m_authenticationSPI.authenticate(uid, credential, m_peerCertChain);
			
							ArrayList newExternalGroups = retrieveNewExternalGroups(passwordUser);
							if (passwordUser != null) 
							{
								// the SPI may transform the uid
								m_uid = passwordUser.getName();
							}
							
							// replace some symbole to suit broker internal usage.
							m_uid = m_uid.replace('.', '$');
							
							// initialize the ProgressPasswordUser object.
							initMUser(newExternalGroups);
						} 
						catch (ConnectionException e)
						{
							throw new EInauthenticClient(e.getMessage());
						} 
						catch (UnauthenticatedException e)
						{
							throw new EInauthenticClient(e.getMessage());
						} 
						catch (Exception e)
						{
							throw new EInauthenticClient(e.getMessage());
						} 
						catch (Throwable e)
						{
							throw new EInauthenticClient(e.getMessage());
						} 
					} // end if
				} // end if
				else if (compareSubtype(m, (byte)13)) //have encrypt password connection error.
				{
					ByteArrayInputStream bis = new ByteArrayInputStream(
							m.getRawBody(), 1, m.getBodyLength() - 1);
					DataInputStream dis = new DataInputStream(bis);
					String errorMsg = null;
					try 
					{
						errorMsg = dis.readUTF();
					} 
					catch (IOException ex) {
						throw new EInauthenticClient(ex.getMessage());
					}	
					// Throw an exception carrying the error message from the client
					m_state = 8;
					throw new EInauthenticClient(errorMsg);
				} // end else if (compareSubtype(m, (byte)13)
				else
				{
					super.handleConnectMgram(m);
				}
				break;

			default:
				super.handleConnectMgram(m);
				break;
	
		} // end switch
	} // end handleConnectMgram

	/**
	 * Builds the broker hello mgram.
	 * 
	 * @param sessionVer The broker's session version.
	 * 
	 * @return An Mgram with the broker hello encoded.
	 */
	public final static IMgram buildBrokerHello(byte sessionVer)
	{
		byte[] payload = new byte[2];
		payload[0] = (byte) 2;		// The subtype.
		payload[1] = sessionVer;

		return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
	} // end buildBrokerHello

	public final IMgram buildSuccessMgram(ConnectData cd) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(7);
		DataOutputStream dos = new DataOutputStream(bos);
		
		// The success reply is subtype 7, then the key bits, then the connect data, then the
		// broker parameters, which are sent only to clients at version 27 or later.
		dos.writeInt(SessionConfig.getKeyBits());
		cd.writeToStream(dos, (short)-1 );
		
		// write broker connect parameters to be sent back in acknowledgment
		if( m_incomingClientVer >= 27 )
		{
			m_brokerParameters.serialize(dos);
		}

		dos.flush();

		return MgramFactory.getMgramFactory().buildConnectMgram(bos.toByteArray(), 0);
	} // end buildSuccessMgram

	
	/**	Getters and setters */

	public ClientConnectParms getClientConnectParms( )
	{
		return m_clientParameters;
	}
	
	public void setBrokerConnectParms( BrokerConnectParms parms )
	{
		m_brokerParameters = parms;
	}
	
	public BrokerConnectParms getBrokerConnectParms( )
	{
		return m_brokerParameters;
	}
	
	public final String getAppid() 
	{
		return m_appid;
	}
	
	public final String getClientData() 
	{
		return m_clientData;
	}
	
	public final ExtendedClientData getExtendedClientData() 
	{
		return m_extendedClientData;
	}
	
	public final boolean isClientHello(IMgram m) throws EBrokerVersionMismatch, EMgramFormatError
	{				
		if (compareSubtype(m, (byte)1)) 
		{
			// ensure that we can support the client's session version
			// this may throw EBrokerVersionMismatch
			try
			{
				// Body byte 0 is the subtype and byte 1 is the client session version. A one-byte
				// body has no version and is reported as a mismatch.
				m_incomingClientVer = m.getRawBody()[1];
				if( !SessionConfig.isClientSessionVersionSupported(m_incomingClientVer) )
				{
					throw new EBrokerVersionMismatch(32, m.getRawBody()[1]);						
				}
			}
			// no client session version present: report a version mismatch
			catch( ArrayIndexOutOfBoundsException ex )
			{
				throw new EBrokerVersionMismatch(32, 23);
			}
				
			//  process the message flags, if present
			if( m.getBodyLength() > 2 )
			{
				// The flags are read in the order the client writes them: client data, then
				// parameters, then extended data. Changing the order misreads every field after
				// the first.
				DataInput dis = m.getPayloadInputStreamHandle();
				try							
				{
					// skip the client version and subtype byte
					dis.readByte(); 
					dis.readByte();
					
					short lflags = dis.readShort( );
					
					// The flags word is a bit set. 0x01 is load balancing, 0x02 fault tolerance,
					// 0x04 resumed JMS connection, 0x08 client data, 0x10 client parameters and
					// 0x20 extended data.
					m_loadBalancingRequested = (lflags & 0x01) > 0;
					m_faultToleranceRequested = (lflags & 0x02) > 0;
					m_resumedJMSConnection = (lflags & 0x04) > 0;

					boolean clientParametersPresented = (lflags & 0x10) > 0;
					boolean clientDataPresented       = (lflags & 0x08) > 0;
					
					boolean extendedDataPresented     = (lflags & 0x20) > 0; 
					
					// Session version 27 is the threshold. Older clients send client data with no
					// flag, and it may be absent. This matches the version check in
					// buildSuccessMgram.
					if( m_incomingClientVer < 27 )
					{
						// older clients send the optional client data
						// immediately with no flag set
						try
						{
							m_clientData = dis.readUTF();
						}
						catch( IOException  ex )
						{}
					}		
					else 
					{
						if(clientDataPresented )
						{				
							m_clientData = dis.readUTF();
						}
						if( clientParametersPresented )
						{
							m_clientParameters  = ClientConnectParms.unserialize( dis );
						}
						if( extendedDataPresented )
						{
							try
							{
								m_extendedClientData  = ExtendedClientData.unserialize( dis );
							}
							catch (Exception ex)
							{
								// Unreadable extended data is only logged, and the connect goes on
								// without it.
								SessionConfig.logMessage( ex, SessionConfig.getLevelWarning());
							}
						}
										
					}
						
					
				}
				catch( IOException ex )
				{
					throw new EMgramFormatError(
						prMessageFormat.format(
							prAccessor.getString("STR184"),
							new Object[] {ex.toString()})
						);
				} 
			}	
			return true;
		}
		return false;
	}

	
	public final boolean isFaultToleranceRequested(){
		return m_faultToleranceRequested;
	}
	
	/**
	 * Return whether Load Balancing is requested
	 * 
	 * @return Whether Load Balancing is requested
	 */
	public final boolean isLoadBalancingRequested()
	{
		return m_loadBalancingRequested;
	}

	/**
	 * Return master Secret of this client
	 * 
	 * @return byte[], master Secret of this client.
	 */
	public final byte[] getMasterSecret()
	{
		return m_masterSecret;
	}

	/** 
	 * Return new broker URL
	 * 
	 * @return String, new broker URL that the client
	 *         should be redirected to.
	 */
	public final String getNewBrokerURL()
	{
		return m_newBrokerURL;
	}

	/**
	 * Whether this connection is a resumed connection (JMS).
	 *
	 * @return Whether this connection is a resumed connection.
	 */
	public final boolean isResumedConnection()
	{
		return m_resumedJMSConnection;
	}	
	
	/**
	 * Configures the authentication SPI.
	 * 
	 * @param isAuthenticationSPIEnabled Whether the authentication SPI is enabled.
	 * @param authenticationSPI          The authentication SPI object.
	 */
	 public void setAuthenticationSPI(boolean isAuthenticationSPIEnabled,
	 		  IAuthentication authenticationSPI) 
	 {
		 // The SPI object is stored only when enabling. Disabling leaves any earlier object in
		 // place but unused.
		 m_isAuthenticationSPIEnabled = isAuthenticationSPIEnabled;
		 if (m_isAuthenticationSPIEnabled) 
		 {
			 m_authenticationSPI = authenticationSPI;
		 }
	 }
	
	public void setCipherSuite( IPluggableCipherSuite cipherSuite )
	{
		m_brokerCipherSuite = cipherSuite;
	}
	
	/**
	 * Return the user id.
	 * 
	 * @return User Id. 
	 */
	public final String getUid()
	{
		return m_uid;
	}

	/**
	 * Return the ProgressPasswordUser set for this session
	 * after authentication.
	 * 
	 * @return A ProgressPasswordUser object for this session.
	 */
	public final ProgressPasswordUser getUser()
	{
		return m_user;
	}

	/******************************** User Authentication ******************************************/
	
	/* connectBroker prepares the broker side of the handshake.
	 * */
	public final void connectBroker(IUser secbean, boolean active, boolean securityEnabled)
	{
		// Each call restarts the state machine at state 1 on the broker side and takes the sender
		// and certificate from the connection.
		m_iuser = secbean;
		m_active = active;
		m_sender = m_connection.getSender();
		m_client = false;

		m_securityEnabled = securityEnabled;

		m_cert = m_connection.getSocket().getCertificate();

		// init the state machine
		m_state = 1;
	} 
	
	private final void processSecurity()
		throws EInauthenticClient, EInauthenticBroker, EUnexpectedMgram, EMgramFormatError
	{
		//At this stage, if the SSL handshaking already authenticated 
		//the client, we are done now.
		if (m_authenticated)
		{
			m_sender.send(buildResponse2());
			setDoneState();
		} 
		else if (m_user == null &&  m_isAuthenticationSPIEnabled )
		{
			boolean aquireClientCredentials = true;
			if( m_isAuthenticationSPIEnabled && m_authenticationSPI != null )
			{
				try
				{
					// If the SPI throws here, the default of true stands and the client is asked
					// for its password.
					aquireClientCredentials = m_authenticationSPI.aquireClientCredentials();
				}
				catch( Throwable ex )
				{ }
			}		
			if(  aquireClientCredentials || (m_user != null && m_user.isInternalPrincipal()) )
			{
				// ask the client for its password
				m_state = 6;
				m_sender.send(buildRequestPassword());		
			}
			else
			{
				// The SPI must retrieve the password using alternative means
				String uid = m_uid.replace('$', '.');
				try
				{
					// A null credential tells the SPI to obtain the password itself.
					IPasswordUser passwordUser = m_authenticationSPI.authenticate(uid, (byte [])null, m_peerCertChain);
					ArrayList newExternalGroups = retrieveNewExternalGroups(passwordUser);
					if (passwordUser != null) 
					{
						m_uid = passwordUser.getName();
	
						// replace some symbole to suit broker internal usage.
						m_uid = m_uid.replace('.', '$');				
						byte[] psw = passwordUser.getPassword();
						if(psw != null)
						{
							m_transformedPassword = psw;
						}
						else if(psw == null && m_transformedPassword == null)
						{
							// An empty array keeps sendMasterSecret from reading the length of a
							// null key when the SPI returns no password.
							m_transformedPassword = new byte[0];
						}
					}
					// initialize the ProgressPasswordUser object.
					initMUser(newExternalGroups);
				} 
				catch (ConnectionException e)
				{
					throw new EInauthenticClient(e.getMessage());
				} 
				catch (UnauthenticatedException e)
				{
					throw new EInauthenticClient(e.getMessage());
				} 
				catch (Exception e)
				{
					throw new EInauthenticClient(e.getMessage());
				} 
				catch (Throwable e)
				{
					throw new EInauthenticClient(e.getMessage());
				} 
			}
		}	
		else
		{
			// Users found in the local store go through the challenge in state 3.
			m_state = 3;
			m_sender.send(buildChallenge1());
		} // end else if
	} // end processSecurity
 
	/* marks that the handshaking process is done */
	private void setDoneState()
	{
		m_state = 5;
	}

	// Collects the external groups of the SPI user; never returns null
	private static ArrayList retrieveNewExternalGroups(IPasswordUser passwordUser)
	{
		String[] externalGroups = null;
		if (passwordUser != null)
		{
			externalGroups = passwordUser.getGroups();
		}
		ArrayList newExternalGroups = new ArrayList();
		if (externalGroups != null && externalGroups.length > 0)
		{
			for (int i = 0; i < externalGroups.length; i++)
			{
				newExternalGroups.add(externalGroups[i]);
			}
		}
		return newExternalGroups;
	} // end retrieveNewExternalGroups

	// Creates the external user, sends the master secret and finishes the handshake
	private void initMUser(ArrayList newExternalGroups)
		throws EInauthenticBroker, EInauthenticClient, EInvalidCipherSuiteException, EMgramFormatError
	{
		m_user = new ProgressPasswordUser(m_uid, m_transformedPassword);
		m_user.setInternalPrincipal(false);
		m_user.setExternalGroups(newExternalGroups);
		m_sender.send(sendMasterSecret(m_transformedPassword));
		// This is the same done state that setDoneState sets.
		m_state = 5;
	} // end initMUser

	private void readClientInfo(IMgram m) throws EInauthenticClient, EMgramFormatError
	{

		try
		{
			m_uid = StringUtil.UTFToString(m.getRawBody(), 1);
			// The appid starts right after the encoded uid, and the uid starts after the subtype
			// byte.
			int iAppidOff = 1 + StringUtil.lengthUTF(m_uid);
			m_appid = StringUtil.UTFToString(m.getRawBody(), iAppidOff);

			traceUid();

			if (m_appid.equals(SessionConfig.REQUEST_TMP_APPID))
			{
				// The lock is the same class lock used by notifyRecoveredTemporaryAppid, so each
				// temporary appid takes a distinct counter value. With the counter at 5, the appid
				// is the prefix followed by "5$", and "$CONNECTION$" becomes the prefix followed
				// by "5$$CONNECTION$".
				synchronized(ConnectHandshaker.class)
				{
					m_appid =
						SessionConfig.TMP_APPID_PREFIX +
						(s_tmpAppIdCnt++) +
						"$";
				} // end synchronized
			} // end if
			else if (m_appid.equals("$CONNECTION$"))
			{
				synchronized(ConnectHandshaker.class)
				{
					m_appid =
						SessionConfig.TMP_APPID_PREFIX +
						(s_tmpAppIdCnt++) +
						"$" +
						m_appid;
				} // end synchronized
			} // end else if
		} // end try
		catch (Exception e)
		{
			throw new EMgramFormatError(
				prMessageFormat.format(prAccessor.getString("STR010"), new Object[] {e.toString()}));
		} // end catch

		if (m_securityEnabled)
		{
			traceUid();
			// The uid "AUTHENTICATED" means the peer certificate's common name is used, with '.'
			// turned into '$'. An unknown name is rejected only when the SPI is disabled.
			// Otherwise m_user stays null so the SPI can decide.
			if( !m_uid.equals("AUTHENTICATED") )
			{
				m_user = m_iuser.getUser(m_uid);
			}
			else if (m_peerCert != null)
			{
				m_uid = m_peerCert.getSubjectCommonName();
				m_uid = m_uid.replace('.', '$');
				if (m_iuser.getUser(m_uid) != null) 
				{
					m_user = new ProgressPasswordUser(m_uid, "");
					// A set m_authenticated makes processSecurity send the master secret at once,
					// without a challenge or password request.
					m_authenticated = true;
				} 
				else if (!m_isAuthenticationSPIEnabled)
				{
					throw new EInauthenticClient();
				}
			}
		} // end if
		else
			m_user = new ProgressPasswordUser(m_uid, "");
	} // end readClientInfo

	private void traceUid()
	{
	} // end traceUid

	private final IMgram buildRequestPassword()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(10);

		return MgramFactory.getMgramFactory().buildConnectMgram(
			bos.toByteArray(), 0);
	} // end buildRequestPassword

	private IMgram buildResponse2()
		throws EInauthenticClient, EInauthenticBroker, EMgramFormatError
	{
		try
		{
			// The plain response is 48 random master-secret bytes followed by a padded hash slot.
			// It is sent as subtype 6 and encrypted with the default key.
			m_masterSecret = new byte[48];
			ProgressSecureRandom.theSecureRandom().nextBytes(m_masterSecret);

			m_responseData = new byte[48 + PADDED_HASH_LENGTH];
			System.arraycopy(m_masterSecret, 0, m_responseData, 0, 48);

			byte[] hash = getHash(20);
			System.arraycopy(hash, 0, m_responseData, 48, hash.length);
			byte[] payload = new byte[m_responseData.length + 1];
			payload[0] = 6;
			DESEncrypt(m_responseData, 0, payload, 1, m_responseData.length);

			return MgramFactory.getMgramFactory().buildConnectMgram(
				payload,
				0);
		} // end try
		catch (IndexOutOfBoundsException e)
		{
			throw new EMgramFormatError(
				prAccessor.getString("STR013"));
		} // end catch
	} // end buildResponse2

	private IMgram sendMasterSecret(byte[] key)
		throws
			EInauthenticClient,
			EInauthenticBroker,
			EMgramFormatError,
			EInvalidCipherSuiteException
	{
		if (m_user == null)
			throw new EInauthenticClient();

		// The key is zero-filled up to its padded length, and the SHA hash and DES key below both
		// use this padded form.
		byte[] paddedKey = new byte[key.length + computePad(key.length)];

		System.arraycopy(key, 0, paddedKey, 0, key.length);
		key = null;

		try
		{
			m_masterSecret = new byte[48];
			ProgressSecureRandom
				.theSecureRandom()
				.nextBytes(m_masterSecret);
			
			byte[] cipherSuiteInfoInBytes = null;
			// Only non-Sonic cipher suites append their padded cipher suite info after the hash
			// slot. Clients below version 32 get it without the key size.
			if( m_brokerCipherSuite.isSonicCipherSuite() )
			{
				m_responseData = new byte[48 + PADDED_HASH_LENGTH];
			}
			else
			{
				try
				{					
					CipherSuiteInfo cipherInfo = m_brokerCipherSuite.getCipherSuiteInfo();
					byte[] byteData = null;
					if ( m_incomingClientVer < 32)	
					{
						byteData = cipherInfo.writeBytesWithoutKeySize();
					}
					else
					{
						byteData = cipherInfo.writeBytes();
					}
					int size = byteData.length + computePad(byteData.length); 
					cipherSuiteInfoInBytes = new byte[size];
					System.arraycopy( byteData, 0, cipherSuiteInfoInBytes, 
							0, byteData.length);
				}
				catch( IOException ex )
				{
					SessionConfig.logMessage( ex, SessionConfig.getLevelWarning() );
					throw new EInvalidCipherSuiteException("Unable to get Broker side cipher information");
				}
				m_responseData = new byte[48 + PADDED_HASH_LENGTH + cipherSuiteInfoInBytes.length];								
			}

			System.arraycopy(m_masterSecret, 0, m_responseData, 0, 48);

			byte[] hash = new byte[20];
			try
			{
				Class c = Class.forName( "progress.message.crypto.SHA" );
				ISHA sha = (ISHA)c.newInstance();
				sha.add(m_masterSecret);
				sha.add(paddedKey);
				hash = sha.digest();
			} // end try
			catch (Exception e)
			{
				SessionConfig.logMessage( e, SessionConfig.getLevelWarning() );
			} // end catch
			// The 20-byte hash fills bytes 48 to 67. Any rest of the padded slot stays zero.
			System.arraycopy(hash, 0, m_responseData, 48, 20);
		
			int destPos = 48 + PADDED_HASH_LENGTH;
			// Only the non-Sonic layout is longer than the secret plus hash slot.
			if( m_responseData.length > destPos )
			{
				if( cipherSuiteInfoInBytes == null )
				{
					throw new NullPointerException("'cipherSuiteInfoInBytes' " +
							"in " + this.getClass().getName() + ".sendMasterSecret(byte[] key) cannot be null.");
				}
				System.arraycopy(cipherSuiteInfoInBytes, 0, m_responseData, destPos, cipherSuiteInfoInBytes.length);	
			}			

			byte[] payload = new byte[m_responseData.length + 1];
			payload[0] = 12;

			// The response is encrypted with the padded password, so the client needs the same
			// password bytes to read the master secret.
			DESEncrypt(m_responseData, 0, payload, 1, m_responseData.length, paddedKey);
			return MgramFactory.getMgramFactory().buildConnectMgram(
				payload,
				0);
		} // end try
		catch (IndexOutOfBoundsException e)
		{
			throw new EMgramFormatError(
				prAccessor.getString("STR013"));
		} // end catch
	} // end sendMasterSecret

	public static void notifyRecoveredTemporaryAppid(long appid)
	{
		synchronized(ConnectHandshaker.class)
		{
			// The counter only moves forward. Recovering appid 41 with the counter at 10 sets it
			// to 42. A lower appid leaves it alone.
			if (s_tmpAppIdCnt <= appid)
				s_tmpAppIdCnt = appid + 1; // increment the counter to avoid using the same appid
		} // end synchronized
	} // end notifyRecoveredTemporaryAppid

	private final void DESEncrypt(byte[] src, int srcOffset, byte[] dest, int destOffset, int length, byte[] key)
		throws EInauthenticClient
	{
		IDES des = (IDES)newInstance("progress.message.crypto.DES");
		des.init(1,key);
		des.doFinal(src, srcOffset, length, dest, destOffset);
	} // end DESEncrypt
} // end BrokerConnectHandshaker
