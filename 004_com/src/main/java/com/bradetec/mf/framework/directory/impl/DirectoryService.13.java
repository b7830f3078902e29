package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.IReplaceRef;
import com.bradetec.mf.common.config.impl.Identity;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.BackupAlreadyInProgress;
import com.bradetec.mf.common.dirconfig.BackupPathExists;
import com.bradetec.mf.common.dirconfig.BackupStatus;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.InvalidBackupPath;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.RepairNoStorageReferences;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mf.framework.directory.storage.pse.PSEStorage;
import com.bradetec.mx.util.IEmptyArray;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DirectoryService implements IDirectoryService,
				  IPersistSubscribers,
				  IDirectoryCacheService,
				  IDebuggingMasks, ILogger {

	// the well-known entity name of the backup status element
	private static EntityName BACKUP_STATUS_ELEMENT_ENTITY_NAME;
	private static SimpleDateFormat SIMPLE_DATE_FORMAT;

	private File m_domainDir;
	
	private IStorage m_storage;
	private com.bradetec.mf.framework.ILogger m_logger;

	private DSHandlers m_dsHandlers;
	private AuthenticationConfigManager m_authentication = null;

	private boolean m_noContainer;

	private LogicalNameSpace m_logicalNameSpace;
	private boolean m_FSInterfaceIsUsed;

	TransactionManager m_trManager = null;


	ReadWriteLock m_lock;
	
		
	BackupStatus m_backupStatus = new BackupStatus();
	
	/**
	 * Converts a logical-name delta to storage names and detaches its blob under the write lock
	 * inside a joined transaction.
	 */
	public void detachFSBlob(IDeltaDirElement logicalDelta) throws DirectoryServiceException, VersionOutofSyncException {
		logDebugMessage(1056, "detachFSBlob " + logicalDelta.getIdentity().getName());

		m_FSInterfaceIsUsed = true;
		
		// A path owned by a registered handler is delegated entirely to that handler and never
		// reaches storage, the lock or the transaction.
		if(m_dsHandlers != null){
			IDSHandler handler = m_dsHandlers.getHandler(logicalDelta.getIdentity().getName());
			if(handler != null){
				m_dsHandlers.detachFSBlob(handler, logicalDelta);
				return;
			}
		}

		IDeltaDirElement delta = logicalDelta;

		// Without a container the caller's delta object is the one passed in, so it is cloned
		// before its references and name are rewritten; otherwise the caller would see its own
		// delta altered.
		if(m_noContainer){
			DeltaElement temp = (DeltaElement)logicalDelta;
			delta = (IDeltaDirElement)temp.createClone();	// avoid major side effects
		}

		// Both flags are read in the finally block: the transaction is left only if join()
		// succeeded, and committed only if every step completed.
		boolean transactOK = false;
		boolean joinedTransaction = false;

		try {
			m_lock.writeLock();
			m_trManager.join();
			joinedTransaction = true;

			// The storage name is taken from the caller's logical name before the identity is
			// overwritten, so the delta can then be renamed into storage space.
			String storageName = m_logicalNameSpace.storageFromLogical(logicalDelta.getIdentity().getName());

			((DeltaElement)delta).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));

			((Identity)delta.getIdentity()).setName(storageName);

			detachBlob(delta, null);

			transactOK = true;
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
		}
	}

	public void repairReferences(String[] exclusions) throws DirectoryServiceException{
		try {
			RepairNoStorageReferences.repairReferences(this, exclusions);
		} catch(Exception ex) {
			throw new DirectoryServiceException(ex.toString());
		}
	}

	public IDirElement subclassFSElement(IBasicElement template,
			String folderName)
			throws DirectoryServiceException, VersionOutofSyncException {
		return subclassFSElementInternal(template, folderName, null);
	}
	
	/**
	 * A non-null storageName is used as given; with null a new name is assigned under folderName
	 * from the template type. The returned element is a clone whose references and name have been
	 * mapped back to logical form.
	 */
	IDirElement subclassFSElementInternal(IBasicElement template,
			String folderName, String storageName)
			throws DirectoryServiceException, VersionOutofSyncException {

		logDebugMessage(1056, "subclassFSElement " + folderName);

		m_FSInterfaceIsUsed = true;

		if(folderName == null)
			throw new DirectoryServiceException("subclassFSElement: + the name of the new element must not be null.");

		if(template == null)
			throw new DirectoryServiceException("subclassFSElement: + the template delta must not be null.");


		IBasicElement logicalDelta = template;
		
		boolean transactOK = false;
		boolean joinedTransaction = false;
		
		IDirElement logicalElement = null;

		try {
			m_lock.writeLock();
			m_trManager.join();
			joinedTransaction = true;

			IReplaceRef nameReplacer = m_logicalNameSpace.createNameReplacer(true);

			DeltaElement delta = (DeltaElement)logicalDelta;
			// The storage name is read from the original template before any cloning, so it
			// matches the caller's logical identity.
			String lsName = m_logicalNameSpace.storageFromLogical(logicalDelta.getIdentity().getName());

			if(m_noContainer){
				delta = (DeltaElement)(((DeltaElement)logicalDelta).createClone());	// avoid major side effects
			}
			delta.replaceReferences(false, nameReplacer);
			((Identity)delta.getIdentity()).setName(lsName);

			String newName = storageName != null ? storageName : assignStorageName(folderName, logicalDelta.getIdentity().getType());

			logicalElement = subclassElement(delta, newName, null);

			// The result is cloned before logical names are put into it, so the stored element
			// keeps its storage references.
			logicalElement = (IDirElement)((Element)logicalElement).createClone();

			// Clients are already used to receiving storage references, so use a
			// clone and replace the storage references with logical ones.
			((Element)logicalElement).replaceReferences(false, m_logicalNameSpace.createNameReplacer(false));

			setLogicalName(logicalElement, m_logicalNameSpace.logicalFromStorage(newName));

			transactOK = true;
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
		}

		return logicalElement;
	}

	public void unSubclassFSElement(String name) throws DirectoryServiceException, VersionOutofSyncException {
		logDebugMessage(1056, "unSubclassFSElement " + name);

		m_FSInterfaceIsUsed = true;

		boolean transactOK = false;
		boolean joinedTransaction = false;

		try {
			m_lock.writeLock();
			m_trManager.join();
			joinedTransaction = true;

			String lsName = m_logicalNameSpace.storageFromLogical(name);

			unSubclassElement(lsName, null);
			transactOK = true;
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
		}
	}


	public IDSTransaction createTransaction() {
		return new DSTransaction();
	}

	public INextVersionToken executeTransaction(IDSTransaction transaction)
			throws DirectoryServiceException, VersionOutofSyncException {
		return executeTransaction(transaction, null);
	}

	public INextVersionToken executeTransaction(IDSTransaction transaction, IFrameworkComponentContext context)
			throws DirectoryServiceException, VersionOutofSyncException {

		logDebugMessage(1056, "executeTransaction start...");

		m_FSInterfaceIsUsed = true;

		// The cast requires a transaction made by createTransaction(); any other IDSTransaction
		// implementation fails with ClassCastException.
		INextVersionToken returnVal = (new ClientTransaction((DSTransaction)transaction, this, context)).performActions();

		logDebugMessage(1056, "executeTransaction done");

		return returnVal;
	}

	/**
	 * Reverts the given attributes of a subclassed element to its template's values and returns
	 * the element under logical names. Fails when the element has no super element.
	 */
	public IDirElement revertToTemplate(String subName, AttributeName[] attributes) throws DirectoryServiceException {

		logDebugMessage(1056, "revertToTemplate " + subName);

		m_FSInterfaceIsUsed = true;

		boolean transactOK = false;
		boolean joinedTransaction = false;

		Element sub = null;
		Element newSub = null;
		Element returnSub = null;
		Element subAsIs = null;

		try {
			m_lock.writeLock();
			m_trManager.join();
			joinedTransaction = true;

			// The as-is form is read so the super element name can be found; a subclassed element
			// keeps its template as its super element.
			subAsIs = (Element)getElementAsIs(m_logicalNameSpace.storageFromLogical(subName), true);

			String superName = subAsIs.getSuperElementName();
			if(superName == null) throw new DirectoryServiceException(subName + " is not a subclassed element");

			Element superEl = (Element)getElementAsIs(superName, true);

			// The <subclassed element> is the one being reverted. The super element is only
			// being touched because it must go along for the notification scheme.

			Element superElementCopy = (Element)superEl.createWritableClone();

			// need a version of <subclassed element> from 'before it was applied to' in order
			// to create the delta needed to update the installed instance of <subclassed element>

			sub = (Element)realizeSubClassedElement(superElementCopy, subAsIs.getIdentity(), true);


			// The revert is applied to the super element copy, because the subclassed element's
			// committed state is realized from the super element.
			superElementCopy.revertToTemplate(attributes, sub.getIdentity().getName());


			// now the transient version of <subclassed element> reflects
			// what we want its new *committed* state to be. The next step is get a snapshot of the xformed element
			// (in preparation for building the modification delta) then save the ancestor.

			newSub = (Element)realizeSubClassedElement(superElementCopy, sub.getIdentity(), true);

			// The super element is saved before the sub element's as-is status is set, so the
			// later getElement sees the reverted state.
			setElementInternal((IDeltaElement)superElementCopy.doneUpdate(), null, null, false);

			// finally set <subclassed element> to AS IS status

			setElementAsIs(subAsIs.doneUpdate(), null, false);


			// ready to notify

			returnSub = (Element)getElement(sub.getIdentity().getName(), true, true);

			returnSub.replaceReferences(false, m_logicalNameSpace.createNameReplacer(false));
			setLogicalName(returnSub, m_logicalNameSpace.logicalFromStorage(sub.getIdentity().getName()));

			// The delta between the pre-revert and post-revert realizations is what notifyMods
			// sends to subscribers.
			DeltaElement delta = (DeltaElement)sub.createDelta((IElement)newSub);

			ModificationItem newItem = new ModificationItem(delta, sub);

			notifyMods(newItem, null);

			transactOK = true;
		} catch(ReadOnlyException ex) {
			// The copy was made by createWritableClone, so a ReadOnlyException here means a broken
			// invariant rather than a caller error.
			throw new Error(ex.toString()); // the clone is writable
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
		}

		return returnSub;
	}	

	/**
	 * Lists descriptor paths of authentication domains that are marked EXTERNAL and have a
	 * MGMT_SPI reference. Returns an empty array when no domains exist.
	 */
	public String[] listExternalDomainWithManagementSPI() throws DirectoryServiceException {
		IIdentity[] ids = listAll("/authentication/domains");
		if (ids == null) {
			return IEmptyArray.EMPTY_STRING_ARRAY;
		}
		ArrayList<String> mfDomainDescriptorList = new ArrayList<>(); 
		for (int i=0; i<ids.length; i++) {
			IIdentity id  = ids[i];
			// Each domain keeps its descriptor at the fixed child name "_MFDomainDescriptor", for
			// example "/authentication/domains/D1/_MFDomainDescriptor".
			String mfDomainDescriptor = id.getName() + '/' + "_MFDomainDescriptor";
			IElement element = getElement(mfDomainDescriptor, true);
			AttributeName attrName = new AttributeName("EXTERNAL");
			Boolean b = (Boolean)element.getAttribute(attrName); 
			if (b != null && b.booleanValue()) {
				attrName = new AttributeName("MGMT_SPI");
				Reference ref = (Reference)element.getAttribute(attrName);
				if (ref != null) {
					mfDomainDescriptorList.add(mfDomainDescriptor);
				}
			}
		}
		String[] retVal = new String[mfDomainDescriptorList.size()];
		mfDomainDescriptorList.toArray(retVal);
		return retVal;
	}

	public Boolean reloadExternalAuthenticationDomain(String mfDomainDescriptor) throws DirectoryServiceException {
		try {
			logDebugMessage(1056, "reloadExternalAuthenticationDomain " + mfDomainDescriptor);
			// An empty or blank name, a non-external domain, or one without MGMT_SPI gives FALSE
			// rather than an exception.
			if (mfDomainDescriptor == null || mfDomainDescriptor.trim().length() == 0) {
				return Boolean.FALSE;
			}
			validateOpen();
			IDirElement element = getElement(mfDomainDescriptor, true);
			AttributeName attrName = new AttributeName("EXTERNAL");
			Boolean isExternalDomain = (Boolean)element.getAttribute(attrName); 
			if (isExternalDomain != null && isExternalDomain.booleanValue()) {
				attrName = new AttributeName("MGMT_SPI");
				Reference ref = (Reference)element.getAttribute(attrName);
				if (ref != null) {
					// The domain ID is the descriptor path minus its last segment, for example
					// "/a/D1/_MFDomainDescriptor" becomes "/a/D1"; a path with no slash is
					// rejected.
					int pos = mfDomainDescriptor.lastIndexOf('/');
					if (pos == -1) {
						return Boolean.FALSE;
					}
					String domainID = mfDomainDescriptor.substring(0, pos);
					String[] domainDescriptors = m_authentication.getExternalDomainsDescriptors();
					if (domainDescriptors == null) {
						return Boolean.FALSE;
					}
					// With no descriptors reported, the reload is left to the authentication
					// manager by domain ID; otherwise only a descriptor already in the list is
					// reinstalled.
					if (domainDescriptors.length == 0) {
						Boolean b = m_authentication.reloadExternalAuthenticationDomain(domainID);
						return b;
					}
					for (int i=0; i<domainDescriptors.length; i++) {
						if (domainDescriptors[i].equals(mfDomainDescriptor)) {
							newAuthenticationDescriptor(element);
							return Boolean.TRUE;
						}
					}
				}
				return Boolean.FALSE;
			}	
			return Boolean.FALSE;
		} catch(VersionOutofSyncException ex){
			throw ex;
		} catch(DirectoryServiceException ex){
			throw ex;
		} catch(Exception ex){
			throw new DirectoryServiceException(ex.getMessage());
		}
	}
	
	public boolean isHandlerPath(String path) throws DirectoryServiceException{
		if(m_dsHandlers != null){
			return m_dsHandlers.getHandler(path) != null;
		}
		return false;
	}

	/**
	 * Falls back to the absolute path when canonical resolution throws, so the caller always gets
	 * some path.
	 */
	static String getCanonicalPath(File dir)
	{
		try
		{
			return dir.getCanonicalPath();
		}
		catch (Exception ex)
		{
			// If that fails, return the absolute path
			return dir.getAbsolutePath();
		}
	}
	
	/**
	 * Validates the target synchronously and then copies storage on a daemon thread, so the call
	 * returns before the backup finishes. The status is marked in progress first, so a second
	 * concurrent call is refused.
	 */
	public void startBackup(String dirLocation,  boolean overwrite) throws DirectoryServiceException{
		// Make sure that we failed the last backup, finished successfully or never backed up before
		synchronized (m_backupStatus)
		{
			if (m_backupStatus.isInProgress())
			{
				throw new BackupAlreadyInProgress("Last backup started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())));
			}
			else
			{
				m_backupStatus.startBackup(dirLocation);
			}
		}
		
		final String backupDirLocation = dirLocation;

		// locate and test the backup directory
		final File origDomainDir = new File(dirLocation);
		final File parentDir = origDomainDir.getParentFile();
		final String origDomainDirName = origDomainDir.getName();
		
		// Only the start time recorded by the synchronized block above is read here; nothing is
		// done with the value.
		m_backupStatus.getStartTime();
		try
		{
			// A bare name such as "backup" has no parent, so the domain directory's location
			// cannot be resolved.
			if (parentDir == null)
			{
				failBackup(dirLocation, dirLocation + " is an invalid backup path. The path must specify the Domain Directory where the DS storage should be placed. Example:  ./Domain1.backup");
				throw new InvalidBackupPath(dirLocation + " is an invalid backup path. The path must specify the Domain Directory where the DS storage should be placed. Example:  ./Domain1.backup");
			}
			
			if (!parentDir.exists())
			{
				failBackup(dirLocation, parentDir.getAbsolutePath() + " does not exist");
				throw new InvalidBackupPath(parentDir.getAbsolutePath() + " does not exist");
			}
			else if (origDomainDir.exists() && (new File(origDomainDir, "data" + PSEStorage.DB_EXTENSION)).exists() && !overwrite)
			{
				failBackup(dirLocation, dirLocation + " exists and overwrite flag is false");
				throw new BackupPathExists(dirLocation);
			}
	
			// if the backup directory doesn't exist, create it
			origDomainDir.mkdir();
	
			// mkdir's result is ignored, so this existence check is what detects a failed create.
			if (!origDomainDir.exists())
			{
				failBackup(dirLocation, "Directory Service backup could not find/create the backup domain directory");
				throw new DirectoryServiceException("Directory Service backup could not find/create the backup domain directory");
			}
			
			try
			{
				// make sure we don't backup onto the current config (resolve any symbolic links)
				if (origDomainDir.getCanonicalPath().equals(m_domainDir.getCanonicalPath()))
				{
					failBackup(dirLocation, "Cannot backup Directory Service into the original DS directory; please use a different directory");
					throw new DirectoryServiceException("Cannot backup Directory Service into the original DS directory; please use a different directory");
				}
			}
			catch (IOException ioEx)
			{
				failBackup(dirLocation, ioEx.toString());
				throw new DirectoryServiceException("Error while trying to backup Directory Service " + ioEx.toString());
			}
		}
		catch (DirectoryServiceException dirE){
			throw dirE;
		} catch (Exception e){
			final String errorMessage = "Unable to persist last backup state for backup started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " at location " + m_backupStatus.getLocation() + ": " + e.toString();
			logErrorMessage (m_logger, errorMessage);
			throw new DirectoryServiceException(errorMessage);
		}
		
		final File domainDir = origDomainDir;
		final File dataDir = new File(domainDir, "data");
		
		Thread backupThread = new Thread(){
			@Override
			public void run(){
				try
				{
					// The storage is backed up into the "data" subdirectory of the backup domain
					// directory.
					m_storage.backup(getCanonicalPath(dataDir));
					DirectoryService.this.updateBackupTimestamp(parentDir.getCanonicalPath(), origDomainDirName);
					
					try
					{
						finishBackup(backupDirLocation);
					}
					catch (Exception persistEx)
					{
						logErrorMessage(m_logger,"Unable to persist backup status data for successful backup started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " to location " + backupDirLocation + ": " + persistEx.toString());						
					}
				}
				catch(Throwable e)
				{
					try
					{
						failBackup(backupDirLocation, e);
					}
					catch (Throwable failEx)
					{
						logErrorMessage(m_logger,"Unable to persist backup status data for failed backup started at " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " to location " + backupDirLocation + ": " + failEx.toString(),failEx);						
					}
				}
			}
		};
		// A daemon thread does not keep the JVM alive, so a backup still running at shutdown is
		// abandoned.
		backupThread.setDaemon(true);
		backupThread.start();

	}
	
	/**
	 * Marks the backup failed and saves the status attributes to the stored status element while
	 * holding the status lock, so the in-memory and saved state change together.
	 */
	private void failBackup(String backupDirLocation, Throwable t) throws StorageException, AttributeSetTypeException, ConfigException, DirectoryServiceException
	{
		synchronized (m_backupStatus)
		{
			logErrorMessage(m_logger,"Backup to " + backupDirLocation + " started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " has failed: " + t.toString(), t);
			m_backupStatus.failBackup();
			IDirElement backupStatus = m_storage.getElement(BACKUP_STATUS_ELEMENT_ENTITY_NAME);
			saveBackupStatusAttrs(backupStatus);
		}
	}
	
	private void failBackup(String backupDirLocation, String message) throws StorageException, AttributeSetTypeException, ConfigException, DirectoryServiceException
	{
		synchronized (m_backupStatus)
		{
			logErrorMessage(m_logger,"Backup to " + backupDirLocation + " started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " has failed: " + message);
			m_backupStatus.failBackup();
			IDirElement backupStatus = m_storage.getElement(BACKUP_STATUS_ELEMENT_ENTITY_NAME);
			saveBackupStatusAttrs(backupStatus);
		}
	}
	
	private void finishBackup(String backupDir) throws StorageException, AttributeSetTypeException, ConfigException, DirectoryServiceException
	{
		synchronized (m_backupStatus)
		{
			logInformativeMessage("DS online backup started on " + SIMPLE_DATE_FORMAT.format(new Date(m_backupStatus.getStartTime())) + " to directory " + backupDir + " succeeded");
			m_backupStatus.finishBackup();
			IDirElement backupStatus = m_storage.getElement(BACKUP_STATUS_ELEMENT_ENTITY_NAME);
			saveBackupStatusAttrs(backupStatus);
		}
	}
	
}
