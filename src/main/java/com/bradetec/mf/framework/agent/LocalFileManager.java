package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IBlobSource;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.ILogger;
import com.bradetec.mf.framework.agent.cache.CacheException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.mf.framework.agent.cache.LatestVersionMissingException;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * LocalFileManager gives access to archives on the local file system
 */
public class LocalFileManager {
	private static final String SONIC_HOME_PROTOCOL = "sonichome:///";
	private static final int SONIC_HOME_PROTOCOL_LENGTH = SONIC_HOME_PROTOCOL.length();
	private static final String SONIC_HOME_PROTOCOL_PREFIX = SONIC_HOME_PROTOCOL.substring(0, SONIC_HOME_PROTOCOL_LENGTH-1);
	private static final int SONIC_HOME_PROTOCOL_PREFIX_LENGTH = SONIC_HOME_PROTOCOL_PREFIX.length();
	/**
	 * Read once at class load; setting the property later has no effect on substitution.
	 */
	private static final String BRADETEC_HOME = System.getProperty("bradetec.home");

	private IConfigCache m_configCache;
	private IConfigCacheView m_configCacheView;
	private IBlobSource	m_blobSource;
	private ILogger m_logger;
	private String	m_containerID;
	private int m_traceMask = 0;
    private boolean DEBUG = false;  

	/**
	 * Creates a file manager
	 */
	public LocalFileManager(IBlobSource blobSource, IConfigCache configCache, ILogger logger, String containerID) throws CacheException {
		m_blobSource = blobSource;
		m_configCache = configCache;
		// The view is taken once here, so a failing cache view stops construction with a
		// CacheException.
		m_configCacheView = configCache.getCacheView();
		m_logger = logger;
		m_containerID = containerID;
	}
	/**
	 * Sets blob source
	 * @param blobSource blob source
	 */
	void setBlobSource(IBlobSource blobSource) {
		m_blobSource = blobSource;
	}

    /**
     * Returns a handle to the actual file
     * @param	locations	a list of locations (separated by ";") the file could be found at
     * @param	fileName	the original fileName
     * @return	the local file
     */
    public File getLocalFile(String locations, String fileName) throws MFException,
		CacheException {
		return getLocalFile(locations, fileName, null);
	}

    /**
     * Returns a handle to the actual file.
     * Tries to find the file using the locations list first.
     * If that fails, the most recently available cached copy is used.
     * @param	locations	a list of locations (separated by ";") the file could be found at
     * @param	fileName	the original fileName
     * @param   dsLogicalPath Optional container for path under sonicfs
     * @return	the local file
     */
    public File getLocalFile(String locations, String fileName, String[] dsLogicalPath) 
 		throws MFException, CacheException 
 	{
       	File	theFile = null;
        LogicalFile file = null;
	    // A null locations string throws here; an empty one yields no tokens and goes straight to
	    // the cached-copy lookup.
	    StringTokenizer locTokenizer = new StringTokenizer(locations, ";");

	    while (locTokenizer.hasMoreElements()) 
	    {
	    	String location = locTokenizer.nextToken();

			if( DEBUG )
			{
            	System.out.println("LocalFileManager.getLocalFile trying location == " + location + " logicalName == " + fileName);
			}
	    	// The first location that resolves wins; later locations are not tried.
	    	file = localFileFromLocation( location, fileName, false, dsLogicalPath); 

            if (file != null) 
            {
            	if (DEBUG)
    	    	{
                	System.out.println("LocalFileManager.getLocalFile returning file " + file.getFileName() 
                										+ " found at location " + location);
    	    	}
                return new File( file.getFileName() );
            }
        }
	    	
	    // Reached only when no location gave a file, so file is always null here; the cache is the
	    // last resort.
	    if (file == null)
	    {
	        try 
	        {
				if (DEBUG)
    	        {
                	System.out.println("LocalFileManager.getLocalFile about to call getAvailableFileByLogicalName for logicalName " + fileName);
    	        }
                	
                String useLogicalName = fileName;
                // Cache lookups by logical name expect a leading slash, so "lib/a.jar" becomes
                // "/lib/a.jar".
                if ( !useLogicalName.startsWith("/") )
                {
                     useLogicalName = "/" + useLogicalName;
                }                     

                theFile = m_configCacheView.getAvailableFileByLogicalName( useLogicalName );
                if (DEBUG)
                {
                	if ( theFile == null )
                	{
                  		System.out.println("getAvailableFileByLogicalName in LocalFileManager.getLocalFile returned null");
               		}
                 	else
                 	{
                   		System.out.println("getAvailableFileByLogicalName in LocalFileManager.getLocalFile returned " + theFile.getAbsolutePath());
                 	}
                }
	        } catch (Exception e) 
	        {
	        	if(DEBUG)
	        	{
	        		System.out.println("LocalFileManager.getLocalFile caught exception, TRACE FOLLOWS");
	        		e.printStackTrace();
	        	}
	            // Any failure, including a runtime one, is rethrown as PersistentCacheException
	            // carrying only the message text.
	            throw	new PersistentCacheException( e.toString() );
	        }
	    }
		// May be null when the cache has no available copy.
		return theFile;
	}
 
