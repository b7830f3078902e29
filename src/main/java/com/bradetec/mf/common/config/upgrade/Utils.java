/*
 * Helper routines for the config upgrade, bound to the UpgradeEnv given to the constructor;
 * instance methods use its debug flag, directory file system, admin handle, open transaction and
 * per-container properties. fixProductAndReleaseVersion stamps CURRENT_RELEASE_VERSION on a stored
 * element and then calls fixViewVersions, which rewrites version text in the TOOL_ATTRIBUTES meta
 * attribute of the view, and of its parent folder for _Default configs, through the open
 * transaction if there is one and directly otherwise. Other instance methods patch broker
 * attribute paths and read product versions; static helpers copy and delete directory trees, find
 * containers holding a component, normalise slashes and print errors.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utils.java
 *
 */

public class Utils implements IMigrationProcess
{
    private static String FILE_SEPARATOR = System.getProperties().getProperty( "file.separator" );
    
    /**
     * Every instance method reaches the environment through this field without a null check, so
     * only the static helpers work on an instance built with null.
     */
    UpgradeEnv m_upgradeEnv = null;
    
    public Utils(UpgradeEnv upgradeEnv)
    {
        m_upgradeEnv = upgradeEnv;
    }

	/**
	 * Passes canBeEmpty false, so when nothing matches the original string comes back unchanged.
	 */
	String replaceAll( String origString, String[] removeString, String replaceWith )
	{
	    return replaceAll( origString, removeString, replaceWith, false );
	}
	
	
	/**
	 * Tries the candidates in array order and replaces only the first occurrence of the first one
	 * found, then stops; e.g. "PV=7.5.1" with {"2.1.1", "7.5.1"} and "8.5" gives "PV=8.5". An
	 * empty result means no match unless canBeEmpty allows it.
	 */
	String replaceAll( String origString, String[] removeString, String replaceWith, boolean canBeEmpty )
	{
	    String result = "";

	    for( int i=0; i<removeString.length; ++i )
	    {
		    int subsStart = origString.indexOf( removeString[ i ] );
		    
		    if( subsStart > -1 )
		    {
			    result = origString.substring(0, subsStart) + replaceWith + origString.substring( origString.indexOf( removeString[ i ] ) + removeString[ i ].length() );
			    break;
		    }
	    }
	    
	    // result is also empty when a match leaves nothing, e.g. "abc" with {"abc"} and ""; with
	    // canBeEmpty false that case returns "abc" as well, so only canBeEmpty true lets a string
	    // be emptied.
	    if( (result.length() == 0) && (canBeEmpty == false) )
	    {
	        return origString;
	    }
	    else
        {
		    return result;
		}
	}


	/**
	 * Maps the logical name to its storage name, appends storageSuffix, and sets that element's
	 * release version through dsAdmin; the product version changes only in the view meta
	 * attributes via fixViewVersions, and if the element update throws, the view is never touched.
	 */
	void fixProductAndReleaseVersion( String logicalName, String storageSuffix ) throws Exception
	{
        if( m_upgradeEnv.isDEBUG() == true )
        {
        	System.out.println( "ConfigUpgrade.fixProductAndReleaseVersion called for logical name == " + logicalName );
        	String storageName = m_upgradeEnv.dsFileSystem.logicalToStorage( logicalName );
        	System.out.println( "ConfigUpgrade.fixProductAndReleaseVersion found storage name == " + storageName );
        }	
			
        m_upgradeEnv.dsAdmin.setElementReleaseVersion( m_upgradeEnv.dsFileSystem.logicalToStorage( logicalName ) + storageSuffix,  IMigrationProcess.CURRENT_RELEASE_VERSION );

        // make the versions of the view match the ReleaseVersion of the configs in it
        	
        fixViewVersions( logicalName );
	}

	// the default variant that works for the vast majority of upgrades does not use a storage suffix
	//
    void fixProductAndReleaseVersion( String ConfigName ) throws Exception
    {
    	fixProductAndReleaseVersion( ConfigName, "" );
    }

