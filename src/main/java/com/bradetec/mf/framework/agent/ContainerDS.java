/*
 * Serves directory service requests for the container. Each request goes either to a local
 * DSComponent, once setLocalDS has supplied one, or over the JMS connector to the domain's
 * directory service, named by the canonical name built in the constructor. Most methods test
 * m_directory on every call, so setting it later switches subsequent calls from the remote path to
 * the local one. Remote calls mostly go through dsInvoke, which retries timeouts on the container
 * boot thread. Failures pass through convertException into MFRuntimeException. Remotely fetched
 * blobs are rebuilt around this object, which implements the chunked streamer interface through
 * the offset-taking getBlob and getFSBlob.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.DSNotStartedException;
import com.bradetec.mf.common.IBlobSource;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceClosedException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mf.framework.util.ContainerCompatibility;

import java.util.HashMap;
import java.util.StringTokenizer;

public class ContainerDS implements IChunkedBlobStreamer, IBlobSource
{
	/**
	 * Consulted only by dsInvoke, to stop retrying once the container is closing.
	 */
	private ContainerImpl m_container;
	/**
	 * Carries every remote call and also supplies the request timeout, trace mask and log output
	 * used here.
	 */
	private JMSConnectorServer m_connector;
	/**
	 * Null until setLocalDS is called; while null, most operations are sent remotely, otherwise
	 * they call this component directly.
	 */
	private DSComponent m_directory;
	private final IContainerIdentity m_containerIdentity;
    private final String m_commType;
    /**
     * Canonical name of the directory service in this container's domain, passed as both the
     * second and third argument of each remote invoke.
     */
    private String m_targetDS;
    
	ContainerDS( ContainerImpl container
	           , JMSConnectorServer connector
	           , IContainerIdentity containerIdentity
	           , String commType
	           )
	{
		this.m_container = container;
		this.m_connector = connector;
		
		this.m_containerIdentity = containerIdentity;
		this.m_commType = commType;
		this.m_targetDS = new CanonicalName( m_containerIdentity.getDomainName(), "DIRECTORY SERVICE", "DIRECTORY SERVICE" ).
            getCanonicalName();
	}
	
	public void setLocalDS( DSComponent directory )
	{
		this.m_directory = directory;
	}
	
    /**
     * Returns null when no local component has been set, so null here means requests are going to
     * a remote DS.
     */
    IDirectoryAdminService getLocalDS()
    {
        if ( m_directory == null )
        {
            return null;
        }
        return m_directory.getDS();
    }	

	/**
	 * A remote ping calls the connector directly rather than dsInvoke, so a timeout here is never
	 * retried during boot; a local DS answers by echoing the message back unchanged.
	 */
	String ping( String pingMessage ) throws Exception
	{
		if ( m_directory == null )
		{
			return (String) m_connector.invoke(m_commType, m_targetDS, m_targetDS,
						"ping",
						new Object[] { pingMessage },
						new String[] { String.class.getName() } );
		}
		else
		{
			return pingMessage;
		}
	}

	/**
	 * On the local path versionInfo must hold at least four entries, which are recorded with
	 * ContainerCompatibility under containerID before the fixed reply PONG is returned. Remotely,
	 * the String and Short[] signature selects the DS's two-argument ping overload.
	 */
	String ping( String containerID, Short[] versionInfo ) throws Exception
	{
		if ( m_directory == null )
		{
			return (String) m_connector.invoke(m_commType, m_targetDS, m_targetDS,
						"ping",
						new Object[] { containerID, versionInfo },
						new String[] { String.class.getName(), Short[].class.getName() } );
		}
		else
		{
			// register the version of the container
			ContainerCompatibility.addContainer(containerID, versionInfo[0], versionInfo[1], versionInfo[2],
					versionInfo[3]);

			return "PONG";
		}
	}

	/**
	 * Neither path sends the subscriber argument; only the path and a FALSE flag are passed.
	 */
	IElement getFSElement( String subscriber, String elementPath )
	{
		try
		{

			if ( m_directory == null )
			{
				return (IElement) dsInvoke( "getFSElement", 
                                            new Object[] { elementPath, Boolean.FALSE }, 
                                            new String[] { String.class.getName(), Boolean.class.getName() } );
			}
			else
			{
				return m_directory.getFSElement( elementPath, Boolean.FALSE );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to get FS configuration: " + elementPath );
		}	
	}
	
	IElement getElement( String subscriber, String configID )
	{
		try
		{
			if ( m_directory == null )
			{
				return (IElement) dsInvoke( "getElement", 
                                            new Object[] { subscriber, configID }, 
                                            new String[] { String.class.getName(), String.class.getName() } );
			}
			else
			{
				return m_directory.getElement( subscriber, configID );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to get configuration: " + configID );
		}	
	}

    IElement getElementByLogicalName( String subscriber, String logicalName )
    {
        try
        {
            if ( m_directory == null )
            {
                return (IElement) dsInvoke( "getElementByLogicalName", 
                                            new Object[] { subscriber, logicalName }, 
                                            new String[] { String.class.getName(), String.class.getName() } );
            }
            else
            {
                return m_directory.getElementByLogicalName( subscriber, logicalName );
            }
        }
        catch ( Exception e )
        {
            throw convertException( e, "Failed to get configuration: " + logicalName );
        }   
    }


    IElement[] getElementsByLogicalNames( String subscriber, String[] logicalNames )
    {
        try
        {
            if ( m_directory == null )
            {
                return (IElement[]) dsInvoke( "getElementsByLogicalNames", 
                                            new Object[] { subscriber, logicalNames }, 
                                            new String[] { String.class.getName(), logicalNames.getClass().getName() } );
            }
            else
            {
                return m_directory.getElementsByLogicalNames( subscriber, logicalNames );
            }
        }
        catch ( Exception e )
        {
            String names = "";
            // Joins the requested names for the error text with the separator left off after the
            // last one, e.g. {"a","b","c"} gives a,b,c.
            for ( int i = 0 ; i < logicalNames.length ; ++i )
            {
                names += logicalNames[i] + (i+1 == logicalNames.length ? "" : ",");
            }
            throw convertException( e, "Failed to get configurations: " + names );
        }   
    }
    

	IDirIdentity[] listDirectories(String parentDir)
	{
		try
		{
			if ( m_directory == null )
			{
				return (IDirIdentity[]) dsInvoke( "listDirectories", 
                                                  new Object[] { parentDir }, 
                                                  new String[] { String.class.getName() } );
			}
			else
			{
				return m_directory.listDirectories( parentDir );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to list directories under parent directory " + parentDir );
		}	
	}
	
	IElementIdentity[] listElements( String dirName )
	{
		try
		{
			if ( m_directory == null )
			{
				return (IElementIdentity[]) dsInvoke( "listElements", 
                                                  new Object[] { dirName }, 
                                                  new String[] { String.class.getName() } );
			}
			else
			{
				return m_directory.listElements( dirName );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to list elements in directory " + dirName );
		}	
	}
	
    /**
     * Passes FALSE as the second argument and returns IDirElement[], unlike the overload further
     * down that takes a subscriber and returns IElement[].
     */
    IDirElement[] getAllElements( String dirName )
    {
        try
        {
            if ( m_directory == null )
            {
                return (IDirElement[]) dsInvoke( "getAllElements", 
                                                  new Object[] { dirName, Boolean.FALSE }, 
                                                  new String[] { String.class.getName(), Boolean.class.getName() } );
            }
            else
            {
                return m_directory.getAllElements( dirName, Boolean.FALSE );
            }
        }
        catch ( Exception e )
        {
            throw convertException( e, "Failed to get the elements in directory " + dirName );
        }   
    }
	
	IIdentity[] listAll( String dirName )
	{
		try
		{
			if ( m_directory == null )
			{
				return (IIdentity[]) dsInvoke( "listAll", 
                                                  new Object[] { dirName }, 
                                                  new String[] { String.class.getName() } );
			}
			else
			{
				return m_directory.listAll( dirName );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to list elements in directory " + dirName );
		}	
	}

	public IBlob getBlobByLogicalName( String subscriber, String logicalName )
	{
		try
		{
			if ( m_directory == null )
			{
				IBlob blob = (IBlob) dsInvoke( "getBlobByLogicalName", 
						new Object[] { subscriber, logicalName }, 
						new String[] { String.class.getName(), String.class.getName() } );
				// A missing blob comes back as null instead of being rebuilt.
				if ( blob == null )
				{
					return null;
				}
				// The logical flag is read first so it can be restored on the rebuilt Blob, which
				// is constructed from only the element, the bytes and this object.
				boolean isLogical = blob.isLogicalName();
				blob = new Blob( blob.getElement(), blob.getBlobBytes(), this );
				if ( isLogical )
				{
					blob.setLogical( true );
				}
				return blob;
			}
			else
			{
				return m_directory.getBlobByLogicalName( subscriber, logicalName );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to get configuration: " + logicalName );
		}	
	}

	/**
	 * Calls the remote getElement overload taking a Boolean, here TRUE, instead of the subscriber
	 * overload used by getElement; the signature array is what tells the two apart.
	 */
	IElement getElementForUpdate( String configID )
	{
		try
		{
			if ( m_directory == null )
			{
				return (IElement) dsInvoke( "getElement", 
                                            new Object[] { configID, Boolean.TRUE }, 
                                            new String[] { String.class.getName(), Boolean.class.getName() } );
			}
			else
			{
				return m_directory.getElement( configID, Boolean.TRUE );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to get configuration: " + configID );
		}
		
	}
	
	String exportDSBootFileString( String dsConfigElement )
	{
		try
		{
			if ( m_directory == null )
			{
				return (String) dsInvoke( "exportDSBootFileString", 
                                          new Object[] { dsConfigElement }, 
                                          new String[] { String.class.getName() } );
			}
			else
			{
				return m_directory.exportDSBootFileString( dsConfigElement );
			}
		}
		catch ( Exception e )
		{
		    throw convertException( e, "Failed to export to XML the DS configuration from: " + dsConfigElement );
		}
		
	}

	IElement[] getElements( String subscriber, String[] configIDs )
	{
		try
		{
			if ( m_directory == null )
			{
				return (IElement[]) dsInvoke( "getElements", 
                                           new Object[] { subscriber, configIDs }, 
                                           new String[] { String.class.getName(), configIDs.getClass().getName() } );
			}
			else
			{
				return m_directory.getElements( subscriber, configIDs );
			}
		}
		catch ( Exception e )
		{
			// Same comma join as in getElementsByLogicalNames, used only to build the error
			// message.
			String configNames = "";
			for ( int i = 0 ; i < configIDs.length ; ++i )
			{
				configNames += configIDs[i] + (i+1 == configIDs.length ? "" : ",");
			}
			throw convertException( e, "Failed to get configurations: " + configNames );
		}		
	}

	IBlob getFSBlob( String subscriber, String elementPath )
	{
		try
		{

			if ( m_directory == null )
			{
				IBlob blob = (IBlob) dsInvoke( "getFSBlob", 
                                            new Object[] { elementPath, Boolean.FALSE }, 
                                            new String[] { String.class.getName(), Boolean.class.getName() } );
				// Blob objects from beneath need to be flattened
				blob = new Blob( blob.getElement(), blob.getBlobBytes(), this );
				// On this path the rebuilt blob is always marked logical; the local path returns
				// the component's blob as is.
				blob.setLogical( true );
				return blob;
			}
			else
			{
				return m_directory.getFSBlob( elementPath, Boolean.FALSE );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to get binary FS attachment: " + elementPath );
		}		

	}

	/**
	 * Signature for the offset-taking remote getBlob call: element name, forUpdate and offset.
	 */
	private static final String[] GET_PARTIAL_BLOB_SIGNATURE = { String.class.getName(), Boolean.class.getName(),
        Integer.class.getName() };

	// Get a part of a blob, starting at the given offset
	public IBlob getBlob(String elementName, boolean forUpdate, int offset) throws DirectoryServiceException
	{
		// Always goes remote through dsInvoke, even when a local DS is set, and the rebuilt blob
		// is not marked logical.
		try 
		{
			IBlob blob = (IBlob)dsInvoke("getBlob", new Object[] { elementName, new Boolean(forUpdate), new Integer(offset) }, GET_PARTIAL_BLOB_SIGNATURE);
			return new Blob(blob.getElement(), blob.getBlobBytes(), this); // flatten it
		} 
		catch (Exception e)
		{
			throw convertException(e, "Failed to get binary attachment: " + elementName);
		}
	}

	private static final String[] GET_FS_BLOB_PARTIAL_SIGNATURE = { String.class.getName(), Boolean.class.getName(), Integer.class.getName() };
	
	// Load a part of a logical file from the FS, starting at the given offset
	public IBlob getFSBlob(String elementPath, boolean forUpdate, int offset) throws DirectoryServiceException
	{
		// Like the partial getBlob, always goes remote; here the rebuilt blob is marked logical.
		try
		{
			IBlob blob = (IBlob)dsInvoke("getFSBlob", new Object[] { elementPath, new Boolean( forUpdate), new Integer(offset) }, GET_FS_BLOB_PARTIAL_SIGNATURE);
			blob = new Blob(blob.getElement(), blob.getBlobBytes(), this); // flatten it
			blob.setLogical(true);
			return blob;
		}
		catch (Exception e)
		{
			throw convertException(e, "Failed to get binary attachment: " + elementPath);
		}		
	}


	IBlob getBlob( String subscriber, String configID )
	{
		try
		{
			if ( m_directory == null )
			{
				IBlob blob = (IBlob) dsInvoke( "getBlob", 
                                            new Object[] { subscriber, configID }, 
                                            new String[] { String.class.getName(), String.class.getName() } );
				// Blob objects from beneath need to be flattened
				blob = new Blob( blob.getElement(), blob.getBlobBytes(), this );
				return blob;
			}
			else
			{
				return m_directory.getBlob( subscriber, configID );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to get binary attachment: " + configID );
		}
		
	}
	
	IElement[] getAllElements( String subscriber, String dirName )
	{
		try
		{
			if ( m_directory == null )
			{
				return (IElement[]) dsInvoke( "getAllElements", 
                                            new Object[] { subscriber, dirName }, 
                                            new String[] { String.class.getName(), String.class.getName() } );
			}
			else
			{
				return m_directory.getAllElements( subscriber, dirName );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to get configuration: " + dirName );
		}		
	}
	//reconcileCache
	Object[] reconcileCache( String containerID, Short[] versionID, Long myBackupVersion
							, IElementIdentity[] cachedElements, HashMap deletedConfigurations
							, String[] changeSubscriptions, HashMap currentLogicalMap )
	{
		try
		{
			if ( m_directory == null )
			{
				// Calls the connector directly with a longer timeout, so dsInvoke's boot-time
				// retry does not apply; for example a request timeout of 5000 becomes 20000 after
				// the two-bit left shift.
				return (Object[]) m_connector.invoke( m_commType, m_targetDS, m_targetDS
							, "reconcileCache"
							, new Object[] { containerID
												, versionID
												, myBackupVersion
												, cachedElements
												, deletedConfigurations
												, changeSubscriptions
												, currentLogicalMap }
							, new String[] { String.class.getName()
												, Short[].class.getName()
												, Long.class.getName()
												, cachedElements.getClass().getName()
												, HashMap.class.getName()
												, String[].class.getName()
												, HashMap.class.getName() }
                // use request timeout times four for this operation
							, m_connector.getRequestTimeout() << 2 );
			}
			else
			{
				// The local path receives the same seven arguments in the same order as the remote
				// call.
				return m_directory.reconcileCache( containerID, versionID, myBackupVersion
						, cachedElements,deletedConfigurations, changeSubscriptions, currentLogicalMap );
			}
		}
		catch ( Exception e )
		{
			throw convertException( e, "Failed to get configuration of updated/new elements." );
		}
		
	}	
	
	INextVersionToken setElement( IBasicElement element )
	{
        String dirname = null;
        // Loops until the set succeeds or fails for a reason other than a missing directory. A
        // missing parent directory leads to directory creation and another attempt.
        while ( true )
        {
    		try
    		{
    			if ( m_directory == null )
    			{
    				return (INextVersionToken) dsInvoke( "setElement", 
                                                new Object[] { element, null }, 
                                                new String[] { IBasicElement.class.getName(), IDeltaView.class.getName() } );
    			}
    			else
    			{
    				return m_directory.setElement( element, null );
    			}
    		}
    		catch (DirectoryDoesNotExistException ddnee)
    		{
                dirname = "/";

                // the parent directory doesn't exist yet, create it and retry
            
                StringTokenizer st = new StringTokenizer(element.getIdentity().getName(), "/");
                // get first token and create that dir
                dirname += st.nextToken();
                // countTokens counts only the tokens still unread, so the last token, the
                // element's own name, is never appended. For a name with four tokens, three remain
                // after the first, i takes the values 3 and 2, and two prefixes are created.
                for (int i = st.countTokens(); i>1; i--)
                {
                    // get next token, create it, but not last one
                    dirname += '/' + st.nextToken();
                    try 
                    {
                        createDirectory(dirname);
                    } catch (DirectoryServiceException dse)
                    {
                        // dir may exist, ignore 
                    } catch (Exception e)
                    {
                        // Any failure other than a DirectoryServiceException ends setElement and
                        // leaves the retry loop.
                        throw convertException(e, "Failed to create DS directory: " + dirname);
                    }
                }
            } catch (Exception e)
    		{
    			// Failures of the set itself other than a missing directory leave the loop here as
    			// MFRuntimeException.
    			throw convertException( e, "Failed to set configuration: " + element.getIdentity().getName() );
    		}	    
        }
    }        
	
	void deleteElement( String configID )
	{
		// The two specific catches below must come before the general Exception catch, or Java
		// rejects them as unreachable.
		try
		{
			if ( m_directory == null )
			{
				dsInvoke( "deleteElement", 
                          new Object[] { configID, null }, 
                          new String[] { String.class.getName(), IDeltaView.class.getName() } );
			}
			else
			{
				m_directory.deleteElement( configID, null );
			}
		}
		catch (DirectoryDoesNotExistException ddne)
		{
	           // dir &| element may not exist, consider delete successful
		} catch ( DirectoryServiceClosedException dsce )
		{
			// nothing to do
		} catch ( Exception e )
		{
			throw convertException( e, "Failed to delete configuration: " + configID );
		}
		
	}

    String storageToLogical( String storageName )
    {
        try
        {
            if ( m_directory == null )
            {
                return (String) dsInvoke( "storageToLogical", 
                                          new Object[] { storageName }, 
                                          new String[] { String.class.getName() } );
            }
            else
            {
                return m_directory.storageToLogical( storageName );
            }
        }
        catch ( Exception e )
        {
            throw convertException( e, "Failed to get logical name for : " + storageName );
        }
    }
    
    /**
     * Throws raw exceptions so that setElement can tell a DirectoryServiceException, which it
     * ignores, from other failures, which it converts.
     */
    private void createDirectory( String dirName )
        throws Exception
    {
        if ( m_directory == null )
        {
            dsInvoke( "createDirectory", new Object [] { dirName }, new String [] { String.class.getName() } );
        } else
        {
            m_directory.createDirectory( dirName );
        }        
    }
        

	/**
	 * Returns a value so that callers can write throw convertException(...). A
	 * DSNotStartedException is instead thrown from here directly, after an InvokeTimeoutException
	 * built from its text is linked to it. Since no throws clause is declared, that exception must
	 * be unchecked.
	 */
	private MFRuntimeException convertException( Exception e, String msg )
	{
		// DS is not connected, rethrow with a linked timeout exception
		if ( e instanceof DSNotStartedException )
		{
			DSNotStartedException dse = (DSNotStartedException) e;
			dse.setLinkedException( 
					new InvokeTimeoutException( e.toString() ) );
			throw dse;
		}

		MFRuntimeException mfe = null;
		// An MFRuntimeException is passed on with its own message, and msg is dropped; any other
		// exception is wrapped under msg with the original linked.
		if ( e instanceof MFRuntimeException )
		{
			mfe = (MFRuntimeException) e;
		}
		else
		{
			mfe = new MFRuntimeException( msg  );
			mfe.setLinkedException( e );
		}
		return mfe;
	}

    /**
     * Returns the first successful result. priorException holds the last retried timeout so
     * logging can skip repeated messages and report the eventual success.
     */
    private Object dsInvoke( String operation, Object[] params, String[] signature ) throws Exception
    {
        Exception priorException = null;

        while ( true )
        {
            try
            {
                Object returnValue = m_connector.invoke( m_commType, 
                                                         m_targetDS,
                                                         m_targetDS,
                                                         operation, 
                                                         params, 
                                                         signature );
                
                // Logged only when at least one retry happened before this success.
                if ( priorException != null )
                {
                    m_connector.logMessage( "...retry successful", 3 );
                }
                
                return returnValue;
            }
            catch ( Exception e )
            {
                // Any failure while the container is closing is rethrown without a retry.
                if ( m_container.isClosing() )
                {
                // it's shutting down, let it go...
                    throw e;
                }
                
                // Only timeouts on a thread whose name starts with Container boot thread are
                // retried, immediately and with no limit on attempts; every other failure reaches
                // the caller.
                if ( ContainerUtil.isCausedByTimeout( e ) &&  
                     Thread.currentThread().getName().startsWith( "Container boot thread" ) )
                {
                   // a timeout during container boot is retried
                   
                   boolean log = false;
                   
                   // use traceFlag:
                   // 0x20 = DS 
                   // 0x01 = Exception stack trace
                   int traceMask = m_connector.getTraceMask();
	
                   // With the DS trace bit set, every retry is logged, including the stack trace
                   // when the exception bit is also set.
                   if ( (traceMask & 0x20) > 0 )
                   {
                   	if ( (traceMask & 0x01) > 0 )
                   	{
                   		m_connector.logMessage( "Timeout while communicating with the Directory Service, retrying...", e, 7 );
                   	}
                   	else
                   	{
                   		m_connector.logMessage( "Timeout while communicating with the Directory Service, retrying...", 7 );
                   	}
                   }
                   else
                   {                   
                       // Without DS tracing, a retry is logged only when it differs from the
                       // previous one in class or message; e.g. two identical timeout messages in
                       // a row log once. The two message checks run in both directions, so a null
                       // message on one side only still counts as different.
                       if ( priorException == null )
                       {
                           log = true;
                       }
                       else if ( !e.getClass().isInstance( priorException ))
                       {
                           log = true;
                       }
                       // either can be null
                       else if ( priorException.getMessage() != null && !priorException.getMessage().equals( e.getMessage() ))
                       {
                           log = true;
                       }
                       
                       else if ( e.getMessage() != null && !e.getMessage().equals( priorException.getMessage() ))
                       {
                           log = true;
                       }
                       
                       if ( log )
                       {
                           m_connector.logMessage( "Timeout while communicating with the Directory Service, retrying...", 2 );
                       }
                    }
                       
                    // Recorded whether or not it was logged, so the next comparison and the
                    // success message both see it.
                    priorException = e;
   
                    // loop and retry
                }                    
                else
                {
                    throw e;
                }
            }
        }
    }

    //Implementation for regsitering interest in changes withe resource key
    //that will be notified.
    public void registerInterestInChanges( String subscriber, String resourceKey )
    {
        try
        {
            if ( m_directory == null )
            {
                dsInvoke( "registerInterestInChanges", new Object [] { subscriber, resourceKey },
                        new String [] { String.class.getName (), String.class.getName () } );
            } else
            {
                m_directory.registerInterestInChanges( subscriber, resourceKey );
            }        
        } catch ( Exception e )
        {
            // The error text names both the subscriber and the resource key.
            throw convertException( e, "Failed to register interest in changes; container: " + subscriber + " element " + resourceKey );
        }
    }

}