        /**
         * Returns a URL for a local file and a file name 
         * @param	originalLocation     a location the file could be found at, or null
         * @param	originalLogicalName  a name the file has in a file source
         * @param	nFile                true if we are looking for a native file
         * @param   dsLogicalPath Optional array of one for path under sonicfs
         * @return	the file name and a URL for a local file
         */ 
        public LogicalFile localFileFromLocation(String originalLocation, String originalLogicalName, boolean nFile, String[] dsLogicalPath)
                        throws MFException, CacheException 
        {
          LogicalFile	file = null;

          if (dsLogicalPath != null)
          {
              // Cleared first so callers never see a path left over from an earlier call; it is
              // set again only on the sonicfs branch.
              dsLogicalPath[0] = null;
          }
                
          String location = substituteSonicHome(originalLocation);
          String logicalName = substituteSonicHome(originalLogicalName);
 
          if (DEBUG)
          {
              System.out.println("LocalFileManager.localFileFromLocation looking for logicalName " + logicalName + " location == " + location);
          }
                
          String sonicFS = "sonicfs:///".substring(0, "sonicfs:///".length()-1);
          String testSonicFS = logicalName;
          if (location != null) 
          {
              if ( !location.endsWith("/") || location.endsWith("://") ) 
              {
                  location = location + "/";
              }  
              testSonicFS = location + logicalName;
          }
                
          String firstNCharacters = null;   
          // Guards substring against names shorter than the prefix; shorter strings leave
          // firstNCharacters null and count as non-sonicfs.
          if ( testSonicFS.length() >= sonicFS.length() )      
          {
              firstNCharacters = testSonicFS.substring(0, sonicFS.length());
          }
            
          if (DEBUG)
          {
              System.out.println("LocalFileManager.localFileFromLocation comparing " + firstNCharacters + " to " + sonicFS);
          }
          
          boolean isSonicFS = ( firstNCharacters != null && firstNCharacters.equals(sonicFS) );
 
          // Both sonicfs names and any explicit location go through the configuration cache, so a
          // missing cache root is an error up front.
          if (isSonicFS || location != null) 
          {
              if (m_configCache.getCacheRootDirectory() == null) 
              {
                  throw	new MFException("Component classpath cannot include Directory Service based archives as configuration cache is not enabled.");
              }
          }
          
          if (location != null && !isSonicFS) 
          {
              // Any non-sonicfs location is handed to the cache, which fetches and stores the
              // file.
              file = getFileFromOtherURL(location, logicalName);
          } 
          else if (!isSonicFS && location == null) 
          {
              /*
               ** Try the URL way - no caching
               */
              if (DEBUG)
              {
                  System.out.println("LocalFileManager.localFileFromLocation trying URL from logicalName, without caching " + logicalName);
              }
              URL url = null;
              try
              {
                  url = new URL(logicalName);
                  if(url.getProtocol().equals("file")){
                          File tempFile = new File(url.getFile());
                          // A directory URL without a trailing slash would be taken as a jar by a
                          // URL class loader, so one is appended.
                          if(tempFile.isDirectory() && (!logicalName.endsWith("/"))){
                                          // add a / if its a directory so classloader will 
                                          // search directory as expected
                                          logicalName = logicalName + '/';
                                          url = new URL(logicalName);
                          }  
                  }
                                  file = new LogicalFile(logicalName,url);
                                         //This doesn't use the cache so we use the logicalName for the file name.
              }   
              catch( MalformedURLException mue )
              {
                  try
                  {
                      // A bare path that is not a URL is treated as a local file path.
                      File fileForUrl = new File( logicalName );
                      file = new LogicalFile(logicalName,fileForUrl.toURL());
                      
                  }
                  catch( MalformedURLException mufe )
                  {
                                                throw new MFException( "Unable to create a URL for " + logicalName );
                  }
              }

              return file;
	}
        else
        {
              /*
               ** we have a sonicfs type 
               */

         String fileName = null;

         try
         {         
             // Get the file if sonicfs is transformed into file protocol
             fileName = new URL("file" + testSonicFS.substring("sonicfs".length())).getFile();
         }
         catch(MalformedURLException urlEx)
         {
             throw new MFException( "Invalid sonicfs URL: " + testSonicFS );
         }
                    
         if ( dsLogicalPath != null )
         {
               dsLogicalPath[0] = fileName;
         }
                           
         File blobFile = null;
         try 
         {
               if (DEBUG)
               {
                          System.out.println("LocalFileManager.localFileFromLocation trying the cache for " + fileName);
               }
                                
               blobFile = m_configCacheView.getFileByLogicalName(fileName, nFile);
         } 
         catch (LatestVersionMissingException lve) 
         {
                    if (DEBUG)
                    {
                        System.out.println("LocalFileManager.localFileFromLocation caught LatestVersionMissingException, trying from the DS ");
                    }
                    // Cache copy is stale, so fetch from the DS; with an explicit location, no
                    // fallback to an older cached copy is allowed.
                    blobFile = getBlobFromDSAndCache( fileName, nFile, location != null );
         }

         if ( blobFile != null && location != null )
	 {
                /*
            	 ** if the cached copy came from a non-DS source, recache it from the DS
            	 */
           	IElement cachedFile = m_configCacheView.getElementByLogicalName(fileName);
           	// A copy stored from another source must not stand in for the DS version once a
           	// sonicfs location names the file.
           	if (isNonDSFile(cachedFile) ) 
            {
              	if (DEBUG)
                {
                   	System.out.println("LocalFileManager.localFileFromLocation switched sources to the DS, recaching the file ");
               	}
           		// Native-file handling is not requested on this recache.
           		blobFile = getBlobFromDSAndCache( fileName, false, true /* notFromCache */ );
            }
        }

        if ( blobFile != null ) 
        {
        	try
        	{
             	file = new LogicalFile(blobFile.getCanonicalPath(), blobFile.toURL());
           	} 
        	catch (MalformedURLException mue) 
        	{
             	throw new MFException( "Unable to create URL for " + blobFile.toString() );
        	} 
        	catch(IOException ioe)
        	{
             	throw new MFException( "Unable to get canonical path for " + blobFile.toString() );
        	}
       	} 
        else 
        {
            file = null;
        }
      }	
    
      return file;
    }
    /**
     * Returns null when the cache reports that storing did not leave the latest copy available.
     */
    private LogicalFile getFileFromOtherURL(String location, String logicalName) throws CacheException
    {
            LogicalFile file = null;
      if (DEBUG)
      {
        System.out.println("LocalFileManager.getFileFromOtherURL calling storeFile");
      }         

      boolean latestCopyInTheCache = m_configCache.storeFile(location, logicalName);
      if( latestCopyInTheCache )
      {
        if (DEBUG)
        {
          System.out.println("LocalFileManager.getFileFromOtherURL found something in the cache");
        }         

		String useLogicalName = logicalName;
        if ( !useLogicalName.startsWith("/") )
        {
        	useLogicalName = "/" + useLogicalName;
        }                     
        // Only a non-native lookup is made here.
        File localFile = m_configCacheView.getFileByLogicalName( useLogicalName, false );
              
        try 
        {
        	file = new LogicalFile(localFile.getCanonicalPath(), localFile.toURL());
        } 
        catch (MalformedURLException mue) 
        {
        	throw new PersistentCacheException( "Unable to create URL for " + useLogicalName );
        } catch (IOException e) 
        {
        	throw new PersistentCacheException( "Unable to get canonical path for " + useLogicalName );
        }
      }
      else
      {
		if (DEBUG)
		{
			System.out.println("LocalFileManager.getFileFromOtherURL returning null");
        }
      }
      return file;       
    }
    
