package com.bradetec.blackbird.http.impl.client.auth;

import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.client.HTTPAuthenticationException;
import com.bradetec.blackbird.http.client.IHTTPAuthenticator;
import com.bradetec.blackbird.http.impl.HTTPParseUtil;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

/**
 * RFC 2617 Digest authentication (MD5, with qop "auth" when the server offers it).
 */
public class DigestAuthenticator extends RFC2617Authenticator
{
	private boolean m_complete = false;
	private int m_nonceCount = 0;
	private final String m_cnonce;

	public DigestAuthenticator()
	{
		// Eight random bytes give a 16-digit hex cnonce that is kept for this authenticator's
		// life. createNew makes a fresh one.
		byte[] b = new byte[8];
		new SecureRandom().nextBytes(b);
		m_cnonce = hex(b);
	}

	public IHTTPAuthenticator createNew()
	{
		return new DigestAuthenticator();
	}

	public String getSchemeName()
	{
		return "digest";
	}

	public void processChallenge(Map params) throws HTTPAuthenticationException
	{
		super.processChallenge(params);
		// No algorithm means MD5. Any other, such as MD5-sess, is refused.
		if (getParameter("nonce") == null)
			throw new HTTPAuthenticationException("Digest challenge without nonce");
		String alg = getParameter("algorithm");
		if (alg != null && !alg.equalsIgnoreCase("MD5"))
			throw new HTTPAuthenticationException("Unsupported digest algorithm: " + alg);
		// A new nonce restarts the count, so its first request sends nc=00000001.
		m_nonceCount = 0;
		// Digest needs one challenge. A later 401 makes the manager choose a new authenticator,
		// since this one is not connection-based.
		m_complete = true;
	}

	public boolean isComplete()
	{
		return m_complete;
	}

	public boolean isConnectionBased()
	{
		return false;
	}

	/**
	 * Synchronized because each call takes the next nonce count, which has to be unique per nonce.
	 */
	public synchronized String authenticate(IHTTPRequest request) throws HTTPAuthenticationException
	{
		if (!m_complete)
			return null;
		// A null request URI is both sent and hashed as "/".
		String uri = request.getRequestURI() == null ? "/" : request.getRequestURI().toString();
		String realm = getRealm() == null ? "" : getRealm();
		String nonce = getParameter("nonce");
		String charset = m_credentials.getCredentialsCharset();
		// HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), with strings encoded in the
		// credentials charset (null: ISO-8859-1).
		String ha1 = md5(m_credentials.getUsername() + ":" + realm + ":" + m_credentials.getPassword(), charset);
		String ha2 = md5(request.getMethod() + ":" + uri, charset);
		String qopOffer = getParameter("qop");
		boolean qop = false;
		// qop=auth is used only when listed. "auth,auth-int" uses it, while "auth-int" alone gives
		// the response without nc and cnonce.
		if (qopOffer != null)
			for (String q : qopOffer.split(","))
				qop |= q.trim().equalsIgnoreCase("auth");
		StringBuffer h = new StringBuffer("Digest username=\"").append(m_credentials.getUsername())
			.append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
			.append("\", uri=\"").append(uri).append("\"");
		if (qop)
		{
			// Eight lower-case hex digits, so the third request sends 00000003.
			String nc = String.format("%08x", Integer.valueOf(++m_nonceCount));
			h.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(m_cnonce).append("\"");
			h.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + m_cnonce + ":auth:" + ha2, charset)).append("\"");
		}
		else
			h.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2, charset)).append("\"");
		if (getParameter("opaque") != null)
			h.append(", opaque=\"").append(getParameter("opaque")).append("\"");
		h.append(", algorithm=MD5");
		return h.toString();
	}

	private static String md5(String s, String charset) throws HTTPAuthenticationException
	{
		try
		{
			return hex(MessageDigest.getInstance("MD5").digest(HTTPParseUtil.encodeString(s, charset)));
		}
		catch (Exception e)
		{
			throw new HTTPAuthenticationException("MD5 not available: " + e.getMessage());
		}
	}

	/**
	 * Two lower-case digits per byte, high nibble first. The masks handle negative bytes: (byte)
	 * 0xAB gives "ab".
	 */
	private static String hex(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
		return sb.toString();
	}
}