    void fixViewVersions( String viewName ) throws Exception
    {
		fixViewVersionsHelper( viewName, true );
		
		// if this is a _Default config, migrate the parent folder as well
		//
		
		if( viewName.indexOf( "_Default" ) > 1 )
		{
			// Strips the last path segment: "/x/y/_Default" gives "/x/y"; the guard above needs
			// _Default past index 1, so a name starting with it skips this step.
			String parentFolder = viewName.substring( 0, viewName.lastIndexOf( "/" ));
			fixViewVersionsHelper( parentFolder, true );
		}
    }
    
	/**
	 * Does nothing when the path has no meta attributes or no TOOL_ATTRIBUTES entry;
	 * fixReleaseVersion false rewrites only the product version strings.
	 */
	void fixViewVersionsHelper( String viewPath, boolean fixReleaseVersion ) throws Exception
	{
	    HashMap metaAttributes = m_upgradeEnv.dsFileSystem.getMetaAttributes( viewPath );
	    
	    if( metaAttributes != null )
	    {
		    String attrs = ( String )metaAttributes.get( "TOOL_ATTRIBUTES" );

		    if( attrs != null )
		    {
		        if( fixReleaseVersion == true )
		        {
		            // At most one of the listed release numbers is replaced, matched as a plain
		            // substring anywhere in the attribute text.
		            attrs = replaceAll( attrs, new String[]{ "100", "101", "102", "103", "104" }, "105" );
		        }
		        
				// Three-part versions go first: if the two-part list below ran alone, "7.5.1"
				// would match "7.5" and become "8.5.1".
				attrs = replaceAll( attrs, new String[]{ "2.1.1", "3.0.1", "3.0.2", "7.0.1", "7.0.2", "7.5.1", "7.5.2", "7.6.1", "7.6.2", "6.1" }, "8.5" );
				attrs = replaceAll( attrs, new String[]{ "2.1", "3.0", "7.0", "7.5", "7.6", "8.0" }, "8.5" );
				
				metaAttributes.put( "TOOL_ATTRIBUTES", attrs );

                if( m_upgradeEnv.isDEBUG() == true )
                {
                	System.out.println( "ConfigUpgrade.fixVuewVersionsHelper setting meta attributes, m_curTransaction == " + m_upgradeEnv.m_curTransaction );
                }
				
			    // With an open transaction the new attributes are handed to it, so they follow its
			    // commit or abort; otherwise they are written at once.
			    if( m_upgradeEnv.m_curTransaction != null )
			    {
			        m_upgradeEnv.m_curTransaction.addSetAttributes( viewPath, metaAttributes );  
			    }
			    else
			    {
					m_upgradeEnv.dsFileSystem.setMetaAttributes( viewPath, metaAttributes );
				}
			}
	    }
	}
	
	
	/**
	 * Walks every component of attrPath but the last from parentSet, then sets the last one as a
	 * string; e.g. BROKER_DATABASE_PARAMETERS.MQSTORE_DB_CONNECT steps into the
	 * BROKER_DATABASE_PARAMETERS set and sets MQSTORE_DB_CONNECT. Returns true only when the value
	 * was written; false for a null newValue, a missing set or a template-supplied attribute.
	 */
	boolean fixPath( IAttributeSet parentSet, AttributeName attrPath, String newValue ) throws Exception
	{
		String brokerName = ( String )parentSet.getAttribute( "BROKER_NAME" );
		IAttributeMetaData metaData = null;

		if( newValue != null )
		{
			// iterate to find second to last component
			//
			IAttributeSet topSet = parentSet;
			
			for( int i=0; i<attrPath.getComponentCount()-1; ++i )
			{
				if( topSet == null )
				{
					// could hit this during repeated iterations on same config (updater case)
					// say you had COMPONENT->NAME->VALUE 
					// and called (with path == COMPONENT.NAME.VALUE)
					//
					// there is an interim set (for COMPONENT) on the 1st iteration
					// for the 2nd iteration you would step into the set associated with name
					// but for subsequent iterations you will step into string associated with value!
					//
					// just return false
					//
					return false;
				}
				
				String currentAttribute = ( String )attrPath.getComponent( i );
			
				metaData = topSet.getAttributeMetaData( currentAttribute );
			
				// Attributes that come from a template are left alone, and the whole update is
				// abandoned with no change to the config.
				if( ( metaData != null ) && ( metaData.isFromTemplate() == true ) )
				{
					return false;
				}
			
				topSet = ( IAttributeSet )topSet.getAttribute( currentAttribute );
			}

			// the path's parent set does not exist
			//
			if( topSet == null )
			{
				return false;
			}
		
			// now have the second to last set and can set the value correctly
			//
			metaData = topSet.getAttributeMetaData( ( String )attrPath.getComponent( attrPath.getComponentCount() - 1 ) );
			
			if( ( metaData != null ) && ( metaData.isFromTemplate() == true ) )
			{
				return false;
			}
			
			else
			{
				topSet.setStringAttribute( ( String )attrPath.getComponent( attrPath.getComponentCount() - 1 ),
										   newValue );
										   									   
				return true;
			}
	    }
	    
	    // default to false (should only return true if newValue is NOT null)
	    //
		return false;
	}

	
	/**
	 * Overwrites HOST_DIRECTORY whatever it held, with no check of the old value.
	 */
	void fixHOST_DIRECTORY( IDirElement DS, String newDSHostDir ) throws Exception
	{
		// blow away old value
		//
		DS.getAttributes().setStringAttribute( "HOST_DIRECTORY", newDSHostDir );
	}

	
	void upgradeBrokerAndDBPaths( IDirElement brokerEl ) throws Exception
	{
		// upgrade the BROKER_DATABASE_PARAMETERS.MQSTORE_DB_CONNECT field and BROKER_RECOVERY_LOG_PARAMETERS field
		//
		if( m_upgradeEnv.isDEBUG() == true )
		{
			System.out.println( "ConfigUpgrade.upgradeBrokerAndDBPaths calling fixPath for MQSTORE_DB_CONNECT for " +
			                    brokerEl.getIdentity().getName() );
		}
		
		// Both the container name and its DBACTIONPROP value act as guards: if either is missing
		// the broker is left unchanged.
		String parentContainerName = ( String )m_upgradeEnv.getProp( IMigrationProcess.CONTAINERNAMEPROP );
		
		if( parentContainerName == null )
		{
			return;
		}
		
		if( m_upgradeEnv.getContainerProp( parentContainerName, DBACTIONPROP ) == null )
		{
			return;
		}
		
		IAttributeSet topSet = brokerEl.getAttributes();
		AttributeName fixPath = new AttributeName( "BROKER_DATABASE_PARAMETERS" );
		fixPath.setNextComponent( "MQSTORE_DB_CONNECT" );
		String newMQStore = ( String )m_upgradeEnv.getContainerProp( parentContainerName, MQSTOREPROP );
		
		if( newMQStore != null )
		{
			// fixPath's result is not checked, so a template-held or missing path is skipped
			// without notice and the recovery log path is still attempted.
			fixPath( topSet, fixPath, newMQStore );
		}
		
		fixPath = new AttributeName( "BROKER_RECOVERY_LOG_PARAMETERS" );
		fixPath.setNextComponent( "RECOVERY_LOG_PATH" );	
		String logFile = ( String )m_upgradeEnv.getContainerProp( parentContainerName, LOGFILEPROP );
		
		if( logFile != null )
		{
			fixPath( topSet, fixPath, logFile );
		}
		
		return;
	}

		
	/**
	 * Joins two messages with the platform line separator; a null on either side returns the
	 * other, and two nulls return null.
	 */
	static String addToUpgradeMessage( String source, String append )
	{
		if( source == null )
		{
			return append;
		}
		
		if( append == null )
		{
			return source;
		}
		
		return ( source + System.getProperty( "line.separator" ) + append );
	}
	

