/*
 * Encrypts, decrypts, hashes and MACs message data for a pluggable cipher suite, using the
 * transformation, key length, block size and digest settings that the constructors copy from an
 * AbstractCipherSuite. The long-lived state is one MessageDigest, shared by digest, mac and
 * verifyMac, and one or two Cipher objects that init builds from a key and a mode. The
 * encryptWithSessionKey, decryptWithSessionKey, getOutputSize, update and doFinal methods use
 * those ciphers, so init must run before them. The CryptoInfoLinkedList overloads of encrypt and
 * decrypt instead build a fresh cipher from the key they are given, run it across every list entry
 * as one stream, and write the result back into the entries' own buffers through refillCryptInfo.
 */
package com.bradetec.security.pcs;

import java.security.DigestException;
import java.security.GeneralSecurityException;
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
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.IMessageProtection;

/**
 * The synchronized public methods lock on the instance, because they share m_digest,
 * m_tempMacBuffer and the ciphers, whose internal state would be corrupted by interleaved calls.
 */
public final class PluggableMessageProtection implements IMessageProtection {

	//
	// Private fields:
	//
	private String m_digestAlgorithm; 	// digest algorithm
	/**
	 * Used as the digest output size for both MAC rounds, as the number of bytes macEquals
	 * compares, and to size the pads in initMAC.
	 */
	private int	   m_hashLength;		// length in bytes of the hash
	private String m_cipherTransformation;	// cipher transformation
	private String m_cipherAlgorithm;	// cipher algorithm
	/**
	 * Each derived key has this length: keygen truncates its input to it, and generateSessionKey
	 * and generateDigestKey return arrays of exactly this size.
	 */
	private int	  m_encodedSecretKeyLengthInBytes;	/* encoded secret key length in bytes */
	public int	  m_blockSize;		// cipher block size
	/**
	 * Supplies isCipherModeECB and getAlgorithmParameterSpec, which decide whether a cipher is
	 * initialized with parameters built from the key bytes.
	 */
	AbstractCipherSuite m_cipherSuite;	// the cipher suite, for its mode and IV
	
	/**
	 * Both cipher fields stay null until init runs; ENCRYPT_MODE sets only m_cipher, while
	 * DECRYPT_MODE sets both.
	 */
	private Cipher m_cipher = null;//m_cipher is used for decrypt operation and also as encryption when session key is used.
	private Cipher m_encyptionCipher = null;//m_encryptionCipher is used as encryption when recv key is used.
	private Key    m_key	= null;
	
	private MessageDigest 	m_digest=null;

	private byte[] m_pad_1;
	private byte[] m_pad_2;
	/**
	 * Holds the inner MAC hash between the two rounds, and also receives the computed MAC in
	 * verifyMac before macEquals reads it.
	 */
	private byte[] m_tempMacBuffer=null;
	
	
	//
	// Static data members
	//
	private static boolean DEBUG_ALL				= false;
	/**
	 * These flags are computed from DEBUG_ALL once, when the class is initialized, so setting
	 * DEBUG_ALL in the source turns all of them on.
	 */
	private static boolean DEBUG_MAC				= false || DEBUG_ALL;
	private static boolean DEBUG_MKEY_ENCRYPTION	= false || DEBUG_ALL;
	private static boolean DEBUG_SKEY_ENCRYPTION	= false || DEBUG_ALL;
	
	//
	// Public interface methods:
	//
	
	/**
	 * Construct a new MessageProtection instance using the cipher suite AbstractCipherSuite handed out last.
	 */
	public  PluggableMessageProtection() throws EInvalidCipherSuiteException
	{
		// Reads the static s_cipherSuite at construction time, so a suite set after this point
		// does not affect this instance.
		m_cipherSuite = AbstractCipherSuite.s_cipherSuite;
		m_cipherTransformation = m_cipherSuite.m_cipherTransformation;
		m_cipherAlgorithm = m_cipherSuite.m_cipherAlgorithm;
		m_encodedSecretKeyLengthInBytes = m_cipherSuite.m_encodedSecretKeyLengthInBytes;
		m_blockSize = m_cipherSuite.m_blockSize;
		m_digestAlgorithm = m_cipherSuite.m_digestAlgorithm;
		m_hashLength = m_cipherSuite.m_hashLength;
		
		try {
			// The digest is created once here and reused for every digest and MAC call, so its
			// algorithm must match m_hashLength.
			m_digest = MessageDigest.getInstance(m_digestAlgorithm);
			initMAC();
		} 
		catch(java.security.NoSuchAlgorithmException ex) {
			throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. Cannot create a MessageDigest. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}
	}

