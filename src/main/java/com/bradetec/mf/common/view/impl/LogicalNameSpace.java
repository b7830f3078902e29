/*
 * Translates logical path names into storage names and back, using a view of folders and links
 * plus a reverse storage-to-logical cache that is kept in step with the view. init(IView) works on
 * a view handed in directly, while init(IDirectoryAdminService, ...) fetches the view through
 * reset() and loads storage hints from the directory. Each change edits the view, sets a dirty
 * flag and queues naming notifications, which doNotify hands to the single subscribed listener;
 * folder creates, folder deletes and renames also append audit records. storeUpdates writes a
 * dirty view back through the directory service and clears those records. createElement picks a
 * storage directory from hints keyed by element type and optional lower-cased extension, and
 * otherwise falls back to a misc directory.
 */
package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.ElementCreateNotification;
import com.bradetec.mf.common.config.impl.ElementDeleteNotification;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.FolderCreateNotification;
import com.bradetec.mf.common.config.impl.FolderDeleteNotification;
import com.bradetec.mf.common.config.impl.MetaAttributesChangeNotification;
import com.bradetec.mf.common.config.impl.RenameNotification;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementInPathException;
import com.bradetec.mf.common.view.IFolder;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.ILogicalNameSpace;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.IViewElement;
import com.bradetec.mf.common.view.ViewException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Provides the management object view operations
 *
 */
public final class LogicalNameSpace implements ILogicalNameSpace
{

    /**
     * Key inside each hint attribute set that names the storage directory; both createTypeDirMap
     * and createElement read it.
     */
    public static final String HINT_DIRECTORY_ATT   = "HINT_DIRECTORY";

    /**
     * Boolean key inside a hint; when true, createElement gives each new element its own generated
     * subdirectory under the hint's directory.
     */
    public static final String HINT_COMPLEX_ATT = "HINT_COMPLEX";

    private static final String INCONSISTENT_ERROR_MESSAGE =
            "The view was updated by an old (admin. API) client and is now inconsistent.";

    /**
     * Replaced by reset() with a fresh view from the directory service, and by storeUpdates() with
     * the view the service returns.
     */
    private IView m_view;
    /**
     * Null in init(IView) mode, in which case storeUpdates and setNotConsistent return without
     * doing anything.
     */
    IDirectoryAdminService m_ds;
    private StorageToLogical m_storageToLogical;
    /**
     * Joins element type and lower-cased extension in hint keys; for example, type "doc" with
     * extension "XML" gives "doc_$$_xml".
     */
    private static final String HINT_SEPARATOR = "_$$_";
    /**
     * Static, so it is shared by every instance; createUniqueID uses it as the suffix of generated
     * names.
     */
    private static int m_counter = 0;
    /**
     * Storage directory used by createElement when no hint matches the element type.
     */
    private static String MISC_DIR_NAME = "/_MFMisc/";
    /**
     * Keys are a type alone or a type, separator and postfix; each value is an IAttributeSet
     * holding the directory and complex keys. Null means no hints are loaded.
     */
    private IAttributeSet m_hints;
    private NamingNotificationManager m_notificationManager;
    private String m_hintsElementName;
    private String m_hintsAttribute;
    /**
     * Type to ArrayList of non-complex directories; null means it must be rebuilt by
     * createTypeDirMap before use.
     */
    private HashMap m_dirMap;
    /**
     * Type to a single complex directory, built alongside m_dirMap.
     */
    private HashMap m_complexMap;

    // file names and their storage names for temporary (not actually written to the view yet) binary large object storage
    private HashMap m_tempBlobStorageNames;

    /**
     * Set by every change to the view; storeUpdates writes only when this is true.
     */
    private boolean m_viewIsDirty;
    /**
     * While true, logicalFromStorage and storageFromLogical throw instead of answering; reset()
     * and init clear it.
     */
    private boolean m_inconsistent;

    // a backlog of naming module actions
    private List m_auditRecords;

    /**
     * Stores all changes to the view since the last call to reset(), storeUpdates() or init()
     */
    public void storeUpdates()
            throws DirectoryServiceException
    {
        // When nothing changed, the call returns before the audit records are cleared, so they are
        // kept.
        if (!m_viewIsDirty) {
            // nothing to do
            return;
        }

        if (m_ds == null) {
            // nothing to do
            return;
        }

        // The admin service must also implement IDirectoryCacheService or this cast throws
        // ClassCastException; the returned view replaces m_view so later edits apply to the stored
        // copy.
        m_view = ((IDirectoryCacheService)m_ds).storeViewInternal(m_view);
        m_viewIsDirty = false;

        // Reached only after the store succeeded; if storeViewInternal throws, the dirty flag and
        // the audit records both remain.
        m_auditRecords.clear();
    }