	/**
	 * Scans the ';'-separated TOOL_ATTRIBUTES for the first token starting with PRODUCT_VERSION
	 * and returns it from index 16, past the 15-character name and one separator, e.g.
	 * "PRODUCT_VERSION=8.5" gives "8.5"; returns an empty string when nothing is found.
	 */
	String getProductVersion( String configName ) throws Exception
	{	    
	    HashMap metaAttributes = m_upgradeEnv.dsFileSystem.getMetaAttributes( configName );
        
        if( metaAttributes != null )
        {
        	String attrs = ( String )metaAttributes.get( "TOOL_ATTRIBUTES" );
		
    		if( attrs != null )
    		{	    
    			StringTokenizer tokenizer = new StringTokenizer( attrs, ";", false );

				while( tokenizer.hasMoreTokens() )
                {
                	String attr = tokenizer.nextToken();
                    
    				if( attr.startsWith( "PRODUCT_VERSION" ) )
    			    {
    			        if( m_upgradeEnv.isDEBUG() == true )
                        {
                        	System.out.println( "ConfigUpgrade.getProductVersion for " + configName + " == " + attr.substring( 16 ) );
                        }
                        
    			        return( attr.substring( 16 ) );
    				}
        		}
        	}
        }
        
        if( m_upgradeEnv.isDEBUG() == true )
        {
        	System.out.println( "ConfigUpgrade.getProductVersion for " + configName + " not found" );
        }
        
    	return( "" );
	}
	