	/**
	 * Construct a new MessageProtection instance. This constructor uses the cipher suite which is passed in as the parameter.
	 */
	public  PluggableMessageProtection(IPluggableCipherSuite cipherSuite) throws EInvalidCipherSuiteException
	{
		// The cast requires that the passed suite actually extends AbstractCipherSuite; any other
		// implementation fails here with a ClassCastException.
		m_cipherSuite = (AbstractCipherSuite) cipherSuite;
		m_cipherTransformation = cipherSuite.getCipherTransformation();
		m_cipherAlgorithm = cipherSuite.getCipherAlgorithm();
		m_encodedSecretKeyLengthInBytes = cipherSuite.getEncodedSecretKeyLengthInBytes();
		m_blockSize = cipherSuite.getBlockSize();
		m_digestAlgorithm = cipherSuite.getDigestAlgorithm();
		m_hashLength = cipherSuite.getHashLength();
		
		try {
			m_digest = MessageDigest.getInstance(m_digestAlgorithm);
			initMAC();
		} 
		catch(java.security.NoSuchAlgorithmException ex) {
			throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. Cannot create a MessageDigest. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}
	}
	
	/**
	 * Always false for this class.
	 */
	public final boolean isSonicCipherSuite()
	{
		return false;
	}
	
	/**
	 * Builds the long-lived cipher or ciphers from the bytes in init, which serve both as key
	 * material and, outside ECB mode, as the source of the cipher parameters.
	 */
	public final void init(int mode, byte[] init)
	{
		Key key = null;
	
		try
		{
			// We need to use an algo specific key generator for DES.
			if ( m_cipherAlgorithm.equalsIgnoreCase("DES") || m_cipherAlgorithm.equalsIgnoreCase("DESEDE") || m_cipherAlgorithm.equalsIgnoreCase("AES") || m_cipherAlgorithm.equalsIgnoreCase("Blowfish"))
				key = keygen(m_cipherAlgorithm, init);
			else
				key = new javax.crypto.spec.SecretKeySpec(init, m_cipherAlgorithm);
		}
		catch (Exception e)
		{
			// Any key-building failure, such as init being shorter than the key length keygen
			// needs, is rethrown as an unchecked EAssertFailure.
			throw new EAssertFailure(e.toString(), e);
		}
		
		m_key = key;
	
		try
		{
			// Only the two Cipher mode constants are accepted; any other value reaches the default
			// branch.
			switch (mode)
			{
				case Cipher.ENCRYPT_MODE:
						m_cipher = AbstractCipherSuite.getNewCipherInstance(m_cipherTransformation);
						if(m_cipherSuite.isCipherModeECB()){
							m_cipher.init(Cipher.ENCRYPT_MODE, key);
						}
						else{
							// Outside ECB, the cipher suite turns the same init bytes into the
							// algorithm parameters, so the sender and the receiver must call init
							// with identical bytes.
							m_cipher.init(Cipher.ENCRYPT_MODE, key, m_cipherSuite.getAlgorithmParameterSpec(init, 0, init.length));
						}
					break;
					
				case Cipher.DECRYPT_MODE:
						m_cipher =AbstractCipherSuite.getNewCipherInstance(m_cipherTransformation);
						// Receive mode also builds an encryption cipher with the same key and
						// parameters, so that this side can encrypt too, and getOutputSize prefers
						// it.
						m_encyptionCipher =AbstractCipherSuite.getNewCipherInstance(m_cipherTransformation);
						if(m_cipherSuite.isCipherModeECB()){
							//encrypt and decrypt with the same key
							m_cipher.init(Cipher.DECRYPT_MODE, key);
							m_encyptionCipher.init(Cipher.ENCRYPT_MODE, key);
						}
						else{
							//encrypt and decrypt with the same key
							m_cipher.init(Cipher.DECRYPT_MODE, key, m_cipherSuite.getAlgorithmParameterSpec(init, 0, init.length));
							m_encyptionCipher.init(Cipher.ENCRYPT_MODE, key, m_cipherSuite.getAlgorithmParameterSpec(init, 0, init.length));
						}
					   break;
					   
				default:
						// Formats the looked-up message text with the rejected mode number; the
						// resulting EAssertFailure is caught by the enclosing catch and wrapped
						// once more.
						String result = prAccessor.getString("STR034");
						Object[] valueArgs = new Object[] { Integer.toString(mode) };
						throw new EAssertFailure(MessageFormat.format(result, valueArgs));
						
			}
		}
		catch (Exception e)
		{
			// Cipher creation and init failures, including invalid parameters, surface as
			// EAssertFailure carrying the original exception.
			throw new EAssertFailure(e.toString(), e);
		}

	}
	
	/**
	 * Builds an algorithm-specific SecretKey from the first m_encodedSecretKeyLengthInBytes bytes
	 * of secret.
	 */
	private SecretKey keygen(String algo, byte[] secret) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException
	{
		SecretKey key = null;
		SecretKeyFactory keyFactory = null;

		// Truncates the secret: for a key length of 24 and a 32-byte secret, only bytes 0 to 23
		// are used, while a secret shorter than 24 makes arraycopy throw.
		byte[] b = new byte[m_encodedSecretKeyLengthInBytes];
		System.arraycopy(secret, 0, b, 0, b.length);

		// DES and DESede keys go through their KeySpec classes and a SecretKeyFactory, so the key
		// is built by the algorithm-specific factory.
		if ( algo.equalsIgnoreCase("DES") )
		{
			DESKeySpec keySpec = new DESKeySpec(b);
			// Get the key for DES 
			keyFactory = SecretKeyFactory.getInstance(algo);
			key = keyFactory.generateSecret(keySpec);
		}
		else if (algo.equalsIgnoreCase("DESEDE") )
		{
			DESedeKeySpec keySpec = new DESedeKeySpec(b);
			keyFactory = SecretKeyFactory.getInstance(algo); 
			key = keyFactory.generateSecret(keySpec);
		}
		else
		{
			// AES, Blowfish and any other algorithm name use the raw truncated bytes as the key.
			SecretKeySpec keySpec = new SecretKeySpec(b, algo);
			key = keySpec;
		}
		return key;
	}
	
