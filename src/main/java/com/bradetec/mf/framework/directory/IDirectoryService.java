package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.security.InvalidManagementPermissionException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import com.bradetec.mf.common.IDSImport;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.IDirectoryFileSystemService;

/**
 * The directory service as its component and tools use it: the admin and file system services
 * plus the calls of the hosting component (caches, subscriptions, permissions, backup).
 */
public interface IDirectoryService extends IDirectoryAdminService, IDirectoryFileSystemService, IChunkedBlobStreamer, IDSImport, IContainerlessDS
{
    void setReadOnly();
    /**
     * The bits are those listed in IDebuggingMasks.
     */
    void setTraceMask(int traceMask);
    HashMap getStorageToLogicalMap();
    void newTriggerValidator();
    void newDSHandlers();
    IDirElement[] getUpdatedList(IElementIdentity[] identities, HashMap deletedConfs, long callerBackupVersion) throws DirectoryServiceException;
    IDirElement[] getNewElements(String dirName, IElementIdentity[] identities) throws DirectoryServiceException;
    IDirElement[][] getCacheElements(long callerBackupVersion, IElementIdentity[] identities, HashMap deletedConfigurations, String[] dirNames) throws DirectoryServiceException;
    HashMap getUpdatedLogicalNames(HashMap names);
    void subscribeNaming(INamingListener listener);
    INotificationConsumer subscribeAll(IArrayElementNotificationListener listener);
    IBlob getEntireBlob(String elementName, boolean forUpdate) throws DirectoryServiceException;
    /**
     * Unlike appendFSBlob, this form takes a view and may throw VersionOutofSyncException.
     */
    void appendBlob(IBasicElement element, byte[] blob, int from, boolean last, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException;
    long getBackupTimestamp();
    void newAuthenticationDescriptor(IElement element);
    String[] getExternalDomainsDescriptors();
    boolean isFSInterfaceInUse();
    IBasicElement[] translateElementsToLogical(IBasicElement[] elements);
    void defineFolderMetaAttributes(String [] attributeNames) throws DirectoryServiceException;
    String[] getDefinedFolderMetaAttributes() throws DirectoryServiceException;
    void defineElementMetaAttributes(String [] attributeNames) throws DirectoryServiceException;
    String[] getDefinedElementMetaAttributes() throws DirectoryServiceException;
    void renameFolder(String oldName, String newName) throws DirectoryServiceException;
    void renameFile(String oldName, String newName) throws DirectoryServiceException;
    String[] getBackReferenceTypes() throws DirectoryServiceException;
    void setBackReferenceTypes(String[] typeList) throws DirectoryServiceException;
    void resetBackReferences() throws DirectoryServiceException;
    void rebuildBackReferences() throws DirectoryServiceException;
    void setStorageHint(String elementType, String directoryName) throws DirectoryServiceException;
    /**
     * Same as the two-argument form, with a postfix narrowing the hint.
     */
    void setStorageHint(String elementType, String postfix, String directoryName) throws DirectoryServiceException;
    void setComplexStorageHint(String elementType, String directoryName) throws DirectoryServiceException;
    IElement getElementByLogicalName(String logicalName) throws DirectoryServiceException;
    INextVersionToken createFSElement(IDirElement logicalElement) throws DirectoryServiceException, VersionOutofSyncException;
    void copyFiles(String srcPath, String trgtPath) throws DirectoryServiceException;
    IDirElement cloneFSBlob(String fromElementName, String toElementName) throws DirectoryServiceException, VersionOutofSyncException;
    /**
     * Four overloads: the source is named or given as a delta, optionally creating a template.
     */
    IDirElement cloneFSElement(String elementName, String newName) throws DirectoryServiceException, VersionOutofSyncException;
    IDirElement cloneFSElement(IBasicElement delta, String newName) throws DirectoryServiceException, VersionOutofSyncException;
    IDirElement cloneFSElement(String elementName, String newName, boolean createTemplate) throws DirectoryServiceException, VersionOutofSyncException;
    IDirElement cloneFSElement(IBasicElement delta, String newName, boolean createTemplate) throws DirectoryServiceException, VersionOutofSyncException;
    void attachFSBlob(IBasicElement element, InputStream blobStream) throws DirectoryServiceException, VersionOutofSyncException;
    void attachFSBlob(IBasicElement element, byte[] blob) throws DirectoryServiceException, VersionOutofSyncException;
    /**
     * Declares no VersionOutofSyncException, unlike attachFSBlob and appendBlob.
     */
    void appendFSBlob(IBasicElement element0, byte[] blob, int offset, boolean last) throws DirectoryServiceException;
    void repairReferences(String[] exclusions) throws DirectoryServiceException;
    IDirElement subclassFSElement(IBasicElement template, String folderName) throws DirectoryServiceException, VersionOutofSyncException;
    boolean isHandlerPath(String path) throws DirectoryServiceException;
    IBackupStatus getBackupStatus();
    IDirElement getDomainElement(boolean forUpdate) throws DirectoryServiceException;
    void setDomainElement(IDeltaDirElement delta) throws DirectoryServiceException;
    IManagementPermission[][] getManagementPermissions( String[] paths, String type ) throws DirectoryServiceException;
    /**
     * The forms with a context and checkPath act for a calling component; the shorter forms take
     * neither.
     */
    IManagementPermission[][] getManagementPermissions( String[] paths, String type, IFrameworkComponentContext context, boolean checkPath ) throws DirectoryServiceException;
    void setManagementPermissions( String[] paths, String type, IManagementPermission[][] permissions ) throws DirectoryServiceException, InvalidManagementPermissionException;
    void setManagementPermissions( String[] paths, String type, IManagementPermission[][] permissions, IFrameworkComponentContext context ) throws DirectoryServiceException, InvalidManagementPermissionException;
    void removeManagementPermissions( String[] paths, String type ) throws DirectoryServiceException;
    void removeManagementPermissions( String[] paths, String type, IFrameworkComponentContext context, boolean checkPath ) throws DirectoryServiceException;
    void removeManagementPermissions( String[] paths, String type, String[][] principals ) throws DirectoryServiceException, InvalidManagementPermissionException;
    void removeManagementPermissions( String[] paths, String type, String[][] principals, IFrameworkComponentContext context, boolean checkPath ) throws DirectoryServiceException, InvalidManagementPermissionException;
    void removeAllManagementPermissions() throws DirectoryServiceException;
    void setDefaultManagementPermissions() throws DirectoryServiceException;
    int getNameSpaceType(String path);
    boolean isPermissionsCheckingEnabled() throws DirectoryServiceException;
    String getPermissionsPath(String path) throws DirectoryServiceException;
    /**
     * The one-argument form takes no list of choices.
     */
    String getHierarchicalPath(String path, ArrayList choices) throws DirectoryServiceException;
    String getHierarchicalPath(String path) throws DirectoryServiceException;
    boolean isHierarchicalPath(String path) throws DirectoryServiceException;
    void setHierarchicalTypes(HashMap map);
    /**
     * Suspension is asked by container runtime ID, while the resume calls take a container path.
     */
    boolean areNotificationsSuspended(String containerRuntimeID);
    void resumeChangeNotifications(String containerPath) throws DirectoryServiceException;
    void resumeAllChangeNotifications() throws DirectoryServiceException;

    /** Closes the service; an abnormal close (false) keeps its open and lock markers. */
    void close(boolean normalClose) throws DirectoryServiceException;

    /** The files (and, with getFolders, the folders) under path, elements with getElements, of the extension if given. */
    ArrayList<HashMap> listFSAll(String path, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException;

    /**
     * Runs the whole transaction under the caller's context and returns one version token.
     */
    INextVersionToken executeTransaction(IDSTransaction transaction, IFrameworkComponentContext context) throws DirectoryServiceException, VersionOutofSyncException;
}
