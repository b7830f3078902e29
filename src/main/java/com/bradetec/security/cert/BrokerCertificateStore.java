package com.bradetec.security.cert;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

/**
 * BrokerCertificateStore is a certificate store used by the broker.
 * It is essentially a two-level hashtable for searching certificates by issuer
 * and serial number. The Java compliant Keystore is used internally to hold
 * certificates.
 * A "hand-cranked" read-write lock is also provided.
 */
public class BrokerCertificateStore
{
    /**
     * Returns a singleton instance.
     * @return          the certificate store instance
     * @throws          KeyStoreException
     */
    public static BrokerCertificateStore getInstance()
        throws KeyStoreException
    {
        // Double-checked creation guarded by _sync. The field is not volatile, so the check
        // outside the lock can see the instance before construction has finished.
        if (s_certStore == null)
	{
	    synchronized (_sync)
	    {
		if (s_certStore == null)
		{                   
                    s_certStore = new BrokerCertificateStore();
                }
	    }
        }
        return s_certStore;
    }

    private static BrokerCertificateStore s_certStore = null;
    private static Object _sync = new Object();

    private BrokerCertificateStore()
        throws KeyStoreException
    {
	m_certById = new HashMap();
        m_certsByIssuer = new HashMap();
        // JKS is fixed here. Loading with a null stream creates an empty in-memory store, and a
        // failure is only printed, leaving an unloaded keystore.
        m_keyStore = KeyStore.getInstance ("JKS");
        try
        {
            m_keyStore.load (null, null);
        } 
	catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /** 
     * Returns the keystore containing certificates
     *
     * @return		the Keystore
     */
    public KeyStore getKeyStore()
    {
	return m_keyStore;
    }

    /**
     * Initializes the certificate store with the HashMap of certificates
     *
     * @param certs     HashMap of X509Certificate elements with string
     *                  aliases as keys
     * @throws KeyStoreException
     */
    public void init (HashMap certs)
        throws KeyStoreException
    {
	if (certs == null)
	    return;
	
        // The caller's map is kept as is, not copied, so later addToken and deleteToken calls
        // change the caller's map as well.
        m_certById = certs;
	
        // loop through the X509Certificate elements in the input
        // hash table to populate the two-level hash table
	Iterator iter = m_certById.values().iterator ();
        while (iter.hasNext())
        {
            X509Certificate cert = (X509Certificate)iter.next();
            String issuer = cert.getIssuerX500Principal().getName();
            // Two-level index: normalised issuer DN, then serial number BigInteger, then
            // certificate. A repeated issuer and serial pair keeps the last certificate seen.
            HashMap certsBySerial = (HashMap)m_certsByIssuer.get (issuer);
            if (certsBySerial == null)
            {
                certsBySerial = new HashMap();
                m_certsByIssuer.put (issuer, certsBySerial);
            }
            certsBySerial.put (cert.getSerialNumber(), cert);
        }

        // put all X509Certificate elements in the java keystore
	iter = m_certById.keySet().iterator ();
        while (iter.hasNext ())
        {
            String alias = (String)iter.next();
            X509Certificate cert = (X509Certificate)m_certById.get (alias);
            m_keyStore.setCertificateEntry (alias, cert);
        }
    }

    /**
     * Finds a certificate in the store that matches the specified issuer
     * and serial number. If none match, null is returned.
     *
     * @param   issuer   issuer name based on DN
     * @param   sn       certificate serial number
     *
     * @return           the certificate that matches the issuer and serial number
     */
    public synchronized X509Certificate findCertificateByIssuerAndSerialNumber (String issuer, BigInteger sn)
    {
        X500Principal principal = null;
        try
        {
            principal = new X500Principal(issuer);
        }
        catch (IllegalArgumentException e)
        {
            // Reached only when the raw issuer string is rejected. It is rebuilt by dropping empty
            // comma-separated parts and renaming "E=" to "EMAILADDRESS=", e.g. "CN=a,,E=x@y"
            // becomes "CN=a,EMAILADDRESS=x@y". Commas inside quoted values are split too.
            String issuerDN = issuer;
            StringTokenizer st = new StringTokenizer(issuerDN,",");
            
            // concatenate non-empty dn's reverting "E=" back to 
            // "EMAILADDRESS="
            issuerDN = "";
            while(st.hasMoreElements())
            {
                String s = st.nextToken();
                if(s != null && s.trim().length() != 0)
                {
                    if (s.startsWith("E=") || s.startsWith("e="))
                    {
                       s = "EMAILADDRESS=" + s.substring(2);
                    }
                    if(issuerDN.trim().length() == 0)
                    {
                        issuerDN += s;
                    }
                    else
                        issuerDN += "," + s;
                }
            }
            
            try
            {
                principal = new X500Principal( issuerDN );
            }
            catch (IllegalArgumentException e1)
            {
                // just eat it and return null!
            }
        }

        // Both parse attempts failed, so there is no name to look up.
        if (principal == null)
        {
            return null;
        }

        // Normalises to the same getName() form used as the map key in init and addToken, so
        // differently spelled DNs for one issuer still match.
        issuer = principal.getName();
	
	if(issuer == null || sn == null)
	{
	    return null;
	}

	X509Certificate cert = null;
        HashMap certsBySerial = (HashMap)m_certsByIssuer.get (issuer);
        if (certsBySerial != null)
        {
	    cert = (X509Certificate)certsBySerial.get (sn);
            return cert;
        }

	return cert;
    }

    /** 
     * Finds a certificate in the store that matches the specified subject key identifier.
     * Throw CertificateException as this lookup is not supported.
     *
     * @param   ski   subject key identifier
     * @throws CertificateException always
     */
    public synchronized X509Certificate findCertificateBySubjectKeyIdentifier (byte[] ski)
      throws CertificateException
    {
      throw new CertificateException("findCertificateBySubjectKeyIdentifier() not supported.");
    }

    /**
     * Adds an X.509 public key digital certificate to the certificate store.
     *
     * @param   key			key to associate X.509 token with
     * @param   cert			X.509 certificate to add to the certStore
     * @throws KeyStoreException
     */
    public synchronized void addToken (String key, X509Certificate cert)
                  throws KeyStoreException
    {
	// After reset() this map is null and the call does nothing. Before init it is non-null, so
	// tokens can be added without init.
	if (m_certById == null)
          return;

        // The issuer is read before any map changes, so a null cert throws here without leaving a
        // partial entry.
        String issuer = cert.getIssuerX500Principal().getName();

	m_certById.put (key, cert);
        m_keyStore.setCertificateEntry (key, cert);
        HashMap certsBySerial = (HashMap)m_certsByIssuer.get (issuer);
        if (certsBySerial == null)
        {
            certsBySerial = new HashMap();
            m_certsByIssuer.put (issuer, certsBySerial);
        }
        certsBySerial.put (cert.getSerialNumber(), cert);
    }

    /**
     * Deletes an X.509 token keyed by alias.
     *
     * @param   key		key associated with the X.509 token
     * @throws KeyStoreException 
     */
    public synchronized void deleteToken(String key)
	throws KeyStoreException
    {
	if(m_certById == null)
	  return;
	
	// get the certificate
        X509Certificate cert = (X509Certificate)m_certById.remove (key);
	
	// An unknown key still reaches deleteEntry below, which has no effect when the alias is
	// absent.
	if(cert != null)
 	{
	    // get the issuer name
	    X500Principal issuerDN = cert.getIssuerX500Principal();
	    HashMap certs = (HashMap)m_certsByIssuer.get (issuerDN.getName());
	    if(certs != null)
	    {
		X509Certificate x = (X509Certificate)certs.remove (cert.getSerialNumber());
	    }  
	}
        m_keyStore.deleteEntry (key);
    }

    /**
     * Resets the certificate store to empty
     */
    public synchronized void reset()
    {
        // After reset, addToken and deleteToken return at once, but init and
        // findCertificateByIssuerAndSerialNumber would throw, because the issuer map and keystore
        // are null.
        m_certById = null;
        m_certsByIssuer = null;
	m_keyStore = null;
    }

    /** hash table to hold the input certificates and keyed by the alias name */
    private HashMap   m_certById;

    /** Hash table containing certificates hashed by their issuer and serial numbers */
    private HashMap   m_certsByIssuer;

    /** Java compliant keystore */
    private KeyStore  m_keyStore;
    
    // Following is the hand-cranked read-write locking section

    private Object    m_syncObj = new Object();
    /**
     * The lock state is guarded by m_syncObj, separate from the synchronized methods, which lock
     * on this.
     */
    private Thread    m_wlockHolder = null;
    private int       m_readCount = 0;
    private int       m_writeCount = 0;

    /**
     * Obtains a read lock.  If no writer holds a lock, the read count is
     * incremented.  Otherwise the calling thread waits until all
     * of the writers release their locks to obtain the new read lock.
     */
    void rlock()
    {
        synchronized (m_syncObj)
        {
            // acquire read lock
            if (m_writeCount == 0)
            {
                // Readers take no turn behind waiting writers. They are blocked only while a write
                // count is held.
                m_readCount += 1;
                return;
            }

            // wait until the writers release their locks
            boolean isInterrupted = false;
            while (m_writeCount > 0)
            {
                try
                {
                    m_syncObj.wait();
                }
                catch (InterruptedException e)
                {
                    // Interrupts are recorded and the wait continues, then the interrupt flag is
                    // restored after the lock is taken, so callers still see it.
                    isInterrupted = true;
                }
            }
            // acquired, so initialize readCount 1 and leave without notify
            m_readCount = 1;
            if (isInterrupted)
                Thread.currentThread().interrupt();
        }
    }

    /**
     * Obtains a write lock.  If the calling thread already has a write lock,
     * the lock count is incremented.  If one or more readers or writers hold
     * locks, the calling thread waits until all threads release their locks to
     * obtain a new write lock.
     */
    void wlock()
    {
        synchronized (m_syncObj)
        {
            boolean isInterrupted = false;
            Thread cthr = Thread.currentThread();
            // instead of waiting on syncObj repeatedly, we could
            // keep a set of wait locks for various write-requesting threads,
            // while notifying only the waiters from the set, but the
            // implementation would be complicated
            if (m_wlockHolder == null)
            {
                // we own the write lock now
                m_wlockHolder = cthr;
                // wait for all readers to go finish
                // and acquire new write lock
                while (m_readCount > 0)
                {
                    try
                    {
                        m_syncObj.wait();
                    }
                    catch (InterruptedException e)
                    {
                        isInterrupted = true;
                    }
                }
                m_writeCount++;
            }
            else if (m_wlockHolder == cthr)
            {
                // each unlock() must have corresponding lock()
                m_writeCount++;
            }
            else
            {
                // wait for available write lock, then mark me as a lock-holder
                while (m_wlockHolder != null)
                {
                    try
                    {
                        m_syncObj.wait();
                    }
                    catch (InterruptedException e)
                    {
                        isInterrupted = true;
                    }
                }
                m_wlockHolder = cthr;
                m_writeCount = 1;
            }
            if (isInterrupted)
                Thread.currentThread().interrupt();
        }
    }

    /**
     * Release the read lock.
     */
    void unlockr()
    {
        synchronized (m_syncObj)
        {
            m_readCount--;
            // Wakes every waiter; each one rechecks its own loop condition.
            m_syncObj.notifyAll();
        }
    }

    /**
     * Release the write lock. Throws an <CODE>IllegalMonitorStateException</CODE>
     * if the lock is not held by the current thread.
     *
     * @throws IllegalMonitorStateException     if the lock is not held by the current thread.
     */
    void unlockw() throws IllegalMonitorStateException
    {
        synchronized (m_syncObj)
        {
            if (m_wlockHolder != Thread.currentThread())
                throw (new IllegalMonitorStateException("unlock() without lock()."));

            // The lock is released only when every nested wlock has a matching unlockw.
            if (--m_writeCount == 0)
            {
                // owner was granted lock so he can continue
                m_wlockHolder = null;
                m_syncObj.notifyAll();
            }
        }
    }
}
