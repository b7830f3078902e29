package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.common.xml.DirectoryBuilder;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.common.xml.ElementListBuilder;
import com.bradetec.mf.common.xml.Validator;
import com.bradetec.mf.common.xml.XMLStringWriter;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mx.util.IEmptyArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.HashMap;

public class DirectoryService 
    implements IDirectoryService, IPersistSubscribers, IDirectoryCacheService, IDebuggingMasks, ILogger
{
    private String m_domain;

    private IStorage m_blobStorage;

    /** Logger used by this DS to log messages.
     */
    private com.bradetec.mf.framework.ILogger m_logger;


    // Temporary state used by import
    private ImportManager    m_importManager = null;
    private NotificationManager m_notificationManager = null;

    private LogicalNameSpace  m_logicalNameSpace;

    TransactionManager m_trManager = null;

    ReadWriteLock m_lock;

    /**
     * Invoked to log a warning message -  informs the user of a potentially
     * bad condition that probably will not prevent data or functional loss
     */
    public void logWarningMessage(String msg, Throwable e)
    {
        logWarningMessage(m_logger, msg, e);
    }
    
    /**
    * Invoked to log an error message - informs the user of a problem that
    * is detrimental to the application
    */
    public void logErrorMessage(String msg)
    {
        logErrorMessage(m_logger, msg);
    }
    public void logErrorMessage(String msg, Throwable e)
    {
        logErrorMessage(m_logger, msg, e);
    }
    
    /**
     * Invoked to log an informative message.
     */
    static void logInformativeMessage(com.bradetec.mf.framework.ILogger logger, String msg)
    {
        if (logger != null)
        {
            logger.logMessage(msg, 3);
        }
        else
        {
            System.err.println("(info) " + msg);
        }
    }

    /**
     * Invoked to log a debug message
     */
    static void logDebugMessage(int currentTraceMask, int mask, com.bradetec.mf.framework.ILogger logger, String message) {
        boolean shouldBeLogged = (currentTraceMask & mask) != 0;
        if (!shouldBeLogged) {
            return;
        }
        if (logger != null) {
            logger.logMessage(message, 7);
        } else {
            System.err.println("(trace) " + message);
        }
    }
    
    /**
     * Invoked to log a debug message
     */
    static void logDebugMessage(int currentTraceMask, int mask, com.bradetec.mf.framework.ILogger logger, String message, Throwable e) {
        boolean shouldBeLogged = (currentTraceMask & mask) != 0;
        if (!shouldBeLogged) {
            return;
        }
        if (logger != null) {
            logger.logMessage(message, e, 7);
        } else {
            System.err.println("(trace) " + message);
            e.printStackTrace();
        }
    }

    /**
     * Invoked to log a warning message - informs the user of a potentially
     * bad condition that probably will not prevent data or functional loss
     */
    static void logWarningMessage(com.bradetec.mf.framework.ILogger logger, String msg)
    {
        if (logger != null)
        {
            logger.logMessage(msg, 2);
        }
        else
        {
            System.err.println("(warning) " + msg);
        }
    }
    static void logWarningMessage(com.bradetec.mf.framework.ILogger logger, String msg, Throwable e)
    {
        if (logger != null)
        {
            logger.logMessage(msg, e, 2);
        }
        else
        {
            System.err.println("(warning) " + msg);
            e.printStackTrace();
        }
    }

    /**
     * Invoked to log an error message - informs the user of a problem that
     * is detrimental to the application
     */
    static void logErrorMessage(com.bradetec.mf.framework.ILogger logger, String msg)
    {
        if (logger != null)
        {
            logger.logMessage(msg, 1);
        }
        else
        {
            System.err.println("(severe) " + msg);
        }
    }
    static void logErrorMessage(com.bradetec.mf.framework.ILogger logger, String msg, Throwable e)
    {
        if (logger != null)
        {
            logger.logMessage(msg, e, 1);
        }
        else
        {
            System.err.println("(severe) " + msg);
            if (e != null)
            {
                e.printStackTrace();
            }
        }
    }
    
    void throwVersionException(String elementName, String message) throws VersionOutofSyncException
    {
        throw new VersionOutofSyncException("[" + elementName + "] " + message);
    }
    
    private Object unwrapFromElement(IDirElement element) throws DirectoryServiceException
    {
        try
        {
            byte[] cacheData = (byte[])(byte[])element.getAttributes().getAttribute("DATA_ATTRIBUTE");
            ByteArrayInputStream in = new ByteArrayInputStream(cacheData);
            ObjectInputStream objectIn = new ObjectInputStream(in);
            return objectIn.readObject();
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString());
        }
    }

    private IDirElement wrapObjectAsElement(Object o, String elementName, String elementType)
    {
        try
        {
            IDirElement cacheElement = ElementFactory.createElement(elementName, elementType, "100");
            IAttributeSet attributes = cacheElement.getAttributes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(o);

            byte[] bytes = out.toByteArray();
            objectOut.close();
            attributes.setBytesAttribute("DATA_ATTRIBUTE", bytes);

            return (IDirElement)cacheElement.doneUpdate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logMessage(e.toString());
            throw new Error(e.toString());
        }
    }

    /**
     * Creates a XML dump from a list of elements
     */
    public String exportElementsToXML(IDirElement[] elements  )
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "exportElementsToXML");

        try
        {
            m_lock.readLock();
            ElementListBuilder builder = new ElementListBuilder(elements);
            builder.setDirectoryService(this);
            builder.init();

            return builder.getXMLString();
        }
        finally
        {
            m_lock.releaseLock();
        }
    }

    /**
     * This method is to be called if we are exporting an element that needs to 
     * boot a DS. It requires special handling if the DS is FT, that is, the
     * element is MF_BACKUP_DIRECTORY_SERVICE or an MF_DIRECTORY_SERVICE w/ FT
     * attributes: the element and its replication connections element are
     * exported without system attributes and element references.
     */
    public String exportDSBootFileString(String elementName) throws DirectoryServiceException
    {
        logDebugMessage(1024, "exportDSBootFileString " + elementName);
        try {
            m_lock.readLock();
            IDirElement el = getElement(elementName, false);
            if (el == null) {
                throw new DirectoryServiceException(elementName + " doesn't exist.");
            }
    
            IDirElement[] ftDSElements = checkFTDS(el);
            if (ftDSElements != null) {
                for (int i = 0; i < ftDSElements.length; i++) {
                    ftDSElements[i] = removeAttributesNotNeededForBoot(ftDSElements[i]);
                }
                return exportElementsToXML(ftDSElements);
            }
    
            ElementBuilder builder = new ElementBuilder(el, (XMLStringWriter) null);
            builder.setDirectoryService(this);
            builder.init();
    
            return builder.getXMLString();
        } finally {
            m_lock.releaseLock();
        }

    }
    
    private static IDirElement removeAttributesNotNeededForBoot (IDirElement srcElement)
    {
        if (srcElement == null) return null;
        
        try
        {
            // work on a writable clone of the element
            IDirElement writableCopy = (IDirElement) srcElement.createWritableClone();
            ((Element)writableCopy).removeSystemAttributes();
            writableCopy.getAttributes().deleteAttribute("CONFIG_ELEMENT_REFERENCES");
            writableCopy.doneUpdate();

            return writableCopy;
        }
        catch (ReadOnlyException e)
        {
            throw new Error(e.toString());
        }
        catch (ConfigException e)
        {
            throw new Error(e.toString());
        }
    }

    /**
     * Creates a XML dump of a single element
     */
    public String exportElementToXML(String elementName)
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "exportElementToXML " +  elementName);
        try {
            m_lock.readLock();
            IDirElement el = getElement(elementName, false);
            if (el == null) {
                throw new DirectoryServiceException(elementName + " doesn't exist.");
            }
    
            ElementBuilder builder = new ElementBuilder(el, (XMLStringWriter) null);
            builder.setDirectoryService(this);
            builder.init();
    
            return builder.getXMLString();
        } finally {
            m_lock.releaseLock();
        }
    }
    
    /**
     * checks if element is an FT Directory Service and if it is return the
     * element and its replication connection element
     *
     * returns: {IDirElement el, IDirElement replicationConnectionsEl}
     *          null, if element is not an FT DS
     */
    private IDirElement[] checkFTDS(IDirElement el)
        throws DirectoryServiceException
    {
        IDirElement replConnectionsEl = null;
    
        boolean ftDS = false;
        String elType = el.getIdentity().getType();
        if (elType.equals("MF_BACKUP_DIRECTORY_SERVICE")) {
            // get the element for update and copy the shared attributes
            // of the primary onto it
            el = getElement(el.getIdentity().getName(), true);
    
            copySharedAttributes(el);
        }
        
        String replConnections = getReplicationConnectionsElementID(el);
    
        if (replConnections != null) {
            replConnectionsEl = getElement(replConnections, false);
            if (replConnectionsEl == null) {
                throw new DirectoryServiceException(
                    "Could not find the replication connections element while "
                        + "exporting the DS element " + el.getIdentity().getName());
            }
            ftDS = true;
        }
    
        if (ftDS) {
            return new IDirElement[] { el, replConnectionsEl };
        } else {
            return null;
        }
    }

    /**
     * given the ds element, return the connections element reference if
     * the element has the FT params stored
     */
    private String getReplicationConnectionsElementID(IDirElement dsElement)
        throws DirectoryServiceException
    {
        IAttributeSet dsAttributes = dsElement.getAttributes();
        IAttributeSet references = (IAttributeSet)
            dsAttributes.getAttribute("CONFIG_ELEMENT_REFERENCES");
    
        if ((references != null) &&
            dsElement.getIdentity().getType().equals("MF_BACKUP_DIRECTORY_SERVICE")) {
            Reference primary = (Reference) references.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            if (primary != null) {
                IAttributeSet primaryAttrs = getElement(primary.getElementName(), false).getAttributes();
                references = (IAttributeSet) primaryAttrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
            }
        }
    
        if (references != null) {
            Reference ref = (Reference) references.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
            if (ref != null) {
                return ref.getElementName();
            }
        }
        
        return null;
    }
    
    private void copySharedAttributes(IDirElement backupDS)
        throws DirectoryServiceException
    {
        String backupId = backupDS.getIdentity().getName();
        IAttributeSet backupAttrs = backupDS.getAttributes();
        IAttributeSet references = (IAttributeSet)
            backupAttrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
        if (references == null) {
            throw new DirectoryServiceException(
                "Backup DS configuration " + backupId +
                " does not reference a primary configuration");
        }
    
        // Get the Directory Service Element corresponding to the primary configuration
        Reference primaryRef = (Reference)
            references.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
        if (primaryRef == null) {
            throw new DirectoryServiceException(
                "Backup DS configuration " + backupId +
                " does not reference a primary configuration");
        }
        
        IElement primaryEl = getElement(primaryRef.getElementName(), false);
        if (primaryEl != null) 
        {
            IAttributeSet primaryAttrs = primaryEl.getAttributes();
    
            try 
            {
                IAttributeSet primaryReplAttrs = (IAttributeSet)
                    primaryAttrs.getAttribute("REPLICATION_PARAMETERS");
                IAttributeSet backupReplAttrs = backupAttrs.createAttributeSet("REPLICATION_PARAMETERS");
                if (primaryReplAttrs == null)
                {
                    // the primary has no replication parameters - merge an empty set
                    IElement tmpPrimaryEl = primaryEl.createWritableClone();
                    IAttributeSet tmpPrimaryAtts = tmpPrimaryEl.getAttributes();
                    primaryReplAttrs = tmpPrimaryAtts.createAttributeSet("REPLICATION_PARAMETERS");
                }
                MergeUtil.mergeAddAndSet(backupReplAttrs, primaryReplAttrs);
    
                backupAttrs.setStringAttribute("DOMAIN_NAME", 
                        (String)primaryAttrs.getAttribute("DOMAIN_NAME"));
    
                IAttributeSet primaryReferences = (IAttributeSet)
                    primaryAttrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
    
                if (primaryReferences != null) 
                {
                    Object attrValue = primaryReferences.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
                    
                    references.setReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF", (Reference)attrValue);
                }
                
                IAttributeSet fileSystem = backupAttrs.createAttributeSet("FILE_SYSTEM_STORAGE");
                IAttributeSet primaryFileSystem = (IAttributeSet)primaryAttrs.getAttribute("FILE_SYSTEM_STORAGE");
                String hostDeprecated = (String)primaryFileSystem.getAttribute("HOST_DIRECTORY");
                String password = (String)primaryFileSystem.getAttribute("PASSWORD");
                fileSystem.setStringAttribute("HOST_DIRECTORY", hostDeprecated);
                fileSystem.setStringAttribute("PASSWORD", password);
            }
            catch (Exception e) 
            {
                e.printStackTrace();
                throw new DirectoryServiceException(
                    "Unable to copy the replication attributes onto the " +
                    "backup DS configuration " + backupId + ": " + e.toString());
            }
        }   
        else
        {
            throw new DirectoryServiceException(
                "Unable to find primary configuration for " + backupId);
        }
    }
        
    /**
     * Creates the XML dump of a named part of Directory
     */
    public String exportDirectoryToXML(String dirName)
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "exportDirectoryToXML " + dirName);
        try {
            m_lock.readLock();
            IIdentity dir = getIdentity(dirName);
            if (dir == null) {
                throw new DirectoryServiceException(dirName + " doesn't exist.");
            }
    
            DirectoryBuilder builder = new DirectoryBuilder(dirName);
            builder.setDirectoryService(this);
            builder.init();
    
            return builder.getXMLString();
        } finally {
            m_lock.releaseLock();
        }
    }

    public void dumpContentsToXML()
    {
        logDebugMessage(1024, "dumpContentsToXML");

        // We will run dump on a dedicated thread - no sense in holding up any other
        // operation
        Thread dumper = new Thread("DS dumper")
        {
            @Override
            public void run()
            {
                File cwd = new File(".");

                int newVersion = 0;

                // We need to append a version number to make sure that new logs won't
                // overwrite the old ones
                String prefix = "dump." + m_domain + '.';
                String suffix = ".xml";

                // first, we find out all the logs with the given domain name
                File[] existingDumps = cwd.listFiles(new FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {
                        return name.startsWith(prefix) && name.endsWith(".xml");
                    }
                });

                if (existingDumps.length > 0)
                {
                    // we found log files - now we determine the new version of the dump
                    int latestVersion = -1;
                    String tmp;
                    int prefixLength = prefix.length();
                    int suffixLength = suffix.length();
                    int version;
                    for (int i = 0; i < existingDumps.length; i++)
                    {
                        tmp = existingDumps[i].getName().substring(prefixLength);
                        tmp = tmp.substring(0, tmp.length() - suffixLength);
                        if (tmp.length() >= 1)
                        {
                            try
                            {
                                version = Integer.parseInt(tmp);
                                if (version > latestVersion)
                                {
                                    latestVersion = version;
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                // we skip this log file - most likely inserted by user
                            }
                        }
                    }

                    if (latestVersion > -1)
                    {
                        latestVersion += 1;
                        newVersion = latestVersion;
                    }
                }

                File dumpFile = new File(cwd, prefix + newVersion + ".xml");

                try
                {
                    String contents = exportDirectoryToXML("/");
                    FileOutputStream fos = new FileOutputStream(dumpFile);
                    fos.write( contents.getBytes() );
                    fos.close();

                    logMessage("Dumped DS contents to " + dumpFile.getCanonicalPath());
                }
                catch (Exception e)
                {
                    logMessage("Failed to dump DS contents to " + getCanonicalPath(dumpFile));
                }
            }
        };

        dumper.setDaemon(true);
        dumper.start();
    }

    private Validator createParser(String XMLDocument, boolean validate)
    {
        Validator xmlValidator = new Validator(new StringReader(XMLDocument));

        xmlValidator.createSAXParser();
        
        xmlValidator.setDirectoryService(this);
        if (validate)
        {
            xmlValidator.setValidation(true);
        }
        
        return xmlValidator;
    }

    public void importFromList(IDirElement [] list, String [] deletionDirectories)
        throws DirectoryServiceException
    {
        importFromList(list, deletionDirectories, false);
    }

    private HashMap importFromList(IDirElement [] list, String [] deletionDirectories,
        boolean noReplace ) throws DirectoryServiceException
    {
        try
        {
            m_lock.writeLock();

            if (deletionDirectories == null)
            {
                deletionDirectories = IEmptyArray.EMPTY_STRING_ARRAY;
            }

            m_importManager = new ImportManager( this, deletionDirectories, noReplace);

            // blocking notifications during the import
            m_notificationManager.startThrowAway();

            boolean transactOK = false;
            try
            {
                m_trManager.join();
                int i;

                for(i=0; i<list.length;++i) {
                  m_importManager.importedElement((Element)list[i]);
                }
                m_importManager.nextPhase();

                for(i=0; i<list.length;++i) {
                  m_importManager.importedElement((Element)list[i]);
                }
                m_importManager.nextPhase();
                
                for(i=0; i<list.length;++i) {
                  m_importManager.importedElement((Element)list[i]);
                }

                HashMap restList = m_importManager.createAllPackedElements();
                transactOK = true;
                return restList;
            }
            finally
            {
                m_notificationManager.stopThrowAway();

                m_trManager.leave(transactOK, m_importManager);
            }
        }
        catch(VersionOutofSyncException e)
        {
            e.printStackTrace();
            this.logMessage(e.toString());
            throw new Error();
        }
        finally
        {
            m_notificationManager.stopThrowAway();

            m_importManager = null;
                       
            m_lock.releaseLock();
        }
    }

    public void importFromXML(String  XMLDocument)
        throws DirectoryServiceException, InvalidXMLException
    {
        logDebugMessage(1056, "importFromXML");
        try
        {
            m_lock.writeLock();
            m_importManager = new ImportManager(this);

            // blocking notifications during the import
            m_notificationManager.startThrowAway();
            
            if (XMLDocument == null || XMLDocument.length() == 0)
            {
                throw new InvalidXMLException("XML file can't be empty");
            }

            boolean transactOK = false;
            try
            {                
                m_trManager.join();

                Validator xmlValidator = createParser(XMLDocument,true);
                xmlValidator.setContentHandler(getDomain());
                xmlValidator.parseData();

                // at this point, we know what we have
                m_importManager.nextPhase();

                // now we build new elements
                xmlValidator = createParser(XMLDocument,false);
                xmlValidator.setContentHandler(getDomain());
                xmlValidator.parseData();

                // at this point, we should procced with building all packed structures and linking
                m_importManager.nextPhase();

                // now we parse again with the same contentHandler object
                xmlValidator.resetXMLData( new StringReader(XMLDocument) );
                xmlValidator.parseData();

                m_importManager.createAllPackedElements();
            
                transactOK = true;
            }
            finally
            {
                m_notificationManager.stopThrowAway();

                m_trManager.leave(transactOK, m_importManager);
            }
        }
        catch(VersionOutofSyncException e)
        {
            e.printStackTrace();
            this.logMessage(e.toString());
            throw new Error();
        }
        finally
        {
            m_notificationManager.stopThrowAway();

            if (m_importManager.wasLogicalNameSpaceModified())
            {
                m_logicalNameSpace.reset();
            }
            
            m_importManager = null;

            m_lock.releaseLock();
        }
    }

    //
    // Blob handling
    //

    public void attachBlob(
        IBasicElement element,
        InputStream stream,
        IDeltaView    view)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        if (stream == null)
        {
            throw new DirectoryServiceException("The blob stream object cannot be null.");
        }

        try
        {
            BufferedInputStream bStream = new BufferedInputStream(stream, 1000000);

            int src = 0;
            int readIn = 0;
            // read the stream in chunks of at most 1000000 bytes and append each one
            while (readIn != -1)
            {
                int chunkIndex = 0;
                ByteArrayOutputStream oStream = new ByteArrayOutputStream();

                while (chunkIndex < 1000000 && readIn != -1)
                {
                    readIn = bStream.read();

                    if(readIn != -1)
                    {
                        oStream.write(readIn);
                        ++ chunkIndex;
                    }
                }
                oStream.close();

                byte[] blobPiece = oStream.toByteArray();
                appendBlob(element, blobPiece, src, (readIn == -1), view);

                src+=blobPiece.length;
            }
        }
        catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString());
        }

    }

    public IBlob getBlob(String elementName, boolean forUpdate, int offset)
        throws DirectoryServiceException
    {
        return getBlob(elementName, forUpdate, offset, null);
    }

    private IBlob getBlob(String elementName, boolean forUpdate, int offset, String logicalPath)
        throws DirectoryServiceException
    {
        validateOpen();
        EntityName eName = validateName(elementName);

        try
        {    
            m_lock.readLock();
            
            IDirElement element = getElement(elementName, forUpdate);

            if (Blob.isIncompleteBlob(element))
            {
                throw new DirectoryServiceException(
                    "File " +
                    (logicalPath != null ? logicalPath : elementName) +
                    " is incomplete - it must be restored.");
            }

            byte [] fileByteArray = null;
            long blobSize = m_blobStorage.getBlobSize(eName);

            if (blobSize != 0)
            {
                Integer blobState;
                if (offset + 1000000 >= blobSize)
                {
                    blobState = IBlob.END;
                }
                else
                {
                    blobState = IBlob.PARTIAL;
                }

                fileByteArray = m_blobStorage.getBlob(eName, offset, 1000000);
                Blob.markBlobState((Element) element, blobState, "BLOB_TRANSFER_STATE");
                ((Element) element).setReadOnly(!forUpdate);
            }

            return new Blob(element, fileByteArray, this);
        }
        catch(Exception e)
        {
            if(e instanceof DirectoryServiceException)
                throw (DirectoryServiceException) e;
            else
                throw new DirectoryServiceException(e.toString());
        }
        finally
        {
            
            m_lock.releaseLock();
        }

    }
}

//EOF
