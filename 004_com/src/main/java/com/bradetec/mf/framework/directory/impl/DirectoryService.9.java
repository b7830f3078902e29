package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ICanReplaceRef;
import com.bradetec.mf.common.config.impl.IReplaceRef;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.security.InvalidManagementPermissionException;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.elementversion.NotificationConsumer;
import com.bradetec.mx.config.util.SonicFSFile;
import com.bradetec.mx.util.IEmptyArray;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class DirectoryService implements IDirectoryService,
                                         IPersistSubscribers,
                                         IDirectoryCacheService,
                                         IDebuggingMasks,
                                         ILogger
{

    /**
     * Object to keep track of observers to notify when the database changes
     */
    private NotificationManager m_notificationManager = null;
    /**
     * DS Handlers mechanism
     */    
    private DSHandlers m_dsHandlers;
    /**
     * A reference to the framework component context we're running in
     */
    private IFrameworkComponentContext m_context = null;
    /**
     * The manager for authenticating various types of requests
     */
    private AuthenticationConfigManager m_authentication = null;
    /**
     * Our internal listener
     */
    private LocalListener m_localListener = null;
    private LogicalNameSpace m_logicalNameSpace;
    /**
     * True if at least one access was made through our FS interface.
     */
    private boolean m_FSInterfaceIsUsed; 

     /**
     * An object to keep track of transaction state
     */
    TransactionManager m_trManager = null;

    /**
     * Read/Write lock
     */
    ReadWriteLock m_lock;      
   

    /**
     * Parses an ; separated string of paths or URLs to an array of URLs
     */
    private static URL[] getURLList(String path) throws Exception
    {
        // A null or empty path gives an empty array rather than an error.
        if (null == path || 0 == path.length()) {
            return new URL[0];
        }

        StringTokenizer st = new StringTokenizer(path, ";");
        // The array is sized from countTokens(), so empty segments between ";" separators produce
        // no entries.
        URL[] urls = new URL[st.countTokens()];

        for (int i=0; i < urls.length; i++) {
            String token = st.nextToken();

            File file = new File(token);
            // A token naming an existing local file becomes a file URL; any other token must parse
            // as a URL itself, or a MalformedURLException is thrown.
            urls[i] = file.exists() ? file.toURL() : new URL(token);
        }

        return urls;
    }



    /**
     * A convenience class holding a before and an after image.
     */
    private class BeforeAfterPair
    {

        IDirElement m_before = null;
        IDirElement m_after  = null;

        BeforeAfterPair(IDirElement before, IDirElement after)
        {
            m_before = before;
            m_after  = after;
        }
    }

   

    /**
     * Passes the given authentication element on to the authentication
     * manager so that it can update the connection parameters of the
     * external domain descriptor the element refers to.
     * @param element an element from the authentication config file, containing
     *        a reference
     */
    public void newAuthenticationDescriptor(IElement element)
    {
        // Without an authentication manager the element is ignored.
        if (null != m_authentication) {
            m_authentication.modifyDomainConnectionParameters(element);
        }
    }



    /**
     * this is used by the domain adapters to discover what
     * external domains can be authenticated against
     * @return a list of the names of the external domain components in the
     * authentication configuration
     */
    public String[] getExternalDomainsDescriptors()
    {
        // With no authentication manager an empty array is returned, never null.
        if (null == m_authentication) {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        return m_authentication.getExternalDomainsDescriptors();
    }



     /**
     * An extension to ArrayList that factors changes into groups
     * and singletons.
     *
     * The group numbers start at zero.
     */
    private final class GroupArrayList extends ArrayList 
    {
        ArrayList m_ranges = new ArrayList();

        GroupArrayList() 
        {
            super();
        }

        /**
         * data has been added with addGroup() and add();
         * create a list of Ranges which covers all of the data, by
         * adding singleton Ranges to fill in the gaps
         */
        void addSingletonRanges()
        {
            int firstIndex = 0;
            ArrayList allRanges = new ArrayList();

            // Group ranges are assumed to be in ascending, non-overlapping start order, which
            // holds because addGroup() always records the current size() as the start before
            // appending.
            for (int i = 0; i < m_ranges.size(); i++) {
                Range groupRange = (Range)m_ranges.get(i);
                if (groupRange.m_start > firstIndex) {
                    // Before group ranges a gap of indexes is left, so a singleton range covers
                    // the items between firstIndex and the group's start. Example: with items 0..9
                    // and one group at start 3, size 4, this yields singleton [0,3), the group
                    // [3,7), then a singleton [7,10) from the tail check below.
                    allRanges.add(new Range(firstIndex, groupRange.m_start - firstIndex, false));
                    allRanges.add(groupRange);
                    firstIndex = groupRange.m_start + groupRange.m_size; 
                } else {
                    allRanges.add(groupRange);
                    firstIndex = groupRange.m_start + groupRange.m_size; 
                }
            }
            // Items added with add() after the last group would otherwise be covered by no range
            // and never notified.
            if (firstIndex < size()) {
                allRanges.add(new Range(firstIndex, size() - firstIndex, false));
            }
            // Calling this twice on the same list would again wrap the singleton ranges already
            // present; doNotify() avoids that by calling reset() after notifying.
            m_ranges = allRanges;
        }

        /**
         * add all the items in the ArrayList as a group.
         */
        void addGroup(ArrayList group)
        {
            // An empty or null group adds no range, so no zero-sized range ever reaches the
            // consumer as a group.
            if (group == null || group.size() == 0) {
                return;
            }
            // The range is recorded before the items are appended, so its start is the index of
            // the first group item.
            m_ranges.add(new Range(size(), group.size(), true)); 
            for (int i = 0; i < group.size(); i++) {
                add(group.get(i));
            }
        }

        int rangesCount() 
        {
            return m_ranges.size();
        }

        int rangeSize(int rangeNum) 
        {
            return ((Range)m_ranges.get(rangeNum)).m_size;
        }

        boolean rangeIsGroup(int rangeNum) 
        {
            return ((Range)m_ranges.get(rangeNum)).m_group;
        }

        Iterator rangeIterator(int rangeNum)
        {
            Range groupRange = (Range)m_ranges.get(rangeNum);
            return new RangeIterator(groupRange.m_start, groupRange.m_size);
        }

             /**
         * an iterator which covers this list from first
         * up through last, inclusive
         */
        private class RangeIterator implements Iterator
        {
            int m_currentIndex;
            int m_last;

            RangeIterator(int first, int size)
            {
                m_currentIndex = first;
                //last is inclusive in an iterator
                m_last = first + size - 1;
            }
            public boolean hasNext()
            {
                return m_currentIndex <= m_last;
            }
            public Object next()
            {
                if (!hasNext()) {
                    throw new IllegalStateException();
                }
                // Indexes are read through the enclosing list's get(), so the iterator sees the
                // list as it is when next() is called.
                return get(m_currentIndex++);
            }
            public void remove()
            {
                throw new IllegalStateException("remove() is not supported");
            }
         }

        private final class Range
        {
            int m_start;
            int m_size;
            boolean m_group;

            Range(int start, int size, boolean group)
            {
                m_start = start;
                m_size = size;
                m_group = group;
            }
        }
    }


    /**
     * start collecting the ids of newly added elements, keyed by name
     * @return true if this call initiated the new id collection
     */
    boolean rememberNewIds()
    {
        // Without a notification manager no ids are collected and false is returned.
        if (m_notificationManager != null)
            return m_notificationManager.rememberNewIds();
        else
            return false;
    }

    /**
     * @return true if at least one of the FS interface calls has been
     * used
     */
    public boolean isFSInterfaceInUse()
    {
        return m_FSInterfaceIsUsed;
    }

    /**
     * 
     * @param elements an array elements which have been modified in storage
     * name space. Any modifications that represent deletes will be ignored.
     * @return a copy of the elements with 
     * the storage names replaced with logical names,
     * and which represent deletes will be ignored
     */
    public IBasicElement[] translateElementsToLogical(IBasicElement[] elements)
    {
        ArrayList translatedList = translateElementsToLogicalInternal(elements);
        IBasicElement[] result = new IBasicElement[translatedList.size()];
        translatedList.toArray(result);
        return result;
    }


    /**
     * 
     * @param elements an array elements which have been modified in storage
     * name space. Any modifications that represent deletes will be ignored.
     * @return a copy of the elements with 
     * the storage names replaced with logical names, in an IDirElement array.
     * and which represent deletes will be ignored
     */
    private IDirElement[] translateElementsToLogical(IDirElement[] elements)
    {
        ArrayList translatedList = translateElementsToLogicalInternal(elements);
        IDirElement[] result = new IDirElement[translatedList.size()];
        translatedList.toArray(result);
        return result;
    }

    /**
     * 
     * @param elements an array of elements which have been modified in storage
     * name space. Any modifications that represent deletes will be ignored.
     * @return an ArrayList of the elements, but with 
     * the storage names replaced with logical names
     */
    private ArrayList translateElementsToLogicalInternal(IBasicElement[] elements)
    {
        IReplaceRef nameReplacer = m_logicalNameSpace.createNameReplacer(false);

        ArrayList result = new ArrayList();

        for (int i = 0; i < elements.length; i++) {
            // Deleted directory elements are left out of the result entirely.
            if ( ( elements[i] instanceof IDirElement) && 
                 (((IDirElement)elements[i]).isDeleted())) {
                continue;

            }


            
            // skip any envelopes that snuck their way into the list
            if( elements[i] instanceof IEnvelope )
            {
            	continue;
            }

            IBasicElement clone = null;


            // Only Element and DeltaElement instances are cloned; any other element type leaves
            // clone null and fails on the next line.
            if (elements[i] instanceof Element) {
                clone = ((Element)elements[i]).createClone();
            } else if (elements[i] instanceof DeltaElement) {
                clone = ((DeltaElement)elements[i]).createClone();
            } 

            String storageName = clone.getIdentity().getName();

            ((ICanReplaceRef)clone).replaceReferences(false, nameReplacer);

            String logicalName = null;
            try {
                // A storage name with no logical translation throws here, and the element is
                // dropped from the result.
                logicalName = nameReplacer.replace(storageName);
            } catch (Exception e) {
                //elements whose names cannot be translated are skipped
                continue;
            }

            setLogicalName(clone, logicalName);
            result.add(clone);            
        }
        return result;
    }




   private final class NotificationManager implements IModificationManager 
    {
        private GroupArrayList m_notificationList;
        private boolean m_throwAway;
        private NotificationConsumer m_consumer;
        private DirectoryService m_ds;
        private HashMap m_newIdsTable;
        private boolean m_inDeleteTriggers;
        private boolean m_hasDelete;

        NotificationManager(DirectoryService ds)
        {
            m_ds = ds;
            m_notificationList = new GroupArrayList();
            m_throwAway = false;
            m_consumer = null;
            m_newIdsTable = null;
            m_inDeleteTriggers = false;
            m_hasDelete = false;
        }

        boolean rememberNewIds()
        {
            // Only the first caller starts a collection; nested callers get false and must not
            // reset the table.
            if (m_newIdsTable != null)
                return false;
            m_newIdsTable = new HashMap();
            return true;
        }

        HashMap getAndResetNewIds()
        {
            // The table is handed to the caller and cleared, so the next rememberNewIds() call
            // starts a fresh collection.
            HashMap result = m_newIdsTable;
            m_newIdsTable = null;
            return result;
        }

        /**
         * set the consumer that doNotify() sends notifications to
         */
        void setConsumer(NotificationConsumer consumer)
        {
            m_consumer = consumer;
        }

        boolean hasConsumer() 
        {
            return m_consumer != null;
        }

        /**
         * turn throw-away on: notifications added while it is on are dropped.
         * stopThrowAway() turns it off again.
         */
        void startThrowAway()
        {
            m_throwAway = true;
        }

        /**
         * turn off throw-away
         */
        void stopThrowAway()
        {
            m_throwAway = false;
        }

        boolean inThrowAway()
        {
            return m_throwAway;
        }

        void addNotifications(HashMap modifications)
        {
            // The values are copied out in the map's iteration order, so their notification order
            // follows that order.
            ModificationItem[] modList = new ModificationItem[modifications.size()];
            Iterator iterator = modifications.values().iterator();
            int i = 0;
            while (iterator.hasNext()) {
                modList[i++] = (ModificationItem)iterator.next();
            }  
            addNotifications(modList);
        }

        void addNotifications(ModificationItem[] modifications) 
        {
            // While throw-away is on, neither notifications nor the delete flag are recorded.
            if  (m_throwAway) {
                return;
            }

        
            for (int i = 0; i < modifications.length; i++) {
                // change type 2 is a delete
                if (modifications[i].getChangeType() == 2) {
                    m_hasDelete = true;
                }

                // Every modification is queued, including deletes; only the new-id table filters
                // them.
                m_notificationList.add(modifications[i]);


                if (m_newIdsTable != null) {
                    IElementIdentity id = modifications[i].getModificationID();
                    IBasicElement modification = modifications[i].getModification();
                    //skip all deletes and also all changes that happen in delete triggers.
                    //we remember the names of any new ids
                    if ((modification == null) ||
                        !(modification instanceof IDirElement) ||
                         (!((IDirElement)modification).isDeleted())) {
                        // Ids created while delete triggers run are not reported as new ids.
                        if (!m_inDeleteTriggers) {
                            if (id != null) {
                                m_newIdsTable.put(id.getName(), id);
                            }
                        }
                    }
                }              
            }
        }

        void addGroupNotification(ArrayList modifications, boolean hasDelete)
        {
            if (m_throwAway) {
                return;
            }

            // The caller decides whether the group holds a delete; the group items are not
            // inspected here.
            if (hasDelete) {
                m_hasDelete = true;
            }
       
            m_notificationList.addGroup(modifications);
        }




        public void onDelete() throws DirectoryServiceException
        {
            //there is no need to run the delete triggers
            //if there are no deletes
            if (!m_hasDelete) {
                return;
            }
                        
            try {
                m_inDeleteTriggers = true;
                m_ds.runDeleteTriggers(m_notificationList);
            } finally {
                m_inDeleteTriggers = false;
            }
        }

        public void validate() throws DirectoryServiceException
        {
            m_ds.runValidationTriggers(m_notificationList, false);
        }

        public void audit()  throws DirectoryServiceException
        {

            // Auditing is skipped without a context, without an audit manager, when configure
            // auditing is off, or without a logical name space.
            if (m_context == null)
            {
                return;
            }


            IAuditManager auditManager = m_context.getAuditManager();
            if (auditManager == null)
            {
                return;
            }

            if (!auditManager.configureAuditingEnabled())
            {
                return;
            }
            
            if (m_logicalNameSpace == null)
            {
                return;
            }


            ChangeAuditor auditor = new ChangeAuditor(this.m_ds, auditManager);

            // Element changes are audited before the folder and rename changes from the logical
            // name space; the whole audit is then recorded in one call.
            auditModifications(auditor, m_notificationList);

            auditNamingChanges(auditor, m_logicalNameSpace.getAuditRecords());

            auditor.recordAudit();
        }

    
        private void auditModifications(ChangeAuditor auditor, List modifications) throws DirectoryServiceException
        {
            for(Iterator it=modifications.iterator(); it.hasNext(); )
            {
                ModificationItem modItem = (ModificationItem) it.next();

                // Types 1, 3, 2 and 4 are handled as create, update, delete with a before image,
                // and delete with the deleted element; any other type aborts the audit with an
                // exception.
                switch(modItem.m_type)
                {
                    case 1:
                    {
                        IElement newElement = modItem.m_newElement;

                        auditor.auditCreate(newElement);

                        break;
                    }

                    case 3:
        			{
        		    	IDeltaElement delta = modItem.m_delta;
        		    	IElement beforeImage = modItem.m_beforeImage;

                        auditor.auditUpdate(delta, beforeImage);
                        
               			break;
        			}
                    
                    case 2:
        			{
        		    	IElement beforeImage = modItem.m_beforeImage;
        				String logicalName = modItem.m_deletedLogicalName;

                        auditor.auditDelete(beforeImage, logicalName);
                        
               			break;
        			}

                    case 4:
        			{
        		    	IElement deletedElement = modItem.m_deletedElement;
        				String logicalName  = modItem.m_deletedLogicalName;

                        auditor.auditDelete(deletedElement, logicalName);
                        
               			break;
        			}
                    
                    default:
                    {
        				throw new DirectoryServiceException("Audit: unknown modification type");
                    }
                }
            }
        }

        private void auditNamingChanges(ChangeAuditor auditor, List namingChanges) throws DirectoryServiceException
        {
            for(Iterator it=namingChanges.iterator(); it.hasNext(); )
            {
                LogicalNameSpace.AuditRecord rec = (LogicalNameSpace.AuditRecord) it.next();

                // Action 2 is a folder delete, 1 a folder create and 3 a rename; any other action
                // aborts the audit.
                switch (rec.getAction())
                {
                    case 2:
                    {
                        auditor.auditFolderDelete(rec.getOldPath());
                        break;
                    }
                    case 1:
                    {
                        auditor.auditFolderCreate(rec.getNewPath());
                        break;
                    }
                    case 3:
                    {
                        auditor.auditRename(rec.getOldPath(), rec.getNewPath(), rec.getStoragePath());
                        break;
                    }
                    default:
                    {
        				throw new DirectoryServiceException("Audit: unknown logical name change");
                    }
                }
            }
        }  


        public void doNotify()
        {
            // Ranges must be completed before iteration so ungrouped items are sent as singleton
            // batches between the groups.
            m_notificationList.addSingletonRanges();

            // Without a consumer the queued notifications are discarded, since reset() still runs.
            if (m_consumer != null) {

                for (int i = 0; i < m_notificationList.rangesCount(); i++) {
                    doNotifyRange(m_notificationList.rangeIterator(i), 
                                  m_notificationList.rangeSize(i),
                                  m_notificationList.rangeIsGroup(i));
                }
            }
            reset();
        }

        public void doNotifyRange(Iterator iterator, int size, boolean isGroup)
        {
            // The array is sized from the range size, so an iterator yielding more items than that
            // would overflow it.
            IBasicElement[] modList = new IBasicElement[size];
            int i = 0;
            while (iterator.hasNext()) {

                modList[i++] = ((ModificationItem)iterator.next()).getModification();
            }

            if (isGroup) {
                // Groups are sent as an IDirElement array, so every item in a group must be an
                // IDirElement or arraycopy throws ArrayStoreException.
                IDirElement[] elementList = new IDirElement[modList.length];
                System.arraycopy(modList, 0, elementList, 0, modList.length);
                // Names are translated to logical form only when the FS interface has been used
                // and the listener is a LocalFSListener; deleted and untranslatable elements are
                // then dropped from the batch.
                if (m_FSInterfaceIsUsed && (m_localListener instanceof LocalFSListener)) {
                    elementList = translateElementsToLogical(elementList);
                }
                m_consumer.elementsChanged(elementList);
            } else {
                if (m_FSInterfaceIsUsed && (m_localListener instanceof LocalFSListener)) {
                    modList = translateElementsToLogical(modList);
                }
                m_consumer.elementsChanged(modList);
            }
        }
        public void reset()
        {
            // A new list is created rather than cleared, so ranges from the previous batch are not
            // kept.
            m_hasDelete = false;
            m_notificationList  = new GroupArrayList();
        }

    }




     
   /**
     * Translate a logical name to a storage name.
     */
    public String logicalToStorage(String path) throws DirectoryServiceException
    {
        logDebugMessage(1024,
                        "logicalToStorage " + path);
        // Calling any FS name method marks the FS interface as used, which turns on logical
        // translation of later notifications.
        m_FSInterfaceIsUsed = true;
        try {
            // The read lock is taken inside the try, so releaseLock() runs even if taking the lock
            // fails.
            m_lock.readLock();
            return m_logicalNameSpace.storageFromLogical(path);
        } finally {
            m_lock.releaseLock();
        }
    }

    /**
     * take a logical name, return the storage name for a temporary
     * file which should be used until the store and factory have
     * completed.
     * @param path an logical name to convert
     */
    String tempBlobLogicalToStorage(String path) throws DirectoryServiceException
    {
        try {
            m_lock.readLock();
            return m_logicalNameSpace.tempBlobStorageName(path);
        } catch (ConfigException configE) {
            DirectoryServiceException dirE = new DirectoryServiceException(configE.toString()); 
            // The ConfigException is kept as the cause, so its stack trace is not lost.
            dirE.initCause(configE);
            throw dirE;
        } finally {
            m_lock.releaseLock();
        } 
    }

    /**
     * Translate a storage name to a logical name.
     * @return a logical name, or null if there is
     *         no translation from that storage name to a logical name
     */
    public String storageToLogical(String storageName) throws DirectoryServiceException
    {
        logDebugMessage(1024,
                        "storageToLogical " + storageName);
        try {
            m_lock.readLock();
            String logicalName = m_logicalNameSpace.logicalFromStorage(storageName);
            // Only a successful translation marks the FS interface as used.
            if (logicalName != null) {
                m_FSInterfaceIsUsed = true;
            }
            return logicalName;
        } finally {
            m_lock.releaseLock();
        } 
    }

    /**
     * defines the any new folder level meta attributes
     * if they do not already exist
     * @param attributeNames the folder level attributes to define
     */
    public void defineFolderMetaAttributes(String [] attributeNames) throws DirectoryServiceException
    {
        logDebugMessage(1056,
                        "defineFolderMetaAttributes");
        m_FSInterfaceIsUsed = true;
        // transactOK is false on the failure path, so leaveTransactionAndReleaseLock() is told the
        // work did not succeed.
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            // joinedTransaction tells the cleanup whether a transaction has to be left, since
            // join() itself may throw.
            joinedTransaction = true;
            for (int i = 0; i < attributeNames.length; i++) {
               m_logicalNameSpace.defineFolderMetaAttribute(attributeNames[i]);
            }
        } catch (Throwable e) {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
            // Rethrowing a Throwable relies on the precise rethrow of Java 7 and later, so only
            // the declared exceptions escape.
            throw e;
        }
        transactOK = true;
        leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
    }


    /**
     * @return the names of the defined folder level meta attributes
     */
    public String[] getDefinedFolderMetaAttributes()  throws DirectoryServiceException
    {
        logDebugMessage(1024,
                        "getDefinedFolderMetaAttributes");
        m_FSInterfaceIsUsed = true;
        try {
            m_lock.readLock();
            return m_logicalNameSpace.getDefinedFolderMetaAttributes();
        } finally {
            m_lock.releaseLock();
        } 
    }    



    /**
     * defines the any new element level meta attributes
     * if they do not already exist
     * @param attributeNames the element level attributes to define
     */
    public void defineElementMetaAttributes(String [] attributeNames) throws DirectoryServiceException
    {
        logDebugMessage(1056,
                        "defineElementMetaAttributes");
        m_FSInterfaceIsUsed = true;
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            for (int i = 0; i < attributeNames.length; i++) {
               m_logicalNameSpace.defineElementMetaAttribute(attributeNames[i]);
            }
        } catch (Throwable e) {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
            throw e;
        }
        transactOK = true;
        leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
    }

    /**
     * @return an array of element attributes definitions
     */
    public String[] getDefinedElementMetaAttributes()  throws DirectoryServiceException
    {
        logDebugMessage(1024, 
                        "getDefinedElementMetaAttributes");
        m_FSInterfaceIsUsed = true;
        try {
            m_lock.readLock();
            return m_logicalNameSpace.getDefinedElementMetaAttributes();
        } finally {
            m_lock.releaseLock();
        } 
    }

    /**
     * rename the folder to have the
     * new name.
     * @throws DirectoryServiceException if the old name is not a folder,
     *         or if the rename fails
     */
    public void renameFolder(String oldName, String newName) throws DirectoryServiceException
    {
        //check that oldName is a folder
        try {
            ExtendedSonicFSFileSystem extendedFS 
            = new ExtendedSonicFSFileSystem(this, null, null );
            SonicFSFile oldFile = 
                extendedFS.getFileDetails(extendedFS.getCanonical(oldName));
            // A missing path and a path that is a file both fail this check.
            if (oldFile == null  || !oldFile.isDirectory()) {
                throw new DirectoryServiceException("\"" + oldName + 
                                                    "\" is not a folder");
            }
        } catch (Exception e) {
            // This also wraps the "is not a folder" exception above, so the message holds its
            // toString() text.
            throw new DirectoryServiceException(e.toString());
        } 
        // The check and the rename take separate locks, so the path can change between them.
        rename(oldName, newName);

    }

    /**
     * Rename the file to have the new name.
     * @throws DirectoryServiceException if the old name is not a file,
     *         or if the rename fails
     */
    public void renameFile(String oldName, String newName) throws DirectoryServiceException
    {
        //check that oldName is a file
        try {
            ExtendedSonicFSFileSystem extendedFS 
            = new ExtendedSonicFSFileSystem(this, null, null );
            SonicFSFile oldFile = 
                extendedFS.getFileDetails(extendedFS.getCanonical(oldName));
            if (oldFile == null  || !oldFile.isFile()) {
                throw new DirectoryServiceException("\"" + oldName + 
                                                    "\" is not a file");
            }
        } catch (Exception e) {
            throw new DirectoryServiceException(e.toString());
        } 
        rename(oldName, newName);

    }

  
    /**
     * rename the folder or file to have the
     * new name, and move its permissions along with it.
     * A DS handler registered for the old name does the rename instead.
     */
    public void rename(String oldName, String newName) throws DirectoryServiceException
    {
        logDebugMessage(1024, 
                        "rename " + oldName + " to " + newName);
        m_FSInterfaceIsUsed = true;
        // A registered handler for the old name does the whole rename, without this lock,
        // transaction or permission move.
        if (m_dsHandlers != null) {
            IDSHandler handler = m_dsHandlers.getHandler(oldName);
            if (handler != null) {
                m_dsHandlers.rename(handler, oldName, newName);
                return;
            }
        }
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;

           

            int pathType = 0;
            try {
                // The path type is read before the rename, while the old name still exists; it
                // stays 0 when permission checking is off.
                if (isPermissionsCheckingEnabled())
                    pathType = m_logicalNameSpace .getNameSpaceType(oldName);
            } catch (Exception e) {
                throw new DirectoryServiceException("Unable to get the type of the original type to check permissions: " + e.toString());
            }

            m_logicalNameSpace.rename(oldName, newName);
            try {
                movePermissions(oldName, newName, pathType);
                // The transaction counts as successful only once both the rename and the
                // permission move have completed.
                transactOK = true;
            } catch (InvalidManagementPermissionException invalid) {
                throw new DirectoryServiceException("Unable to move permissions after rename " + invalid.toString());
            }
        } finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }   


    /**
     * create a new folder with the given path
     */
    public void createFolder(String folderName) throws DirectoryServiceException
    {
        logDebugMessage(1056,
                        "createFolder " + folderName);
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null) {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null) {
                m_dsHandlers.createFolder(handler, folderName);
                return;
            }
        }
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            m_logicalNameSpace.createFolder(folderName);
            transactOK = true;
        } finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }      
    }


    /**
     * create a new folder with the given path;
     * if existingFolderOk is true and the folder already exists,
     * nothing is done
     */
    public void createFolder(String folderName, boolean existingFolderOk) throws DirectoryServiceException
    {
        logDebugMessage(1056,
                        "createFolder " + folderName + " existingFolderOk " + existingFolderOk);
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null) {
            IDSHandler handler = m_dsHandlers.getHandler(folderName);
            if (handler != null) {
                m_dsHandlers.createFolder(handler, folderName, existingFolderOk);
                return;
            }
        }
        // The folder's existence is tested through its meta attributes before any lock is taken,
        // so a folder created in between is not seen.
        HashMap test = getMetaAttributes(folderName);
        // Without existingFolderOk an existing folder is still passed to createFolder(), which
        // then decides the outcome.
        if (test != null && existingFolderOk) {
            return;
        } 
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            m_logicalNameSpace.createFolder(folderName);
            transactOK = true;
        } finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }


 
}
