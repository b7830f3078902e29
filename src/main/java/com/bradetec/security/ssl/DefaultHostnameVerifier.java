package com.bradetec.security.ssl;

/**
 * Used to verify a hostname listed in a digital certificate presented to a client.
 this default implementation verifies EVERYTHING - i.e. accepts any host and domain name. 
 */ 
public class DefaultHostnameVerifier implements javax.net.ssl.HostnameVerifier 
{
  /**
   * @param host peer host name.
   * @param aSSLSession SSL Session
   */                   
    public boolean verify(String host, javax.net.ssl.SSLSession aSSLSession)
    {	
		// The session is never inspected, and the result depends on neither argument.
		return true;
    }
}
