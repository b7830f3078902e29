package com.bradetec.mf.framework.directory.storage;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;

import java.io.File;

/**
 * Contract for the directory service data store: elements and directories are addressed by
 * EntityName, blobs are mapped to files, and named collections hold string entries; every store
 * failure surfaces as StorageException.
 */
public interface IStorage
{
	/**
	 * returns the domain name associated with the storage
	 * @return String the domain name
	 */
	public String getDomain();
	/**
	 * @param entityName          is the entityName of the element to retrieve
	 * @return IDirElement        is the element identified by the name, or null if not found
	 */
	public IDirElement getElement(EntityName entityName) throws StorageException;
	/**
	 * @param query               is a wild card based query.  Does not need to be fully qualified.
	 * 
	 * @return IDirElement[]      the elements that match the query.
	 */
	public IDirElement[] getElements(EntityName query) throws StorageException;
	
	  /**
	   * @param query               identifies which elements to return.  Queries are
	   *                            partially or fully qualified, and may contain the
	   *                            wildcard character '*' in any position.
	   *                         
	   * @return IDirElement[]  containing any elements that match the given query    
	   */
	   public IDirElement[] getAllElements(EntityName query) throws StorageException;
	/**
	 * @param query is used to do wild card search on entities under a directory that must only be one level deep.
     * @return IElementIdentity[]  containing the identities of any elements that match the given query 
	 */
	public IElementIdentity[] listElements(EntityName query) throws StorageException;
	
	  /**
	   * @param query               identifies which directories to return.  Queries are
	   *                            partially or fully qualified, and may contain the
	   *                            wildcard character '*' in any position.
	   *                         
	   * @return IDirIdentity[]     containing any directory identities that match the given query    
	   *                            
	   */
	 public IDirIdentity[] listDirectories(EntityName query) throws StorageException;
	 
	 /**
	   * Lists both directories and elements that match the query.
	   *   
	   * @param query               identifies what to return.  
	   *                         
	   * @return IIdentity[]  containing identities of directories or elements    
	   *                            
	   */
	 public IIdentity[] listAll(EntityName query) throws StorageException;
	/**
	 *
	 * @param query        is the element identifying what is to delete
	 * @return IElementIdentity  is the unique element identity.
	 */
	public IElementIdentity deleteElement(EntityName query) throws StorageException;
	
	/**
	 * @param query        is the element identifying what is to delete
	 * @param deepDelete   set to true to delete  the directory 
	 * @return IElementIdentity  is the unique element identity.
	 */	
	 public IElementIdentity deleteElement(EntityName query, boolean deepDelete) throws StorageException;
	
	 /**
	   * Takes an array of entity names and deletes them
	   * 
	   * @param query  is an array of directory elements to delete.
	   * @return IElementIdentity[] the array of elements that were deleted.
	   */
	 
	  public IElementIdentity[] deleteElements(EntityName[] query) throws StorageException;
	  
	  /**
	    * Creates the directory in the store
	    * @param directory          the directory
	    */
	  public void  createDirectory(EntityName directory) throws StorageException;
	  
	  /**
	    * Deletes the directory from the store
	    * @param directory          the directory
	    */
	  public void deleteDirectory(EntityName directory) throws StorageException;
	  
	  /**
	    * returns true if the directory exists in the store
	    * @param directory          the directory
	    */
	  public boolean directoryExists(EntityName directory);
	    
	  /**
	  * Inserts the element or, if it exists, overwrites the existing one.
	  * @param name     the name under which the element is stored
	  * @param element  the element to store
	  * @throws StorageException errors that can occur while attempting to read or write.
	  */
	  public void setElement(EntityName name, IDirElement element) throws StorageException;
	  
	  /**
	  * Inserts the element or, if it exists, overwrites the existing one.
	  * @param name        the name under which the element is stored
	  * @param element     the element to store
	  * @param stageWrite  if true, the write is staged for commitTransaction
	  * @throws StorageException errors that can occur while attempting to read or write.
	  */
	  public void setElement(EntityName name,IDirElement element,boolean stageWrite) throws StorageException;
	  
	  
	  /**
	  * Inserts the elements or, if they exist, overwrites the existing ones.
	  * @param elems       the elements to store
	  * @param stageWrite  if true, the writes are staged for commitTransaction
	  * @throws StorageException errors that can occur while attempting to read or write.
	  */
	   public void setElements(IDirElement[] elems, boolean stageWrite) throws StorageException;
	  
