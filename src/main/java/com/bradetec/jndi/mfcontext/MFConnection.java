package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.MFSecurityException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;

import java.lang.reflect.Method;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

/**
 * This class holds a ConnectorClient and uses it for all communciation with 
 * the Framework. It also keeps track of when it was last used for communication
 * and closes its ConnectorClient if it was idle for more then a specified time
 * period
 * 
 */
public final class MFConnection
{
    //
    // attributes
    //
    private MFConnectionManager m_manager = null;

    // the ConnectorClient used for all communication with the Framework
    private ConnectorClient                 m_connector = null;

    // the name of the Directory Service, used to invoke its methods
    private String                          m_dsName;
    /**
     * Parsed once from m_dsName; it is the target MBean passed as the first argument of every
     * remote "invoke" call.
     */
    private ObjectName                      m_dsObjectName;

    /**
     * Refreshed by checkIdleTimeout on every operation; the idle verifier measures its deadline
     * from this value.
     */
    private long                                m_lastUsageTime = 0;
    private long                                m_idleTimeout = 0;    

    /**
     * Set only by close(); guarded by this object's monitor so the verifier thread sees it when
     * notified.
     */
    private boolean                         m_exiting = false;

    // construction

    MFConnection(MFConnectionManager manager,String domainName,long idleTimeout)
    {
        m_manager = manager;
        // For a domain "D" this gives "D.DIRECTORY SERVICE:ID=DIRECTORY SERVICE", a valid
        // ObjectName, so the parse below cannot fail.
        m_dsName = domainName + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
        try
        {
            m_dsObjectName = new ObjectName(m_dsName);
        }
        catch (MalformedObjectNameException e)
        {
            // can't happen
        }
        // Must be set before init(), because init starts the verifier thread, which reads
        // m_idleTimeout at once.
        m_idleTimeout = idleTimeout;
        init();
    }

    // must hold a lock
    synchronized void init()
    {
        // Takes the manager's current connector, which may be null if the manager has since
        // disconnected.
        m_connector = m_manager.getConnector();
        m_lastUsageTime = System.currentTimeMillis();

        // start idle checker thread
        new IdleStateVerifier().start();
    }

    /**
     * Wakes the idle verifier so it leaves its wait loop and disconnects the manager; it does not
     * close the connector directly.
     */
    synchronized void close()
    {
        m_exiting = true;
        notifyAll();
    }

    /**
     * Every remote call wraps the real Directory Service call in a JMX "invoke" of four arguments
     * (see INVOKE_SIGNATURE); these inner signatures describe the wrapped operation's own
     * parameters.
     */
    private static final String[]               SET_ELEMENT_SIGNATURE = new String[]
    { IBasicElement.class.getName(), IDeltaView.class.getName()};

    /**
     * set an element in the Directory Server
     * 
     * @param element -
     *            the element to be set
     * @param view -
     *            the element's view (document). this can be null if the element
     *            is a DirectoryElement
     * 
     * @throws DirectoryServiceException
     * @throws NamingException
     */
    void setElement( IBasicElement element, IDeltaView view) throws DirectoryServiceException, NamingException
    {
        // Runs first so a connector dropped by an idle timeout or an error is reconnected before
        // the call uses m_connector.
        checkIdleTimeout();

        // call setElement on the Directory Service
        try
        {
            // No role argument is passed here, unlike the read-only calls, which pass READER_ROLE.
            m_connector.invoke("jmx", m_dsName, m_dsName, "invoke", new Object[] { m_dsObjectName, "setElement", 
                    new Object[] { element, view }, SET_ELEMENT_SIGNATURE }, INVOKE_SIGNATURE);
        }
        catch (Exception e)
        {
            // Always throws, so control never falls through after a failed call.
            throwException(e);
        }
    }

    private static final String[]               GET_ELEMENT_SIGNATURE1 = { String.class.getName(), Boolean.class.getName() };

    /**
     * get an element from the Directory Server
     * 
     * @param elementName -
     *            the name of the element to be retrieved
     * @param forUpdate -
     *            a flag indicating whether the element will be put back in the
     *            directory or not
     * 
     * @return the element
     * 
     * @throws DirectoryServiceException
     * @throws NamingException
     */
    IDirElement getElement( String elementName, boolean forUpdate) throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout();

