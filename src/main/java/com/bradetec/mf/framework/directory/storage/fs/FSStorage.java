/*
 * Stores directory elements and binary blobs as files below a host directory, inside a domain
 * subdirectory and then a data subdirectory. Entity names begin with a slash and are resolved to
 * paths relative to the data directory. Under packed directories, the inner Mapper instead hashes
 * each base name into one of 64 bucket files, so several elements can share one file. Element
 * reads and writes go through a FileManager. Most directory and blob changes are first reported to
 * an FSTransactionManager and then carried out on disk. Every constructor runs init, and
 * transaction calls are passed straight to the transaction manager.
 */
package com.bradetec.mf.framework.directory.storage.fs;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FSStorage implements IStorage {

  /**
   * Domain directory directly under the host directory. getDomain returns its name, and it holds
   * the transactions file next to the data directory.
   */
  private File m_domainDir = null;
  /**
   * Root that every entity name is resolved against, after the name's leading slash is stripped.
   */
  private File m_dataDir = null;
  private FSTransactionManager m_trManager;
  private FileManager m_fileManager;
  /**
   * Mapper used only by element operations. Blob and directory operations pass null to
   * fileForName, so they always use the literal path.
   */
  private Mapper m_mapper;
  // Log messages from this component.
  private ILogger m_logger;
  // Chunk size used by 'getBlob' and 'copyBlob'.
  private static int COPY_CHUNK_SIZE = 1000000;
  
  /**
   * Appended after a dot to the data directory name to form the transactions file name. For
   * example, the data directory "data" gets domain/data.tr.
   */
  public static final String TR_FILE_POSTFIX = "tr";
  
  /**
   * Uses a data directory named "data" and a transactions log, with no password.
   */
  public FSStorage(String hostDirName, String domainName, boolean doSync) 
      throws StorageException {
    init(hostDirName, domainName, "data", null, doSync, true);
  }  
  
  
  public FSStorage(String hostDirName, String domainName, String dataDirName,
    boolean doSync)  throws StorageException {
    init(hostDirName, domainName, dataDirName, null, doSync, true);
  }
  
  
  /**
   * The password is handed only to the FileManager constructor; the other constructors pass null.
   */
  public FSStorage(String hostDirName, String domainName, String dataDirName,
    String password, boolean doSync) throws StorageException {
    init(hostDirName, domainName, dataDirName, password, doSync, true);
  }

  /**
   * Create an FSStorage instance, working with data directory as it was created
   * at the FSStorage instance that currently uses this directory. The constructor
   * does not use the transaction manager's files, which means that no checks for
   * inconsistency problems are performed. The caller must be sure that the state of
   * the files is corresponding to the transactions log!
   */
  public FSStorage(String hostDirName, String domainName, String dataDirName)
      throws StorageException {
    // haveTrManager is false here, so init gives the transaction manager a fixed file name in the
    // domain directory instead of the data-directory log, and doSync is off.
    init(hostDirName, domainName, dataDirName, null, false, false);
  }

  /**
   * The logger is forwarded to the file manager when it exists. blobForFile also reads m_logger
   * directly and falls back to standard error while it is null.
   */
  public void setLogger(ILogger logger) {
    m_logger = logger;
    if (m_fileManager != null) {
      m_fileManager.setLogger(logger);
    }
  }
  
  /**
   * Checks run in this order: domain name, host directory name, then that the host directory
   * exists. The domain and data directories are then created if missing, and only the domain
   * directory is tested for write permission. Any failure while building the FileManager is
   * rethrown as a StorageException that carries only the original message.
   */
  private void init(String hostDirName, String domainName, String dataDirName,
    String password, boolean doSync, boolean haveTrManager)
    throws StorageException {
    
    if (domainName == null || domainName.length() == 0) {
      throw new StorageException("A domain name is missing.");
    }
    
    if (hostDirName == null || hostDirName.length() == 0) {
      throw new StorageException("A host directory name is missing.");
    }

    File hostDir = new File(hostDirName);
    if (!hostDir.exists()) {
      throw new StorageException("Directory '" + hostDirName + ", does not exist.");
    }
    
    m_logger = null;
    
    m_domainDir = new File(hostDir, domainName);
    // mkdir creates a single level, which is why the host directory must already exist.
    if (!m_domainDir.exists() && !m_domainDir.mkdir()) {
      throw new StorageException("Cannot create the root directory '"
        + m_domainDir.getPath() + "'.");
    }
    if (!m_domainDir.canWrite()) {
      throw new StorageException("No write permission in directory '"
        + m_domainDir.getPath() + "'.");
    }
    
    m_dataDir = new File(m_domainDir, dataDirName);
    if (!m_dataDir.exists() && !m_dataDir.mkdir()) {
      throw new StorageException("Cannot create the data directory '"
        + m_dataDir.getPath() + "'.");
    }

    m_mapper = new Mapper();
    File transactionsFile = null;
    if (haveTrManager) {
      // Each data directory in a domain gets its own log. For example, "data" and "archive" map to
      // data.tr and archive.tr.
      transactionsFile = new File(m_domainDir, dataDirName + "." + TR_FILE_POSTFIX);
    }
    else {
      // Transactions log is not used.
      transactionsFile = new File(m_domainDir, "_TR_FILE_DOES_NOT_EXIST");
    }
    m_trManager = new FSTransactionManager(transactionsFile, m_dataDir,
      doSync);   

    try {
      // The file manager receives the same transaction manager instance that this class calls
      // directly for directory and blob changes.
      m_fileManager = new FileManager(password, m_trManager);
    }
    catch(Exception e) {
      throw new StorageException(e.getMessage());
    }
  }


  @Override
public String getDomain() {
    return m_domainDir.getName();
  }


  @Override
public synchronized IDirElement getElement(EntityName elementName) 
      throws StorageException {
    // checkParent is true, so a missing parent directory throws ParentDirDoesNotExistException. A
    // missing file, or a directory at that path, returns null instead.
    File elementFile = fileForName(elementName, true, m_mapper);
    if (!elementFile.exists() || elementFile.isDirectory()) {
      return null;
    }
    return m_fileManager.getElement(elementFile, elementName);
  }


  @Override
public synchronized IDirElement[] getElements(EntityName elementName)
      throws StorageException {
    // Returns every element stored in the file the name maps to. Under a packed directory that
    // bucket file can hold several elements; a missing file yields an empty array.
    File elementFile = fileForName(elementName, true, m_mapper);
    if (!elementFile.exists() || elementFile.isDirectory()) {
      return new IDirElement[0]; 
    }
    return m_fileManager.getElements(elementFile);
  }

  
  @Override
public IDirElement[] getAllElements(EntityName dirName) 
      throws StorageException {
    // listKids throws if the directory is missing or is not a directory. Subdirectories are
    // skipped and every regular file is read, including packed bucket files.
    File[] kids = listKids(dirName);
    ArrayList elementObjects = new ArrayList();
    for (int i = 0; i < kids.length; i++) {
      if (kids[i].isFile()) {
        Object[] elementsObj = m_fileManager.getElements(kids[i]);
        for (int j = 0; j < elementsObj.length; j ++) {
          elementObjects.add(elementsObj[j]);
        }
      }
    }
    // Convert to a normal array.
    return (IDirElement[]) elementObjects.toArray(new IDirElement[elementObjects.size()]);      
  }


  @Override
public IElementIdentity[] listElements(EntityName dirName) 
      throws StorageException {
    // Walks the same children as getAllElements, but collects only identities through getIds
    // instead of loading whole elements.
    File[] kids = listKids(dirName);
    ArrayList elementIds = new ArrayList();
    for (int i = 0; i < kids.length; i++) {
      if (kids[i].isFile()) {
        Object[] ids = m_fileManager.getIds(kids[i]);
        for (int j = 0; j < ids.length; j ++) {
          elementIds.add(ids[j]);
        }
      }
    }
    // Convert to a normal array.
    return (IElementIdentity[]) elementIds.toArray(new IElementIdentity[elementIds.size()]);
  }


  /**
   * @see com.bradetec.mf.framework.directory.storage.IStorage#listDirectories(EntityName)
   */
  @Override
public IDirIdentity[] listDirectories(EntityName dirName) 
      throws StorageException {
    // Only subdirectories are returned, each as an identity built from the parent name and the
    // child's file name by createDirID.
    File[] kids = listKids(dirName);
    ArrayList dirIdObjects = new ArrayList();
    for (int i = 0; i < kids.length; i++) {
      if (kids[i].isDirectory()) {
        dirIdObjects.add(createDirID(dirName, kids[i].getName()));
      }
    }

    IDirIdentity[] dirIds = new IDirIdentity[dirIdObjects.size()];
    for (int i = 0; i < dirIdObjects.size(); i++) {
      dirIds[i] = (IDirIdentity) dirIdObjects.get(i);
    }
    return dirIds;
  }

  
   /**
    * @see com.bradetec.mf.framework.directory.storage.IStorage#listAll(EntityName)
    */
  @Override
public IIdentity[] listAll(EntityName dirName) 
      throws StorageException {
    File[] kids = listKids(dirName);
    ArrayList kidObjects = new ArrayList();
    // Directories and the element identities of regular files are mixed in File.list order. An
    // entry that is neither a file nor a directory aborts the whole listing.
    for (int i = 0; i < kids.length; i++) {
      if (kids[i].isDirectory()) {
        kidObjects.add(createDirID(dirName, kids[i].getName()));
      }
      else if (kids[i].isFile()) {
        Object[] ids = m_fileManager.getIds(kids[i]);
        for (int j = 0; j < ids.length; j ++) {
          kidObjects.add(ids[j]);
        }
      }
      else {
        throw new StorageException("Unknown file type for '" + kids[i].getName() +
          "' in directory '" + dirName.getName() + "'.");
      }      
    }
    // Convert to a normal array.
    return (IIdentity[]) kidObjects.toArray(new IIdentity[kidObjects.size()]);
  }


  @Override
public synchronized IElementIdentity deleteElement(EntityName elementName) 
      throws StorageException {
    // Without force, any StorageException from the file manager reaches the caller.
    return deleteElement(elementName, false);
  }


  @Override
public synchronized IElementIdentity deleteElement(EntityName elementName, boolean force) 
      throws StorageException {
    // This lookup sits outside the try block, so a missing parent directory throws even when force
    // is true.
    File elementFile = fileForName(elementName, true, m_mapper);
    try {         
      return m_fileManager.deleteElement(elementFile, elementName);
    }
    catch (StorageException e) {
      if (force) {
        // With force, the whole mapped file is removed and null is returned. Under a packed
        // directory that file may also contain other elements.
        elementFile.delete();
      }
      else {
        throw e;
      }
    }
    return null;
  }


  /**
   * @see com.bradetec.mf.framework.directory.storage.IStorage#deleteElements(EntityName[])
   */
  @Override
public synchronized IElementIdentity[] deleteElements(EntityName[] elementNames) 
      throws StorageException {    
    if (elementNames.length == 0) {
      return new IElementIdentity[0];
    }
    // groupElementNames throws before anything is deleted unless all names share the first name's
    // parent. Names that map to the same file are then deleted in one file manager call; for
    // example, /p/x and /p/y hashing to the same bucket go together.
    HashMap groups = groupElementNames(elementNames);
    Iterator iterator = groups.keySet().iterator();
    ArrayList allDeletedElements = new ArrayList();
    // HashMap iteration order decides the order in which files are processed, and that order is
    // unspecified.
    while (iterator.hasNext()) {
      File file = (File)iterator.next();
      ArrayList group = (ArrayList) groups.get(file);
      IElementIdentity[] deletedIDs = m_fileManager.deleteElements(file, 
        (EntityName[]) group.toArray(new EntityName[group.size()]));      
      for (int i=0; i<deletedIDs.length; i++) {
        allDeletedElements.add(deletedIDs[i]);
      }
    }
    IElementIdentity[] result = new IElementIdentity[allDeletedElements.size()];
    allDeletedElements.toArray(result);
    return result;    
  }


  @Override
public void createDirectory(EntityName dirName) 
      throws StorageException {
    // createParent is false, so a missing parent directory throws ParentDirDoesNotExistException.
    createDirectory(dirName, false);
  }

  
  private void createDirectory(EntityName dirName, boolean createParent) 
      throws StorageException {
    // Passes m_trManager so that every directory created, including parents, is reported to the
    // transaction log.
    createDirectory(m_dataDir, dirName, createParent, m_trManager);
  }


  @Override
public boolean directoryExists(EntityName dirName) {
    // Uses File.exists, so this also returns true when a regular file sits at that path.
    return directoryExists(m_dataDir, dirName);
  }
  
  
  @Override
public void deleteDirectory(EntityName dirName) 
      throws StorageException {
    // No mapper is used, so the literal path is resolved; the parent must exist or
    // ParentDirDoesNotExistException is thrown.
    File dir = fileForName(dirName, true, null);
    if (!dir.exists()) {
      return;
    }
    
    // The transaction manager is told before the delete is attempted, so it is informed even when
    // the removal below fails.
    m_trManager.deleteDirectory(dirName.getName());
    
    // File.delete removes only empty directories. On failure the children are listed to pick the
    // more specific error message.
    if (!dir.delete()) {
      File[] kids = listKids(dirName);
      if (kids.length > 0) { 
        throw new StorageException("'" + dirName.getName() + "' is not empty - cannot be deleted.");
      }
      else {
        throw new StorageException("Cannot delete directory '" + dirName.getName() + "'.");
      }
    }
  }


  @Override
public synchronized void setElement(EntityName elementName, IDirElement element)
      throws StorageException {
    setElement(elementName, element, false);
  }
  
  
  @Override
public synchronized void setElement(EntityName elementName, IDirElement element,
    boolean createPath) throws StorageException {
    File elementFile = null;
    try {
      elementFile = fileForName(elementName, true, m_mapper);
    }
    catch (StorageException pe) {
      // Recovers only from a missing parent directory, and only when createPath is set; every
      // other error is rethrown.
      if (!createPath || !(pe instanceof ParentDirDoesNotExistException)) {
        throw pe;
      }
      try {
        // createDirectory with createParent true builds the whole missing ancestor chain, from the
        // top down.
        createDirectory(new EntityName(elementName.getParent()), true);
      }
      catch (ConfigException e) { // can not happen
        throw new Error(e.toString());
      }
      // checkParent is false because the parent was just created.
      elementFile = fileForName(elementName, false, m_mapper);
    }
    
    m_fileManager.setElement(elementFile, element);
  }
  
  
  /**
   * @see com.bradetec.mf.framework.directory.storage.IStorage#setElements(IDirElement[],
   *   boolean)
   */
  @Override
public synchronized void setElements(IDirElement[] elements, boolean createPath)
      throws StorageException {
    if (elements.length == 0) {
      return;
    }
    
    // The first element's name sets the target directory. groupElements later rejects any element
    // whose parent differs.
    EntityName checkName = getEntity(elements[0].getIdentity().getName());
    EntityName dirName = getEntity(checkName.getParent());
    // directoryExists is true for any existing path, so a regular file with the directory's name
    // also passes this check.
    if (!directoryExists(dirName)) {
      if (!createPath) {
        throw new StorageException(dirName + " doesn't exist.");
      }
      else {
        createDirectory(dirName, true);
      }
    }
    
    // Elements are bucketed by their mapped file, so each file is written once with all of its
    // elements.
    HashMap groups = groupElements(checkName, elements);
    Iterator i = groups.keySet().iterator();
    while (i.hasNext()) {
      File file = (File)i.next();
      ArrayList group = (ArrayList) groups.get(file);
      m_fileManager.setElements(file, (IDirElement[]) group.toArray(
        new IDirElement[group.size()]));
    }
  }


  @Override
public void close() throws StorageException {
    // Only the transaction manager is closed; the file manager is not touched here.
    if (m_trManager != null) {
      m_trManager.close();
    }
  }
  

  @Override
public void closeTransactionManager() {
  }
  
  
  @Override
public void backup(String backupDir) {
  }
  
  
  @Override
public String[] collectionToStringArray(String collectionName)
    throws StorageException {
    throw new StorageException("Not Implemented");
  }
  
  @Override
public void removeFromCollection(String collectionName, String item)
    throws StorageException {
    throw new StorageException("Not Implemented");
  }
  
  @Override
public void removeFromCollection(String collectionName, String[] items)
    throws StorageException {
    throw new StorageException("Not Implemented");
  }
  
  @Override
public void addToCollection(String collectionName, String item)
    throws StorageException {
    throw new StorageException("Not Implemented");
  }
  
  @Override
public void createCollectionIfNotCreated(String collectionName)
    throws StorageException {
    throw new StorageException("Not Implemented");
  }
  
  
  private File fileForName(EntityName entityName, boolean checkParent, Mapper mapper)
    throws StorageException {
    // Resolves against this instance's data directory through the static helper.
    return fileForName(m_dataDir, entityName, checkParent, mapper);
  }
  
  
  private File[] listKids(EntityName dirName) throws StorageException {
    // Only the directory itself must exist. Children are returned as raw File objects without any
    // mapping, so packed buckets appear under their _MF names.
    File dirFile = fileForName(dirName, false, null);
    if (!dirFile.exists()) {
      throw new StorageException("Directory '" + dirName.getName() + 
        "' does not exist.");
    }
    if (!dirFile.isDirectory()) {
      throw new StorageException("'" + dirName.getName() + 
        "' is not a directory.");
    }
    
    String[] kidNames = dirFile.list();
    File[] files = new File[kidNames.length];
    for (int i = 0; i < kidNames.length; i++) {
      files[i] = new File(dirFile, kidNames[i]);
    }
    return files;
  }

  
  private IDirIdentity createDirID(EntityName parent, String name)
    throws StorageException {
    String parentName = parent.getName();    
    // A one-character parent such as the root "/" gets no extra slash. For example, parent "/" and
    // name "a" give "/a", while parent "/x" gives "/x/a".
    String prefix = parentName.length() == 1 ? parentName : parentName + "/"; 
    return new DirIdentity(prefix + name);
  }


  @Override
public void setBlob(EntityName blobName, byte[] blob) throws StorageException {
    // Check the blob holding entity name.
    File elementFile = null;
    try {
      // Missing parent directories are always created for blobs; there is no createPath flag.
      elementFile = fileForName(blobName, true, null);
    }
    catch (StorageException pe) {
      if (!(pe instanceof ParentDirDoesNotExistException)) {
        throw pe;
      }
      try {
        createDirectory(new EntityName(blobName.getParent()), true);
      }
      catch (ConfigException e) { // can not happen
        throw new Error(e.toString());
      }
      elementFile = fileForName(blobName, false, null);
    }    
    // Register the overwrite or the creation with the transaction manager.
    if (elementFile.exists()) {
      m_trManager.deleteElement(blobName);        
    }
    else {
      // An overwrite is recorded as a delete and a new file as a creation, before any bytes are
      // written.
      m_trManager.newElement(blobName.getName());
    }
    try {
      // FileOutputStream truncates existing content, so the blob is replaced in full.
      FileOutputStream fileOut = new FileOutputStream(elementFile);
      fileOut.write(blob);
      fileOut.close();
    }
    catch (IOException e) {
      throw new StorageException("Could not write binary attachment '" +
        blobName.getName() + "':" + e.toString());      
    }      
  }

  
  /**
   * Appends the given bytes to the blob file. If 'from' is 0, an existing
   * blob is deleted first. Otherwise 'from' must be equal to the current size
   * of the blob file, or an error is thrown.
   * 
   * @see com.bradetec.mf.framework.directory.storage.IStorage#appendBlob(
   *   EntityName, byte[], int)
   */
  @Override
public void appendBlob(EntityName entityName, byte[] blobBytes, int from)
    throws StorageException {
    appendBlob(entityName, blobBytes, 0, blobBytes.length, from);
  }
  
  
  /**
   * Check FSStorage.appendBlob for a discussion about the parameters.
   * 
   */
public void appendBlob(EntityName entityName, byte[] blobBytes, int blobOff,
    int blobLen, int from) throws StorageException {
    try {      
      File blobFile = null;
      try {
        blobFile = fileForName(entityName, true, null);
      }
      catch (StorageException pe) {
        if (!(pe instanceof ParentDirDoesNotExistException)) {
          throw pe;
        }
        try {
          createDirectory(new EntityName(entityName.getParent()), true);
        }
        catch (ConfigException e) { // can not happen
          throw new Error(e.toString());
        }
        blobFile = fileForName(entityName, false, null);
      }
            
      if (from == 0 && blobFile.exists()) {
        deleteBlob(entityName);
      }
      if (from != 0 && blobFile.length() != from) {
        // An Error is not an Exception, so it passes the catch below and reaches the caller
        // unwrapped.
        throw new Error("Cannot append to a blob in the middle of a file");
      }
      // The second argument opens the file in append mode, so the new bytes follow the current end
      // of the file.
      FileOutputStream blobStream = new FileOutputStream(blobFile.getAbsolutePath(), true);
      blobStream.write(blobBytes, blobOff, blobLen);
      blobStream.close();
    }
    catch(Exception e) {
      // Every Exception, including StorageException from the directory steps, is printed and
      // rewrapped, so only its text is kept.
      e.printStackTrace();
      throw new StorageException(e.toString());
    }
  }
  
  
  /**
   * Converts the given entity name to a file object that should contain the
   * blob at the data directory (dataDir).
   * 
   * @param blobName      The blob attachment as an entity name;
   * @return File         A file object that corresponds to the given 
   *                      entity name at the default data directory.
   */
  public File blobToFile(EntityName blobName) {
    try {
      // Resolves the literal path without checking the parent and without packing.
      return fileForName(blobName, false, null);
    }
    catch (StorageException e) {
      // this should never happen, because 'checkParent' is false
      throw new Error(e.toString());
    }
  }

  
  /**
   * Returns the size of the given blob in the default data directory
   * (dataDir). Returns 0 if the blob is empty or does not exist.
   * 
   * @param blobName    The blob attachment as an entity name;
   * @return long       The size of the given blob. 
   */
  public long getBlobSize(EntityName blobName) throws StorageException {
    // File.length returns 0 for a file that does not exist, which gives the documented 0.
    File blobFile = fileForName(blobName, false, null);
    if (blobFile != null) {
      return blobFile.length();
    }
    return 0;
  }
  
  
  @Override
public byte[] getBlob(EntityName blobName) throws StorageException {
    // Reads at most COPY_CHUNK_SIZE bytes from the start of the blob.
    return getBlob(blobName, 0, COPY_CHUNK_SIZE);
  }
  
  @Override
public byte[] getBlob(EntityName blobName, int offset, int length)
    throws StorageException {

    byte[] fileByteArray = null;
    try {
      // Returns null when the blob file does not exist.
      File blobFile = blobToFile(blobName);
      if (!blobFile.exists()) {
        return null;
      }
      RandomAccessFile blobInputStream = new RandomAccessFile(blobFile, "r");
      // When the range reaches or passes the end, only the remaining bytes are allocated. For
      // example, a 2500-byte file read at offset 2000 with length 1000 gives 500 bytes, and offset
      // 0 with length 1000 gives 1000 bytes.
      if ((offset + length) >= blobFile.length()) {
        fileByteArray = new byte[(int)(blobFile.length() - offset)];
      }
      else {
        fileByteArray = new byte[length];
      }
      blobInputStream.seek(offset);
      // A zero-length result skips the read, for example when offset equals the file length.
      if (fileByteArray.length != 0) {
        blobInputStream.read(fileByteArray, 0, fileByteArray.length);
      }
      blobInputStream.close();
      return fileByteArray;
    }
    catch (Exception e) {
      // Every failure, including an I/O error, is rethrown as a StorageException carrying the
      // exception text.
      throw new StorageException(e.toString());
    }
  }
  
  
  /**
   * Reads a provided blob file and returns the data as a byte array object.
   * 
   * @param blobFile      The blob file from which the data must be read.
   * @param dirName       The name of the directory to which the blob belongs.
   *                      This is only used for logging messages.
   * 
   * @return byte[]       The content of the file as a byte array, or null
   *                      if the file could not be read.
   */
  private byte[] blobForFile(File blobFile, String dirName) 
      throws StorageException {
    // Reads one byte at a time through a buffered stream into a buffer that starts at 100000 bytes
    // and grows as needed. On any failure the message goes to the logger or to standard error, and
    // null is returned instead of an exception.
    BufferedInputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(blobFile));

      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(100000);       
      while (true) {
        int b = is.read();
        if (b == -1) { break; }
        byteOutput.write(b);
      }

      is.close();
      byteOutput.close();
      return byteOutput.toByteArray();
    }
    catch (Exception e) {
      String msg = "Could not read binary attachment '" +
        blobFile.getName() + "' in directory '" + dirName + "':" + e.toString();
        
      if (m_logger != null) {
        m_logger.logInformativeMessage(msg);
      }
      else {
        System.err.println(msg);
      }
      return null;
    }
    finally {
      // The finally block closes the input stream again, so it is closed even when reading fails
      // partway.
      try {
        if (is != null) { is.close(); }
      }
      catch (IOException ioe) {}
    }
  }
  

  @Override
 public void deleteBlob(EntityName blobName) throws StorageException {
    // Check the blob holding entity name.
    try {
      // checkParent is true, so a missing parent directory becomes the "may be in use" error
      // below. The deletion is logged before the file is removed, and the result of File.delete is
      // ignored.
      File blobFile = fileForName(blobName, true, null);
      m_trManager.deleteElement(blobName);        
      blobFile.delete();
    }
    catch (StorageException e) {
      throw new StorageException("Unable to delete blob '" + blobName.getName() 
        + "', blob may be in use - " + e.toString());
    }
  }
  
  
  @Override
 public void copyBlob(EntityName fromBlobName, EntityName toBlobName)
    throws StorageException {
    // Does nothing when the source blob is missing.
    File blobFile = blobToFile(fromBlobName);
    if (blobFile.exists()) {
      try {
        FileInputStream inS = new FileInputStream(blobFile);
        // The size comes from available() on a freshly opened stream.
        int available = inS.available();
        inS.close();
        int src = 0;
        int index = 0;
        // Copies full chunks while more than one chunk remains, then copies the rest. For a
        // 2500000-byte source, 0 to 1000000 and 1000000 to 2000000 are copied in the loop, and the
        // final call copies 500000 bytes at offset 2000000. The first append uses from 0, so an
        // existing target is replaced.
        while ((src+COPY_CHUNK_SIZE) < available) {
          byte[] blobPiece = getBlob(fromBlobName, src, COPY_CHUNK_SIZE);
          index++;
          appendBlob(toBlobName, blobPiece, src);
          src = (index * COPY_CHUNK_SIZE);
        }
        byte[] blobPiece = getBlob(fromBlobName, src, COPY_CHUNK_SIZE);
        appendBlob(toBlobName, blobPiece, src);
      }
      catch(IOException ioEx) {
        throw new StorageException(ioEx.toString());
      }
    }
  }


  @Override