	/**
	 * Fills two pads of 64 minus the hash length; for example, a 20-byte hash gives 44 bytes of
	 * 0x36 in m_pad_1 and 44 bytes of 0x5C in m_pad_2.
	 */
	private void initMAC()
	{
		// allocate pad buffers
		int padsize = 64 - m_hashLength;
		m_pad_1 = new byte[padsize];
		m_pad_2 = new byte[padsize];

		for (int i=0; i<padsize; i++)
		{
			m_pad_1[i] = (byte)0x36;
			m_pad_2[i] = (byte)0x5C;
		}
		m_tempMacBuffer = new byte[m_hashLength];

	}

	public final int getSecretKeyLength()
	{
		return m_encodedSecretKeyLengthInBytes;
	}

	/**
	 * Builds a key of m_encodedSecretKeyLengthInBytes by repeating master from its start as often
	 * as needed; the length argument does not affect the size of the result.
	 */
	public final byte[] generateSessionKey(final byte[] master, int length)
	{
		
		byte[] session = new byte[m_encodedSecretKeyLengthInBytes];
		
		int pos=0;

		for (int len=session.length; len>0;)
		{
			// Each pass copies at most master.length bytes; for a key length of 24 and a 10-byte
			// master, the passes copy 10, 10 and 4 bytes, giving master, master and then its first
			// 4 bytes.
			int l = (len > master.length ? master.length : len);
			System.arraycopy(master, 0, session, pos, l);
			len -= l;
			pos += l;
		}
			
		return session;
	}
	
	/**
	 * Returns the key-length slice that starts at offset m_encodedSecretKeyLengthInBytes of
	 * master, first extending master by repetition when it is shorter than twice the key length.
	 */
	public final byte[] generateDigestKey(final byte[] master)
	{
		byte[] key = master;	
	
		// A master of at least twice the key length is used as it is, so the returned bytes come
		// straight from its second slice.
		if ( key.length < ( 2 * m_encodedSecretKeyLengthInBytes ) )
		{
			byte[] b = new byte[2 * m_encodedSecretKeyLengthInBytes];
			System.arraycopy(key, 0, b, 0, key.length );
		
			int pos = key.length;
			int len = b.length - key.length;
							
			for (; len>0;)
			{
				// Example: key length 16 and a 20-byte master give a 32-byte buffer holding
				// master, then master's first 12 bytes; the returned key is bytes 16 to 31 of that
				// buffer.
				if (len < key.length)
				{
					System.arraycopy(key, 0, b, pos, len);
					pos += len;
					len -= len;
				}
				else
				{
					System.arraycopy(key, 0, b, pos, key.length);
					pos += key.length;
					len -= key.length;
				}
			}
			key = b;
		}
		
		byte[] ret = new byte[m_encodedSecretKeyLengthInBytes];
		// Copies the second key-length slice, so the digest key never overlaps the first slice,
		// which generateSessionKey starts from.
		System.arraycopy(key, m_encodedSecretKeyLengthInBytes, ret, 0, m_encodedSecretKeyLengthInBytes);

		return ret;
	}
	
	/**
	 * Throw ESecurityGeneralException, because this function is not supported for PluggableMessageProtection.
	 */
	public final int encrypt(byte[] key, 
				 			 byte[] input, int inputOffset, int inputLen,
				 			 byte[] output, int outputOffset)
							throws ESecurityGeneralException
	{
		throw new ESecurityGeneralException("This operation is not supported for PluggableMessageProtection class.");
	}

