package com.bradetec.mx.config;

import java.io.InputStream;

/**
 * An instance of this interface represents a file inside the configuration.
 *
 * @see IConfigBean
 */
public interface IConfigBeanFile
	extends IConfigBean
{

	/**
	 * Returns the creation time of the file
	 * @return long The creation time of the file, as a long value representing 
	 * the time since January 1, 1970 00:00:00.000 GMT
 	 */
	public long getCreationTime();
	
	/**
	 * Returns the date and time at which the file was most recently modified specified as 
	 * the number of milliseconds since January 1, 1970 00:00:00.000 GMT or 0L if the 
	 * modification time is unknown.
	 * @return long The most recent modified time of the file or 0L if the modification time 
	 * is unknown.
 	 */	
	public long getLastModifiedTime();

	/**
	 * Returns the name of the creator
	 * @return String The name of the file creator
 	 */	
	public String getCreateBy();

	/**
	 * Returns the file size in bytes
	 * @return int The file size in bytes
 	 */	
	public int getFileSize();

	/**
	 * Sets the contents of the file.  Contents must be set before the file is added to the configuration
	 * @throws ConfigServiceException Thrown if the operation or any of the parameters is illegal.
	 */
	public void setContents(InputStream stream) throws ConfigServiceException;
	
	/**
	 * Returns the BLOB data of the file.
	 * @return InputStream File contents, represented as Binary Large Object
	 * @throws ConfigServiceException Thrown if the operation or any of the parameters is illegal.
 	 */
	public InputStream getContents() throws ConfigServiceException;

}