    /**
     * initialize the logical namespace with a new view
     * Used in init mode (write mode)
     * @param view
     */
    public void init(IView view) throws ViewException
    {
        // m_hints is set to null here, so createElement stores everything under the misc directory
        // unless resetStorageHints(IAttributeSet) is called afterwards.
        m_inconsistent = false;
        m_view = view;
        m_viewIsDirty = false;
        m_dirMap = null;
        m_notificationManager = new NamingNotificationManager();
        m_hints = null;
        m_storageToLogical = new StorageToLogical();

        m_tempBlobStorageNames = new HashMap();
        
        // Rebuilds the reverse cache from the whole tree; a view without a root folder leaves the
        // cache empty.
        if (m_view.hasRootFolder()) {
            m_storageToLogical.updateFromView (m_view.getRootFolder(), "/");
        }

        // A new list replaces the old one, so a list obtained earlier from getAuditRecords stops
        // receiving records.
        m_auditRecords = new LinkedList();
    }

    /**
     * initialize the name space to stay in sync with view, in real time mode of accessing the
     * logical name space.
     * @param ds a reference to the directory admin
     * @param hintsElementName The element name in directory to the storage hints
     * @param hintsAttribute The attribute in the element (at 'hintElement') that holds the hints.
     */
    public void init(IDirectoryAdminService ds,
                     String hintsElementName,
                     String hintsAttribute)
    {
        // Kept so that every later reset() can reload the hints from this element and attribute.
        m_hintsElementName = hintsElementName;
        m_hintsAttribute = hintsAttribute;
        m_dirMap = null;

        m_ds = ds;
        // A new manager drops any listener subscribed before.
        m_notificationManager = new NamingNotificationManager();
        m_auditRecords = new LinkedList();
        // reset() depends on m_ds, m_notificationManager and m_auditRecords, so it must run only
        // after they are assigned above.
        reset();
    }

    public void setNotConsistent()
    {
        // In init(IView) mode there is no stored view to fall out of step with, so the flag stays
        // false.
        if (m_ds == null) {
            // no view in disk here
            return;
        }

        m_inconsistent = true;
    }

    public HashMap getStorageToLogicalMap()
    {
        return m_storageToLogical.getMap();
    }