        // call { "getElement", forUpdate} on the Directory Service
        try
        {
            // The boolean travels boxed, matching Boolean in GET_ELEMENT_SIGNATURE1.
            return (IDirElement)m_connector.invoke("jmx", m_dsName, m_dsName, "invoke", new Object[] { m_dsObjectName,
                    "getElement", new Object[] { elementName, new Boolean(forUpdate) },
                    GET_ELEMENT_SIGNATURE1 }, INVOKE_SIGNATURE, READER_ROLE);

        }
        catch (Exception e)
        {
            // throwException always throws; the trailing return only satisfies the compiler.
            throwException(e);
        }

        // should never get here
        return null;
    }

    private static final String[]               DELETE_ELEMENT_SIGNATURE = new String[]
    { String.class.getName(), IDeltaView.class.getName() };

    /**
     * delete an element from the Directory Server
     * 
     * @param elementName -
     *            the name of the element to be deleted
     * @param view -
     *            the element's view (document)
     * 
     * @return the element's identity
     * 
     * @throws DirectoryServiceException
     * @throws VersionOutofSyncException
     * @throws NamingException
     */
    IElementIdentity deleteElement( String elementName, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException, NamingException
    {
        checkIdleTimeout();

        // call deleteElement on the Directory Service
        try
        {
            return (IElementIdentity)m_connector.invoke("jmx", m_dsName, m_dsName, "invoke", new Object[] {
                    m_dsObjectName, "deleteElement", new Object[] { elementName, view }, DELETE_ELEMENT_SIGNATURE },
                    INVOKE_SIGNATURE);
        }
        catch (Exception e)
        {
            throwException(e);
        }

        // should never get here
        return null;
    }

    private static final String[]               CREATE_DIRECTORY_SIGNATURE1 = { String.class.getName() };

    /**
     * creates a directory in the Directory Server
     * 
     * @param dirName -
     *            the name of the directory
     * 
     * @throws DirectoryServiceException
     * @throws NamingException
     */
    void createDirectory( String dirName) throws DirectoryServiceException, NamingException
    {

        // Reconnects if the manager's connector is gone, before the write is attempted.
        checkIdleTimeout();

        // call createDirectory on the Directory Service
        try
        {
            m_connector.invoke("jmx", m_dsName, m_dsName, "invoke", new Object[] { m_dsObjectName, "createDirectory", new Object[] {
                    dirName }, CREATE_DIRECTORY_SIGNATURE1 }, INVOKE_SIGNATURE);
        }
        catch (Exception e)
        {
            throwException(e);
        }
    }

    private static final String[]               DELETE_DIRECTORY_SIGNATURE = new String[]
    { String.class.getName() };

    /**
     * Delete a directory from the Directory Server
     * 
     * @param dirName -
     *            the name of the directory to be deleted
     * 
     * @throws DirectoryServiceException
     * @throws NamingException
     */
    void deleteDirectory( String dirName) throws DirectoryServiceException, NamingException
    {
        // call deleteDirectory on the Directory Service
        checkIdleTimeout();

        // Runs with the write path's permissions: no READER_ROLE is passed.
        try
        {
            m_connector.invoke("jmx", m_dsName, m_dsName, "invoke", new Object[] { m_dsObjectName, "deleteDirectory", new Object[] {
                    dirName }, DELETE_DIRECTORY_SIGNATURE }, INVOKE_SIGNATURE);
        }
        catch (Exception e)
        {
            throwException(e);
        }
    }

    private static final String[]               LIST_DIRECTORIES_SIGNATURE = new String[]
    { String.class.getName() };

    /**
     * Get a list of the identities of the directories in the specified
     * directory
     * 
     * @param dirName -
     *            the name of the directory
     * 
     * @return an array of IDirIdentity objects
     * 
     * @throws DirectoryServiceException
     * @throws NamingException
     */
    IDirIdentity[] listDirectories( String dirName) throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout();

        // call listDirectories on the Directory Service
        try
        {
            // Passed READER_ROLE because it only reads.
            return (IDirIdentity[])m_connector.invoke("jmx", m_dsName, m_dsName, "invoke", new Object[] { m_dsObjectName,
                    "listDirectories", new Object[] { dirName }, LIST_DIRECTORIES_SIGNATURE }, INVOKE_SIGNATURE,
                    READER_ROLE);

        }
        catch (Exception e)
        {
            throwException(e);
        }
        // should never get here
        return null;
    }

    private static final String[]               LIST_ELEMENTS_SIGNATURE = new String[]
    { String.class.getName() };

    /**
     * Get a list of the identities of the elements in the specified directory
     * 
     * @param dirName -
     *            the name of the directory
     * 
     * @return an array of IElementIdentity objects
     * 
     * @throws DirectoryServiceException
     * @throws NamingException
     */
    IElementIdentity[] listElements( String dirName) throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout();

        // call listElements on the Directory Service
        try
        {
            // Passed READER_ROLE because it only reads.
            return (IElementIdentity[])m_connector.invoke("jmx", m_dsName, m_dsName, "invoke", new Object[] { m_dsObjectName,
                    "listElements", new Object[] { dirName }, LIST_ELEMENTS_SIGNATURE }, INVOKE_SIGNATURE, READER_ROLE);
        }
        catch (Exception e)
        {
            throwException(e);
        }

        // should never get here
        return null;
    }

    private static final String[]               LIST_ALL_SIGNATURE = new String[]
    { String.class.getName() };

    /**
     * Get a list of the identities of both directories and elements in the
     * specified directory
     * 
     * @param dirName -
     *            the name of the directory
     * 
     * @return an array of IIdentity objects
     * 
     * @throws DirectoryServiceException
     * @throws NamingException
     */
    IIdentity[] listAll( String dirName) throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout();

        // call listAll on the Directory Service
        try
        {
            // Returns directories and elements together as IIdentity.
            return (IIdentity[])m_connector.invoke("jmx", m_dsName, m_dsName, "invoke", new Object[] { m_dsObjectName, "listAll",
                    new Object[] { dirName }, LIST_ALL_SIGNATURE }, INVOKE_SIGNATURE, READER_ROLE);

        }
        catch (Exception e)
        {
            throwException(e);
        }

        // should never get here
        return null;
    }

    private static final String[]               GET_ALL_ELEMENTS_SIGNATURE1 = new String[]
    { String.class.getName(), Boolean.class.getName() };

    /**
     * Get a list of all of the elements in the specified directory
     * 
     * @param dirName -
     *            the name of the directory
     * @param forUpdate -
     *            a flag indicating whether the elements will be put back in the
     *            directory or not
     * 
     * @return an array of IDirElement objects
     * 
     * @throws DirectoryServiceException
     * @throws NamingException
     */
    IDirElement[] getAllElements( String dirName, boolean forUpdate) throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout();

        // call { "getAllElements", forUpdate} on the Directory Service
        try
        {
            // forUpdate is boxed to match GET_ALL_ELEMENTS_SIGNATURE1.
            return (IDirElement[])m_connector.invoke("jmx", m_dsName, m_dsName, "invoke", new Object[] { m_dsObjectName,
                    "getAllElements", new Object[] { dirName, new Boolean(forUpdate) },
                    GET_ALL_ELEMENTS_SIGNATURE1 }, INVOKE_SIGNATURE, READER_ROLE);
        }
        catch (Exception e)
        {
            throwException(e);
        }

        // should never get here
        return null;
    }

    private static final String[]               GET_ALL_DIRECTORIES_SIGNATURE1 = new String[]
    { String.class.getName() };

    /**
     * Get a list of all of the directory identities in the specified directory
     * 
     * @param dirName -
     *            the name of the directory to be listed
     * 
     * @return an array of IDirIdentity objects
     * 
     * @throws DirectoryServiceException
     * @throws NamingException
     */
    IDirIdentity[] getAllDirectories( String dirName) throws DirectoryServiceException, NamingException
    {
        checkIdleTimeout();

        // call { "listDirectories", dirname} on the Directory Service
        try
        {
            // Calls the same remote "listDirectories" operation as listDirectories.
            return (IDirIdentity[])m_connector.invoke("jmx", m_dsName, m_dsName, "invoke", new Object[] { m_dsObjectName,
                    "listDirectories", new Object[] { dirName }, GET_ALL_DIRECTORIES_SIGNATURE1 }, INVOKE_SIGNATURE,
                    READER_ROLE);
        }
        catch (Exception e)
        {
            throwException(e);
        }

        // should never get here
        return null;
    }

    //
    // private methods
    //

    // MUST HOLD A LOCK
    private synchronized void checkIdleTimeout() throws NamingException
    {
        // update usage time
        m_lastUsageTime = System.currentTimeMillis();
        // get connector
        if (m_manager.getConnector() == null)
        {
            // A failure here throws NamingException and leaves the usage time already refreshed.
            m_manager.connect();
            // Rebinds m_connector and starts a new idle verifier thread for the fresh connector.
            init();
        }
    }
    /**
     * from an exception from an Invoke (JMX Connector) call, get the real
     * exception and throw it if it's a DirectoryServiceException. NamingException
     * are thrown otherwise
     * 
     * @param ex
     * @throws DirectoryServiceException
     * @throws NamingException
     */
    private void throwException( Exception ex) throws DirectoryServiceException, NamingException
    {
        // A security failure is reported to JNDI callers as NoPermissionException; it is not
        // unwrapped.
        if( ex instanceof MFSecurityException)
        {
            throw new NoPermissionException(ex.getMessage());
        }
        else
        {
            // Unwraps chained target exceptions to reach the exception raised inside the Directory
            // Service.
            Exception em = mapException(ex);
            if( em instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)em;
            }        
            else
            {
                // Any other failure becomes a NamingException carrying the original, still
                // wrapped, exception as its root cause.
                NamingException nex = new NamingException();
                nex.setRootCause(ex);
                throw nex;
            }
        }
    }

    /**
     * try to get a DirectoryServiceException from the cause exception
     * 
     * @param exception
     * @return
     */
    private Exception mapException( Exception exception)
    {
        // Found by reflection, so any exception type with a public getTargetException() is
        // unwrapped, not only InvocationTargetException.
        Class exceptionClass = exception.getClass();
        Method getTargetExceptionMethod = null;
        Object exceptionObject = null;
        try
        {
            // try to get the Exception's getTargetException method
            getTargetExceptionMethod = exceptionClass.getMethod("getTargetException");
        }
        catch (NoSuchMethodException e1)
        {
            // the exception doesn't have a getTargetException method, so it
            // wasn't a
            // java.lang.reflect.InvocationTargetException.
            // return the original exception and let the system handle it.
        	return exception;
        }
            
        // invoke the getTargetException method to get the target exception
        try
        {
            // A failure while reading the target is turned into an unchecked exception and ends
            // the unwrapping.
            exceptionObject = getTargetExceptionMethod.invoke(exception);
        }
        catch (Exception e2)
        {
            // The reflective failure is not attached as the cause.
            throw new RuntimeException("Error extracting target exception");
        }
    
        // if target is null, then the original exception is what we want
        if (exceptionObject == null)
        {
        	// A null target ends the recursion; the outermost exception that still has a target
        	// method is returned.
        	return exception;
        }
    
        // unwrap the target exception further
        return mapException((Exception)exceptionObject);
    }