    /*
    ** checks whether the element's system attributes mark it as a non-DS file
    */

    public boolean isNonDSFile(IElement fileEnvElement)
    {
        IAttributeSet topSet = fileEnvElement.getAttributes();
        boolean isNonDSFile = false;
        
        // Missing system attributes, or a missing flag, mean the element counts as a DS file.
        IAttributeSet systemAttrs = (IAttributeSet)topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        if ( systemAttrs != null )
        {
          	Boolean isDSFile = (Boolean)systemAttrs.getAttribute("NON_DSFILE");
            isNonDSFile = isDSFile != null && isDSFile.booleanValue();
        }
            
        return isNonDSFile;
    }

  
    /*
    ** attempts to get the latest version of a file from the DS and caches it
    ** (elements marked as do-not-cache are stored only temporarily);
    ** if the DS is not reachable, falls back to the most recently cached copy
    ** unless notFromCache is set
    */
	private File getBlobFromDSAndCache( String fileName, boolean isNativeFile, boolean notFromCache ) 
			throws CacheException, VersionOutofSyncException, DirectoryServiceException
	{
    	IBlob 			blob = null;
   		File 			blobFile = null;

		try
		{
			// A missing blob source is treated like a DS timeout so the same fallback path below
			// applies.
			if (m_blobSource == null)
          		throw new InvokeTimeoutException("The Directory Service is not Available.");
          
            blob = m_blobSource.getBlobByLogicalName(m_containerID, fileName ); 
            if( blob == null )
            {
            	return null;
            }

        	IDirElement el = blob.getElement();
        	String archiveName = el.getArchiveName();
         	if( DEBUG )
         	{
         		System.out.println( "LocalFileManager.getBlobFromDSAndCache, archiveName == " + archiveName 
                		+ " and it's logical? == " + blob.isLogicalName());
         	}             

       		// Without an archive name the blob is cached under the requested logical name.
       		if( archiveName == null )
         	{
           			archiveName = fileName;
         	}

         	IDirElement blobEl = blob.getElement();
         	if( m_configCacheView.isDoNotCache( blobEl ) )
         	{
				blobFile = m_configCache.storeBlobTemporarily( blob );
			}
			else
			{
            	// Reference comparison: the native flag is passed only when archiveName was
            	// replaced by fileName above, not when the DS returned an equal string.
            	m_configCache.setBlobByLogicalName( archiveName, blob, isNativeFile && (archiveName == fileName ) );
				blobFile = m_configCacheView.getFileByLogicalName(fileName, isNativeFile);
			}
			
			if (DEBUG)
			{
				System.out.println( "LocalFileManager.getBlobFromDSAndCache returning " 
								+ blobFile.getAbsolutePath() + " for " + fileName );
        	}

			// trace masks 0x200 and 0x1 must both be set
			if ( m_logger != null && (m_traceMask & 0x200) > 0 
					&& (m_traceMask & 1) > 0 )
			{
				m_logger.logMessage("Configuration [" + blob.getElement().getIdentity().getName() + "] added to cache", 7);
			}
		} 
        catch (InvokeTimeoutException ite) 
        {
          	// Callers with an explicit location want the DS copy or nothing, so stale cache copies
          	// are not offered.
          	if( notFromCache )
            {
               	return null;
           	}
            	
           	blobFile = m_configCacheView.getAvailableFileByLogicalName( fileName );
           	if ( blobFile == null )
           	{
               	throw ite;
           	}
           	else
           	{
               	String filename = blobFile.getName();
               	// Cached file names are expected as "<version>.<name>", e.g. "12.a.jar" gives
               	// version "12" and name "a.jar".
               	String version = filename.substring(0, filename.indexOf('.'));
               	filename = filename.substring(filename.indexOf('.')+1);
               	if ( m_logger != null )
               	{
               		m_logger.logMessage( "Failed to retrieve the latest version for\"" 
                                   + filename +"\" from local archive cache; most recently cached archive (version " 
                                   + version + ") will be used instead", 2 );
               	}
           	}     
		}
        return blobFile;
	}