public void startTransaction() throws StorageException{
    // Transaction boundaries are delegated as-is; this class keeps no transaction state of its
    // own.
    m_trManager.startTransaction();
  }
  

  @Override
public void commitTransaction() throws StorageException {
    m_trManager.commit();    
  }
  
  
  @Override
public void rollbackTransaction() throws StorageException {
    m_trManager.rollback();
  }


  @Override
public void closeFiles() throws StorageException {
    // Closing and reopening the transaction files are likewise left to the transaction manager.
    m_trManager.closeFiles();
  }
  
  
  @Override
public void openFiles() throws StorageException {
    m_trManager.openFiles();
  }


  static File fileForName(File dataDir, EntityName entityName,
    boolean checkParent, Mapper mapper) throws StorageException {
    // The parent is resolved without mapping and checked with exists only, so a regular file at
    // the parent path also passes.
    if (checkParent) {
      File parentDir = null;
      try {
        parentDir = 
          fileForName(dataDir, new EntityName(entityName.getParent()), false, null);
      }
      catch (ConfigException e) { // can not happen
        throw new Error(e.toString());
      }
      if (!parentDir.exists()) {
        throw new ParentDirDoesNotExistException("Directory '" + 
          parentDir.getName() + "' does not exist.");
      }
    }
    // Check if the mapper must be used - if there is a special packed directory.  
    if (mapper == null) {
      // Strips the leading slash, so "/a/b" becomes dataDir/a/b.
      return new File(dataDir, entityName.getName().substring(1));
    }
    else {
      return mapper.getFile(dataDir, entityName);
    }
  }
  
  
  static boolean directoryExists(File dataDir, EntityName dirName) {
    File dir = null;
    try {
      // With checkParent false and no mapper, the lookup only builds a path; any StorageException
      // is reported as false.
      dir = fileForName(dataDir, dirName, false, null);
    }
    catch (StorageException e) { 
      return false;
    }
    if (dir.exists()) {
      return true;
    } 
    return false;
  }
  

  static void createDirectory(File dataDir, EntityName dirName, 
    boolean createParent, FSTransactionManager trMngr) 
    throws StorageException {
    
    File newDir = null;
    try {
      // This fails only when the parent is missing. With createParent set, the ancestors are
      // created first, recursively. For example, creating /a/b/c when only /a exists first makes
      // /a/b and then /a/b/c.
      newDir = fileForName(dataDir, dirName, true, null);
    }
    catch (StorageException e) {
      if (!createParent) {
        throw e;
      }
      try {
        createDirectory(dataDir, new EntityName(dirName.getParent()),
          createParent, trMngr);
      }
      catch (ConfigException ce) {  // can not happen
        throw new Error(ce.toString());
      }
      newDir = fileForName(dataDir, dirName, false, null);
    }
    if (trMngr != null) {
      // Each level is reported to the transaction manager before its mkdir. A null manager skips
      // logging, as the static form allows.
      trMngr.newDirectory(dirName.getName());
    }
    // mkdir also returns false when the directory already exists, so creating an existing
    // directory throws.
    if (!newDir.mkdir()) {
      throw new StorageException("Cannot create directory '" + 
        dirName.getName() + "'.");
    }    
  }

  
  private EntityName getEntity(String name) {
    EntityName entity = null;
    try {
      // Returns null when EntityName rejects the name.
      entity = new EntityName(name);
    } catch (Exception e) { /* not a valid entity*/ }
    return entity;
  }
    
  
  private HashMap groupElements(EntityName checkName, IDirElement[] elements)
    throws StorageException {
    HashMap groups = new HashMap();
    // The parent of the first element's name is the reference; any element with a different parent
    // aborts the grouping with an exception.
    String parentName = checkName.getParent();
    for (int i=0; i<elements.length; i++) {
      ArrayList list = null;
      EntityName name = getEntity(elements[i].getIdentity().getName());
      if (!parentName.equals(name.getParent())) {
        throw new StorageException("All the elements must reside in the same directory.");
      }
      File file = m_mapper.getFile(m_dataDir, name);
      // File keys compare by path, so elements hashed into the same bucket file share one list.
      if (groups.containsKey(file)) {
        list = (ArrayList) groups.get(file);
      } 
      else {
        list = new ArrayList();
        groups.put(file, list);
      }
      list.add(elements[i]);      
    }
    return groups;
  }
  
   
  private HashMap groupElementNames(EntityName[] names)
    throws StorageException {
    if (names.length == 0) {
      return new HashMap();
    }
    // Mirrors groupElements for bare names, using the first name's parent as the reference.
    EntityName checkName = names[0];
    HashMap groups = new HashMap();
    String parentName = checkName.getParent();
    for (int i=0; i<names.length; i++) {
      ArrayList list = null;
      if (!parentName.equals(names[i].getParent())) {
        throw new StorageException("All the elements must reside in the same directory.");
      }
      File file = m_mapper.getFile(m_dataDir, names[i]);
      if (groups.containsKey(file)) {
        list = (ArrayList) groups.get(file);
      } 
      else {
        list = new ArrayList();
        groups.put(file, list);
      }
      list.add(names[i]);      
    }
    return groups;
  }
   
   
  /**
   * Maps entities in specified directories. Used by getElement, getElements, 
   * setElement, etc.
   */
  private class Mapper {
    
    /**
     * Number of hash buckets: packed names map to files _MF0 through _MF63.
     */
    private int m_index = 64;
    
    Mapper() {}
    
    File getFile(File dataDir, EntityName entityName) {
      // Inside a packed directory the base name is replaced by its bucket name under the same
      // parent. Anywhere else the path is built exactly as in fileForName without a mapper.
      if (PackedDirUtil.underPackedDir(entityName)) {
        String path = entityName.getParentEntity().createChild(
          hashFunction(entityName.getBaseName())).getName();
        return new File(dataDir, path.substring(1));
      }
      else {
        return new File(dataDir, entityName.getName().substring(1));
      }
    }
    
    private String hashFunction(String elementName) {
      // Takes String.hashCode, negates it if negative, XORs its four low-to-high bytes and reduces
      // the result modulo 64. For example, hashCode 258 has bytes 2 and 1, which XOR to 3, giving
      // "_MF3". Each masked byte and their XOR lie in 0 to 255, so the index falls within 0 to 63.
      int fileIndex = elementName.hashCode();
      fileIndex = fileIndex < 0 ? fileIndex * -1 : fileIndex;
      int a0 = fileIndex;
      int a1 = a0 / 256;
      int a2 = a1 / 256;
      int a3 = a2 / 256;
      fileIndex = (((a0 & 0xFF) ^ (a1 & 0xFF) ^ (a2 & 0xFF) ^ (a3 & 0xFF)) % m_index); 
      return "_MF" + new Integer(fileIndex).toString();
    } 
  }
}
