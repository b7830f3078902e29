package com.bradetec.blackbird.http.impl.client.auth;

import com.bradetec.blackbird.http.client.HTTPAuthenticationException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The NTLM (version 1) handshake messages, Base64 encoded: the type 1 (negotiate) message, the
 * server nonce of a type 2 (challenge) message, and the type 3 (authenticate) message with the
 * LM and NT responses to the nonce.
 */
final class NTLM
{
	/**
	 * Begins every NTLM message, and a type 2 message is checked against it.
	 */
	private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
	/** Unicode, OEM, request target, NTLM, always sign. */
	private static final int FLAGS = 0x00000001 | 0x00000002 | 0x00000004 | 0x00000200 | 0x00008000;
	private static final int DOMAIN_SUPPLIED = 0x00001000;
	private static final int WORKSTATION_SUPPLIED = 0x00002000;

	/**
	 * Charset of the OEM strings in type 1 and of the password in the LM hash.
	 */
	private String m_charset = "ISO-8859-1";

	/**
	 * null keeps the current charset.
	 */
	void setCredentialCharset(String charset)
	{
		if (charset != null)
			m_charset = charset;
	}

	String getType1Message(String workstation, String domain) throws HTTPAuthenticationException
	{
		// Domain and workstation must not be null, and they are sent upper case.
		byte[] d = oem(domain.toUpperCase());
		byte[] w = oem(workstation.toUpperCase());
		// 32 header bytes: signature 8, type 4, flags 4, and 8 each for the domain and workstation
		// buffers. The workstation follows at offset 32 and the domain after it. Example: "PC1"
		// and "CORP" give 39 bytes, with the domain at offset 35.
		ByteBuffer b = buffer(32 + d.length + w.length);
		b.put(SIGNATURE).putInt(1).putInt(FLAGS | DOMAIN_SUPPLIED | WORKSTATION_SUPPLIED);
		securityBuffer(b, d.length, 32 + w.length);
		securityBuffer(b, w.length, 32);
		b.put(w).put(d);
		return Base64.getEncoder().encodeToString(b.array());
	}

	/** The 8-byte server challenge of a type 2 message. */
	byte[] parseType2Message(String message) throws HTTPAuthenticationException
	{
		byte[] m;
		try
		{
			m = Base64.getDecoder().decode(message);
		}
		catch (IllegalArgumentException e)
		{
			throw new HTTPAuthenticationException("Invalid NTLM type 2 message: " + e.getMessage());
		}
		// Requires at least the 32 bytes up to the end of the nonce, which is bytes 24 to 31. Only
		// the low byte of the message type is checked.
		if (m.length < 32 || m[8] != 2)
			throw new HTTPAuthenticationException("Invalid NTLM type 2 message");
		for (int i = 0; i < SIGNATURE.length; i++)
			if (m[i] != SIGNATURE[i])
				throw new HTTPAuthenticationException("Invalid NTLM type 2 message signature");
		byte[] nonce = new byte[8];
		System.arraycopy(m, 24, nonce, 0, 8);
		return nonce;
	}

	String getType3Message(String user, String password, String workstation, String domain, byte[] nonce)
		throws HTTPAuthenticationException
	{
		// Both responses are 24 bytes.
		byte[] lm = response(lmHash(password), nonce);
		byte[] nt = response(ntHash(password), nonce);
		byte[] d = unicode(domain.toUpperCase());
		// The user name keeps its case, while domain and workstation are upper-cased.
		byte[] u = unicode(user);
		byte[] w = unicode(workstation.toUpperCase());
		// 64 header bytes: signature 8, type 4, six security buffers of 8, and flags 4. The data
		// follow in the order of the buffers.
		int offset = 64;
		ByteBuffer b = buffer(offset + lm.length + nt.length + d.length + u.length + w.length);
		b.put(SIGNATURE).putInt(3);
		securityBuffer(b, lm.length, offset);
		securityBuffer(b, nt.length, offset + lm.length);
		securityBuffer(b, d.length, offset + lm.length + nt.length);
		securityBuffer(b, u.length, offset + lm.length + nt.length + d.length);
		securityBuffer(b, w.length, offset + lm.length + nt.length + d.length + u.length);
		// The empty session key buffer points at the end of the message.
		securityBuffer(b, 0, b.capacity()); // no session key
		b.putInt(FLAGS);
		b.put(lm).put(nt).put(d).put(u).put(w);
		return Base64.getEncoder().encodeToString(b.array());
	}

