package com.bradetec.blackbird.http.impl.client;

import com.bradetec.blackbird.http.client.IHTTPCredentials;
import com.bradetec.blackbird.http.impl.HTTPConstants;

class HTTPClientCredentials implements IHTTPCredentials
{
	private final String	m_username;
	private final String	m_password;
	private final String	m_domain;
	
	HTTPClientCredentials(String username, String password)
	{
		// Only the first backslash splits the name. "CORP\alice" gives domain "CORP" and user
		// "alice", and "A\B\c" gives "A" and "B\c". "\alice" leaves the domain empty and "CORP\"
		// leaves the user empty. A null username throws NullPointerException here.
		int idx = username.indexOf("\\");
		
		String domain = "";
		
		if (idx != -1)
		{
			if (idx > 0)
			{
				domain = username.substring(0, idx);
			}
			if ((idx + 1) < username.length())
			{
				username = username.substring(idx + 1);
			}
			else
			{
				username = "";
			}
		}
		else
		{
			// With no backslash the name is kept whole and the domain is
			// HTTPConstants.HTTP_NTLM_AUTH_DOMAIN.
			domain = HTTPConstants.HTTP_NTLM_AUTH_DOMAIN;
		}
		
		m_username = username;
		m_password = password;
		m_domain = domain;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPCredentials#getNTLMDomain()
	 */
	public String getNTLMDomain()
	{
		return m_domain;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPCredentials#getUsername()
	 */
	public String getUsername()
	{
		return m_username;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPCredentials#getPassword()
	 */
	public String getPassword()
	{
		return m_password;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradetec.blackbird.http.client.IHTTPCredentials#getNTLMWorkstation()
	 */
	public String getNTLMWorkstation()
	{
		return HTTPConstants.HTTP_NTLM_AUTH_WORKSTATION;
	}
	
	public String getCredentialsCharset()
	{
		return "US-ASCII";
	}
	
}