    /**
     * Obtain an up-to-date view, and reset the logical name space accordingly
     */
    public void reset()
    {
        try {
            // Everything below is rebuilt from the freshly fetched view; pending temporary blob
            // names and queued notifications from before are discarded.
            m_view = m_ds.getView();
            m_viewIsDirty = false;
            m_storageToLogical = new StorageToLogical();
            m_tempBlobStorageNames = new HashMap();

            if (m_view.hasRootFolder()) {
                m_storageToLogical.updateFromView (m_view.getRootFolder(), "/");
            }

            // Drops queued notifications without delivering them; the subscribed listener is kept.
            m_notificationManager.reset();
            // Can throw DirectoryServiceException, which the second catch wraps; m_inconsistent is
            // cleared only after every step has succeeded.
            resetStorageHints();
            m_inconsistent = false;

            m_auditRecords.clear();
        }
        catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged, and checked ones are wrapped with the
            // original as cause.
            throw e;
        }
        catch (Exception e) {
            RuntimeException E = new RuntimeException("Exception during reset, see cause");
            E.initCause(e);
            throw E;
        }


    }

    /**
     * Returns the complex directory for a given type, null if non complex dir found.
     * @param type
     * @return
     */
    public String complexDirForType(String type)
    {
        // m_complexMap is built together with m_dirMap; after resetStorageHints only m_dirMap is
        // cleared, so both are rebuilt here when either is missing.
        if (m_complexMap == null || m_dirMap == null) {
            createTypeDirMap();
        }
        // Returns null for an unknown type, or for a type with only non-complex hints; when
        // several complex hints exist for a type, the last one iterated wins.
        return (String)m_complexMap.get(type);
    }

    /**
     * Gives the list of directories associated with a certain type of element. null if none is found.
     * Note this method does not support complex directories
     * @param type The element's type
     * @return the value (A List of Strings). can be null if there is no match
     */
    public ArrayList directoriesForType(String type) {
        if (m_dirMap == null) {
            createTypeDirMap();
        }
        // Returns the list instance stored in the map itself, so changes made by a caller stay in
        // the map until the next rebuild.
        return (ArrayList) m_dirMap.get(type);
    }

    /**
     * The 'm_hints' attribute set contains all hints for the storage of different elements
     * The key is the string 'elementType' as is, or elementType + HINT_SEPARATOR + postfix
     */
    void createTypeDirMap() {
        // Both maps are rebuilt from scratch; with no hints loaded both stay empty and every
        // lookup returns null.
        m_dirMap = new HashMap();
        m_complexMap = new HashMap();
        if (m_hints == null) {
            return;
        }
        Iterator hintsIterator = m_hints.getAttributes().keySet().iterator();
        while (hintsIterator.hasNext()) {
            String hintKey = (String) hintsIterator.next();
            // Only the type part of the key is used, so "doc" and "doc_$$_xml" both add their
            // directories under "doc".
            HintID hintType = new HintID(hintKey);
            ArrayList dirList = (ArrayList) m_dirMap.get(hintType.m_type);
            if (dirList == null) {
                dirList = new ArrayList();
                m_dirMap.put(hintType.m_type, dirList);
            }
            else {
                if (dirList.size() == 0) {
                    continue;
                }
            }
            // Each hint value is cast to IAttributeSet, and a value of another type throws
            // ClassCastException.
            IAttributeSet hint = (IAttributeSet) m_hints.getAttribute(hintKey);
            Boolean complex = (Boolean) hint.getAttribute(HINT_COMPLEX_ATT);
            // A missing HINT_COMPLEX value counts as false, so the directory goes into the plain
            // list.
            if (complex != null && complex.booleanValue()) {
                m_complexMap.put(hintType.m_type, hint.getAttribute(HINT_DIRECTORY_ATT));
            }
            else {
                dirList.add(hint.getAttribute(HINT_DIRECTORY_ATT));
            }
        }
    }

    /**
     * Extract the hints from directory
     * @throws DirectoryServiceException
     */
    private void resetStorageHints() throws DirectoryServiceException {

        // Null in init(IView) mode, where hints come only from resetStorageHints(IAttributeSet).
        if (m_hintsElementName == null) {
            return;
        }
        IElement storageHints = m_ds.getElement(m_hintsElementName, false);
        // If the hints element does not exist, m_hints is left as it was.
        if (storageHints != null) {
            // The attribute itself may be null, which leaves createElement with no hints and sends
            // new elements to the misc directory.
            resetStorageHints((IAttributeSet) storageHints.getAttributes().getAttribute(m_hintsAttribute));
        }
    }

    /**
     * Recompute the hints from a hint set (normally extracted from the directory)
     * This will also delete and previously validated hints.
     * @param hints hints in the form of attribute set, must be not null
     */
    public void resetStorageHints(IAttributeSet hints)
    {
        // Clearing m_dirMap makes directoriesForType and complexDirForType rebuild both maps
        // lazily from the new hints.
        m_dirMap = null;
        m_hints = hints;
    }

    /**
     * implementation of createFolder.
     * @param path
     */
    public void createFolder (String path)
        throws DirectoryServiceException
    {
        try {
            // The view is changed first, so the notification and the audit record are added only
            // when the view accepted the folder.
            m_view.createFolder(path);
            m_viewIsDirty=true;
            // EntityName gives the canonical form used in both the notification and the audit
            // record.
            String canonicalPath = (new EntityName(path)).getName();
            m_notificationManager.notifyNamingEvent(new FolderCreateNotification(canonicalPath));

            // add to audit records
            m_auditRecords.add(
                    new AuditRecord(AuditRecord.CREATE_FOLDER, null, canonicalPath, null));
        }
        catch (Exception e) {
            // Only the message of the original exception is carried over.
            throw new DirectoryServiceException(e.getMessage());
        }
    }

    /**
     * createElement that modifies the view.
     * @param elementPath logical element name (path)
     * @param elementType
     * @return The unique name in Storage
     */
    public String createElement(String elementPath, String elementType)
            throws DirectoryServiceException
    {
        // Passes true, so the view is linked immediately instead of only reserving a temporary
        // storage name.
        return createElement(elementPath, elementType, true);
    }

    /**
     * Creates and returns a new storage name to the client.
     * The name must be unique.
     * Here we search a context that will match the client type:
     * It is either just a type, or a type + postfix (with the HINT_SEPARATOR term "_$$_")
     *
     * @param modView whether the view is modified
     */
    public String createElement(String elementPath, String elementType, boolean modView)
            throws DirectoryServiceException
    {
        try {
            EntityName pathE = new EntityName(elementPath);
            // The create notification is queued only when the view is to be modified; reserving a
            // name with modView false queues nothing here.
            if (modView) {
                m_notificationManager.notifyNamingEvent(new ElementCreateNotification(pathE.getName()));
            }
            String path = pathE.getName();
            String storageName = null;
            IViewElement viewElement = null;
            // Both lookups swallow exceptions, so a path that is not found leaves storageName or
            // viewElement null.
            try {
                storageName = storageFromLogical(path);
            } catch (Exception e) {}
            try {
                viewElement = m_view.getElement(path);
            } catch (Exception e) {}
            // A known storage name with no view element returns that name again without generating
            // a new one.
            if (storageName != null && viewElement == null) {
                // this is a case where you somehow mgd to get two requests for the same file in the same client thread
                return storageName;
            }
            else if (viewElement != null) {
                throw new ViewException(path + " already exists.");
            }

            String postfix = null;
            // Produces a value such as "<millis>_7"; it becomes the base name of the storage file
            // or of the complex directory.
            String generatedName = createUniqueID();

            // The text after the last dot of the whole canonical path, in lower case:
            // "/a/Report.XML" gives "xml", and "/v1.2/readme" gives "2/readme".
            int postfixIndex = path.lastIndexOf('.');
            if (postfixIndex != -1) {
                postfix = path.substring(postfixIndex + 1).toLowerCase();
            }

            IAttributeSet hint  = null;
            // The type-plus-postfix hint is tried first; with no dot, createHintID returns the
            // bare type, so both lookups use the same key.
            if (m_hints != null) {
                // look for specific storage postfix
                hint  = (IAttributeSet)m_hints.getAttribute(createHintID(elementType, postfix));
            }
            if (hint == null && m_hints != null) {
                // look for default storage
                hint  = (IAttributeSet)m_hints.getAttribute(elementType);
            }

            // Example: with no hints, "/a/b.txt" is stored as "/_MFMisc/<millis>_<n>".
            if (hint == null) {

                // no hint: store under the misc directory
                return addSimpleEntry(path, MISC_DIR_NAME + generatedName, modView);

            }

            boolean complexHint = false;
            Boolean complex = (Boolean) hint.getAttribute(HINT_COMPLEX_ATT);
            if (complex != null && complex.booleanValue()) {
                complexHint = true;
            }
            // A simple hint stores the element directly as directory + '/' + generated name.
            if (!complexHint) {
                return addSimpleEntry(path,
                        (String)hint.getAttribute(HINT_DIRECTORY_ATT) +
                        '/' + generatedName, modView);
            }

            // ok, we need to create a complex directory to hold a group of random files
            String complexDir = (String)hint.getAttribute(HINT_DIRECTORY_ATT)+'/'+ generatedName;
            // For complex hints the link is made at the parent logical folder, not at the element
            // path, and points to a file inside the new complex directory.
            EntityName logicalDirE = pathE.getParentEntity();
            String storageBaseName = pathE.getBaseName();

            // Example: for "/reports/Sales/sales" the base name equals the parent "Sales" when
            // case is ignored, so the storage file becomes D/g/g; logicalToStorage reverses this
            // by using the linked object's base name for such a last component.
            if (storageBaseName.toLowerCase().equals(logicalDirE.getBaseName().toLowerCase())) {
                // if the element name is the same as its container, use the generated name instead
                storageBaseName = generatedName;
            }
            storageName = complexDir + '/' + storageBaseName;
            String logicalDir = logicalDirE.getName();

            // be sure to fire event for elementPath, and attach it to our 'complexDir'
            m_notificationManager.notifyNamingEvent(new FolderCreateNotification(logicalDir));
            // The third argument is true here and false for simple links; delete, rename and the
            // lookups then treat the parent of the linked name as the complex directory.
            m_view.link(logicalDir, storageName, true);
            m_viewIsDirty = true;

            // The cache maps the complex directory to the case-sensitive logical folder, so
            // reverse lookups inside that directory resolve under the folder.
            m_storageToLogical.setComplex (new EntityName(complexDir), getCaseSensitiveName(logicalDir));

            return storageName;

        }
        catch (Exception e) {
            // Any failure, including the ViewException thrown above for an existing path, is
            // reduced to a DirectoryServiceException carrying its message.
            throw new DirectoryServiceException (e.getMessage());
        }
    }

    /**
     * This will issue a view.link and make path point to storageName.
     */
    public void addViewLink(String path, String storageName)
            throws DirectoryServiceException {

        try {
            // Unlike addSimpleEntry, this does not touch the reverse cache or the temporary names,
            // so logicalFromStorage finds the link only after a reset rebuilds the cache from the
            // view.
            m_view.link(path, storageName, false);
            m_viewIsDirty = true;
            m_notificationManager.notifyNamingEvent(new ElementCreateNotification(path));
        } catch (Exception e) {
            // The original exception is kept as the cause.
            DirectoryServiceException dirE = new DirectoryServiceException(e.getMessage());
            dirE.initCause(e);
            throw dirE;
        }

    }

    private String addSimpleEntry(String path, String storageName, boolean modView)
            throws ViewException,
            ConfigException {
        // With modView true the link goes into the view and any temporary name reserved earlier
        // for this path is dropped.
        if (modView) {
            m_view.link(path, storageName, false);
            m_viewIsDirty=true;
            m_tempBlobStorageNames.remove(path);
        }
        // The reverse cache is updated in both modes; with modView false, getCaseSensitiveName
        // accepts a last path component that is not yet in the view.
        m_storageToLogical.setElement (new EntityName(storageName),
                this.getCaseSensitiveName(path, modView) );
        if (!modView) {
            // Keyed by the canonical path that createElement passes in, which is how
            // tempBlobStorageName finds it after canonicalising its own argument.
            m_tempBlobStorageNames.put (path, storageName);
        }
        return storageName;
    }

    // get the temporary storage name for the specified location
    public String tempBlobStorageName (String path)
        throws ConfigException
    {
        // Canonicalising makes the key match the one addSimpleEntry stored; a path with no
        // reserved name returns null.
        EntityName eName = new EntityName(path);

        return (String)m_tempBlobStorageNames.get (eName.getName());
    }

    /**
     * This will issue a view.link and make path point to storageName.
     */
    public String addSimpleEntry(String path, String storageName)
            throws ViewException,
            ConfigException,
            DirectoryServiceException
    {
        // Links immediately, so no temporary name is kept for this path.
        return addSimpleEntry(path, storageName, true);
    }

    /**
     * Search the storage cache that contains infromations from the view.
     */
    public String logicalFromStorage(String storagePath)
            throws DirectoryServiceException
    {
        if (m_inconsistent) {
            throw new DirectoryServiceException(INCONSISTENT_ERROR_MESSAGE);
        }

        try {
            // Answered from the reverse cache only, which reflects what was loaded at the last
            // init or reset plus the changes made through this class since then.
            return m_storageToLogical.getElementLogicalName(new EntityName(storagePath));
        }
        catch (Exception e) {
            throw new DirectoryServiceException(e.getMessage());
        }
    }

    /**
     * Search the view for the storage name
     */
    public String storageFromLogical(String path)
            throws DirectoryServiceException {
        if (m_inconsistent) {
            throw new DirectoryServiceException(INCONSISTENT_ERROR_MESSAGE);
        }

        try {
            // Walks the current view, so the answer reflects uncommitted changes as well.
            String storageName = logicalToStorage (m_view, path);

            return storageName;

        }
        catch (DirectoryServiceException dirEx) {
            // A DirectoryServiceException passes through unchanged, while other exceptions are
            // rewrapped with their message.
            throw dirEx;
        }
        catch (Exception e) {
            throw new DirectoryServiceException(e.getMessage());
        }

    }

    /**
     * implementation of deleteElement.
     * @param path
     */
    public void deleteElement(String path)
            throws DirectoryServiceException
    {
        // Passing false removes the element from the view as well.
        deleteElement(path, false);
    }

    public void deleteElement(String path, boolean elementUnderComplexConfig)
            throws DirectoryServiceException {
        try {
            // The notification is queued first; with elementUnderComplexConfig true that is all
            // that happens and the view is left untouched.
            m_notificationManager.notifyNamingEvent(new ElementDeleteNotification((new EntityName(path)).getName()));
            // this call will possibly be made twice: first for the link, and next for the complex element
            // under the link (which appear in the view as a folder).
            if (!elementUnderComplexConfig) {
                delete(path, false);
            }
        } catch (Exception e) {
            throw new DirectoryServiceException(e.getMessage());
        }
    }

    /**
     * implementation of deleteFolder.
     */
    public void deleteFolder(String path) throws DirectoryServiceException {
        try {
            // The folder flag makes delete reject a simple link, while a complex link is accepted
            // as a folder.
            delete(path, true);
            String canonicalPath = (new EntityName(path)).getName();
            m_notificationManager.notifyNamingEvent(new FolderDeleteNotification(canonicalPath));

            // add to audit records list
            m_auditRecords.add(
                new AuditRecord(AuditRecord.DELETE_FOLDER, canonicalPath, null, null));
        }
        catch (Exception e) {
            throw new DirectoryServiceException(e.getMessage());
        }
    }

    public String [] list (String folderPath)
            throws DirectoryServiceException {
        try {
            // toString keeps the exception class name in the message, unlike most wrappers here,
            // which use getMessage.
            return m_view.list (folderPath);
        }catch (Exception e) {
            throw new DirectoryServiceException (e.toString());
        }
    }

    /**
     * Return the namespace type of a given logical path.
     * 0 if the file does not exist,
     * 1 if the file is a folder
     * 2 if the file is a mount point for a folder
     * 3 if the file is a simple file
     */
    public int getNameSpaceType(String path) {
        IViewElement element = null;
        try {
            // Each result code is chosen by the type of the element found at the path.
            element = m_view.getElement(path);
        }
        catch (Exception e) {
            // probably path does not exists
            return 0;
        }
        if (element == null) {
            return 0;
        }
        if (element instanceof IFolder) {
            return 1;
        }
        // Any element that is not a folder is treated as a link.
        ILink link = (ILink)element;
        if (link.isComplex()) {
            return 2;
        }
        return 3;
    }


    private void delete(String path, boolean folder)
            throws ConfigException, ViewException, DirectoryServiceException
    {

        // The reverse cache is updated before the view entry is removed.
        IViewElement element = m_view.getElement(path);
        if (element instanceof IFolder) {
            // Drops the mappings of everything beneath the folder from the reverse cache.
            m_storageToLogical.deleteFromView ((IFolder)element);
        }
        else {
            String storageName = ((ILink)element).getLinkedObjectName();
            if (((ILink)element).isComplex()) {
                // A complex link's target is a file inside its complex directory, so its parent is
                // the key that setComplex registered.
                m_storageToLogical.delete(new EntityName(storageName).getParentEntity());
            }
            else {
                // The folder check runs before any cache change, so rejecting a simple link leaves
                // the cache untouched.
                if (folder) {
                    throw new ViewException(path + " is not a folder.");
                }
                m_storageToLogical.delete (new EntityName(storageName));
            }

        }

        /* Remove from view */
        m_view.delete(path);
        // Marks the view for storeUpdates once the entry is gone.
        m_viewIsDirty = true;
    }

    public void rename(String oldPath, String newPath)
            throws DirectoryServiceException {

        try {
            String canonicalOldPath = (new EntityName(oldPath)).getName();
            String canonicalNewPath = (new EntityName(newPath)).getName();
            // The notification is queued before the view rename, using canonical forms of both
            // paths.
            m_notificationManager.notifyNamingEvent(new RenameNotification(canonicalOldPath, canonicalNewPath));
            m_view.rename(oldPath, newPath);
            m_viewIsDirty = true;
            // now update the mappings
            IViewElement renamedElement = m_view.getElement(newPath);

            if (renamedElement instanceof IFolder) {
                // A renamed folder re-maps every descendant under the new path; its audit record
                // carries no storage path.
                m_storageToLogical.updateFromView (
                        (IFolder)renamedElement, newPath);

                // add to audit records
                m_auditRecords.add(
                new AuditRecord(AuditRecord.RENAME, canonicalOldPath, canonicalNewPath, null));
            }
            else {
                ILink link = (ILink)renamedElement;
                String storageName = link.getLinkedObjectName();
                if (!link.isComplex()) {
                    // A simple link's storage name now maps to newPath as passed in, without
                    // canonicalisation.
                    m_storageToLogical.setElement (new EntityName(storageName),
                            newPath);
                }
                else {
                    // For a complex link the parent directory is re-mapped, which matches the key
                    // used by createElement.
                    m_storageToLogical.setComplex (new EntityName(storageName).getParentEntity(),
                            newPath);
                }

                // add to audit records
                m_auditRecords.add(
                new AuditRecord(AuditRecord.RENAME, canonicalOldPath, canonicalNewPath, storageName) );
            }
        } catch (Exception e) {
            throw new DirectoryServiceException(e.toString());
        }

    }

    public String folderToDirectory(String logical)
            throws DirectoryServiceException
    {
        try {
            // Only the message text survives; null means the path is the root or a plain view
            // folder.
            return logicalFolderToStorage (logical);
        }
        catch (Exception e) {
            throw new DirectoryServiceException(e.toString());
        }
    }

    private String logicalFolderToStorage(String logical)
            throws ViewException, ConfigException {
        IFolder currentFolder = m_view.getRootFolder();
        EntityName logicalE = new EntityName(logical);

        // Root, and any path ending at a plain view folder, has no single storage directory, so
        // both return null.
        if (logicalE.isRoot()) {
            // root is always at root directory level
            return null;
        }

        String[] nameComponents = logicalE.getNameComponents();

        // Walks the path from the root one component at a time and stops at the first link.
        for (int i = 0; i < nameComponents.length; i++) {
            IViewElement viewElement = currentFolder.getViewElement (nameComponents[i]);
            if (viewElement == null) {
                throw new ViewException(logical + " was not found");
            }
            else if (i + 1 == nameComponents.length) {
                if (viewElement instanceof IFolder) {
                    return null;
                }
                else {
                    ILink link = (ILink)viewElement;
                    if (link.isComplex()) {
                        // A complex link named exactly resolves to its complex directory.
                        return new EntityName(link.getLinkedObjectName()).getParent();
                    }
                    else {
                        throw new ViewException(logical + " is not a folder.");
                    }
                }
            }
            else if (viewElement instanceof IFolder) {
                currentFolder = (IFolder)viewElement;
            }
            else {
                ILink link = (ILink)viewElement;
                if (link.isComplex()) {
                    // Example: link "/a/b" pointing to "/s/123/f" and path "/a/b/c/d" give
                    // "/s/123" + "/c/d" = "/s/123/c/d".
                    String subPath = "";

                    for (int j = i + 1; j < nameComponents.length; j++) {
                        subPath += '/' + nameComponents[j];
                    }

                    return new EntityName(link.getLinkedObjectName()).getParent() + subPath;
                }
                else {
                    throw new ViewException (logical + " is not a folder.");
                }
            }
        }

        throw new Error ("logical path " + logical);
    }

    public static String logicalToStorage(IView view, String logical)
            throws ViewException, ConfigException, ElementInPathException {
        // Static, so callers may resolve names against any view, not only this instance's.
        IFolder currentFolder = view.getRootFolder();

        EntityName logicalE = new EntityName(logical);

        String[] nameComponents = logicalE.getNameComponents();
        String searchedPath = "";

        // The root has no components and no storage name, so it is rejected before the walk.
        if (nameComponents.length == 0) {
            throw new ViewException(
            "Bad argument: storageFromLogical() or logicalToStorage() was called with the '/' logical name.");
        }

        for (int i = 0; i < nameComponents.length; i++) {

                        IViewElement viewElement = currentFolder.getViewElement (nameComponents[i]);
                        // Accumulates the prefix walked so far, which is reported in
                        // ElementInPathException.
                        searchedPath += "/"+nameComponents[i];

            if (viewElement == null) {
                throw new ViewException(logical + " was not found");
            }
            else if (i + 1 == nameComponents.length) {
                if (viewElement instanceof IFolder) {
                    // Folders have no storage name of their own, so naming one is an error here.
                    throw new ViewException(logical + " is a folder name");
                }
                else {
                    ILink link = (ILink)viewElement;

                    if (link.isComplex()) {
                        // A complex link named directly resolves to its complex directory, not to
                        // the file it points at.
                        return new EntityName(link.getLinkedObjectName()).getParent();
                    }
                    else {
                        return link.getLinkedObjectName();
                    }
                }
            }
            else if (viewElement instanceof IFolder) {
                currentFolder = (IFolder)viewElement;
            }
            else {
                ILink link = (ILink)viewElement;

                if (link.isComplex()) {
                    String subPath = "";
                    EntityName linkedObjectName = new EntityName(link.getLinkedObjectName());

                    for (int j = i + 1; j < nameComponents.length; j++) {
                        String compName = nameComponents[j];
                        // the lame algorithm for claiming compName = storeDirBaseName
                        // is only valid for the last component
                        if (j+1 == nameComponents.length && j > 0) {
                            if (compName.toLowerCase().equals(nameComponents[j-1].toLowerCase())) {
                                compName = linkedObjectName.getBaseName();
                            }
                        }
                        subPath += '/' + compName;
                    }
                    return linkedObjectName.getParent() + subPath;
                }
                else {
                    // A simple link in the middle of the path means the caller treated an element
                    // as a folder; the exception carries the searched prefix and the link target.
                    throw new ElementInPathException(
                        logical + " is not a valid element name.",
                        searchedPath,
                        link.getLinkedObjectName());
                }
            }
        }

        throw new Error ("logical path " + logical);
    }

    /**
     * Returns the logical path with the case used in the view.
     */
    public String getCaseSensitiveName(String logical)
            throws ViewException, ConfigException {
        // Passing true means every component must already exist in the view.
        return getCaseSensitiveName(logical, true);
    }

    public String getCaseSensitiveName(String logical, boolean alreadyAdded)
            throws ViewException, ConfigException {
        // Rebuilds the path from the root, replacing each component with the case stored in the
        // view.
        IFolder currentFolder = m_view.getRootFolder();

        EntityName logicalE = new EntityName(logical);

        String[] nameComponents = logicalE.getNameComponents();
        String csLogicalName = "";

        for (int i = 0; i < nameComponents.length; i++) {

            IViewElement viewElement = null;
            try {
                viewElement = currentFolder.getViewElement (nameComponents[i]);
            }
            catch (ViewException e){
                // With alreadyAdded false, a failed lookup of only the last component returns it
                // as the caller typed it, so a name can be reserved before its link exists.
                if (!alreadyAdded && i + 1 == nameComponents.length) {
                    return csLogicalName + '/' + nameComponents[i];
                }
                else {
                    throw e;
                }
            }

            if (viewElement == null) {
                // A null result is rejected even when alreadyAdded is false; only a thrown
                // ViewException reaches the tolerant branch above.
                throw new ViewException(logical + " was not found");
            }
            else if (i + 1 == nameComponents.length) {
                return csLogicalName + '/' +
                        viewElement.getName();
            }
            else if (viewElement instanceof IFolder) {
                currentFolder = (IFolder)viewElement;
                csLogicalName += '/' + viewElement.getName();
            }
            else {
                ILink link = (ILink)viewElement;

                if (link.isComplex()) {
                    // Components after a complex link are not in the view, so they keep the
                    // caller's case.
                    csLogicalName += '/' + viewElement.getName();
                    for (int j = i + 1; j < nameComponents.length; j++) {
                        csLogicalName += '/' + nameComponents[j];
                    }

                    return csLogicalName;
                }
                else {
                    throw new ViewException(logical + " is not a valid element name.");
                }
            }
        }

        // special case of root
        if (logical.length() == 1 && logical.charAt(0) == '/') {
            return logical;
        }

        throw new Error ("logical path " + logical);
    }

    public static String createHintID(String type, String postfix) {
        // Example: ("doc", "XML") gives "doc_$$_xml", and ("doc", null) gives "doc".
        String hintID = type;
        if (postfix != null) {
            hintID += HINT_SEPARATOR + postfix.toLowerCase();
        }
        return hintID;
    }

    String createUniqueID() {

        // Wraps the counter to 0 before it reaches Integer.MAX_VALUE; the result is the current
        // milliseconds, "_" and the counter before its increment.
        if (m_counter + 1 == Integer.MAX_VALUE) {
            m_counter = 0;
        }

        return System.currentTimeMillis() + "_" + m_counter++ ;

    }
    public NameReplacer createNameReplacer(boolean fromLogical) {
        // The replacer receives this instance to perform its lookups.
        return new NameReplacer(fromLogical, this);
    }

    /**
     * Example: "doc_$$_xml" splits at the first separator into type "doc" and postfix "xml"; a key
     * with no separator keeps a null postfix.
     */
    private class HintID {
    	String m_type;
    	String m_postfix = null;
    	HintID (String idString) {
            int sepIndex = idString.indexOf(HINT_SEPARATOR);
            if (sepIndex == -1) {
                m_type = idString;
            }
            else {
            	m_type = idString.substring(0, sepIndex);
            	m_postfix = idString.substring(sepIndex + HINT_SEPARATOR.length());
            }
        }
    }

    public void doNotify() {
        // Queued notifications are cleared even when nobody is subscribed, so events raised with
        // no listener are lost.
        m_notificationManager.doNotify();
    }

    public void subscribe(INamingListener listener) {
        // Replaces any earlier listener, because the manager keeps only one.
        m_notificationManager.subscribe(listener);
    }

    public void unsubscribe() {
        m_notificationManager.unsubscribe();
    }

    /**
     * Queues naming notifications between doNotify calls and delivers each batch as one list to a
     * single listener.
     */
    private final class NamingNotificationManager {

        INamingListener m_listener = null;
        ArrayList m_notifications = new ArrayList();

        NamingNotificationManager() {}

        void reset() {
            m_notifications = new ArrayList();
        }

        void doNotify() {
            if (m_listener != null && m_notifications.size() > 0) {
                // The listener receives the queue list itself; reset assigns a new list instead of
                // clearing it, so the delivered list stays intact.
                m_listener.onNotifications(m_notifications);
            }
            reset();
        }

        void notifyNamingEvent(INamingNotification notification) {
            m_notifications.add(notification);
        }

        void notifyNamingEvents(ArrayList notifications) {
            // Appends the given notifications in their original order.
            for (int i = 0; i < notifications.size(); i++) {
                m_notifications.add(notifications.get(i));
            }
        }

        void subscribe(INamingListener listener) {
        	m_listener = listener;
        }

        void unsubscribe() {
            m_listener = null;
        }
    }

    public void defineFolderMetaAttribute(String attributeName)
    throws DirectoryServiceException {
		try {
			// Adding the name changes the folder attribute type, so the view is marked dirty for
			// storeUpdates.
			m_view.getFolderAttributeSetType().addAttributeName(attributeName);
			m_viewIsDirty = true;
		} catch (Exception e) {
			throw new DirectoryServiceException(e.getMessage());
		}
    }

    public void defineElementMetaAttribute(String attributeName)
    throws DirectoryServiceException {
		try {
			// The same as defineFolderMetaAttribute, applied to the attribute type of links.
			m_view.getLinkAttributeSetType().addAttributeName(attributeName);
			m_viewIsDirty=true;
		} catch (Exception e) {
			throw new DirectoryServiceException(e.getMessage());
		}
    }

    public void setMetaAttributes(String elementName, HashMap newAttributes)

    throws DirectoryServiceException {
        try {

            // A shallow clone, so removing the keys below leaves the caller's map unchanged; the
            // notification still receives the original map, including those keys.
            HashMap newAttributesCopy = (HashMap)newAttributes.clone();

            // remove some impl. Attributes from list
            newAttributesCopy.remove("_ELEMENT_IDENTITY");
            // These keys are dropped before the attributes are applied.
            newAttributesCopy.remove("_FOLDER_NAME");
            newAttributesCopy.remove("_IS_COMPLEX");

            IViewElement element = m_view.getElement(elementName);

            // handle files and complex folders differently
            if (element instanceof ILink && (((ILink) element).isComplex())) {
                ((ILink) element).setComplexAttributes(newAttributesCopy);

            } else {
                // Plain elements take only String values, set one at a time, so a non-string value
                // stops the loop after the earlier keys were already set.
                Iterator iterator = newAttributesCopy.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object value = newAttributesCopy.get(key);
                    if (!(value instanceof String)) {
                        // This exception is caught by the general handler below and rewrapped with
                        // the same message.
                        throw new DirectoryServiceException("Only string attribute are supported " + key + " type is " + value.getClass().getName());
                    }
                    element.getAttributes().setAttribute(key, (String)value);
                }
            }

            // notify about meta attributes change
            m_notificationManager.notifyNamingEvent(new MetaAttributesChangeNotification(elementName, newAttributes));
            // Queued and marked only after every attribute has been applied.
            m_viewIsDirty = true;

	    } catch (ReadOnlyException e) {
            // A read-only failure becomes an Error instead of a DirectoryServiceException, so
            // callers catching only DirectoryServiceException do not see it.
            throw new Error(e.toString());
	    } catch (Exception other) {
	        throw new DirectoryServiceException(other.getMessage());
	    }
	}

    public String[] getDefinedFolderMetaAttributes()
    {
        // Lists the names registered through defineFolderMetaAttribute on the view's folder
        // attribute type.
        return m_view.getFolderAttributeSetType().getAttributeNames();
    }

    public String[] getDefinedElementMetaAttributes()
    {
        // Lists the names registered through defineElementMetaAttribute on the view's link
        // attribute type.
        return m_view.getLinkAttributeSetType().getAttributeNames();

    }

    public HashMap getMetaAttributes(String elementName)
    throws DirectoryServiceException
    {
        try {
            // Complex links return their complex attributes, and every other element returns its
            // attribute set's map, mirroring setMetaAttributes.
            IViewElement element = m_view.getElement(elementName);
            // handle files and complex folders differently
            if (element instanceof ILink && (((ILink) element).isComplex())) {
                ILink link = (ILink) element;
                return link.getComplexAttributes();
            } else  {
                return element.getAttributes().getAttributes();
            }
        } catch (Exception e) {
            throw new DirectoryServiceException(e.getMessage());
        }
    }

    ////////////////////////////////////////////////////
    //  List of audit records
    ////////////////////////////////////////////////////
    public class AuditRecord {

        /**
         * CREATE_FOLDER records only a new path and DELETE_FOLDER only an old one; RENAME records
         * both, plus the storage name for links and null for folders.
         */
        public final static int CREATE_FOLDER = 1;
        public final static int DELETE_FOLDER = 2;
        public final static int RENAME = 3;

        private int m_action = 0;
        private String m_oldPath = null;
        private String m_newPath = null;
        private String m_storagePath = null;

        /**
         * Private, so records are created only by this class's operations.
         */
        private AuditRecord(int action, String oldPath, String newPath, String storagePath) {
            m_action = action;
            m_oldPath = oldPath;
            m_newPath = newPath;
            m_storagePath = storagePath;
        }

        public int getAction() {
            return m_action;
        }

        public String getOldPath() {
            return m_oldPath;
        }

        public String getNewPath() {
            return m_newPath;
        }

        public String getStoragePath() {
            return m_storagePath;
        }
    }

    public List getAuditRecords() {
        // Returns the live list: storeUpdates and reset clear it, and init replaces it.
        return m_auditRecords;
    }
}
