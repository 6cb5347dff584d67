package com.bradetec.pso.pass.broker.authspi;

import com.bradetec.pso.pass.client.loginspi.PasswordUser;
import com.bradetec.pso.pass.jndi.Connection;
import com.bradetec.pso.pass.jndi.JNDICommon;
import com.bradetec.pso.pass.jndi.JNDIPasswordUser;
import com.bradetec.security.pass.broker.ConnectionException;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.broker.IBrokerSecurityCache;
import com.bradetec.security.pass.broker.UnauthenticatedException;
import com.bradetec.security.pass.client.IPasswordUser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

import java.util.Base64;

/**
 * Authenticates users against an LDAP directory through JNDI. Depending on the provider, either
 * binds with the configured service principal and checks the user's password afterwards, or treats
 * a bind with the user's own credentials as the check.
 */
public final class JNDIAuthentication extends JNDICommon
implements IAuthentication {
	
	/**
	 * Standard logging
	 */
	private static final Logger LOGGER = Logger.getLogger(JNDIAuthentication.class.getName());
	
	/**
	 * Audit logging
	 */
	private static final Logger AUDIT = Logger.getLogger("com.bradetec.pso.pass.Audit");
	
	// Password hash algorithm identifiers
	private static final String ALG_CLEARTEXT = "{CLEARTEXT}";
	private static final String ALG_CRYPT = "{CRYPT}";
	private static final String ALG_SHA = "{SHA}";
	private static final String ALG_SSHA = "{SSHA}";
	private static final String ALG_MD5 = "{MD5}";
	private static final String ALG_SMD5 = "{SMD5}";
	
	/**
	 * Security cache supplied by the broker.
	 */
	private IBrokerSecurityCache securityCache_;
	
	
	/**
	 * Configure authentication.
	 */
	public void setConfigInfo(final HashMap _configuration) {
		reset();
		configure(_configuration);
	}
	
	
	/**
	 * Validates authentication configuration.
	 */
	public void init()
	throws ConnectionException {
		LOGGER.entering(JNDIAuthentication.class.getName(), "init()");
		try {
			this.validateConfiguration();
		}
		catch(com.bradetec.security.pass.mf.ConnectionException _e) {
			// Wraps the configuration failure in the broker's ConnectionException, which is the
			// type IAuthentication declares.
			throw new ConnectionException(_e);
		}
		LOGGER.exiting(JNDIAuthentication.class.getName(), "init()");
	}
	
	
	/**
	 * @return Always true.
	 */
	public boolean aquireClientCredentials() {
		return true;
	}
	
	public String[] authenticate(final String _username, final byte[] _credentials)
	throws ConnectionException, UnauthenticatedException {
		IPasswordUser user = authenticate(_username, _credentials, null);
		if (null != user) {
			return user.getGroups();
		}
		return null;
	}
	
	public IPasswordUser authenticate(final String _username, final byte[] _credentials, final X509Certificate[] _clientCertificateChain)
	throws ConnectionException, UnauthenticatedException {
		LOGGER.entering(JNDIAuthentication.class.getName(), "authenticate");
		boolean authenticated = false;

		try {
		
			String server = getUserProvider().substring(0,getUserProvider().indexOf(":", "ldap://".length())).replace("ldap://", "");
			int port = Integer.parseInt(getUserProvider().substring(getUserProvider().indexOf(":", "ldap://".length()) + 1, getUserProvider().indexOf("/", "ldap://".length())));
			InetSocketAddress endpoint = new InetSocketAddress(server, port);
			LOGGER.info("DNS lookup on ldap server : " + endpoint.getAddress().toString());
			Socket s = new Socket();
			try {
				s.connect(endpoint);
			} finally {
				s.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
			LOGGER.severe("Error in DNS lookup " + e.getMessage());
		}
		
		Connection userCtx = null;
		Connection groupCtx = null;
		try {
			// With a service bind, the password is verified later against the found entry;
			// otherwise the bind itself fails with AuthenticationException on wrong credentials.
			if (getProvider().needUserDNFirstToAuthenticate()) {
				do {
					userCtx = new Connection(getSecurityPrincipal(), getSecurityCredentials(), getUserProvider(), getSecurityProtocol(), getStartTlsExtension(), getTrustKeystoreUrl(), getTrustKeystorePassword(), getSaslMechanism());
 					groupCtx = new Connection(getSecurityPrincipal(), getSecurityCredentials(), getGroupProvider(), getSecurityProtocol(), getStartTlsExtension(), getTrustKeystoreUrl(), getTrustKeystorePassword(), getSaslMechanism());

					
				} while(false);
			} else {
				do {
					// Bind with the user's own credentials
					userCtx = new Connection(_username, _credentials, getUserProvider(), getSecurityProtocol(), getStartTlsExtension(), getTrustKeystoreUrl(), getTrustKeystorePassword(), getSaslMechanism());
					groupCtx = new Connection(_username, _credentials, getGroupProvider(), getSecurityProtocol(), getStartTlsExtension(), getTrustKeystoreUrl(), getTrustKeystorePassword(), getSaslMechanism());

				} while(false);
			}
			// Try to find user in directory
			JNDIPasswordUser directoryUser = getProvider().getUserById(_username, userCtx, groupCtx, getGroupRestrictions());

			if (directoryUser != null) {
				
				// Found user in directory, authenticate against user's password
				if (getProvider().needUserDNFirstToAuthenticate()) {
					do {
					// No hash is readable from the entry, so the user's DN is bound with the given
					// password instead of comparing hashes locally.
					if (directoryUser.getPassword() == null) {
						// No password hash available: try to bind (authenticate) against the LDAP directory
						validateDirectoryAuthentication(directoryUser, _credentials, userCtx);
					} else {
						// Validate the given password with the password hash from directory
						validatePassword(_credentials, directoryUser.getPassword());
					}
					} while(false);
				}
				// Authentication succeeded. Return user
				authenticated = true;
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.fine("Returning user " + directoryUser + " from authenticate().");
				}
				return directoryUser;
			}
			else {
				// Under a service bind, a missing entry is a failure; under a user bind, the
				// successful bind already proved the credentials, so a groupless user is returned.
				if (getProvider().needUserDNFirstToAuthenticate()) {
					// User not found in the directory
					throw new UnauthenticatedException("The user could not be found.");
				}
				else {
					// User not found, but the bind with the user's credentials succeeded
					authenticated = true;
					PasswordUser user = new PasswordUser(_username, null, false, PasswordUser.NO_GROUPS);
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.fine("Returning user " + user + " from authenticate().");
					}
					return user;
				}
			}
		}
		catch(AuthenticationException _e) {
			// Bad credentials surface as UnauthenticatedException so callers can tell them apart
			// from directory or connection failures.
			throw new UnauthenticatedException(_e);
		}
		catch(UnauthenticatedException _e) {
			// Must precede the Throwable catch, or rejected logins would be rewrapped as
			// ConnectionException.
			throw _e;
		}
		catch(NamingException _e) {
	           StringWriter sWriter = new StringWriter();
	           _e.printStackTrace(new PrintWriter(sWriter));

	           LOGGER.severe("NamingExeption " + sWriter.getBuffer().toString());
			
			ConnectionException ce = new ConnectionException("Exception of type " +
					_e.getClass().getName() + " occured during authentication. Message: " + _e.getMessage() +  ";" + _e.getExplanation());
			ce.initCause(_e);
			LOGGER.throwing(JNDIAuthentication.class.getName(), "authenticate", ce);
			throw ce;
		}
		catch(Throwable _e) {
			// Any other failure, including IllegalStateException for an unknown hash identifier,
			// is reported as ConnectionException.
			ConnectionException ce = new ConnectionException("Exception of type " +
					_e.getClass().getName() + " occured during authentication.");
			ce.initCause(_e);
			LOGGER.throwing(JNDIAuthentication.class.getName(), "authenticate", ce);
			throw ce;
		}
		finally {
			// Runs on every exit path; authenticated is set only just before a user is returned,
			// so any exception is audited as unsuccessful.
			AUDIT.info("User with username \"" + _username + "\" authenticated " + (authenticated ? "successfully" : "unsuccessfully"));
			if (null != userCtx) {
				userCtx.close();
			}
			if (null != groupCtx) {
				groupCtx.close();
			}
			LOGGER.exiting(JNDIAuthentication.class.getName(), "authenticate");
		}
	}
	
	/**
	 * Try to authenticate user against LDAP directory
	 * @param _directoryUser
	 * @param _credentials
	 * @param _userCtx
	 * @throws NamingException
	 * @throws UnauthenticatedException
	 */
	private void validateDirectoryAuthentication(JNDIPasswordUser _directoryUser, byte[] _credentials, Connection _userCtx)
	throws NamingException, UnauthenticatedException {
		Connection authCtx = null;
		try {
			// The user entry only contains the relative name; build the absolute DN with the user context
			String userDNName = _userCtx.constructDistinguishedName(_directoryUser.getRelativeDistinguishedNamed());
			
			// Reaching the log after the Connection constructor means the bind as the user's
			// absolute DN succeeded; an AuthenticationException there means the password was
			// wrong.
			if (LOGGER.isLoggable(Level.FINER)) {
				String userName = _directoryUser.getUnescapedName();
				LOGGER.finer("JNDIAuthentication.validateDirectoryAuthentication with principal " + userName + " and DN " + userDNName);
			}
			// Authenticate user
			authCtx = new Connection( userDNName , _credentials, getUserProvider(), getSecurityProtocol(), getStartTlsExtension(),  getTrustKeystoreUrl(), getTrustKeystorePassword(), getSaslMechanism());
			
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("JNDIAuthentication.validateDirectoryAuthentication succeeded with principal " + userDNName);
			}
			//Authentication succeeded
		}
		catch(AuthenticationException ae) {
			throw new UnauthenticatedException(ae);
		}
		finally {
			if (null != authCtx) {
				authCtx.close();
			}
		}
	}
	
	/**
	 * Validate password specified by the user with password stored in LDAP directory.<br>
	 * Try to find the hash algorithm identifier and validate password against password
	 * calculated with identified algorithm and salt if necessary. <br>
	 * Supported algorithms are:<br>
	 * <ul>
	 *    <li>SHA</li>
	 *    <li>SSHA</li>
	 *    <li>MD5</li>
	 *    <li>SMD5</li>
	 * </ul>
	 * If no hash algorithm identifier is present, cleartext password comparison
	 * is done. <br>
	 * @param _credentials User given password
	 * @param _directoryPwd Password hash read from LDAP directory for requested user
	 * @throws ConnectionException If the password hash cannot be calculated
	 * @throws UnauthenticatedException If password hashs do not match
	 */
	private void validatePassword(byte[] _credentials, byte[] _directoryPwd)
	throws ConnectionException, UnauthenticatedException {
		LOGGER.entering(JNDIAuthentication.class.getName(), "validatePassword()");
		
		// The password given by the user is always taken as plaintext
		String pwdAlgorithm = ALG_CLEARTEXT;
		// The returned values are the class constants themselves, which is why == comparisons
		// against them work below.
		String dirAlgorithm = getHashAlgorithm(_directoryPwd);
		
		if ((pwdAlgorithm == null) || (dirAlgorithm == null)) {
			throw new UnauthenticatedException("Cannot validate password sind hash algorithm is not known");
		} else {
			// A cleartext directory value skips hashing and is compared byte for byte with the
			// given password.
			if ((pwdAlgorithm == ALG_CLEARTEXT) && ((dirAlgorithm != ALG_CLEARTEXT))) {
				try {
					// Recalculate password hash with salt read from directory password.
					byte[] salt = extractSalt(dirAlgorithm, _directoryPwd);
					_credentials = generatePwdHash(_credentials, dirAlgorithm, salt);
					// Overwrites the generated identifier with the directory's own prefix bytes,
					// so a lowercase stored prefix such as {ssha} still compares equal. Both
					// prefixes have the same length.
					System.arraycopy(_directoryPwd, 0, _credentials, 0, dirAlgorithm.length());
					pwdAlgorithm = dirAlgorithm;
				} catch(IOException e) {
					ConnectionException ce = new ConnectionException(e);
					LOGGER.throwing(JNDIAuthentication.class.getName(), "validatePassword", ce);
					throw ce;
				} catch(NoSuchAlgorithmException e) {
					ConnectionException ce = new ConnectionException(e);
					LOGGER.throwing(JNDIAuthentication.class.getName(), "validatePassword", ce);
					throw ce;
				} catch(DigestException e) {
					ConnectionException ce = new ConnectionException(e);
					LOGGER.throwing(JNDIAuthentication.class.getName(), "validatePassword", ce);
					throw ce;
				}
			}
			LOGGER.exiting(JNDIAuthentication.class.getName(), "validatePaswword");
			// Requires an exact byte match of the whole "{ALG}base64" value, padding included.
			if ((pwdAlgorithm == dirAlgorithm) && (Arrays.equals(_credentials, _directoryPwd))) {
				return;
			} else {
				throw new UnauthenticatedException("Password hashs do not match or algorithm differ.");
			}
		}
	}
	
	/**
	 * Extract salt from password hash read from directory 
	 * @param _dirAlgorithm
	 * @param _directoryPwd
	 * @return salt found in _directoryPwd
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	private byte[] extractSalt(String _dirAlgorithm, byte[] _directoryPwd)
	throws NoSuchAlgorithmException, IOException {
		// Decodes everything after the identifier and keeps the bytes past the digest. For {SSHA},
		// SHA-1 gives 20 bytes, so 28 decoded bytes leave an 8-byte salt. An unsalted {SHA} value
		// decodes to exactly 20 bytes and yields an empty salt. A value shorter than the digest
		// makes the array size negative and throws.
		byte[] digestSalt = Base64.getMimeDecoder().decode(Arrays.copyOfRange(_directoryPwd, _dirAlgorithm.length(), _directoryPwd.length));		
		MessageDigest digest = getMessageDigest(_dirAlgorithm);
		int digestLength = digest.getDigestLength();
		byte salt[] = new byte[digestSalt.length - digestLength];
		System.arraycopy(digestSalt, digestLength, salt, 0, (digestSalt.length - digestLength));
		return salt;
	}
	
	/**
	 * Get appropriate MessageDigest for given hash algorithm.
	 * @param _dirAlgorithm
	 * @return MessageDigest that matches given hash algorithm
	 * @throws NoSuchAlgorithmException
	 */
	private MessageDigest getMessageDigest(String _dirAlgorithm)
	throws NoSuchAlgorithmException {
		// Identity comparison relies on callers passing the class constants; anything else,
		// including cleartext, returns null.
		if ((_dirAlgorithm == ALG_SHA) || (_dirAlgorithm == ALG_SSHA)) {
			return MessageDigest.getInstance("SHA");
		} else if ((_dirAlgorithm == ALG_MD5) || (_dirAlgorithm == ALG_SMD5)) {
			return MessageDigest.getInstance("MD5");
		} else {
			return null;
		}
	}
	
	/**
	 * Generate hash for given plaintext. <br>
	 * Plaintext gets prepended to salt.
	 * Calculated password hash will be retuned with the hash identifier
	 * 
	 * @param _plaintext
	 * @param _salt
	 * @return return hash of password in the format {hash identifier}base64(digest(plaintext + salt) + salt)
	 * @throws NoSuchAlgorithmException
	 * @throws DigestException
	 */
	private byte[] generatePwdHash(byte[] _plaintext, String _algorithm, byte[] _salt)
	throws NoSuchAlgorithmException, DigestException {
		MessageDigest digest = getMessageDigest(_algorithm);
		digest.update(_plaintext);
		// An empty salt skips the second update, producing the plain digest used by {SHA} and
		// {MD5}.
		if (_salt.length > 0)
			digest.update(_salt);
		int digestLength = digest.getDigestLength();
		// Layout is digest followed by salt. For SSHA with an 8-byte salt, that is 20 + 8 = 28
		// bytes, which encodes to 40 Base64 characters, giving a 46-byte result with the prefix.
		byte[] digestSalt = new byte[digestLength + _salt.length ];
		digest.digest(digestSalt, 0, digestLength);
		System.arraycopy(_salt, 0, digestSalt, digestLength, _salt.length);
		
		String result = _algorithm + Base64.getEncoder().encodeToString(digestSalt);
		return result.getBytes();
	}
	
	/**
	 * Try to find hash algorithm identifier. Identifier is enclosed by curly brackets
	 * at begin of _credentials byte array. If a known identifier is found, its constant
	 * is returned; an unknown identifier raises an IllegalStateException. If no identifier
	 * has been found, cleartext is returned.
	 * @param _credentials
	 * @return Algorithm hash identifier
	 */
	private String getHashAlgorithm(byte[] _credentials) {
		// The identifier includes both braces. For "{SSHA}..." the loop stops at i = 5, and s is
		// "{SSHA}". Matching ignores case, and prefixes not listed here, such as {CRYPT}, throw
		// IllegalStateException.
		if (_credentials[0] == '{') {
			String s = null;
			int i = 1;
			while( (i < _credentials.length) && (_credentials[i] != '}')) {
				i++;
			}
			s = new String(_credentials, 0, i + 1);
			if (s.equalsIgnoreCase(ALG_SHA)) {
				return ALG_SHA;
			} else if (s.equalsIgnoreCase(ALG_SSHA)) {
				return ALG_SSHA;
			} else if (s.equalsIgnoreCase(ALG_MD5)) {
				return ALG_MD5;
			} else if (s.equalsIgnoreCase(ALG_SMD5)) {
				return ALG_SMD5;
			} else {
				throw new IllegalStateException("unknown hash algorithm " + s);
			}
		} else {
			return ALG_CLEARTEXT;
		}
	}
	
	/**
	 * Stores the security cache and logs the users it holds.
	 */
	public void setSecurityCache(IBrokerSecurityCache _securityCache) {
		// The cache is stored before it is read, so a failure to list its users is only logged and
		// does not undo the assignment.
		LOGGER.entering(JNDIAuthentication.class.getName(), "setSecurityCache");
		securityCache_ = _securityCache;
		
		try {
			
			String[] usrs = securityCache_.getExternalUsers();
			LOGGER.info("JNDIAuthentication: Have " + usrs.length + " users in cache");
			if(usrs.length > 0) {
				for (int i = 0; i < usrs.length; i++) {
					LOGGER.info("JNDIAuthentication: user in cache:" + usrs[i]);
				}
			}
		} catch (ConnectionException e) {
			 LOGGER.severe(e.getMessage());
		}
	}
	
	/**
	 * Reloads user information from the directory for the given users.
	 * @param _users User name list
	 * @return User information for users that are listed in _users
	 * @throws ConnectionException
	 */
	public IPasswordUser[] updateUserInfo(final String[] _users) throws ConnectionException {
		// Always binds with the service principal. The result array is parallel to _users, and an
		// entry may be null when getUserById finds no match.
		LOGGER.entering(JNDIAuthentication.class.getName(), "updateUserInfo");
		IPasswordUser[] users = new IPasswordUser[_users.length];
		Connection userCtx = null;
		Connection groupCtx = null;
		
		try {
			
			userCtx = new Connection(getSecurityPrincipal(), getSecurityCredentials(),
					getUserProvider(), getSecurityProtocol(), getStartTlsExtension(), getTrustKeystoreUrl(), getTrustKeystorePassword(), getSaslMechanism());
			groupCtx = new Connection(getSecurityPrincipal(), getSecurityCredentials(),
					getGroupProvider(), getSecurityProtocol(), getStartTlsExtension(), getTrustKeystoreUrl(), getTrustKeystorePassword(), getSaslMechanism());
			
			for (int user = 0; user < _users.length; ++user) {
				// Names arrive escaped and are unescaped through PasswordUser before the directory
				// lookup.
				String unescapedUserName = new PasswordUser(_users[user], null, true, PasswordUser.NO_GROUPS).getUnescapedName();
				users[user] = getProvider().getUserById(unescapedUserName,userCtx,groupCtx, getGroupRestrictions());
			}
		}
		catch(NamingException e) {
			ConnectionException ce = new ConnectionException("Failed to update user info.");
			ce.initCause(e);
			LOGGER.throwing(JNDIAuthentication.class.getName(), "updateUserInfo", ce);
			throw ce;
		}
		finally {
            if (null != userCtx) {
            	userCtx.close();
            }
            if (null != groupCtx) {
            	groupCtx.close();
            }
            LOGGER.exiting(JNDIAuthentication.class.getName(), "updateUserInfo");
		}
		return users;
	}
}