	/**
	 * Collects the element name behind CONFIG_REF of every COMPONENTS entry, in the key-set order
	 * of the attribute map; the container must have COMPONENTS and every entry a CONFIG_REF.
	 */
	Vector getContainerComponents( IDirElement containerConfig )
	{
	    Vector components = new Vector();
		IAttributeSet componentsSet = ( IAttributeSet )containerConfig.getAttributes().getAttribute( "COMPONENTS" );

		Iterator keyIterator = componentsSet.getAttributes().keySet().iterator();

		while( keyIterator.hasNext() )
		{
			String key = ( String )keyIterator.next();

			IAttributeSet componentAttrs = ( IAttributeSet )componentsSet.getAttribute( key );

			Reference compRef = ( Reference )componentAttrs.getAttribute( "CONFIG_REF" );
			String compName = compRef.getElementName();

			components.add( compName );
		}
		
		return( components );
     }
    
    
    // saves a String to a file
    public void saveFileContents( File saveHere, String contents ) throws IOException
    {
        // Creates or truncates the file and writes the string in the platform default charset.
        FileOutputStream outStream = new FileOutputStream( saveHere );

        outStream.write( contents.getBytes() );
        outStream.close();
    } 
    
    
    public void debug( String printThis )
    {
        if( m_upgradeEnv.isDEBUG() == true )
        {
            System.out.println( printThis );
        }
    }  
    
    /**
     * Creates toDir and any missing parents, then copies files in 1 KB chunks and recurses into
     * subdirectories, overwriting files of the same name; fromDir must be a readable directory.
     */
    public static void copyAll( File fromDir, File toDir ) throws IOException
    {	
        if( !toDir.exists() )
        {
            toDir.mkdirs();
        }
        
        File[] children = fromDir.listFiles();

        for( int i=0; i<children.length; i++ ) 
        {
            File child = children[ i ];
            
            if( child.isDirectory() )
            {
                copyAll( new File( fromDir, child.getName() ), new File( toDir, child.getName() ) );
            }
            else
            {
                FileInputStream in = new FileInputStream( new File( fromDir, child.getName() ) );
                FileOutputStream out = new FileOutputStream( new File( toDir, child.getName() ) );
                
                byte[] buf = new byte[ 1024 ];
                int len;

                while( ( len = in.read( buf ) ) > 0 )
                {
                    out.write( buf, 0, len );
                }

                in.close();
                out.close();
            }
        }
    }
    
