package com.bradetec.blackbird.http.impl.client;

import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;
import com.bradetec.blackbird.http.client.HTTPAuthenticationException;
import com.bradetec.blackbird.http.client.HTTPClientFactory;
import com.bradetec.blackbird.http.client.IHTTPAuthenticator;
import com.bradetec.blackbird.http.client.IHTTPCredentialsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The authentication of one HTTP client with its server (401, WWW-Authenticate) and proxy (407,
 * Proxy-Authenticate): picks an authenticator for a challenge, adds the Authorization headers to
 * the requests, and tells when a (multi-step) exchange is under way.
 */
final class HTTPAuthManager
{
	/**
	 * The current authenticators stay null until a 401 or 407 picks one.
	 */
	private final INetworkLinkConfig m_config;
	private IHTTPAuthenticator m_server = null;
	private IHTTPAuthenticator m_proxy = null;
	private boolean m_expecting = false;

	HTTPAuthManager(INetworkLinkConfig config)
	{
		m_config = config;
	}

	/** True while a challenge was answered and its outcome is not known yet. */
	boolean expectingAuthChallenge()
	{
		return m_expecting;
	}

	/** A new connection: connection-bound handshakes (NTLM) start again. */
	void onNewConnect()
	{
		// A connection-bound handshake belongs to the old connection, so it is dropped and the
		// next challenge starts a new one. Authenticators that are not connection-bound are kept
		// and go on adding headers.
		if (m_server != null && m_server.isConnectionBased())
			m_server = null;
		if (m_proxy != null && m_proxy.isConnectionBased())
			m_proxy = null;
	}

	void prepareAuthHeaders(IHTTPRequest request) throws HTTPAuthenticationException
	{
		// An authenticator that returns null (Digest before its challenge) adds no header.
		if (m_proxy != null)
		{
			String v = m_proxy.authenticate(request);
			if (v != null)
				request.setHeader("Proxy-Authorization", v);
		}
		if (m_server != null)
		{
			String v = m_server.authenticate(request);
			if (v != null)
				request.setHeader("Authorization", v);
		}
	}

	void onOkResponse(IHTTPRequest request)
	{
		m_expecting = false;
	}

	/**
	 * Answers a 401 or 407 response: goes on with the current connection-bound exchange, or picks
	 * a new authenticator. Returns whether the exchange is complete (no further step needed).
	 */
	boolean handleAuthResponse(IHTTPResponse response, IHTTPRequest request, boolean proxy)
		throws HTTPAuthenticationException
	{
		// A 401 or 407 without its challenge header cannot be answered.
		String header = response.getHeaderValue(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
		if (header == null)
			throw new HTTPAuthenticationException("Authentication required without a challenge: " + response.getStatusCode());
		Map schemes = parseChallenges(header);
		IHTTPAuthenticator current = proxy ? m_proxy : m_server;
		// Set before the steps below, so it also stays true when one of them throws.
		m_expecting = true;
		// An unfinished connection-bound exchange goes on only while the response still offers its
		// scheme, using that scheme's first challenge. Otherwise, and also when a finished
		// authenticator is challenged again, a new one is picked.
		if (current != null && current.isConnectionBased() && !current.isComplete())
		{
			// Keys are lower case, as parseChallenges stores them.
			List challenges = (List) schemes.get(current.getSchemeName().toLowerCase());
			if (challenges != null)
			{
				current.processChallenge((Map) challenges.get(0));
				return current.isComplete();
			}
		}
		// The link's own provider (proxy or server) comes first, then the factory default.
		IHTTPCredentialsProvider provider = proxy ? m_config.getHTTPProxyCredentialsProvider() : m_config.getHTTPCredentialsProvider();
		if (provider == null)
			provider = HTTPClientFactory.getDefaultCredentialsProvider();
		if (provider == null)
			throw new HTTPAuthenticationException("No credentials provider for " + m_config.getRemoteInterfaceAddress());
		String host = proxy ? m_config.getHTTPProxyHost() : m_config.getRemoteInterfaceAddress();
		int port = proxy ? m_config.getHTTPProxyPort() : m_config.getRemotePort();
		String protocol = proxy ? m_config.getHTTPProxyProtocol() : m_config.getLinkType();
		// The new authenticator replaces the old one of the same side.
		IHTTPAuthenticator auth = HTTPClientFactory.getAuthenticator(schemes, provider, protocol, host, port);
		if (proxy)
			m_proxy = auth;
		else
			m_server = auth;
		return auth.isComplete();
	}

	/**
	 * "Basic realm="a", NTLM, Digest realm="b", nonce="c"" to scheme (lower case) -> list of
	 * parameter maps (names lower case). A bare token after the scheme (NTLM's message) is a
	 * parameter of that name with an empty value.
	 */
	static Map parseChallenges(String header)
	{
		// Example: 'Digest realm="b", nonce="c", NTLM abc==' gives digest -> [{realm: b, nonce:
		// c}] and ntlm -> [{abc==: ""}]. A scheme named twice gets one map per challenge, in
		// header order.
		Map schemes = new HashMap();
		Map params = null;
		for (String part : splitOutsideQuotes(header))
		{
			String p = part.trim();
			if (p.length() == 0)
				continue;
			int sp = p.indexOf(' ');
			int eq = p.indexOf('=');
			// A part starts a new scheme when it has no '=' or when a space comes before its first
			// '='.
			if (eq < 0 || (sp > 0 && sp < eq))
			{
				String scheme = sp < 0 ? p : p.substring(0, sp);
				params = new HashMap();
				List l = (List) schemes.get(scheme.toLowerCase());
				if (l == null)
					schemes.put(scheme.toLowerCase(), l = new ArrayList());
				l.add(params);
				if (sp < 0)
					continue;
				p = p.substring(sp + 1).trim();
				eq = p.indexOf('=');
			}
			// Parameters before any scheme are dropped.
			if (params == null)
				continue;
			String name = eq < 0 ? p : p.substring(0, eq).trim();
			String value = eq < 0 ? "" : p.substring(eq + 1).trim();
			// A token68 keeps its case and its '=' padding as the key, since Base64 is
			// case-sensitive. A value made only of '=' signs is padding, not a parameter value.
			if (eq < 0 || value.length() == 0 || value.replace("=", "").length() == 0)
				params.put(p, "");                       // a token68 such as an NTLM message
			else
				params.put(name.toLowerCase(), value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
					? value.substring(1, value.length() - 1) : value);
		}
		return schemes;
	}

	/**
	 * Splits at commas outside double quotes and always returns at least one part. Empty parts
	 * (from ",," or a trailing ',') are left for the caller to skip.
	 */
	private static List<String> splitOutsideQuotes(String s)
	{
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted)
			{
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(s.substring(start));
		return parts;
	}
}