	 /**
	  * Closes the storage.
	  * @throws StorageException errors that can occur while closing.
	  */ 
	  public void close() throws StorageException;
	  
	  /**
	   * @param blob      byte[] containing content to be written to a blob file
	   * @param query   represented as directory path on file system
	   * @throws StorageException errors that can occur while attempting to read or write.
	   */
	   public void setBlob(EntityName query, byte[] blob)throws StorageException;
	   
	   /**
	    *@param query   represented as directory path on file system
	    *@return the file holding the blob
	    */
	   public File blobToFile(EntityName query);
	   
	   /**
	    *@param query   represented as directory path on file system
	    *@throws StorageException errors that can occur while attempting to read or write.
	    */
	   public byte[] getBlob(EntityName query) throws StorageException;
	   
	   /**
	    *@param query   represented as directory path on file system
	    *@throws StorageException errors that can occur while attempting to read or write.
	    */
	   public void deleteBlob (EntityName query) throws StorageException;
	   
	   /**
	    * appends a blob version to the blob file
	    * 
	    * @param query
	    * @param blob  byte that needs to be appended
	    * @param version   is the version to be added to the file
	    */
	   public void appendBlob(EntityName query,byte[] blob,int version) throws StorageException;
	   
	   /**
	    * retrieves the blob associated with this index from a file.
	    * 
	    * @param query
	    * @param index the index of the blob
	    * @param version the version of the blob
	    */
	   public byte[] getBlob(EntityName query,int index,int version) throws StorageException;
	   
	   /**
	    * creates a backup version of the data files 
	    * @param backup the name of the backup file that needs to be created
	    */
	   public void backup(String backup);
	   
	   /**
	    * Begins a transaction; writes made with stageWrite set to true are held until
	    * commitTransaction applies them or rollbackTransaction discards them.
	    */
	   public void startTransaction() throws StorageException;
	   
	   /**
	   * Commits the current transaction.
	   */
     public void commitTransaction() throws StorageException;
     
     
	   /**
	   * Rolls back the current transaction.
	   */
	  public void rollbackTransaction() throws StorageException;
	  
	  /**
	   * A way for a decorator to close the files
	   */
	  public void closeFiles() throws StorageException;
	  
	  /**
	   * A way for a decorator to open the files
	   */	  
	  public void openFiles() throws  StorageException;
	  
	  
	  /**
	   * A way for a decorator to set the logger on the underlying storage implementation
	   */	
	  public void setLogger(com.bradetec.mf.framework.directory.ILogger logger);
	  
	  
	  /**
	   * A way to copy a blob file
	   * @param source
	   * @param target
	   * @throws StorageException
	   */
	  public void copyBlob(EntityName source, EntityName target) throws StorageException;
	  /**
	   * @param query   represented as directory path on file system
	   * @return the byte size of the blob.
	   */
	   public long getBlobSize(EntityName query) throws StorageException;
	  
	   /**
	    * Ends the transaction machinery itself, as distinct from committing or rolling back a
	    * single transaction; close() and closeFiles() are separate operations.
	    */
	   public void closeTransactionManager() throws StorageException;

	   /**
	    *  Returns the elements of a collection stored in a file.
	    */
	  public String[] collectionToStringArray(String collection) throws StorageException;
	  
	  /**
	   * Removes single element from collection
	   * @param collection - name of collection
	   * @param element - element to be removed
	   * @throws StorageException
	   */
	  public void removeFromCollection(String collection, String element) throws StorageException;
	  
	  /**
	   * Removes array of elements from collection
	   * @param collection - name of collection
	   * @param elements - elements to be removed 
	   * @throws StorageException
	   */
	  public void removeFromCollection(String collection, String [] elements) throws StorageException; 
	  
	  /**
	   * Adds single element to a collection
	   */
	  public void addToCollection(String collection, String element) throws StorageException;
	  
	  /**
	   * Creates the collection if it doesn't already exist
	   */
	  public void createCollectionIfNotCreated(String collection) throws StorageException;
}