    /**
     * Deletes children depth-first so each directory is empty before its own delete; anything that
     * still exists afterwards is marked for deletion when the JVM exits.
     */
    public static void recursiveDeleteDirectory( File directory )
    {
        if( directory.exists() )
        {
            File[] contents = directory.listFiles();

            for( int i = 0; i < contents.length; i++ )
            {
                if( contents[ i ].isDirectory() )
                {
                    recursiveDeleteDirectory( contents[ i ] );
                }
                
                contents[ i ].delete();
                if( contents[ i ].exists() )
                {
                    contents[ i ].deleteOnExit(); 
                }
            }

            directory.delete();
            if( directory.exists() )
            {
                directory.deleteOnExit();  
            }
        }
    }
    
    public static String replaceBackSlashes( String withSlashes )
    {
        String strConverted = withSlashes; 
        if( strConverted.indexOf( "\\" ) > -1 )
        {
            // The pattern is a regex for a single backslash, so C:\dir\f becomes C:/dir/f.
            strConverted = strConverted.replaceAll( "\\\\", "/" );
        }

        return strConverted;
    }
    
    
    /**
     * Loads every MF_CONTAINER element through getFSElements and returns the names of those whose
     * COMPONENTS hold a CONFIG_REF to componentName, compared case-insensitively; a null query
     * result raises an exception, and no match gives an empty list.
     */
    public static ArrayList findContainersForComponent( String componentName, IDirectoryFileSystemService ds ) throws Exception
    {
        Query q = new Query();	
        ArrayList inContainers = new ArrayList();
      
        // get all containers that contain the given component
        //
        IElementIdentity[] allContainers = null;
        IDirElement[] fsContainers = null;

        Query containerTypeQuery = new Query();
        containerTypeQuery.setFrom( new FromElementType( "MF_CONTAINER" ) );

        fsContainers = ds.getFSElements( containerTypeQuery, false );
        
        if( ( allContainers == null ) && ( fsContainers == null ) )
        {
            throw( new Exception( "Could not find any containers in the DS!" ) );
        }
        
        int containerCount = ( allContainers != null ) ? allContainers.length : fsContainers.length;
        
        for( int i=0; i<containerCount; ++i )
        {
            IDirElement container = null;
            String containerName = null;
            
            container = fsContainers[ i ];

            containerName = container.getIdentity().getName();
            
            // does this container have the component
            //
    		IAttributeSet components = ( IAttributeSet )container.getAttributes().getAttribute( "COMPONENTS" );
    	    IAttributeSet componentSet = findComponent( components, componentName );
		            
		    if( componentSet != null )
		    {
		        // it does, save this container's name
		        //
		        inContainers.add( containerName );
		    }
        }
        
        return inContainers;
    }


    /**
     * Returns the first component set, in map iteration order, whose CONFIG_REF element name
     * equals idToFind ignoring case, e.g. "Broker1" matches "broker1"; null when none does.
     */
    private static IAttributeSet findComponent( IAttributeSet componentsSet, String idToFind )
    {
        HashMap setMap = componentsSet.getAttributes();
        Collection mapValues = setMap.values();
        Iterator valuesIT = mapValues.iterator();
        
        while( valuesIT.hasNext() )
        {
	        IAttributeSet componentSet = ( IAttributeSet )valuesIT.next();	
	        
	        Reference compReference = ( Reference )componentSet.getAttribute( "CONFIG_REF" );
	        
	        if( compReference.getElementName().toLowerCase().compareTo( idToFind.toLowerCase() ) == 0 )
	        {
	            return componentSet;
	        }
        }
        
        return null;
    }

    
    /**
     * Prints a banner with the title to standard error, then the message and the stack trace only
     * when each is non-null, then a closing rule.
     */
    public static void printError( String title, Exception e, String message )
    {
        System.err.println();
        System.err.print( "*****************************  " );
        System.err.print( title );
        System.err.println( " ****************************" );
        System.err.println();
        
        if( message != null )
        {
            System.err.println( message );
            System.err.println();
        }
        
        if( e != null )
        {
            e.printStackTrace();
            System.err.println();
        }
        
        System.err.println( "******************************************************************************" );
    }
}