	/**
	 * Encrypts the concatenated messages of every non-null list entry with a cipher built from
	 * key, writes the ciphertext back into the entries, and returns the bytes that did not fit, or
	 * null.
	 */
	public final synchronized byte[] encrypt(byte[] key,
											 CryptoInfoLinkedList cryptoInfoList
											 ) throws ESecurityGeneralException
	{
		byte[] extraBytes = null;
		Key realKey = null;

		// Derives the key exactly as init does, so key must hold at least the suite's key length
		// for the algorithms that go through keygen.
		try {
			// We need to use an algo specific key generator for DES.
			if ( m_cipherAlgorithm.equalsIgnoreCase("DES") || m_cipherAlgorithm.equalsIgnoreCase("DESEDE") || m_cipherAlgorithm.equalsIgnoreCase("AES") || m_cipherAlgorithm.equalsIgnoreCase("Blowfish"))
				realKey = keygen(m_cipherAlgorithm, key);
			else
				realKey = new javax.crypto.spec.SecretKeySpec(key, m_cipherAlgorithm);
				
		} 
		catch(java.security.NoSuchAlgorithmException ex) {
			throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. Cannot create right key for Cipher. " + ex.getMessage());
		}
		catch(InvalidKeyException ex) {
			throw new EInvalidCipherSuiteException("InvalidKeyException. Key generation error. " + ex.getMessage());
		}
		catch(InvalidKeySpecException ex) {
			throw new EInvalidCipherSuiteException("InvalidKeySpecException. Key generation error. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}

		Cipher cipher = null;
		try {
			cipher = AbstractCipherSuite.getNewCipherInstance(m_cipherTransformation);
			if (m_cipherSuite.isCipherModeECB()){
				cipher.init(Cipher.ENCRYPT_MODE, realKey);
			}
			else{
				// The parameters come from the key bytes themselves, matching what the list
				// overload of decrypt does on the other side.
				cipher.init(Cipher.ENCRYPT_MODE, realKey, m_cipherSuite.getAlgorithmParameterSpec(key, 0, key.length));
			}					  
		}
		catch (InvalidKeyException ex) {
			throw new ESecurityGeneralException("InvalidKeyException. Wrong key/key type used init the cipher. " +
			ex.getMessage());
		}
		catch(GeneralSecurityException ex) {
			throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
		}		

		try
		{
			// The first pass only totals the message lengths, so that one output buffer can be
			// sized before any data is processed.
			int  inputLen    = 0;
			ListIterator cryptoInfoIterator = cryptoInfoList.listIterator();
			while (cryptoInfoIterator.hasNext())
			{
				Object obj = cryptoInfoIterator.next();
				if (obj != null) {
					CryptoInfo cryptoInfo = (CryptoInfo)obj;
					int messageLen = cryptoInfo.getMessageLength();
					inputLen += messageLen;
				}
			}

			// For a padding block cipher with 16-byte blocks, 30 input bytes give an output size
			// of 32, so the ciphertext can be longer than the plaintext.
			int  outputLen   = cipher.getOutputSize(inputLen);
			int  outputOffset = 0;
			byte output[] = new byte[outputLen];
			
			cryptoInfoIterator = cryptoInfoList.listIterator();
			int totalBytesStored = 0;
			while (cryptoInfoIterator.hasNext())
			{
				Object obj = cryptoInfoIterator.next();
				if (obj != null) {
					CryptoInfo cryptoInfo = (CryptoInfo)obj;
				
					// Entries are fed in list order as one continuous stream, so block boundaries
					// can fall inside or across entries.
					int bytesStored = cipher.update(cryptoInfo.getBuffer(),
												cryptoInfo.getOffset(),
												cryptoInfo.getMessageLength(),
												output, outputOffset);
				
					totalBytesStored += bytesStored;
					outputOffset += bytesStored;
				}
			}
			
			// Writes the final block, including any padding, after the update output.
			int lastBlocksize = cipher.doFinal( output, outputOffset);
			totalBytesStored += lastBlocksize;

			// Refills using the full buffer length; for example, entries of 10 and 20 bytes with a
			// 32-byte ciphertext keep 10 and 20 bytes each, and the last 2 bytes are returned to
			// the caller.
			extraBytes = refillCryptInfo(cryptoInfoList, output, 0, output.length);
		}
		catch (IllegalStateException ex) {
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
		}
		catch(IllegalBlockSizeException ex) {
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());
		}
		catch(BadPaddingException ex) {
			throw new ESecurityGeneralException("BadPaddingException. Bad padding. " + ex.getMessage());
		}
		catch (ShortBufferException ex) {
			throw new ESecurityGeneralException("ShortBufferException. Output buffer too short. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}

		return extraBytes;
	}

	/**
	 * Copies src back into the buffers of the CryptoInfo entries; returns the bytes that did not fit, or null.
	 */
	private byte[] refillCryptInfo(
						CryptoInfoLinkedList cryptoInfoLinkedList,
						byte src[], int srcOffset, int srcLen
						)
	{
		// Both callers pass srcOffset 0, so copying starts at the beginning of src and srcLen is
		// the total to distribute.
		int srcLenRemainingToProcess = srcLen - srcOffset; 
		int srcPos = 0;
		
		ListIterator cryptoInfoIterator = cryptoInfoLinkedList.listIterator();
		while (cryptoInfoIterator.hasNext())
		{
			Object obj = cryptoInfoIterator.next();
			byte[] dest = null;
			// Null entries are skipped, and once src is used up the remaining entries are left
			// untouched.
			if ( obj != null && srcLenRemainingToProcess > 0)
			{
				CryptoInfo cryptoInfo = (CryptoInfo)obj;
				int lenToCopy = cryptoInfo.getMessageLength();
				// When enough bytes remain, the entry is overwritten in place and keeps its
				// length.
				if (srcLenRemainingToProcess >= lenToCopy) {
					dest = new byte[lenToCopy];
					System.arraycopy(src, srcPos, dest, 0, lenToCopy);
					//only advance the reference of src when the data is copied
					srcPos += lenToCopy;
					srcLenRemainingToProcess -= lenToCopy;
					byte[] curBuffer = cryptoInfo.getBuffer(); 
					System.arraycopy(dest, 0,  curBuffer, cryptoInfo.getOffset(), dest.length); 
					//the new message length replaces the previous one
					cryptoInfo.setBuffer( curBuffer, cryptoInfo.getOffset(), dest.length );
				}
				else if (srcLenRemainingToProcess < lenToCopy) {
					//the buffer needs to shrink to fit the shorter message
					dest = new byte[srcLenRemainingToProcess];
					System.arraycopy(src, srcPos, dest, 0, srcLenRemainingToProcess);
					srcPos += srcLenRemainingToProcess;
					byte[] curBuffer = cryptoInfo.getBuffer();
					// Shrinks the buffer by the bytes the message lost; for example, a 50-byte
					// buffer with a 16-byte message at offset 4 and 14 bytes left becomes 48
					// bytes, with the same prefix, 14 new bytes, and the same 30-byte tail shifted
					// up by 2.
					byte[] tmp1 = new byte[curBuffer.length - (cryptoInfo.getMessageLength() - srcLenRemainingToProcess)];
					System.arraycopy(curBuffer, 0, tmp1, 0, cryptoInfo.getOffset()); //copy leading part
					System.arraycopy(dest, 0, tmp1, cryptoInfo.getOffset(), dest.length); //copy the new partial message to buffer
					//copy rest of the buffer behind the message
					System.arraycopy(curBuffer ,cryptoInfo.getOffset()+cryptoInfo.getMessageLength(), 
					                 tmp1,cryptoInfo.getOffset()+dest.length, 
					                 curBuffer.length-cryptoInfo.getOffset()-cryptoInfo.getMessageLength());
					cryptoInfo.setBuffer( tmp1, cryptoInfo.getOffset(), dest.length );
					// A short entry consumes everything left, so every later entry keeps its old
					// contents and length.
					srcLenRemainingToProcess = 0;
				}
				
				
			}
		}
				
		byte[] extraBuf = null;
		//more to follow, buffer it into extra-bytes
		if (srcLenRemainingToProcess > 0) {
			extraBuf = new byte[srcLenRemainingToProcess];
			System.arraycopy(src, srcPos, extraBuf, 0, srcLenRemainingToProcess);
		}
		
		return extraBuf;
										
	}

	private void refillAllIntoCryptInfo(CryptoInfoLinkedList cryptoInfoLinkedList,byte [] extraBytes){
		
	}
	
	/**
	 * Runs one complete doFinal on m_cipher in whatever mode init set, and returns the number of
	 * bytes written to output.
	 */
	public final synchronized int encryptWithSessionKey(byte[] 	input, 
														int 	inputOffset, 
														int 	inputLen, 
														byte[] 	output,
														int		outputOffset)
														throws ESecurityGeneralException
	{
		int count=0;
		
		try {
			// doFinal resets the cipher to its initialized state, so every call starts again from
			// the same key and parameters.
			count = m_cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
		catch (IllegalStateException ex) {
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
		}
		catch(IllegalBlockSizeException ex) {
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());
		}
		catch(BadPaddingException ex) {
			throw new ESecurityGeneralException("BadPaddingException. Bad padding. " + ex.getMessage());
		}
		catch (ShortBufferException ex) {
			throw new ESecurityGeneralException("ShortBufferException. Output buffer too short. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}

		return count;
	}
	
	/**
	 * Throw ESecurityGeneralException, because this function is not supported for PluggableMessageProtection.
	 */
	public final int decrypt(byte[] key, 
				 byte[] input, int inputOffset, int 
				 inputLen, byte[] output, int outputOffset)
				 throws ESecurityGeneralException
	{
		throw new ESecurityGeneralException("This operation is not supported for PluggableMessageProtection class.");
	}

	///Decrypted buffer is stored into the buffer inside cryptoInfoList. 
	public final synchronized void decrypt(byte[] key,
							  		  		CryptoInfoLinkedList cryptoInfoList
							  		  		) throws ESecurityGeneralException
	{
		// The list overload of decrypt mirrors the list overload of encrypt: it derives the key,
		// decrypts all entries as one stream, and writes the plaintext back into the entries.
		Key realKey = null;
	
		try {
			// We need to use an algo specific key generator for DES.
			if ( m_cipherAlgorithm.equalsIgnoreCase("DES") || m_cipherAlgorithm.equalsIgnoreCase("DESEDE") || m_cipherAlgorithm.equalsIgnoreCase("AES") || m_cipherAlgorithm.equalsIgnoreCase("Blowfish"))
				realKey = keygen(m_cipherAlgorithm, key);
			else
				realKey = new javax.crypto.spec.SecretKeySpec(key, m_cipherAlgorithm);
				
		} 
		catch(java.security.NoSuchAlgorithmException ex) {
			throw new EInvalidCipherSuiteException("NoSuchAlgorithmException. Cannot create right key for Cipher. " + ex.getMessage());
		}
		catch(InvalidKeyException ex) {
			throw new EInvalidCipherSuiteException("InvalidKeyException. Key generation error. " + ex.getMessage());
		}
		catch(InvalidKeySpecException ex) {
			throw new EInvalidCipherSuiteException("InvalidKeySpecException. Key generation error. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}

		Cipher cipher = null;
		try {
			cipher = AbstractCipherSuite.getNewCipherInstance(m_cipherTransformation);
			if (m_cipherSuite.isCipherModeECB()){
				cipher.init(Cipher.DECRYPT_MODE, realKey);
			}
			else{
				// Must derive the same parameters from key as encrypt did, or the decrypted bytes
				// are wrong or fail the padding check.
				cipher.init(Cipher.DECRYPT_MODE, realKey, m_cipherSuite.getAlgorithmParameterSpec(key, 0, key.length));
			}
		}
		catch (InvalidKeyException ex) {
			throw new ESecurityGeneralException("InvalidKeyException. Wrong key/key type used init the cipher. " +
				ex.getMessage());
		}
		catch(GeneralSecurityException ex) {
			throw new EInvalidCipherSuiteException("GeneralSecurityException. " + ex.getMessage());
		}		

		try
		{
			// All of the CryptoInfo's are assumed to contain encrypted data.
			int  inputLen    = 0;
			
			// All non-null entries are taken to hold ciphertext, and their lengths are summed to
			// size the output buffer.
			ListIterator cryptoInfoIterator = cryptoInfoList.listIterator();
			while (cryptoInfoIterator.hasNext())
			{
				Object obj = cryptoInfoIterator.next();
				if (obj != null) {
					CryptoInfo cryptoInfo = (CryptoInfo)obj;
				
					int messageLen = cryptoInfo.getMessageLength();
					inputLen += messageLen;
				}
			}

			int  outputLen   = cipher.getOutputSize(inputLen);
			int  outputOffset = 0;
			byte output[] = new byte[outputLen];
			
			cryptoInfoIterator = cryptoInfoList.listIterator();
			int totalBytesStored = 0;
			while (cryptoInfoIterator.hasNext())
			{
				Object obj = cryptoInfoIterator.next();
				if (obj != null) {
					CryptoInfo cryptoInfo = (CryptoInfo)obj;
				
					int bytesStored = cipher.update(cryptoInfo.getBuffer(),
												cryptoInfo.getOffset(),
												cryptoInfo.getMessageLength(),
												output,
												outputOffset);
				
					totalBytesStored += bytesStored;
					outputOffset += bytesStored;
				}
				
			}
			
			int lastBlocksize = cipher.doFinal( output, outputOffset);
			totalBytesStored += lastBlocksize;

				// Uses the real decrypted length rather than output.length, because padding
				// removal can make the plaintext shorter than getOutputSize; the last entries then
				// shrink, as in refillCryptInfo, and its return value is discarded.
				refillCryptInfo(cryptoInfoList, output, 0, totalBytesStored);
		}
		catch (IllegalStateException ex) {
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
		}
		catch(IllegalBlockSizeException ex) {
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());
		}
		catch(BadPaddingException ex) {
			throw new ESecurityGeneralException("BadPaddingException. Bad padding. " + ex.getMessage());
		}
		catch (ShortBufferException ex) {
			throw new ESecurityGeneralException("ShortBufferException. Output buffer too short. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}
		
	}

	/**
	 * Same as encryptWithSessionKey: a single doFinal on m_cipher, which decrypts only if init ran
	 * in DECRYPT_MODE.
	 */
	public final synchronized int decryptWithSessionKey(byte[] 	input, 
														int 	inputOffset, 
														int 	inputLen, 
														byte[] 	output,
														int		outputOffset) throws ESecurityGeneralException
	{
		int count=0;
		
		try {
			count = m_cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
		catch (IllegalStateException ex) {
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
		}
		catch(IllegalBlockSizeException ex) {
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());
		}
		catch(BadPaddingException ex) {
			throw new ESecurityGeneralException("BadPaddingException. Bad padding. " + ex.getMessage());
		}
		catch (ShortBufferException ex) {
			throw new ESecurityGeneralException("ShortBufferException. Output buffer too short. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}

		return count;
	}
	
	/**
	 * Reports the ciphertext size for inputSize; it needs init to have run, since both cipher
	 * fields start out null.
	 */
	public final synchronized int getOutputSize(int inputSize)
	{
		//need to find the output size of the encryption cipher, not the decryption cipher
		//when both are initialized, m_cipher is used for decryption, 
		//      and m_encryptionCipher is used for encryption
		
		//when only the session key is available, there is no decryption, thus use m_cipher as encryption
		Cipher encryptor = m_encyptionCipher;
		
		// After init in ENCRYPT_MODE no separate encryption cipher exists, and m_cipher is itself
		// the encryptor.
		if (encryptor == null){
			encryptor = m_cipher;
		}
		
		int outputSize=0;
			
		outputSize = encryptor.getOutputSize(inputSize);

		return outputSize;
	}
	
	public int getBlockSize() {
		return m_blockSize;
	}

	/////////////////////////////
	//
	// Calculates the digest
	//
	///////////////////////////////
	
	public final synchronized int digest( byte inputBuffer[], int inputBufferOffset,
										  int inputLength,
										  byte outputBuffer[], int outputBufferOffset,
										  int outputLength)
							throws ESecurityGeneralException
	{
		// Hashes one buffer; the three-argument digest call writes the result and resets m_digest,
		// and it throws a DigestException if outputLength is smaller than the hash.
		m_digest.update(inputBuffer, inputBufferOffset, inputLength);
		
		int noOfBytes=0;
			  	
	  	try {
			noOfBytes = m_digest.digest(outputBuffer, outputBufferOffset, outputLength);
	  	}  catch (DigestException ex) 
	  	{
	  			throw new ESecurityGeneralException("DigestException. Unable to digest the buffer. " + ex.getMessage());
	   	}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}
			
		return noOfBytes;
	}
	
	/**
	 * Computes the MAC in two rounds: the inner hash of key, m_pad_1 and the message goes into
	 * m_tempMacBuffer, then the outer hash of key, m_pad_2 and that inner hash goes into
	 * macBuffer.
	 */
	public final synchronized int mac(byte[] keyBuffer, int keyOffset, int keyLength,
									  byte[] messageBuffer, int messageOffset, int messageLength,
									  byte[] macBuffer, int macOffset, int macLength)
							throws ESecurityGeneralException
	{
		int noOfBytes=0;
			   		
		try {
				
			// Relies on m_digest being reset, which every digest call in this class guarantees, so
			// no earlier data leaks into the MAC.
			m_digest.update(keyBuffer, keyOffset, keyLength);			
			
			m_digest.update(m_pad_1, 0, m_pad_1.length);
		
			m_digest.update(messageBuffer, messageOffset, messageLength);
				
			// This digest call also resets m_digest, so the outer round starts fresh.
			noOfBytes = m_digest.digest(m_tempMacBuffer, 0, m_hashLength);

			// finish the mac
				
			m_digest.update(keyBuffer, keyOffset, keyLength);
				
			// The outer round uses the second pad, so the outer hash input differs from the inner
			// one even for the same key.
			m_digest.update(m_pad_2, 0, m_pad_2.length);
				
			m_digest.update(m_tempMacBuffer, 0, m_hashLength);
				
			noOfBytes = m_digest.digest(macBuffer, macOffset, macLength);
		}
		catch (DigestException ex) 
		{
	  			throw new ESecurityGeneralException("DigestException. Unable to digest the buffer. " + ex.getMessage());
	   	}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}
		
	  	return noOfBytes;
	}
	
	public final synchronized int mac(byte[] keyBuffer, int keyOffset, int keyLength, 
									  CryptoInfoLinkedList cryptoInfo,
									  byte[] macBuffer, int macOffset, int macLength)
							throws ESecurityGeneralException
	{
		// The list overload of mac works like the buffer version, except that the message is every
		// entry removed from the front of the list in turn.
		int noOfBytes=0;
	
		m_digest.update(keyBuffer, keyOffset, keyLength);
		m_digest.update(m_pad_1, 0, m_pad_1.length);

		// The loop drains the list until removeFirst returns null, so the caller's list is empty
		// after the MAC is computed.
		CryptoInfo cs;
		while ((cs = cryptoInfo.removeFirst()) != null) 
			m_digest.update(cs.getBuffer(), cs.getOffset(), cs.getMessageLength());
			
		try 
		{
			noOfBytes = m_digest.digest(m_tempMacBuffer, 0, m_hashLength);
		} catch (DigestException ex) 
		{
	  			throw new ESecurityGeneralException("DigestException. Unable to digest the buffer. " + ex.getMessage());
	   	}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}

		m_digest.update(keyBuffer, keyOffset, keyLength);
				
		m_digest.update(m_pad_2, 0, m_pad_2.length);
				
		m_digest.update(m_tempMacBuffer, 0, m_hashLength);
				
		try {
			noOfBytes = m_digest.digest(macBuffer, macOffset, macLength);
		}
		catch (DigestException ex) 
		{
	  			throw new ESecurityGeneralException("DigestException. Unable to digest the buffer. " + ex.getMessage());
	   	}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}
		
	  	return noOfBytes;
	}
	
	/**
	 * Recomputes the MAC into m_tempMacBuffer and compares m_hashLength bytes of macBuffer,
	 * starting at macOffset, against it.
	 */
	public final synchronized boolean verifyMac(byte[] keyBuffer, int keyOffset, int keyLength,
				  							    byte[] messageBuffer, int messageOffset, int messageLength,
				  								byte[] macBuffer, int macOffset, int macLength)
												throws ESecurityGeneralException
	{
		// Passing m_tempMacBuffer as the output overwrites the inner hash only after the outer
		// round has read it, because the final digest writes last.
		mac(keyBuffer, keyOffset, keyLength, messageBuffer, messageOffset, messageLength, m_tempMacBuffer, 0, m_hashLength);
		  		
	    boolean ret = macEquals(macBuffer, macOffset);
	  	
	  	return ret;
	}

	/**
	 * Compares m_hashLength bytes by ORing their XORs, so the loop runs the full length whether a
	 * difference appears early or late.
	 */
	private boolean macEquals(byte[] macBuffer, int macOffset)
	{
		int diff = 0;
		for (int i=0; i < m_hashLength; i++) {
			// macBuffer must hold m_hashLength bytes from macOffset, or the index goes out of
			// bounds.
			diff |= macBuffer[macOffset + i] ^ m_tempMacBuffer[i];
		}
		return diff == 0;
	}
	
	/**
	 * Same check as the buffer version of verifyMac, with the message taken from the entries of
	 * macStack, which the list overload of mac empties.
	 */
	public final synchronized boolean verifyMac(byte[] keyBuffer, int keyOffset, int keyLength,
	  							    			CryptoInfoLinkedList macStack,
	  											byte[] macBuffer, int macOffset, int macLength)
											throws ESecurityGeneralException
	{
		
		// The list must still hold the message entries, since mac consumes them as it hashes.
		mac(keyBuffer, keyOffset, keyLength, macStack, m_tempMacBuffer, 0, m_hashLength);
	
		boolean ret = macEquals(macBuffer, macOffset);
		
		return ret;
	}
	
	public final int getHashSize() {return m_hashLength;}

	/**
	 * Feeds bytes to m_cipher and returns any output produced so far; a call to doFinal later
	 * finishes the stream.
	 */
	byte[] update(byte input[], int offset, int len) 
	{
		byte[] output = null;
		output = m_cipher.update(input, offset, len);
		return output;
	}
	
	/**
	 * Same as update, but on a caller-supplied cipher instead of m_cipher.
	 */
	byte[] update(Cipher cipher, byte input[], int offset, int len)
	{
		byte[] output = null;
		output = cipher.update(input, offset, len);
		return output;
	}

		
	/**
	 * Finishes m_cipher on the given bytes and returns all remaining output, mapping cipher errors
	 * to ESecurityGeneralException.
	 */
	byte[] doFinal(byte input[], int offset, int len) throws ESecurityGeneralException
	{
		byte[] output =null;

		try {
			output = m_cipher.doFinal(input, offset, len);
		}
		catch (IllegalStateException ex) {	
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
		}
		catch(IllegalBlockSizeException ex) {
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());
		}
		catch (BadPaddingException ex) {
			throw new ESecurityGeneralException("BadPaddingException. Bad padding. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}
		
		return output;
	}
	
	byte[] doFinal(Cipher cipher, byte input[], int offset, int len) throws ESecurityGeneralException
	{
		byte[] output =null;

		try {
			output = cipher.doFinal(input, offset, len);
		}
		catch (IllegalStateException ex) {	
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
		}
		catch(IllegalBlockSizeException ex) {
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());
		}
		catch (BadPaddingException ex) {
			throw new ESecurityGeneralException("BadPaddingException. Bad padding. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}
		
		return output;
	}
	
	/**
	 * Finishes m_cipher with no further input, returning any buffered output and padding.
	 */
	byte[] doFinal() throws ESecurityGeneralException
	{
		byte[] output = null;


		try {
			output = m_cipher.doFinal();
		} catch (IllegalBlockSizeException ex) {
			throw new ESecurityGeneralException("Bad block size. " + ex.getMessage());
		} catch (BadPaddingException ex) {
			throw new ESecurityGeneralException("Bad padding. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}
		
		return output;
	}
	
	/**
	 * Finishes a caller-supplied cipher with the same exception mapping as the other doFinal
	 * methods.
	 */
	byte[] doFinal(Cipher cipher) throws ESecurityGeneralException
	{
		byte[] output = null;


		try {
			output = cipher.doFinal();
		} 
		catch (IllegalStateException ex) {	
			throw new ESecurityGeneralException("IllegalStateException. " + ex.getMessage());
		}
		catch (IllegalBlockSizeException ex) {
			throw new ESecurityGeneralException("IllegalBlockSizeException. Bad block size. " + ex.getMessage());
		} catch (BadPaddingException ex) {
			throw new ESecurityGeneralException("BadPaddingException. Bad padding. " + ex.getMessage());
		}
		catch(SecurityException ex) {
			throw new EInvalidCipherSuiteException("SecurityException. " + ex.getMessage());
		}
		
		return output;
	}
	
	////////////////////////////
	//
	// Tests 
	//
	//////////////////////////////////
	public static final void main(String[] args)
	{
	}
	
	private void testRefillOutputIntoCryptInfo(boolean verbose)
	{
	}
		
	private void testEncryptDecrypt_CryptoInfoLinkedList(boolean verbose)
	{
	}

	private void testGenerateDigestKey(boolean verbose)
	{
	}

	private void testGenerateSessionKey(boolean verbose)
	{
	}

	private CryptoInfoLinkedList createSendCryptoInfoLinkedList()
	{
		return null;
	}

	private CryptoInfoLinkedList createReceiveCryptoInfoLinkedList()
	{
		return null;
	}
}
