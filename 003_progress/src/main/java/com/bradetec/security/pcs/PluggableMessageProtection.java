/*
 * Encrypts, hashes and authenticates message buffers with a cipher transformation, key length,
 * block size and digest algorithm taken from a cipher suite when the object is built. Key material
 * arrives as raw bytes: generateSessionKey and generateDigestKey derive key-length arrays from a
 * master secret, and generateKey turns such bytes into a JCE Key. init prepares one long-lived
 * session cipher, which encryptWithSessionKey, decryptWithSessionKey and the package-level update
 * and doFinal methods then reuse. The list-based encrypt and decrypt instead build a fresh cipher
 * per call, stream every CryptoInfo segment through it as one message, and write the result back
 * into the segments through refillCryptInfo. mac and verifyMac run a two-pass padded hash on one
 * shared MessageDigest and scratch buffer, and those methods and digest are synchronized so their
 * update sequences do not interleave.
 */
package com.bradetec.security.pcs;

import com.bradetec.util.debug.Debug;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.ListIterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import progress.message.client.ESecurityGeneralException;
import progress.message.crypto.prAccessor;
import progress.message.util.EAssertFailure;
import progress.message.util.Hex;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.IMessageProtection;

final public class PluggableMessageProtection implements
			IMessageProtection {

	/**
	 * Debug switches; of these, only DEBUG_ALL is read in the code here, by traceData.
	 */
	private static boolean DEBUG_ALL = false;
	private static boolean DEBUG_MAC = false;
	private static boolean DEBUG_MKEY_ENCRYPTION = false;
	private static boolean DEBUG_SKEY_ENCRYPTION = false;
	
    private String          m_digestAlgorithm;
    /**
     * Length in bytes of the configured digest's output; it sizes the MAC pads, the scratch buffer
     * and the verification compare.
     */
    private int             m_hashLength;
	private String			m_cipherTransformation; // e.g. "DES/CBC/PKCS5Padding"
	private String			m_cipherAlgorithm;
	/**
	 * Every key built by keygen and every session or digest key produced here has exactly this
	 * many bytes.
	 */
	private int				m_encodedSecretKeyLengthInBytes;
	public int				m_blockSize;
	
	/**
	 * Session cipher set up by init, in the mode init was given; both the *WithSessionKey methods
	 * and the no-Cipher update and doFinal use it, so their direction depends on that mode. It
	 * stays null until init runs.
	 */
	private Cipher		m_cipher = null;
	/**
	 * Only set when init is called in DECRYPT_MODE: an encrypting cipher on the same key, which
	 * getOutputSize prefers over m_cipher.
	 */
	private Cipher		m_encyptionCipher = null;
	private Key			m_key = null;
	/**
	 * One digest instance shared by digest, both mac overloads and updateKeyDetails;
	 * MessageDigest.digest resets it, so each call starts from an empty state.
	 */
	private MessageDigest m_digest = null;
	/**
	 * Inner and outer MAC pads, filled with 0x36 and 0x5C and each 64 minus m_hashLength bytes
	 * long.
	 */
	private byte[] m_pad_1;
	private byte[] m_pad_2;
	/**
	 * Holds the inner MAC hash between the two passes, and in verifyMac also receives the computed
	 * MAC that is compared with the caller's.
	 */
	private byte[] m_tempMacBuffer = null;
	
	
	/**
	 * Takes the suite settings from the static fields of AbstractCipherSuite; m_hashLength must be
	 * set before initMAC, which sizes the pads and scratch buffer from it. A missing digest
	 * algorithm surfaces as EInvalidCipherSuiteException.
	 */
	public PluggableMessageProtection() throws EInvalidCipherSuiteException {
    	
    	m_cipherTransformation = AbstractCipherSuite.s_cipherTransformation;
    	m_cipherAlgorithm = AbstractCipherSuite.s_cipherAlgorithm;
    	m_encodedSecretKeyLengthInBytes = AbstractCipherSuite.m_encodedSecretKeyLengthInBytes;
    	m_blockSize = AbstractCipherSuite.m_blockSize;
    	m_digestAlgorithm = AbstractCipherSuite.s_digestAlgorithm;
    	m_hashLength = AbstractCipherSuite.m_hashLength;
        
		try {
	        m_digest = MessageDigest.getInstance(m_digestAlgorithm);
		    initMAC();
		} catch (NoSuchAlgorithmException ex) {
			traceError(ex);			
			throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. Cannot create a MessageDigest. " + ex.getMessage());
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
	}

    /**
     * Same setup as the no-argument constructor, but reads every setting from the given suite
     * object, and the causing exception is kept in the thrown EInvalidCipherSuiteException.
     */
    public PluggableMessageProtection (IPluggableCipherSuite cipherSuite) throws EInvalidCipherSuiteException {
    	
    	m_cipherTransformation = cipherSuite.getCipherTransformation();
    	m_cipherAlgorithm = cipherSuite.getCipherAlgorithm();
    	m_encodedSecretKeyLengthInBytes = cipherSuite.getEncodedSecretKeyLengthInBytes();
    	m_blockSize = cipherSuite.getBlockSize();
    	m_digestAlgorithm = cipherSuite.getDigestAlgorithm();
    	m_hashLength = cipherSuite.getHashLength();
        
		try {
	        m_digest = MessageDigest.getInstance(m_digestAlgorithm);
		    initMAC();
		} catch (NoSuchAlgorithmException ex) {
			throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. Cannot create a MessageDigest. " + ex.getMessage(), ex);
		} catch (SecurityException ex) {
			throw createEInvalidCipherSuiteException(ex);
		}
    }
    
	public final boolean isSonicCipherSuite() {
		return false;
	}
	
	/**
	 * Builds the key from sessionKey, then the session cipher for the requested direction; in
	 * non-ECB modes the cipher parameters come from AbstractCipherSuite.getAlgorithmParameterSpec
	 * over the whole sessionKey. Any key or cipher failure is rethrown as EAssertFailure rather
	 * than a checked exception, and a mode other than ENCRYPT_MODE or DECRYPT_MODE gets a
	 * formatted message naming the bad value.
	 */
	public final void init(int operation, byte[] sessionKey) {
		Key key = null;
		try {		
			key = generateKey(sessionKey);
		} catch (Exception ex) {
			throw new EAssertFailure(ex);
		}
		// Stored only after key generation succeeds, so a failed call leaves the previous key in
		// place.
		m_key = key;

		try {
			// ENCRYPT
			if (operation == Cipher.ENCRYPT_MODE) {			 
				m_cipher = createCipher(key, sessionKey);
			// DECRYPT
			} else if (operation == Cipher.DECRYPT_MODE) {
				// besides the decrypting cipher, create an extra cipher
				// in encrypt mode on the same key
				m_cipher = AbstractCipherSuite.getNewCipherInstance(m_cipherTransformation);
				// Created alongside the decrypting cipher so getOutputSize can report sizes for
				// encrypted data even on a decrypting instance.
				m_encyptionCipher = AbstractCipherSuite.getNewCipherInstance(m_cipherTransformation);
								
				if (AbstractCipherSuite.isCipherModeECB()) {
					m_cipher.init(Cipher.DECRYPT_MODE, key);
					m_encyptionCipher.init(Cipher.ENCRYPT_MODE, key);
				} else {
					m_cipher.init(Cipher.DECRYPT_MODE, key, AbstractCipherSuite.getAlgorithmParameterSpec(sessionKey, 0, sessionKey.length));
					m_encyptionCipher.init(Cipher.ENCRYPT_MODE, key, AbstractCipherSuite.getAlgorithmParameterSpec(sessionKey, 0, sessionKey.length));
				}
			} else {
				String mf99 = prAccessor.getString("STR034");
				Object[] ob99 = { Integer.toString(operation) };
				throw new EAssertFailure(MessageFormat.format(mf99, ob99));
			}
		} catch (Exception ex) {
			throw new EAssertFailure(ex);
		}
	}

	/**
	 * Builds a SecretKey from the first m_encodedSecretKeyLengthInBytes bytes of secret; arraycopy
	 * throws if secret is shorter than that. DES and DESede (matched without regard to case) go
	 * through their key specs and a SecretKeyFactory; any other algorithm name is wrapped directly
	 * in a SecretKeySpec.
	 */
	private SecretKey keygen(String algorithm, byte[] secret) throws
	NoSuchAlgorithmException,
	InvalidKeyException, 
	InvalidKeySpecException {
	
		// Make sure the material passed in is only the exact size
		// that this cipher requires.
		SecretKey key = null;
		SecretKeyFactory keyFactory = null;
		byte[] keyBytes = new byte[ m_encodedSecretKeyLengthInBytes ];
		System.arraycopy(secret, 0, keyBytes, 0, keyBytes.length);

		if (algorithm.equalsIgnoreCase("DES")) {
			DESKeySpec keySpec = new DESKeySpec(keyBytes);
			keyFactory = SecretKeyFactory.getInstance(algorithm);
			key = keyFactory.generateSecret(keySpec);
		} else if (algorithm.equalsIgnoreCase("DESEDE")) {
			DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
			keyFactory = SecretKeyFactory.getInstance(algorithm);
			key = keyFactory.generateSecret(keySpec);
		} else {
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithm);
			key = keySpec;
		}
		
		return key;
	}

    private void initMAC () {
		// The pads fill a 64-byte block together with one hash: for a 20-byte digest, each pad is
		// 44 bytes.
		int padsize = 64 - m_hashLength;
		m_pad_1 = new byte[padsize];
		m_pad_2 = new byte[padsize]; 
		for (int i=0; i<padsize; i++) {
			m_pad_1[i] = (byte)0x36;
			m_pad_2[i] = (byte)0x5C;
		}
		
		m_tempMacBuffer = new byte[m_hashLength];
    }


	public final int getSecretKeyLength() {
		return m_encodedSecretKeyLengthInBytes;
	}

    /**
     * Fills a key-length array by repeating masterSecret from its start; the result depends only
     * on masterSecret and the key length, and bits is not read. For a 24-byte key and a 10-byte
     * master secret, the copies are 10, 10 and 4 bytes. A master secret at least key-length long
     * is simply truncated.
     */
    public final byte[] generateSessionKey(byte[] masterSecret, int bits) {
    	byte[] sessionKey = new byte[ m_encodedSecretKeyLengthInBytes ];
    	int pos = 0;
    	int emptyBytes = sessionKey.length;
    	while (emptyBytes > 0) {
    		int len = (emptyBytes > masterSecret.length)?masterSecret.length: emptyBytes;
    		System.arraycopy(masterSecret, 0, sessionKey, pos, len);
    		emptyBytes -= len;
    		pos += len;
    	}
    	
		return sessionKey;
    }

    /**
     * The digest key is the second key-length block of the master secret;
     * a shorter master secret is first repeated up to twice the key length.
     */
    public final byte[] generateDigestKey(byte[] masterSecretParam) {
    	byte[] masterSecret = masterSecretParam; 
    	
    	// Worked case: key length 8 and a 5-byte master secret give a 16-byte buffer filled by
    	// copies of 5, 5, 5 and then 1 byte, and bytes 8 through 15 become the digest key.
    	if (masterSecret.length < m_encodedSecretKeyLengthInBytes * 2) {
    		byte[] b = new byte[m_encodedSecretKeyLengthInBytes * 2];
    		System.arraycopy(masterSecret, 0 , b, 0, masterSecret.length);
    		int destPos = masterSecret.length;
    		int remainder = b.length - masterSecret.length;
    		while (remainder > 0) {
    			// The final partial copy takes only the bytes still missing; when the remainder
    			// equals the master length exactly, the full copy brings it to zero and the loop
    			// ends instead.
    			if (remainder < masterSecret.length) {
    				System.arraycopy(masterSecret, 0, b, destPos, remainder);
    				break;
    			}
    			
    			System.arraycopy(masterSecret, 0, b, destPos, masterSecret.length);
    			destPos += masterSecret.length;
    			remainder -= masterSecret.length;
    		}
    		masterSecret = b;
    	}
    	
    	byte[] digestKey = new byte[ m_encodedSecretKeyLengthInBytes ];
    	// Copies the second key-length block, so with a master secret already twice the key length
    	// or longer the bytes from that position on are used unchanged.
    	System.arraycopy(masterSecret, m_encodedSecretKeyLengthInBytes , 
    			digestKey, 0, m_encodedSecretKeyLengthInBytes);
		
		return digestKey;
    }

    /**
     * This raw-key overload is not supported and always throws; the CryptoInfoLinkedList form does
     * the work.
     */
    public final int encrypt(
    	byte[] key, 
		byte[] input, 
		int inputOffset,
		int inputLen, 
		byte[] output, 
		int outputOffset)
	throws ESecurityGeneralException {
		throw createESecurityGeneralException();
	}

	/**
	 * Encrypts the buffers of a list of CryptoInfo objects with a key generated from rawKey,
	 * storing the encrypted data back in the CryptoInfo buffers. This method performs these steps:
	 * 1) Creates a new encrypting cipher on the key
	 * 2) adds up all the messageLengths on the Crypto Info structures in the list,
	 *    for use in getting the output size
	 * 3) Loops through and does a <i>Cipher.update</i> for each buffer into a separate
	 *    output buffer, followed by a doFinal
	 * 4) refillCryptInfo with data from output buffer and return any left over extraBytes that could not be
	 *    refilled to the callers
	 */
	public final synchronized byte[] encrypt (byte[] rawKey,
		CryptoInfoLinkedList cryptoInfoList )
		throws ESecurityGeneralException {
	    	    
	    // Stays null unless the padded ciphertext is longer than the total space the list's
	    // segments offered.
	    byte[] extraBytes = null;
	    Key key = null;
		
	    
		try {
			key = generateKey(rawKey);			
		} catch (NoSuchAlgorithmException ex) {
			traceError(ex);			
			throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. Cannot create right key for Cipher. " + ex.getMessage());
		} catch (InvalidKeyException ex) {
			traceError(ex);			
			throw new EInvalidCipherSuiteException("InvalidKeyException. Key generation error. " + ex.getMessage());
		} catch (InvalidKeySpecException ex) {
			traceError(ex);			
			throw new EInvalidCipherSuiteException("InvalidKeySpecException. Key generation error. " + ex.getMessage());
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
			
		Cipher cipher = null;
	    try {
	    	// In non-ECB modes the cipher parameters are also derived from rawKey, matching what
	    	// decrypt does on the receiving side.
	    	cipher = createCipher(key, rawKey);
		} catch (InvalidKeyException ex) {
			traceError(ex);
			throw new ESecurityGeneralException("InvalidKeyException. Wrong key/key type used init the cipher. " + ex.getMessage());	    		
		} catch (GeneralSecurityException ex) {
			throw traceGeneralSecurityException(ex);
    	}
	    
	    traceCryptoInfoListSize(cryptoInfoList);
    	try {
		    	    	    	    	    	        
		    // updating each CryptoInfo object and then storing back into the original buffers
		    // after a doFinal
		    int inputLen=0;
		    ListIterator cryptoInfoIterator = cryptoInfoList.listIterator(); 
		    // Null entries are skipped, so only real segments count toward the input length used
		    // to size the output.
		    inputLen = addInfoMessageLengths(cryptoInfoIterator, inputLen);
		    		            
		    // With an 8-byte block cipher using PKCS5 padding, segments of 5 and 6 bytes give
		    // inputLen 11 and an output size of 16.
		    int outputLen = cipher.getOutputSize(inputLen);
		    
		    int outputOffset = 0;
		    byte[] output = new byte[outputLen];

		    // A fresh iterator is needed because addInfoMessageLengths has already moved the first
		    // one to the end of the list.
		    cryptoInfoIterator = cryptoInfoList.listIterator();		    		    		        				
		    int totalBytesStored=0;
		    
      
    	  	while (cryptoInfoIterator.hasNext()) {
    		  Object item = cryptoInfoIterator.next();
    		  if (item != null) {
				CryptoInfo info = (CryptoInfo)item;
				    
	    		  	// Each segment is fed in list order into one cipher context, so the segments
	    		  	// are encrypted as a single continuous message.
	    		  	int bytesStored = cipher.update(info.getBuffer(), info.getOffset(), info.getMessageLength(), output, outputOffset);
	    		  	totalBytesStored += bytesStored;
	    		  	outputOffset += bytesStored;
    		  	}
		    }
		    int lastBlocksize = cipher.doFinal(output, outputOffset);
		    totalBytesStored += lastBlocksize;
    	 
	    	// The whole output array is handed back: in the 5 and 6 byte example, the segments
	    	// take 5 and 6 bytes and the 5 left over are returned as extraBytes for the caller.
	    	extraBytes =refillCryptInfo(cryptoInfoList, output, 0, output.length);

		} catch (IllegalStateException ex) {
			traceError(ex);
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
    } catch (IllegalBlockSizeException ex) {
			traceError(ex);
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());
    } catch (BadPaddingException ex) {
      throw traceBadPaddingException(ex);
    } catch (ShortBufferException ex) {
      throw traceShortBufferException(ex);
    } catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
      
		return extraBytes;
	}
    
	/**
	 * Returns a new encrypting cipher each time; the local named m_cipher shadows the field, which
	 * this method never changes.
	 */
	private Cipher createCipher(Key key, byte[] sessionKey) throws EInvalidCipherSuiteException,
			InvalidAlgorithmParameterException, InvalidKeyException {
		Cipher m_cipher = AbstractCipherSuite.getNewCipherInstance(m_cipherTransformation);
		       
		if (AbstractCipherSuite.isCipherModeECB()) {
			m_cipher.init(Cipher.ENCRYPT_MODE, key);
		} else {
			m_cipher.init(Cipher.ENCRYPT_MODE, key, AbstractCipherSuite.getAlgorithmParameterSpec(sessionKey, 0, sessionKey.length));
		}
		return m_cipher;
	}
    
	/* 
	 * Method provides support for writing this back into the cryptoInfoLList list in pieces
	 */
	private byte[] refillCryptInfo(CryptoInfoLinkedList cryptoInfoList, byte[] src, int srcOffset,
		int srcLen) {

		// Callers here always pass srcOffset 0, and srcPos starts at 0 too, so copying begins at
		// the start of src.
		int srcLenRemainingToProcess = srcLen - srcOffset;
		byte[] extraBytes = null;
		int srcPos = 0;
		
		ListIterator cryptoInfoIterator = cryptoInfoList.listIterator();
		while(cryptoInfoIterator.hasNext()) {
			byte[] dataToCopy = null;
			Object item = cryptoInfoIterator.next();
			// Once the source is used up, later segments keep their old contents and lengths.
			if (item != null && srcLenRemainingToProcess > 0) {
				CryptoInfo info = (CryptoInfo)item;
				int lenToCopy = info.getMessageLength();
				// A segment that fits is overwritten in place at its offset, through the
				// intermediate dataToCopy array, and keeps its buffer.
				if (srcLenRemainingToProcess >= lenToCopy) {
					// more than required
					dataToCopy = new byte[lenToCopy];
					System.arraycopy(src, srcPos, dataToCopy, 0, lenToCopy);
					srcPos += lenToCopy;
					srcLenRemainingToProcess -= lenToCopy;
					byte[] buffer = info.getBuffer();
					System.arraycopy(dataToCopy, 0, buffer, info.getOffset(), dataToCopy.length);
					traceAndPopulateBuffer(info, buffer, dataToCopy);
				} else if (srcLenRemainingToProcess < lenToCopy) {
					// This will always be the last crypto info since its less than the msg being
					// encrypted
					// less than required 
					dataToCopy = new byte[srcLenRemainingToProcess];
					System.arraycopy(src, srcPos, dataToCopy, 0, srcLenRemainingToProcess);
					srcPos += srcLenRemainingToProcess; 
	
					byte[] buffer = info.getBuffer();
					// The buffer shrinks by the bytes the segment no longer needs: buffer 20,
					// offset 4, message 10 and 3 bytes left give a 13-byte buffer holding 4 prefix
					// bytes, the 3 new bytes and the 6-byte tail.
					int newSize = buffer.length - (info.getMessageLength() - srcLenRemainingToProcess);
					byte[] newBuffer = new byte[newSize];
									  
					// old:  [offset (h)][msgLength        (h ell o)][tail (w o r l d)]
					// new:  [offset (h)][new lenToCopy  (bye)][tail (fini world)] 
					//
					// copy from the start to the info offset (copies h)
					System.arraycopy(buffer, 0, newBuffer, 0, info.getOffset());										
					// copy the dataToCopy at the info offset (bye)
					System.arraycopy(dataToCopy, 0, newBuffer, info.getOffset(), dataToCopy.length);
					  
					  // copy whatever was in the crypt info that we didnt update
					System.arraycopy(buffer, info.getOffset() + info.getMessageLength(), newBuffer,
						info.getOffset() + dataToCopy.length, buffer.length - info.getOffset() - info.getMessageLength());
	
					traceAndPopulateBuffer(info, newBuffer, dataToCopy);
					// Setting the remaining count to zero means later segments are skipped and
					// nothing is returned as extra.
					srcLenRemainingToProcess = 0;
				}
			}
		}
		
		// what remains over
		if (srcLenRemainingToProcess > 0) {
			extraBytes = new byte[srcLenRemainingToProcess];
			System.arraycopy(src, srcPos, extraBytes, 0, srcLenRemainingToProcess);
		}
		return extraBytes;
	}

	/**
	 * Points the segment at the given buffer and sets its message length to the number of bytes
	 * written, leaving its offset unchanged.
	 */
	private void traceAndPopulateBuffer(CryptoInfo info, byte[] newBuffer, byte[] dataToCopy) {
		traceOldInfo(info);
		info.setBuffer(newBuffer, info.getOffset(), dataToCopy.length);
		traceNewInfo(info);
	}

	private void refillAllIntoCryptInfo(CryptoInfoLinkedList cryptoInfoList, byte[] extraBytes) {
	}

	private static void traceNewInfo(CryptoInfo info) {
	}

	private static void traceOldInfo(CryptoInfo info) {
	}

	/**
	 * Encrypts with the session key cipher set up by init.
	 * inputOffset and outputOffset are offsets for the buffers
	 */
	public final synchronized int encryptWithSessionKey (
		byte[] input,
		int inputOffset,
		int inputLen,
		byte[] output,
		int outputOffset)
		throws ESecurityGeneralException {
 
		try {
			// One-shot doFinal on the session cipher from init; a JCE cipher returns to its
			// initialized state after doFinal, so repeated calls each handle a complete message.
			// Calling it before init leaves m_cipher null.
			return m_cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		} catch (IllegalStateException ex) {
			traceError(ex);
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());	    		
		} catch (IllegalBlockSizeException ex) {
			traceError(ex); 
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());	    		
		} catch (BadPaddingException ex) {
			throw traceBadPaddingException(ex);
		} catch (ShortBufferException ex) {
			throw traceShortBufferException(ex);
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
	}
	
	public final int decrypt(
		byte[] key, 
		byte[] input, 
		int inputOffset,
		int inputLen, 
		byte[] output, 
		int outputOffset)
		throws ESecurityGeneralException {
		// The raw-key decrypt overload is not supported and always throws, like its encrypt
		// counterpart.
		throw createESecurityGeneralException();
	}

	private static ESecurityGeneralException createESecurityGeneralException() {
		return new ESecurityGeneralException(
	"This operation is not supported for PluggableMessageProtection class.");
	}

			
	/**
	 * Mirror of the list-based encrypt: builds a decrypting cipher from rawKey, runs every
	 * non-null segment through it as one stream and writes the plaintext back into the segments.
	 */
	public final synchronized void decrypt (byte[] rawKey, CryptoInfoLinkedList  cryptoInfoList)
	throws ESecurityGeneralException {
		Key key = null;
		try {
			key = generateKey(rawKey);
		} catch (NoSuchAlgorithmException ex) {
			traceError(ex);			
			throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. Cannot create right key for Cipher. " + ex.getMessage());
		} catch (InvalidKeyException ex) {
			traceError(ex);			
			throw new EInvalidCipherSuiteException("InvalidKeyException. Key generation error. " + ex.getMessage());
		} catch (InvalidKeySpecException ex) {
			traceError(ex);			
			throw new EInvalidCipherSuiteException("InvalidKeySpecException. Key generation error. " + ex.getMessage());
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
			
		Cipher cipher = null;
		try {
			cipher = AbstractCipherSuite.getNewCipherInstance(m_cipherTransformation);
			if (AbstractCipherSuite.isCipherModeECB()) {
				cipher.init(Cipher.DECRYPT_MODE, key);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, key, AbstractCipherSuite.getAlgorithmParameterSpec(rawKey, 0, rawKey.length));
			}
		} catch (InvalidKeyException ex) {
			traceError(ex);			
			throw new ESecurityGeneralException("InvalidKeyException. Wrong key/key type used init the cipher. " + ex.getMessage());	    		
		} catch (GeneralSecurityException ex) {
			throw traceGeneralSecurityException(ex);
		}
    
	    traceCryptoInfoListSize(cryptoInfoList);
    	try {
		    	    	    	    	    	        
		    // updating each CryptoInfo object and then storing back into the original buffers
		    // after a doFinal
		    int inputLen=0;
		    ListIterator cryptoInfoIterator = cryptoInfoList.listIterator(); 
		    inputLen = addInfoMessageLengths(cryptoInfoIterator, inputLen);
		    		            
		    int outputLen = cipher.getOutputSize(inputLen);
		    
		    int outputOffset = 0;
		    byte[] output = new byte[outputLen];

    	  	cryptoInfoIterator = cryptoInfoList.listIterator();		    		    		        				
		    int totalBytesStored=0;
    	  	while (cryptoInfoIterator.hasNext()) {
    		  Object item = cryptoInfoIterator.next();
    		  if (item != null) {
			  	CryptoInfo info = (CryptoInfo)item;
			    
	    	  	int bytesStored = cipher.update(info.getBuffer(), info.getOffset(), info.getMessageLength(), output, outputOffset);
	    	  	totalBytesStored += bytesStored;  	    	  	
	    	  	outputOffset += bytesStored;

    		  }
		    }
	    	
		    int lastBlocksize = cipher.doFinal(output, outputOffset);
		    totalBytesStored += lastBlocksize;
		    
		    	    	    	       
	    	// Only the bytes the cipher actually produced are refilled, not the full getOutputSize
	    	// buffer. Ciphertext segments of 10 and 6 bytes that decrypt to 11 bytes leave the
	    	// first segment with 10 bytes and shrink the second to 1; the returned remainder is
	    	// not used.
	    	refillCryptInfo(cryptoInfoList, output, 0, totalBytesStored);	    	
    	 
    	} catch (IllegalStateException ex) {
			traceError(ex);	    		
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());	    		
    	} catch (IllegalBlockSizeException ex) {
			traceError(ex);	    		
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());	    		
    	} catch (BadPaddingException ex) {
			throw traceBadPaddingException(ex);
    	} catch (ShortBufferException ex) {
			throw traceShortBufferException(ex);
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
	}

	/**
	 * Byte-oriented algorithms DES, DESede, AES and Blowfish (any case) go through keygen and are
	 * cut to the configured key length; for any other name the whole array is used, whatever its
	 * length.
	 */
	private Key generateKey(byte[] sessionKey)
			throws InvalidKeyException, InvalidKeySpecException,
			NoSuchAlgorithmException {
		Key key = null;
		if (m_cipherAlgorithm.equalsIgnoreCase("DES")
				|| m_cipherAlgorithm.equalsIgnoreCase("DESEDE")
				|| m_cipherAlgorithm.equalsIgnoreCase("AES")
				|| m_cipherAlgorithm.equalsIgnoreCase("Blowfish")) {
				key = keygen(m_cipherAlgorithm, sessionKey);
			} else {
				// other algorithms use the whole session key as the secret
				SecretKeySpec keySpec = new SecretKeySpec(sessionKey, m_cipherAlgorithm);
				key = keySpec;
			}
		return key;
	}

	private EInvalidCipherSuiteException traceGeneralSecurityException(GeneralSecurityException ex) {
		traceError(ex);			
		return new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
	}

	/**
	 * Adds the message lengths of the non-null entries to the starting value and leaves the
	 * iterator exhausted.
	 */
	private static int addInfoMessageLengths(ListIterator cryptoInfoIterator, int inputLenParam)
	{
		int inputLen = inputLenParam;
		while (cryptoInfoIterator.hasNext()) {
		    Object item = cryptoInfoIterator.next();
		    if (item != null) {
				CryptoInfo info = (CryptoInfo) item;
				inputLen += info.getMessageLength();
		    } 
		}
		return inputLen;
	}

	private static void traceBytesStored(int lastBlocksize, int totalBytesStored) {
   	  		Debug.trace(Thread.currentThread()+ ": " +"doFinal:BytesStored: " + lastBlocksize);					    	  		
   	  		Debug.trace(Thread.currentThread()+ ": " +"Total Bytes stored: " + totalBytesStored);					    	  		
	}

	private static void traceCryptoInfoListSize(CryptoInfoLinkedList cryptoInfoList) {
	}
	    

	public final synchronized int decryptWithSessionKey (
		byte[] input,
		int inputOffset,
		int inputLen,
		byte[] output,
		int outputOffset)
		throws ESecurityGeneralException {
		try {
			return m_cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		} catch (IllegalStateException ex) {
			traceError(ex);			
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());	    		
		} catch (IllegalBlockSizeException ex) {
			traceError(ex);			
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());	    		
		} catch (BadPaddingException ex) {
			throw traceBadPaddingException(ex);
		} catch (ShortBufferException ex) {
			throw traceShortBufferException(ex);
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
	}

	private ESecurityGeneralException traceShortBufferException(ShortBufferException ex) {
		traceError(ex);			
		return new ESecurityGeneralException("ShortBufferException. Output buffer too short. " + ex.getMessage());
	}

	/**
	 * A decrypting instance reports the size encrypting inputSize bytes would give, because the
	 * extra encrypting cipher is preferred; an encrypting instance uses its session cipher. Before
	 * init both fields are null.
	 */
	public final synchronized int getOutputSize (int inputSize) {
		// Use the extra encryption cipher created in decrypt mode if there is one,
		// otherwise the session cipher.
		
		Cipher encryptionCipher = m_encyptionCipher;
		if (encryptionCipher == null) {
			encryptionCipher = m_cipher;
		}
		
		int outputSize = 0;
		outputSize = encryptionCipher.getOutputSize(inputSize);
		return outputSize;
	}	
	
	public int getBlockSize() {
		return m_blockSize;
	}
	 
	
	// Digest
	public final synchronized int digest (
			byte[] input,
			int inputOffset,
			int inputLen,
			byte[] output,
			int outputOffset,
			int outputLen)
	throws ESecurityGeneralException {
	    // Hashes the input in one step; a too-small outputLen makes MessageDigest throw
	    // DigestException, which is rethrown as ESecurityGeneralException.
	    m_digest.update(input, inputOffset, inputLen);
	    int noOfBytes = 0;
	    		
	    try {
	    	 noOfBytes = m_digest.digest(output, outputOffset, outputLen);
	    } catch(DigestException ex) {
	    	throw traceDigestException(ex);
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
	    
	    return noOfBytes;
	}

	/**
	 * The MAC is H(key, pad2, H(key, pad1, message)): the inner digest goes to m_tempMacBuffer,
	 * updateKeyDetails feeds it into the outer pass, and the outer digest is written to macBuffer.
	 */
	public final synchronized int mac (
			byte[] keyBuffer,
			int keyOffset,
			int keyLength,
			byte[] messageBuffer, 
			int messageOffset, 
			int messageLength, 
			byte[] macBuffer,
			int macOffset,
			int macLength)

	throws ESecurityGeneralException {
		       
		int noOfBytes = 0;
	    
	    // computes H(key+k_pad1, message)
    	try {
	    	m_digest.update(keyBuffer, keyOffset, keyLength);
	    	
	    	m_digest.update(m_pad_1, 0, m_pad_1.length);
	
	    	m_digest.update(messageBuffer, messageOffset, messageLength);
    	
	    	// Completing the inner digest also resets m_digest, so the outer pass starts clean.
	    	noOfBytes = m_digest.digest(m_tempMacBuffer, 0, m_hashLength);

			updateKeyDetails(keyBuffer, keyLength, keyOffset);			

    	    noOfBytes = m_digest.digest(macBuffer, macOffset, macLength);
    	} catch (DigestException ex) {
    		throw traceDigestException(ex);
    	} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
    	    	    	    	    	    	    	
	    return noOfBytes;
	}


	
	/**
	 * Same two-pass MAC as the array overload, but the message is the segments of the list in
	 * order; removeFirst takes them off, so the list is consumed by the call and the loop stops at
	 * the first null it returns.
	 */
	public final synchronized int mac (
			byte[] keyBuffer,
			int keyOffset,
			int keyLength,
			CryptoInfoLinkedList cryptoInfo, 
			byte[] macBuffer,
			int macOffset,
			int macLength)

	throws ESecurityGeneralException {
	    
		int noOfBytes = 0;
	    
	    // computes H(key+k_pad1, message)
	    m_digest.update(keyBuffer, keyOffset, keyLength);

    	m_digest.update(m_pad_1, 0, m_pad_1.length);
	    CryptoInfo info = null;
	    while((info = cryptoInfo.removeFirst()) != null){
	    	m_digest.update(info.getBuffer(), info.getOffset(), 
	    			info.getMessageLength());
	    }
	    
	    // Unlike the array overload, the inner key and pad updates here sit outside the try, so a
	    // SecurityException from them is not converted.
	    try {
    	    noOfBytes = m_digest.digest(m_tempMacBuffer, 0, m_hashLength);
    	} catch (DigestException ex) {
    		throw traceDigestException(ex);
    	} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
    	
    	updateKeyDetails(keyBuffer, keyLength, keyOffset);		
    	
    	try {
    	    noOfBytes = m_digest.digest(macBuffer, macOffset, macLength);
		} catch (DigestException ex) {
			throw new ESecurityGeneralException("DigestException. Unable to digest the buffer. " + ex.getMessage(), ex);
		} catch (SecurityException ex) {
			throw createEInvalidCipherSuiteException(ex);
		}
    	    	    	    	    	    	    	
	    return noOfBytes;
	}

	private ESecurityGeneralException traceDigestException(DigestException ex) {
		traceError(ex);			
		return new ESecurityGeneralException("DigestException. Unable to digest the buffer. " + ex.getMessage());
	}

	private void debugTempMacBufferAndKey(byte[] keyBuffer, int keyLength, int keyOffset) {
		Debug.trace(Thread.currentThread()+ ": " +"m_tempMacBuffer=" + Hex.toString(m_tempMacBuffer, 0,m_hashLength));
		Debug.trace(Thread.currentThread()+ ": " +"key=" + Hex.toString(keyBuffer, keyOffset, keyLength));
	}

	/**
	 * Starts the outer pass; it must follow the inner digest into m_tempMacBuffer, because it
	 * hashes those bytes after the key and the second pad.
	 */
	private void updateKeyDetails(byte[] keyBuffer, int keyLength, int keyOffset) {
		//  computes H(key+k_pad2, digest)
		m_digest.update(keyBuffer, keyOffset, keyLength);
		m_digest.update(m_pad_2, 0, m_pad_2.length);
		
		m_digest.update(m_tempMacBuffer, 0, m_hashLength);
	}

	private static EInvalidCipherSuiteException createEInvalidCipherSuiteException(SecurityException ex) {
		return new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage(), ex);
	}


	/**
	 * Computes the MAC into m_tempMacBuffer and compares it with the caller's value. Reusing the
	 * scratch buffer as output is possible because the outer pass has already hashed the inner
	 * digest before the final digest overwrites it.
	 */
	public final synchronized boolean verifyMac (
			byte[] keyBuffer,
			int keyOffset,
			int keyLength,
			byte[] messageBuffer, 
			int messageOffset, 
			int messageLength, 
			byte[] macBuffer,
			int macOffset,
			int macLength)

	throws ESecurityGeneralException {
		mac(keyBuffer, 
			keyOffset, 
			keyLength, 
	
			messageBuffer, 
			messageOffset, 
			messageLength, 		
			
			m_tempMacBuffer, 
			0, 
			m_hashLength);
		
		return traceMacVerification(macBuffer, macLength, macOffset);
	}


	/**
	 * List-based variant of verifyMac; like the mac it calls, it consumes macStack.
	 */
	public final synchronized boolean verifyMac (
			byte[] keyBuffer,
			int keyOffset,
			int keyLength,
			CryptoInfoLinkedList macStack, 
			byte[] macBuffer,
			int macOffset,
			int macLength)

	throws ESecurityGeneralException {
		mac(keyBuffer, 
			keyOffset, 
			keyLength, 
	
			macStack, 
			m_tempMacBuffer, 
			0, 
			m_hashLength 
			);
		
		return traceMacVerification(macBuffer, macLength, macOffset);
	}

	/**
	 * Compares the first m_hashLength bytes of macBuffer at macOffset with the computed MAC,
	 * folding every byte difference into diff so that all bytes are examined even after a
	 * mismatch; macLength is not read.
	 */
	private boolean traceMacVerification(byte[] macBuffer, int macLength, int macOffset) {
		int diff = 0;
		for (int i = 0; i < m_hashLength; i++) {
		    diff |= macBuffer[macOffset + i] ^ m_tempMacBuffer[i];
		}
		
		return diff == 0;
	}

	public final int getHashSize() {
		return m_hashLength;
	}

	
	/**
	 * Streams a piece through the session cipher; any bytes held back for an incomplete block come
	 * out on a later update or doFinal.
	 */
	byte[] update (byte [] input, int offset, int len) {
		byte[] output = m_cipher.update(input, offset, len);

		return traceSkeyEncryption(output);
	}

	/**
	 * Same as update on the session cipher, but on a cipher the caller supplies and keeps.
	 */
	byte[] update (Cipher cipher, byte [] input, int offset, int len) {
		byte[] output = cipher.update(input, offset, len);

		return traceMkeyEncryption(output);		
	}

	
	/**
	 * Finishes the session cipher's current message, including bytes buffered by earlier update
	 * calls on it.
	 */
	byte[] doFinal (byte[] input, int offset, int len) throws ESecurityGeneralException {
		try {
			byte[] output = m_cipher.doFinal(input, offset, len);			

			return traceSkeyEncryption(output);
		} catch (IllegalStateException ex) {
			traceError(ex);
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());	    		
		} catch (IllegalBlockSizeException ex) {
			traceError(ex);			
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());	    		
		} catch (BadPaddingException ex) {
			throw traceBadPaddingException(ex);
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
	}
	
	private static byte[] traceSkeyEncryption(byte[] output) {
		return output;
	}

	byte[] doFinal (Cipher cipher, byte[] input, int offset, int len) throws ESecurityGeneralException {
		try {
			byte[] output = cipher.doFinal(input, offset, len);	
			
			return traceMkeyEncryption(output);
		} catch (IllegalStateException ex) {
			traceError(ex);
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());	    		
		} catch (IllegalBlockSizeException ex) {
			traceError(ex);			
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());	    		
		} catch (BadPaddingException ex) {
			throw traceBadPaddingException(ex);
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
	
	}
	
 	/**
 	 * Finishes the session cipher with no further input, returning whatever remained buffered plus
 	 * any padding.
 	 */
 	byte[] doFinal () throws ESecurityGeneralException {
 		try {
			byte[] output = m_cipher.doFinal();
						
			return traceSkeyEncryption(output);
		} catch (IllegalBlockSizeException ex) {
			traceError(ex);
			throw new ESecurityGeneralException("Bad block size. " + ex.getMessage());	    		
		} catch (BadPaddingException ex) {
			traceError(ex);
			throw new ESecurityGeneralException("Bad padding. " + ex.getMessage());	    		
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
	}

	/**
	 * Finishes a caller-supplied cipher; JCE exceptions become ESecurityGeneralException or, for
	 * SecurityException, EInvalidCipherSuiteException.
	 */
	byte[] doFinal (Cipher cipher) throws ESecurityGeneralException {
		try {
			byte[] output = cipher.doFinal();	
			
			return traceMkeyEncryption(output);
		} catch (IllegalStateException ex) {
			traceError(ex);
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());	    		
		} catch (IllegalBlockSizeException ex) {
			traceError(ex);			
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());	    		
		} catch (BadPaddingException ex) {
			throw traceBadPaddingException(ex);			
		} catch (SecurityException ex) {
			throw traceSecurityException(ex);
		}
	
	}


	private EInvalidCipherSuiteException traceSecurityException(SecurityException ex) {
		traceError(ex);			
		return new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
	}

	private void traceError(Exception ex) {
	}

	private ESecurityGeneralException traceBadPaddingException(BadPaddingException ex) {
		return new ESecurityGeneralException("BadPaddingException. Bad padding. " + ex.getMessage());
	}

	private static byte[] traceMkeyEncryption(byte[] output) {
		return output;
	}

	/**
	 * The boolean parameter, not the static field of the same name, is tested together with
	 * DEBUG_ALL.
	 */
	private static void traceData(boolean DEBUG_MKEY_ENCRYPTION, byte[] output) {
		if (DEBUG_ALL || DEBUG_MKEY_ENCRYPTION) {
			Debug.trace(Thread.currentThread()+ ": " +"output: " + Hex.toString(output, 0, output.length));
		}
	}

	public static final void main(String[] args) {
	}

	private void testRefillOutputIntoCryptInfo() {
	}

	private void testEncryptDecryptCryptoInfoLinkedList() {
	}
	
	private void testGenerateDigestKey(boolean verbose) {
	}

	private void testGenerateSessionKey(boolean verbose) {
	}

	/**
	 * Prints element i of each of the three arrays on one tab-separated line, without a line
	 * break.
	 */
	private void printKeys(byte[] key1, int i, byte[] key2,
			byte[] key3) {
		
		System.out.print(key1[i]);
		System.out.print("\t" + key2[i]);
		System.out.print("\t" + key3[i]);
	}	

	private CryptoInfoLinkedList createSendCryptoInfoLinkedList() {
		return null;
	}
}
