/*
 * Gathers static helpers that the agent uses while hosting components. It detects framework
 * components, adds classpath URLs to a class loader while holding back cached archives that would
 * clash with versions already loaded, and copies objects into another class loader by
 * serialization. It also reads and writes XML configuration files that may be password-encrypted
 * and builds timestamped log lines with stack traces. Other helpers walk wrapped exception chains
 * to spot timeouts, keep a cache password in a file, and parse simple key=value streams. All state
 * is static; the one shared formatter is synchronized on when used.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.runtime.impl.ExecUtility;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.mx.util.LoaderInputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public final class ContainerUtil
{
	/**
	 * Shared by all callers of createLogMessage, which lock on it because SimpleDateFormat keeps
	 * mutable state.
	 */
	private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
	static { SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd HH:mm:ss"); }
	
	private static final String CACHE_PWD_FILE = "p_file";
    /**
     * Matching by name rather than by Class identity lets the check succeed even when the
     * interface was loaded by another class loader.
     */
    private static final String FRAMEWORK_COMPONENT_INTERFACE_NAME = IFrameworkComponent.class.getName();
	
	/**
	 * Checks only the interfaces each class declares directly, not interfaces those interfaces
	 * extend. It climbs the superclass chain recursively and stops at null or at any class whose
	 * name starts with "java.".
	 */
	static boolean isFrameworkComponent( Class componentClass )
	{
		Class[] interfaces = componentClass.getInterfaces();
		for( int i = 0; i < interfaces.length; i++ )		
			if( interfaces[i].getName().equals( FRAMEWORK_COMPONENT_INTERFACE_NAME ) )
				return true;
		Class superClass = componentClass.getSuperclass();
		if( superClass != null && !superClass.getName().startsWith( "java." ) )
			return isFrameworkComponent( superClass );
		return false;			
	}
	   
	
	static void updateDefaultClassLoader( IContainer container, URLClassLoader classLoader, String classpath )
		throws Exception
	{
		// do nothing if the classpath is empty
		if( classpath.length() == 0 )
			return;        
		
		// check to see if any "_MFArchive" are upgraded, we'll skip them, 
		// otherwise we'll get an older version of the same file.
		URL[] urls = classLoader.getURLs();
		// Holds the "_MFArchive" files already on the loader; entries added from the new classpath
		// are also put here, so later tokens in the same call are checked against them.
		HashSet set = new HashSet();
		for( int i = 0; i < urls.length; i++ )
		{
			if( urls[i].getProtocol().equals( "file" ) )
			{
				String path = urls[i].getPath();
				if( path.indexOf( "_MFArchive" ) > 0 )
					set.add( new File( path.substring( 1 ) ) );
			}
		}
		 
		// The classpath is a list of URL strings split by the platform path separator; a token
		// that is not a valid URL throws MalformedURLException out of this method.
		StringTokenizer st  = new StringTokenizer( classpath, File.pathSeparator );		            
		nextURL: while( st.hasMoreElements() )
		{               
			URL url = new URL( st.nextToken() );            
			if( url.getProtocol().equals( "file" ) )
			{
				String path = url.getPath();
				// "_MFArchive" paths are checked against archives already on the classpath
				if ( path.indexOf( "_MFArchive" ) > -1 )
				{
					// It is urgent that we don't use an older version of the same jar!
					// Get the actual "_MFArchive" in path
					File file = new File( path.substring( 1 ) );
					if( set.contains( file ) )
						continue;
					
					// Get the filename without the first section, e.g. 0.Foo.jar --> Foo.jar
					File dir = file.getParentFile();
					String fileVersion = file.getName();
					// The name is split at its first '.', e.g. "0.Foo.jar" gives version "0" and
					// name "Foo.jar".
					String fileName = fileVersion.substring( fileVersion.indexOf( '.' ) + 1 );
					fileVersion = fileVersion.substring(0, fileVersion.indexOf( '.' ));
				
					Iterator iterator = set.iterator();
					while( iterator.hasNext() )
					{
						File existingFile = (File)iterator.next();
						if( existingFile.equals( file ) )
							continue nextURL;
						
						File existingDir = existingFile.getParentFile();
						if( existingDir.equals( dir ) )
						{
							String existingFileVersion = existingFile.getName();
							String existingFileName = existingFileVersion.substring( existingFileVersion.indexOf( '.' ) + 1 );												
							existingFileVersion = existingFileVersion.substring(0, existingFileVersion.indexOf( '.' ));
							// A same-named archive in the same directory but with a different
							// version prefix is logged at level 2 and not appended, e.g.
							// "1.Foo.jar" when "0.Foo.jar" is loaded; the older loaded copy stays
							// in use.
							if( existingFileName.equals( fileName ) && !existingFileVersion.equals( fileVersion ) )
							{
								container.logMessage( null,
									"Component will be loaded using older code:" + IContainer.NEWLINE + IContainer.NEWLINE +
									"An older version of the cached archive \"" + fileName + "\" already exists on the container's classpath; " +
									"the container must be restarted to correct this." + IContainer.NEWLINE, 2 );

								continue nextURL;
							}
						}
					}
					
					set.add( file );
				}
			}
			
			// the class loader's appendURL method is looked up and invoked reflectively
			Class classLoaderClass = classLoader.getClass();
			// The loader's runtime class must have a public appendURL(URL) method; getMethod
			// throws NoSuchMethodException otherwise, and it propagates to the caller. Non-file
			// URLs and non-archive files reach this line without any checks.
			Method appendURLMethod = classLoaderClass.getMethod( "appendURL", new Class[] {URL.class} );		
			appendURLMethod.invoke( classLoader, new Object[] {url} );
		}
	}
    
    
    /**
     * Produces a deep copy by writing the object to a byte buffer and reading it back through a
     * LoaderInputStream built with the given loader. On any failure while writing or reading, the
     * original object is returned unchanged, so callers cannot tell whether a copy was made.
     */
    static Object transferObject( Object obj, ClassLoader loader )
    {
        // Copy the object by serialization, and deserialize it
        // using the given class loader.
        ByteArrayOutputStream arrayOut = new ByteArrayOutputStream( 5*1024 );
        try
        {
            ObjectOutputStream out = new ObjectOutputStream( arrayOut );
            out.writeObject( obj );
            out.flush();
        }
        catch( Exception e )
        {
        	return obj;
        }

        try
        {
            ByteArrayInputStream arrayIn = new ByteArrayInputStream( arrayOut.toByteArray() );
            LoaderInputStream in = new LoaderInputStream( arrayIn, loader );
            return in.readObject();
        }
        catch( Exception unexpected )
        {
        	return obj;
        }                        
    }
    
    /**
     * Looks in the container's COMPONENTS attribute set for the entry keyed "DIRECTORY SERVICE"
     * and returns the element name of its CONFIG_REF reference. Returns null when COMPONENTS is
     * absent or has no such entry.
     */
    public static String extractDSConfigIDFromContainerConfig( IElement containerConfig )
    {
        IAttributeSet containerAttrs = containerConfig.getAttributes();

        IAttributeSet componentsAttrs = (IAttributeSet)containerAttrs.getAttribute( "COMPONENTS" );
        if( componentsAttrs == null )
			return( null );

        Object[] components = componentsAttrs.getAttributes().entrySet().toArray();
        for( int i = 0; i < components.length; i++ )
        {
            Map.Entry componentEntry = (Map.Entry)components[i];
            String componentName = (String)componentEntry.getKey();
            if( componentName.equals( "DIRECTORY SERVICE" ) )
            {
                IAttributeSet compSet = (IAttributeSet)componentEntry.getValue();
                return ((Reference) compSet.getAttribute( "CONFIG_REF" ) ).getElementName();
            }
        }

        return null;
    }
    
    public static IDirElement[] importConfigurations( File configFile, String encryptedPassword ) throws Exception 
    {
        // The whole file is loaded into memory before it is decrypted or parsed.
        RandomAccessFile raf = new RandomAccessFile( configFile, "r" );
        byte bytes[] = new byte[(int)raf.length()];
        raf.read( bytes );
        raf.close();

        // should we decrypt the file?
        if (encryptedPassword != null)
        {
        	bytes = decryptBytes( bytes, encryptedPassword );
        }

        // The bytes are turned into text with the platform default charset before the XML is
        // parsed into elements.
        return ElementFactory.importElementsFromXML( new String(bytes), null );

    }
	
	/**
	 * Returns the first imported element whose identity type equals elType, or null when none
	 * match.
	 */
	public static IDirElement importConfiguration( File configFile, String encryptedPassword, String elType ) throws Exception 
	{
		IDirElement[] elements = importConfigurations( configFile, encryptedPassword );
		
		for( int i = 0; i < elements.length; i++ )
		{
			if( elements[i].getIdentity().getType().equals( elType ) )
			{
				return elements[i];
			}
		}

		return null;
	}
    
    /**
     * Reads and optionally decrypts the file like importConfigurations, but parses it as one
     * element instead of an array.
     */
    public static IDirElement importConfiguration(File configFile, String encryptedPassword) throws Exception 
    {
        RandomAccessFile raf = new RandomAccessFile(configFile, "r");
        byte bytes[] = new byte[(int)raf.length()];
        raf.read(bytes);
        raf.close();

        // should we decrypt the file?
        if (encryptedPassword != null)
        {
        	bytes = decryptBytes(bytes, encryptedPassword);
        }

        return ElementFactory.importFromXML(new String(bytes), null);	

    }

    /**
     * Writes content followed by a line separator. When encryptedPassword is given, the password
     * is first decrypted to clear text, then used to encrypt the whole buffered text before it
     * reaches the file; otherwise the text is written plainly.
     */
    public static void encryptAndStore(String content, 
									   String filePath, 
									   String encryptedPassword) throws Exception 
	{
		File storeFile = new File( filePath );
		if ( encryptedPassword != null )
		{
			// encryptedPassword is itself encrypted; this first stage recovers the password used
			// for the data.
			String clearPwd = new String( PBE.decrypt( encryptedPassword.getBytes() ) );
			// create a temporary buffer to hold the data
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter( out );
			writer.println( content );	
			writer.close();
			byte[] encryptedData = PBE.encrypt( out.toByteArray(), clearPwd );
        
			// need to store the bytes into the file now
			// first delete the file so that we are not left with extraneous data 
			// in the file in case the new data is smaller than the old file
			storeFile.delete();
        
			// Opening with "rw" would not shorten an existing file, which is why the delete above
			// must come first.
			RandomAccessFile encFile = new RandomAccessFile( storeFile, "rw" );
			encFile.write( encryptedData );
			encFile.close();
		}
		else
		{
			PrintWriter writer =
				new PrintWriter(
					new BufferedWriter(new FileWriter( storeFile, false ) ), true);
			writer.println( content );	
			writer.close();
		}
    }
	
	/**
	 * Decrypts in two stages: the password is decrypted first, then it decrypts the data. Both
	 * import methods and encryptAndStore expect the password in this same encrypted form.
	 */
	public static byte[] decryptBytes(byte[] bytes, String encryptedPassword) throws EncryptionException 
	{
		String password = new String( PBE.decrypt( encryptedPassword.getBytes() ) );
		return PBE.decrypt( bytes, password );
    }
    
	//--------------------------------------------------------------------------
	// Methods for formatting messages
	//--------------------------------------------------------------------------

	public static String createLogMessage( String id, String message, int severityLevel  )
	{
		return (createLogMessage( null, id, message, severityLevel ));
	}

	/**
	 * Builds "[yy/MM/dd HH:mm:ss] {containerID} ID=id (LEVEL) message", leaving out the braces
	 * part when containerID is null and the ID part when id is null. severityLevel must be a valid
	 * index into Level.LEVEL_TEXT, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static String createLogMessage( String containerID, String id, String message, int severityLevel )
	{ 
		StringBuffer timestampedMessage = new StringBuffer();
    
		timestampedMessage.append( '[' );
		
		// an instance of SimpleDateFormat class is not thread-safe. synchronize on it. 
		synchronized( SIMPLE_DATE_FORMAT )
		{
			timestampedMessage.append( SIMPLE_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) ) );
		}
    	
		timestampedMessage.append( "]" );
    	
		if ( containerID != null )
		{
			timestampedMessage.append( " {" );
			timestampedMessage.append( containerID );
			timestampedMessage.append( '}' );	
		}
    	
		if ( id != null )
		{
			timestampedMessage.append( " ID=" );
			timestampedMessage.append( id );
		}
    	
		timestampedMessage.append( " (" );
		timestampedMessage.append( Level.LEVEL_TEXT[severityLevel] );
		timestampedMessage.append( ") " );
    	
		timestampedMessage.append( message );

		return (timestampedMessage.toString());
	}
	
	/**
	 * Returns the message, a newline, then the stack trace printed by ExecUtility, decoded with
	 * the default charset.
	 */
	public static String appendThrowableToMessage( String message, Throwable exception )
	{
		StringBuffer buffer = new StringBuffer( message );
		buffer.append( IContainer.NEWLINE );
    					
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter( out, true );
		printStackTrace( exception, writer );
		byte[] data = out.toByteArray();
		
		buffer.append( new String( data ) );
		
		return buffer.toString();
    }

	public static String printStackTrace( Throwable exception, String message )
	{
		return( ExecUtility.printStackTrace( exception, message ) );
	}

	static void printStackTrace( Throwable exception, PrintWriter writer )
	{
		ExecUtility.printStackTrace( exception, writer );
	}

	/**
	 * Returns true when the exception, or any exception reachable through its wrappers, is one of
	 * the three timeout types. The exception must not be null, because its class is read after the
	 * instanceof checks. E.g. an InvocationTargetException wrapping a ConnectTimeoutException is
	 * unwrapped by getTargetException and gives true.
	 */
	public static boolean  isCausedByTimeout( Throwable exception )
	{
		//
		// NOTE: Need to add all other appropriate exception Time outs here
		//
		if ( exception instanceof ConnectTimeoutException ||
			 exception instanceof InvokeTimeoutCommsException ||
			 exception instanceof InvokeTimeoutException )
			 return true;

		Class exceptionClass = exception.getClass();

		try
		{
			//
			//  first try to get encapsulated target exception
			//
			Method getTargetExceptionMethod = exceptionClass.getMethod( "getTargetException", IEmptyArray.EMPTY_CLASS_ARRAY);
			// Each accessor is tried in a fixed order, and the first non-null result is followed
			// recursively; classes without the method simply go on to the next attempt.
			Throwable targetException = (Throwable) getTargetExceptionMethod.invoke( exception, IEmptyArray.EMPTY_OBJECT_ARRAY);
			if ( targetException != null )
				return isCausedByTimeout( targetException );
		}
		catch( NoSuchMethodException nsme )
		{
		}
		catch( IllegalAccessException iae )
		{
		}
		catch( InvocationTargetException ite )
		{
		}
        
		try
		{
			//
			//  next try to get encapsulated target error
			//
			Method getTargetErrorMethod = exceptionClass.getMethod( "getTargetError", IEmptyArray.EMPTY_CLASS_ARRAY);
			Throwable targetError = (Throwable) getTargetErrorMethod.invoke( exception, IEmptyArray.EMPTY_OBJECT_ARRAY);
			if ( targetError != null )
				return isCausedByTimeout( targetError );
		}
		catch( NoSuchMethodException nsme )
		{
		}
		catch( IllegalAccessException iae )
		{
		}
		catch( InvocationTargetException ite )
		{
		}
		try
		{
			//
			//  next try to get encapsulated linked exception
			//
			Method getLinkedExceptionMethod = exceptionClass.getMethod( "getLinkedException", IEmptyArray.EMPTY_CLASS_ARRAY);
			Throwable linkedException = (Throwable) getLinkedExceptionMethod.invoke( exception, IEmptyArray.EMPTY_OBJECT_ARRAY);
			if ( linkedException != null )
				return isCausedByTimeout( linkedException );
		}
		catch( NoSuchMethodException nsme )
		{
		}
		catch( IllegalAccessException iae )
		{
		}
		catch( InvocationTargetException ite )
		{
		}        
		try
		{
			//
			//  next do JDK 1.4 get cause
			//
			Method getCauseMethod = exceptionClass.getMethod( "getCause", IEmptyArray.EMPTY_CLASS_ARRAY);
			Throwable cause = (Throwable) getCauseMethod.invoke( exception, IEmptyArray.EMPTY_OBJECT_ARRAY);
			if ( cause != null )
				return isCausedByTimeout( cause );
		}
		catch( NoSuchMethodException nsme )
		{
		}
		catch( IllegalAccessException iae )
		{
		}
		catch( InvocationTargetException ite )
		{
		}
		try
		{
			//
			//  next try to get encapsulated actual exception
			//
			Method getActualExceptionMethod = exceptionClass.getMethod( "getActualException", IEmptyArray.EMPTY_CLASS_ARRAY);
			Throwable cause = (Throwable) getActualExceptionMethod.invoke( exception, IEmptyArray.EMPTY_OBJECT_ARRAY);
			if ( cause == null )
				return false;
			return isCausedByTimeout( cause );
		}
		catch( NoSuchMethodException nsme )
		{
			return false;
		}
		catch( IllegalAccessException iae )
		{
			return false;
		}
		catch( InvocationTargetException ite )
		{
			return false;
		}

	}
   
    /**
     * A null password removes any stored file; otherwise the password is encrypted with PBEString
     * and written as a serialized String to "p_file" in the cache directory, replacing earlier
     * contents.
     */
    public static void storeCachePassword( File cacheDirectory, String password ) throws Exception
    {
        File storageFile = new File( cacheDirectory, CACHE_PWD_FILE );
        if( password == null )
        {
            if ( storageFile.exists() )
                storageFile.delete();
            return;
        }
        
        ObjectOutputStream storageStream = new ObjectOutputStream( new FileOutputStream( storageFile ) );
        storageStream.writeObject( new PBEString().encrypt( password ) );
        storageStream.close();
    }
    
    /**
     * Reverses storeCachePassword and returns null when no file exists. With delFile set, the file
     * is removed after reading, so a second call returns null.
     */
    public static String retrieveCachePassword( File cacheDirectory, boolean delFile ) throws Exception
    {
        File storageFile = new File( cacheDirectory, CACHE_PWD_FILE );
        if ( !storageFile.exists() )
            return null;
        
        ObjectInputStream storageStream = new ObjectInputStream( new FileInputStream( storageFile ) );
        String pwd = new PBEString().decrypt( (String)storageStream.readObject() );
        storageStream.close();
        
        if( delFile )
            storageFile.delete();
        return pwd;
    }
    
    /**
     * Each line is split at its first '=', so "a=b=c" gives key "a" and value "b=c". Nothing is
     * trimmed or unescaped, lines without '=' are skipped, and a later duplicate key overwrites an
     * earlier one.
     */
    public static Properties readProperties( InputStream inputStream ) throws IOException
    {
        // a simplistic property file reader
        
        BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
        Properties props = new Properties();
        String line;
        while( ( line = reader.readLine() ) != null )
        {
            int eqIndex = line.indexOf( '=' );
            if ( eqIndex == -1 )
                continue;
            String key = line.substring( 0, eqIndex );
            String value = line.substring( eqIndex+1 );
            props.setProperty( key, value );
        }
        // Closing the reader also closes the caller's input stream.
        reader.close();
        return props;
    }

}