	private static ByteBuffer buffer(int size)
	{
		// All NTLM integers are little-endian.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void securityBuffer(ByteBuffer b, int length, int offset)
	{
		// 8 bytes: length, maximum length (the same value), and offset from the start of the
		// message.
		b.putShort((short) length).putShort((short) length).putInt(offset);
	}

	private byte[] oem(String s) throws HTTPAuthenticationException
	{
		try
		{
			return s.getBytes(m_charset);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new HTTPAuthenticationException("Unsupported credentials charset: " + m_charset);
		}
	}

	private static byte[] unicode(String s)
	{
		try
		{
			// Every Java platform supports UTF-16LE, so the catch is not expected to run.
			return s.getBytes("UTF-16LE");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}

	/** LM hash: the upper-case password (14 bytes) as two DES keys encrypting "KGS!@#$%". */
	private byte[] lmHash(String password) throws HTTPAuthenticationException
	{
		// The upper-case password is cut or zero-padded to 14 bytes. Bytes 0-6 and 7-13 are the
		// two keys.
		byte[] pwd = new byte[14];
		byte[] p = oem(password.toUpperCase());
		System.arraycopy(p, 0, pwd, 0, Math.min(14, p.length));
		byte[] magic = { 'K', 'G', 'S', '!', '@', '#', '$', '%' };
		byte[] hash = new byte[16];
		System.arraycopy(des(pwd, 0, magic), 0, hash, 0, 8);
		System.arraycopy(des(pwd, 7, magic), 0, hash, 8, 8);
		return hash;
	}

	/** NT hash: MD4 of the UTF-16LE password. */
	private static byte[] ntHash(String password)
	{
		return MD4.digest(unicode(password));
	}

	/** The 24-byte response: the hash padded to 21 bytes as three DES keys encrypting the nonce. */
	private static byte[] response(byte[] hash, byte[] nonce) throws HTTPAuthenticationException
	{
		// The 16-byte hash padded with zeros to 21 bytes gives three 7-byte keys. Their three
		// 8-byte outputs make up the 24 bytes.
		byte[] key = new byte[21];
		System.arraycopy(hash, 0, key, 0, 16);
		byte[] r = new byte[24];
		for (int i = 0; i < 3; i++)
			System.arraycopy(des(key, i * 7, nonce), 0, r, i * 8, 8);
		return r;
	}

	/** DES-encrypts data with the 56-bit key at key[offset..offset+7], spread over 8 bytes. */
	private static byte[] des(byte[] key, int offset, byte[] data) throws HTTPAuthenticationException
	{
		// The 56 key bits are spread seven per byte into the high bits. The low bit of each byte
		// is then set for odd parity, so seven zero bytes give eight 0x01 bytes.
		byte[] k = new byte[8];
		k[0] = key[offset];
		for (int i = 1; i < 7; i++)
			k[i] = (byte) (((key[offset + i - 1] << (8 - i)) & 0xff) | ((key[offset + i] & 0xff) >>> i));
		k[7] = (byte) (key[offset + 6] << 1);
		for (int i = 0; i < 8; i++)
		{
			int b = k[i] & 0xfe;
			k[i] = (byte) (b | (Integer.bitCount(b) % 2 == 0 ? 1 : 0));
		}
		try
		{
			// NoPadding needs exactly 8 bytes of data, which the nonce and the magic string both
			// are. Every exception here is wrapped in HTTPAuthenticationException.
			Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
			return c.doFinal(data);
		}
		catch (Exception e)
		{
			throw new HTTPAuthenticationException("DES not available: " + e.getMessage());
		}
	}

	/** MD4 (RFC 1320), which the JDK does not offer publicly. */
	static final class MD4
	{
		static byte[] digest(byte[] in)
		{
			// Leaves room for the 0x80 byte and the 8-byte length, rounded up to 64-byte blocks: 0
			// or 55 bytes give 64, and 56 bytes give 128.
			int n = ((in.length + 8) / 64 + 1) * 64;
			ByteBuffer m = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
			m.put(in).put((byte) 0x80);
			// The length in bits goes little-endian into the last 8 bytes. The bytes in between
			// are zero from allocate.
			m.putLong(n - 8, (long) in.length * 8);
			// These are RFC 1320's initial values. 0x5a827999 and 0x6ed9eba1 below are its round 2
			// and round 3 constants.
			int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
			int[] x = new int[16];
			for (int blk = 0; blk < n; blk += 64)
			{
				for (int i = 0; i < 16; i++)
					x[i] = m.getInt(blk + i * 4);
				int aa = a, bb = b, cc = c, dd = d;
				int[] s1 = { 3, 7, 11, 19 };
				for (int i = 0; i < 16; i++)
				{
					int t = a + ((b & c) | (~b & d)) + x[i];
					// Renaming the registers after each step does the work of RFC 1320's rotating
					// argument order, with the new value becoming b.
					a = d; d = c; c = b; b = Integer.rotateLeft(t, s1[i % 4]);
				}
				int[] s2 = { 3, 5, 9, 13 };
				for (int i = 0; i < 16; i++)
				{
					// Round 2 takes the words by column: 0, 4, 8, 12, 1, 5, and so on.
					int k = (i % 4) * 4 + i / 4;
					int t = a + ((b & c) | (b & d) | (c & d)) + x[k] + 0x5a827999;
					a = d; d = c; c = b; b = Integer.rotateLeft(t, s2[i % 4]);
				}
				int[] s3 = { 3, 9, 11, 15 };
				int[] o3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
				for (int i = 0; i < 16; i++)
				{
					int t = a + (b ^ c ^ d) + x[o3[i]] + 0x6ed9eba1;
					a = d; d = c; c = b; b = Integer.rotateLeft(t, s3[i % 4]);
				}
				a += aa; b += bb; c += cc; d += dd;
			}
			// The digest is a, b, c, d written little-endian, giving 16 bytes.
			return buffer(16).putInt(a).putInt(b).putInt(c).putInt(d).array();
		}
	}
}