	/**
	 * Substitutes protocol "sonichome:///" with the correct absolute location (if possible)
	 * @param url input URL
	 * @return substituted URL
	 * @throws MFException if protocol has invalid format or property "bradetec.home" is not set
	 */
	public static String substituteSonicHome(String url) throws MFException
	{
		if(url == null)
		{
			return null;
		}

		if(url.length() >= SONIC_HOME_PROTOCOL_PREFIX_LENGTH 
			&& url.substring(0, SONIC_HOME_PROTOCOL_PREFIX_LENGTH).equalsIgnoreCase(SONIC_HOME_PROTOCOL_PREFIX))
		{
			if(url.length() != SONIC_HOME_PROTOCOL_PREFIX_LENGTH 
				&& url.charAt(SONIC_HOME_PROTOCOL_PREFIX_LENGTH) == '/')
			{
				if(BRADETEC_HOME == null)
				{
					throw (new MFException("Cannot resolve \"" + url + "\" - property \"" 
						+ "bradetec.home" + "\" is not set."));
				}

				String relativePath = url.substring(SONIC_HOME_PROTOCOL_LENGTH);
				// The remainder is resolved under bradetec.home and returned as an absolute path,
				// not a URL.
				return( (new File(new File(BRADETEC_HOME), relativePath)).getAbsolutePath() );
			}
			else
			{
				throw (new MFException("Invalid URL: \"" + url + "\"."));
			}
		}
		else
		{
			return (url);
		}		
	}
    /**
     * Returns the current trace mask
     */
	public int geTraceMask() 
	{
		return m_traceMask;
	}

    /**
     * Sets the current trace mask
     */
	public void setTraceMask( int mask ) 
	{
		m_traceMask = mask;
	}
}
