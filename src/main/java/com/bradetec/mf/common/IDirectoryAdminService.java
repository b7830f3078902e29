package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;

import java.io.InputStream;

/**
 * Administration of the directory service by storage names: elements, directories, blobs, the
 * logical view, XML import and export.
 */
public interface IDirectoryAdminService extends IDirectoryAdminNotifications
{
    /**
     * Redeclared from IDirectoryAdminNotifications; element names here are storage names, not
     * logical paths.
     */
    public void registerElementChangeHandler(IElementChangeHandler elementChangeHandler);

    public void registerElementChangeHandler(String element, IElementChangeHandler elementChangeHandler);

    public void unregisterElementChangeHandler(IElementChangeHandler elementChangeHandler);

    public void unregisterElementChangeHandler(String element, IElementChangeHandler elementChangeHandler);

    public void close() throws DirectoryServiceException;

    public String getDomain();

    public int getDirectoryServiceVersion();

    public String getDirectoryServiceReleaseVersion();

    public IView getView() throws DirectoryServiceException;

    /**
     * Applies view changes and returns the resulting view.
     */
    public IView setView(IDeltaView viewChanges) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * Applies the same view changes as setView but returns a version token instead of the view.
     */
    public INextVersionToken setViewGetToken(IDeltaView viewChanges) throws DirectoryServiceException, VersionOutofSyncException;

    public IDirElement[] getElementIfUpdated(long callerBackupVersion, String elementName, IElementIdentity id) throws DirectoryServiceException;

    public IDirElement getElement(String identity, boolean withSubclassingDelta) throws DirectoryServiceException;

    /**
     * The same lookup as the two-argument form, with a flag for reads made for replication.
     */
    public IDirElement getElement(String identity, boolean withSubclassingDelta, boolean forReplication) throws DirectoryServiceException;

    public IDirElement[] getElements(Query query, boolean withSubclassingDelta) throws DirectoryServiceException;

    public IDirElement[] getElements(Query query, boolean withSubclassingDelta, boolean forReplication) throws DirectoryServiceException;

    public IBlob getBlob(String identityName, boolean withSubclassingDelta) throws DirectoryServiceException;

    /**
     * Like the other changing methods that take an IDeltaView, it also takes the view changes to
     * apply with it.
     */
    public void detachBlob(IDeltaDirElement element, IDeltaView deltaView) throws DirectoryServiceException;

    public IDirElement[] getAllElements(String directoryName, boolean withSubclassingDelta) throws DirectoryServiceException;

    public IDirElement[] getAllElementsCompressed(String directoryName, boolean withSubclassingDelta) throws DirectoryServiceException;

    public void setElementReleaseVersion(String identity, String version) throws DirectoryServiceException;

    public INextVersionToken setElement(IBasicElement delta, IDeltaView deltaView) throws DirectoryServiceException;

    public INextVersionToken setElements(IBasicElement[] elementArray, String[] deleteVersions, IDeltaView deltaView) throws DirectoryServiceException;

    /**
     * The content is taken from a stream here, and from a byte array in the next form.
     */
    public void attachBlob(IBasicElement element, InputStream inStream, IDeltaView deltaView) throws DirectoryServiceException;

    public void attachBlob(IBasicElement delta, byte[] bytes, IDeltaView deltaView) throws DirectoryServiceException;

    /**
     * Returns the identity of the deleted element.
     */
    public IElementIdentity deleteElement(String identity, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    public void unSubclassElement(String identity, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * The cloneElement forms take the source as a name or as an element. Only the element forms
     * declare VersionOutofSyncException.
     */
    public IDirElement cloneElement(String sourceIdentity, String targetIdentity, IDeltaView deltaView) throws DirectoryServiceException;

    public IDirElement cloneElement(IBasicElement sourceIdentity, String targetIdentity, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * These forms add the IDElements flag that the shorter forms leave out.
     */
    public IDirElement cloneElement(String sourceIdentity, String targetIdentity, boolean IDElements, IDeltaView deltaView) throws DirectoryServiceException;

    public IDirElement cloneElement(IBasicElement sourceIdentity, String targetIdentity, boolean IDElements, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    public IDirElement subclassElement(IBasicElement sourceIdentity, String baseIdentity, IDeltaView deltaView) throws DirectoryServiceException, VersionOutofSyncException;

    /**
     * The identity of the element or directory of that name; null when there is none.
     */
    public IIdentity getIdentity(String identity) throws DirectoryServiceException;

    /**
     * listAll returns directories and elements together; listDirectories and listElements return
     * each kind alone.
     */
    public IIdentity[] listAll(String directory) throws DirectoryServiceException;

    public IDirIdentity[] listDirectories(String directory) throws DirectoryServiceException;

    public IElementIdentity[] listElements(String directory) throws DirectoryServiceException;

    public void createDirectory(String directoryName) throws DirectoryServiceException;

    public void deleteDirectory(String directoryName) throws DirectoryServiceException;

    /**
     * Only this form takes view changes to apply with the deletion.
     */
    public void deleteDirectory(String directoryName, IDeltaView deltaView) throws DirectoryServiceException;

    /**
     * The export methods return the XML as a string; dumpContentsToXML returns nothing.
     */
    public String exportElementToXML(String identity) throws DirectoryServiceException;

    public String exportDSBootFileString(String identity) throws DirectoryServiceException;

    public String exportDirectoryToXML(String identity) throws DirectoryServiceException;

    public void dumpContentsToXML();

    /**
     * xmlFile names the file to import; InvalidXMLException is declared for content that cannot be
     * imported.
     */
    public void importFromXML(String xmlFile) throws DirectoryServiceException, InvalidXMLException;

    public String[] listExternalDomainWithManagementSPI() throws DirectoryServiceException;

    public Boolean reloadExternalAuthenticationDomain(String mfDomainDescriptor) throws DirectoryServiceException;

    public void upgrade5to6(String oldDSDirectory, String newDSName) throws DirectoryServiceException;

    /**
     * Logical names here, unlike the storage names of the other methods.
     */
    public IElement[] getElementsByLogicalNames(String[] logicalNames) throws DirectoryServiceException;

    public IBlob getBlobByLogicalName(String logicalName) throws DirectoryServiceException;

    /**
     * Has the same signature as IBlobSource.getBlobByLogicalName, with the subscriber first.
     */
    public IBlob getBlobByLogicalName(String subscriberName, String logicalBlobName) throws DirectoryServiceException;

    /**
     * Starts the backup; getBackupStatus reports on it afterwards.
     */
    public void startBackup(String backupPath, boolean verifyDSCopy) throws DirectoryServiceException;

    public IBackupStatus getBackupStatus() throws DirectoryServiceException;
}
