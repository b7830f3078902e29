/*
 * Decides whether a single X509 certificate is trusted by a keystore of trusted certificates.
 * isTrusted rejects a missing store or certificate and a certificate outside its validity period,
 * then looks for that exact certificate by issuer DN and serial number. Failing that, it collects
 * store entries whose subject DN equals the certificate's issuer DN and accepts the certificate if
 * its signature verifies with any of their public keys. The one-argument form uses the store given
 * to init, so without init it returns false. Both certificate-array forms return false.
 */
package com.bradetec.ws.security.provider;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class X509TrustManager extends com.bradetec.ws.security.X509TrustManager {
	
	/**
	 * Only gates the diagnostic printing to standard output and has no effect on any result.
	 */
	private static boolean doDebug = false; 

	private KeyStore m_trustStore = null;

    /**
     * Initialize with a keystore containing one or many Trusted Certificate Authority
     * Certificate(s)
     */
	@Override
	public void init( KeyStore trustStore ){
		// The reference is kept as given and is read by isTrusted(X509Certificate) on every call.
		m_trustStore = trustStore;
	}

	/**
	 *  Certification path validation for user X509 certificates - validate all and only
	 *  certificates produced by repository 
	 */
    @Override
    public boolean isTrusted( X509Certificate cert) {
        return isTrusted(cert, m_trustStore);
    } 
    
    /**
     * Certification path validation for user X509 certificates -
     * validate all and only certificates produced by the supplied
     * trust store.
     */
    @Override
    public boolean isTrusted( X509Certificate cert, KeyStore trustStore ){

        // sanity check...
        if ( trustStore == null || cert == null ) {
            if (doDebug){
				System.out.println("X509TrustManager: Trust store or signing certificate not available.");
        	}
            return false;
        }

        String aliases[]     = null;
        String alias 		 = null;
        String subjectString;
        String issuerString;
        BigInteger issuerSerial;

        // extract DNs
        subjectString = cert.getSubjectDN().getName();
        issuerString = cert.getIssuerDN().getName();
        issuerSerial = cert.getSerialNumber();

        if (doDebug){
			System.out.println("X509TrustManager: Signing certificate with subject DN = " + subjectString);
        	System.out.println("X509TrustManager: Signing certificate with issuer DN = " + issuerString + " (serial " + issuerSerial + ")");
        }

        // check time valdity
        try {
        	// checkValidity throws when the current time is before notBefore or after notAfter,
        	// and any exception here rejects the certificate.
        	cert.checkValidity(new Date(System.currentTimeMillis()));
        } catch(Exception ex) {
            if (doDebug){
				System.out.println("X509TrustManager: Invalid certificate - " + ex.getMessage());
            }
            return false;
        }

        // look up by issuer
        alias = getAliasByIssuerSerialNumber(issuerString, issuerSerial, trustStore);
        if (alias != null){
        	
			X509Certificate certs2[] = getCertificates(alias, trustStore);
			// The certificate must equal the first certificate of the matching entry, not merely
			// share its issuer and serial number.
			if (certs2 != null && certs2.length > 0 && cert.equals(certs2[0])) {
		    	if (doDebug){
					System.out.println("X509TrustManager: Signing certificate found in the trust store.");
		    	}
				return true;
			}
        }

        if (doDebug){
	        System.out.println("X509TrustManager: Signing certificate NOT found in the trust store.");
		}

        // look up by subject, according to the Subject DN of the parent certificate...
        aliases = getAliasesBySubjectDN(issuerString, trustStore);
        if (aliases == null || aliases.length < 1) {
            if (doDebug){
				System.out.println("X509TrustManager: No issuer found in the trust store via issuer DN " + issuerString);
            }            
            return false;
        }

        // otherwise verify signing certificate against certificate from the trust store - this should be a
        // parent of that certificate; a successful verification establishes trust
       	for (int i=0; i < aliases.length; i++){

			alias = aliases[i];

			X509Certificate certs2[] = getCertificates(alias, trustStore);
			// Entries that yield no certificates are skipped rather than ending the search.
			if (certs2 == null | certs2.length < 1) {
				if (doDebug){
					System.out.println("X509TrustManager: KeyStore internal error - could not retrieve certificate(s) via alias " + alias);
				}
				continue;
			}

		    try{
		        if (doDebug){
					System.out.println("X509TrustManager: Validating signing certificate with issuer " + certs2[0].getSubjectDN().getName());
		        }            
				// verify throws unless the certificate's signature was made with this key; the
				// first candidate that verifies establishes trust. Only this one issuer level is
				// checked.
				cert.verify(certs2[0].getPublicKey());
				return true;
		    } catch(Exception ex) {
		        if (doDebug){
					System.out.println("X509TrustManager: Could not verify signing certificate with issuer " + certs2[0].getSubjectDN().getName());
		        }            
			}

	    }

        if (doDebug){
			System.out.println("X509TrustManager: Certificate path NOT verified for certificate " + subjectString);
        }            
        return false;

    } // isTrusted
           
	@Override
	public boolean isTrusted( X509Certificate[] certs ) {
		// Chains are not evaluated, so any array, even one holding a trusted certificate, yields
		// false.
		return false; // not implemented
    }

    @Override
    public boolean isTrusted( X509Certificate[] certs, KeyStore trustStore ) {
		return false; // not implemented
    }

    
    /**
     * Returns the alias of the first store entry whose certificate has the given serial number and
     * issuer DN, or null when none matches.
     */
    private String getAliasByIssuerSerialNumber(String issuerDN, BigInteger serialNumber, KeyStore trustStore){

		X500Principal issuer = new X500Principal(issuerDN);
		// Normalizing through X500Principal gives RFC 2253 form, so "CN=Ca, O=Org" becomes
		// "CN=Ca,O=Org" and compares equal to the store certificate's issuer name regardless of
		// spacing.
		issuerDN = issuer.getName();

		X509Certificate x509cert = null;
		Vector certRDN = null;
		Certificate cert = null;

		if (doDebug){
        	System.out.println("X509TrustManager: Looking up certificate by issuer (serial number)...");
	        System.out.println("X509TrustManager: Issuer DN " + issuer.getName());
      	    System.out.println("X509TrustManager: Serial number " + serialNumber);
        }

       	try{

    	    Enumeration e = trustStore.aliases();
        	while (e.hasMoreElements()) {

				// get alias
			    String alias = (String) e.nextElement();

			    // load certificate
			    Certificate[] certs = trustStore.getCertificateChain(alias);
        		// An entry without a chain, such as a trusted-certificate entry, falls back to its
        		// single certificate.
        		if (certs == null || certs.length == 0) {
	            	cert = trustStore.getCertificate(alias);
					if (cert == null) { 
			        	if (doDebug){
	        		    	System.out.println("X509TrustManager: KeyStore failure: unable to locate certificate by alias " + alias);
	        			}

						continue;  // unable to retrieve certificate - skip
					}
				} else {
	        		// Only the entry's own certificate, the first in its chain, is compared.
	        		cert = certs[0]; // the first certificate is the signer
				}

				// check the type of the certificate
				if (!(cert instanceof X509Certificate)){
    		    	continue; // cannot process a non-X509 certificate
				}
			
				// cast and compare with the given certificate
				x509cert = (X509Certificate) cert;
				if (doDebug){
    		    	System.out.println("X509TrustManager: Comparing certificate " + x509cert.getSubjectX500Principal().getName() + " (" + x509cert.getSerialNumber() + ")");
				}
	    		
				boolean match = false;
				// Serial numbers are compared numerically first, and the issuer DN is checked only
				// when they are equal.
				if (x509cert.getSerialNumber().compareTo(serialNumber) == 0){
					if (doDebug){
				    	System.out.println("X509TrustManager: Serial number " + x509cert.getSerialNumber() + " MATCHED.");
					}

					// lastly, compared parsed DNs for exact matching
					match = x509cert.getIssuerX500Principal().getName().equals(issuerDN);

				} else if (doDebug){
					System.out.println("X509TrustManager: Serial number " + x509cert.getSerialNumber() + " NOT MATCHED.");
				}

				if (doDebug){
				    System.out.println("X509TrustManager: Issuer DN " + x509cert.getIssuerX500Principal().getName() + (match ? " MATCHED." : " NOT MATCHED."));
				}
			
				// Aliases are tried in the keystore's enumeration order, and the first match wins.
				if (match){
				   	return alias;
				}

			}
        	return null;

    	} catch (KeyStoreException e) { return null; }


    }


    /**
     * Collects every alias whose entry certificate has the given subject DN, normalized as in the
     * serial lookup, so isTrusted can try each candidate issuer key in turn.
     */
    private String[] getAliasesBySubjectDN(String subjectDN, KeyStore trustStore){

		X500Principal x500 = new X500Principal(subjectDN);
		subjectDN = x500.getName();

		if (doDebug){
		    System.out.println("X509TrustManager: Retrieving certificate(s) by subject DN: " + subjectDN);
		}
		
        Vector aliases = new Vector();
       	Certificate[] certs;
		Certificate cert = null;

       	try{

    	    Enumeration e = trustStore.aliases();
        	while (e.hasMoreElements()) {
		    
			    String alias = (String) e.nextElement();

			    // load certificate(s)
			    certs = trustStore.getCertificateChain(alias);

        		if (certs == null || certs.length == 0) {

	            	cert = trustStore.getCertificate(alias);
					// An entry with neither chain nor certificate ends the scan with null, which
					// isTrusted treats the same as finding no issuer.
					if (cert == null) return null;
					
	        		certs = new Certificate[1];
    	    		certs[0] = cert;

				} else {

					cert = certs[0];

				}

				// check certificate type...
				if (cert instanceof X509Certificate){

					X509Certificate x509 = (X509Certificate) cert;
					// match subject

					boolean match = x509.getSubjectX500Principal().getName().equals(subjectDN);
					if (match){
						aliases.add(alias);
					}
					if (doDebug) {
		   				System.out.println("X509TrustManager: Certificate " + x509.getSubjectX500Principal().getName() + (match ? " - MATCHED." : " - NOT MATCHED."));
					}

				}

			}

        } catch (KeyStoreException ex) { ;; }

		// An empty array is returned when nothing matched.
		String result[] = new String[aliases.size()];

		for (int i=0; i < aliases.size(); i++){
			result[i] = (String) aliases.elementAt(i);
		}

		return result;

    }

    /**
     * Returns the alias's certificate chain, or a one-element array holding its single
     * certificate, with every element cast to X509Certificate.
     */
    private X509Certificate[] getCertificates(String alias, KeyStore trustStore){

		Certificate certs[] = null;
	    Certificate cert = null;

       	try{

	    	// load certificate
		    certs = trustStore.getCertificateChain(alias);
        	if (certs == null || certs.length == 0) {
				cert = trustStore.getCertificate(alias);
			    if (cert == null) {
					return null;
				}
        		certs = new Certificate[1];
	            certs[0] = cert;
			}

    	} catch (KeyStoreException e) { ;; }

		X509Certificate x509certs[] = new X509Certificate[certs.length];

		for (int i=0; i < certs.length; i++){
			x509certs[i] = (X509Certificate)certs[i];
		}

		return x509certs;

    }

}
