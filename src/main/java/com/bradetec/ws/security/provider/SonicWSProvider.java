/*
 * Defines a java.security Provider named by Id that maps two trust manager keys and one token
 * manager key to the class names that implement them.
 */
package com.bradetec.ws.security.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class SonicWSProvider extends Provider
{
    public static final String Id = "SonicWS";

    public SonicWSProvider()
    {
        super( SonicWSProvider.Id, 1.0, "WS-Security provider v1.0." );

        // Provider property updates can be subject to security manager checks, so the puts run
        // inside doPrivileged with this class's own permissions.
        AccessController.doPrivileged( new PrivilegedAction() {

            public Object run()
            {
                // default implementations
            	put("TrustManager.Password", "com.bradetec.ws.security.provider.DefaultTrustManager");
            	put("TrustManager.X509", "com.bradetec.ws.security.provider.X509TrustManager");
                put("TokenManager.X509", "com.bradetec.ws.security.provider.CertificateManager");
              return null;
            }
        } );
    } // SonicWSProvider
    
}