// inner classes
    
    // idle connection state verifier
    private class IdleStateVerifier extends Thread
    {
        /**
         * Each call to init() creates a new one of these threads.
         */
        private IdleStateVerifier()
        {
            // The hash code makes thread names unique among verifiers.
            super.setName("JNDI connection - idle state verifier " + this.hashCode());
        }

        public void run()
        {
            // wait for notifications on close/check-timeout
            synchronized (MFConnection.this)
            {
                // Holding the connection's monitor, the loop recomputes the deadline on every
                // wake, since checkIdleTimeout may have moved m_lastUsageTime forward.
                while (!m_exiting)
                {
                    // wait for stop notification or timeout
                    long waitTime = m_lastUsageTime + m_idleTimeout - System.currentTimeMillis();
                    // Example: last use at 1000 ms, timeout 5000 ms, now 7000 ms gives -1000, so
                    // the thread stops waiting and disconnects.
                    if (waitTime <= 0)
                    {
                        // break out of loop to indicate an idle timeout
                        // has occurred
                        break;
                    }
                    else
                    {
                        try
                        {
                            // Releases the monitor while waiting, so close() and checkIdleTimeout
                            // can acquire it.
                            MFConnection.this.wait(waitTime);
                        }
                        catch (InterruptedException e)
                        {
                            // break out of loop
                            break;
                        }
                        // go back and update the idle timeout
                    }
                }
                
                // the idle timeout has expired, or this
                // connection is being closed/disconnected
                // so, disconnect the connector
                m_manager.disconnect();
            }
        }
    }

// static constants    
    private static final String READER_ROLE = "READER";
    /**
     * Mirrors the "jmx" literal passed as the first argument to every invoke call.
     */
    private static final String COMMS_TYPE = "jmx";
    /**
     * Mirrors the "invoke" literal passed to every invoke call.
     */
    private static final String INVOKE_OPERATION = "invoke";

    /**
     * Matches the four-element argument array: target ObjectName, operation name, arguments, inner
     * signature.
     */
    private static final String[]               INVOKE_SIGNATURE = new String[]
    { ObjectName.class.getName(), String.class.getName(), Object[].class.getName(), String[].class.getName() };

}
