package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.IReplaceRef;
import com.bradetec.mf.common.config.impl.Identity;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.OrderedBy;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.config.query.impl.ReferenceReplacer;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementInPathException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import java.util.ArrayList;
import java.util.HashMap;

public class DirectoryService implements IDirectoryService, IPersistSubscribers, IDirectoryCacheService,
		IDebuggingMasks, ILogger {
	private DSHandlers m_dsHandlers;
	private AuthenticationConfigManager m_authentication = null;
	private boolean m_noContainer;
	private LogicalNameSpace m_logicalNameSpace;
	private boolean m_FSInterfaceIsUsed;
	TransactionManager m_trManager = null;
	ReadWriteLock m_lock;
	BackReferenceMgr m_backRefMgr = null;

	public QueryBatch getFSElements(Query query, boolean forUpdate, boolean getSubclassingDelta, QueryBatch batch)
			throws DirectoryServiceException {
		logDebugMessage(1024, "getFSElements");
		m_FSInterfaceIsUsed = true;
		IDirElement[] candidates = null;
		IDirElement result[] = null;
		try {
			m_lock.readLock();
			From from = query.getFrom();
			if (from == null)
				throw new DirectoryServiceException("The query must contain a FROM clause.");
			// Every FROM form is turned into one or more element-list or directory queries, so
			// getFSElementsInternal does all name mapping.
			if (from instanceof FromElementList)
				candidates = getFSElementsInternal(query, forUpdate, getSubclassingDelta);
			else if (from instanceof FromElementType
					&& m_logicalNameSpace.complexDirForType(((FromElementType) from).getType()) != null) {
				String descriptorType = ((FromElementType) from).getType();
				String topDir = m_logicalNameSpace.complexDirForType(descriptorType);
				String[] elementNames = getComplexDescriptors(topDir, descriptorType);
				for (int i = 0; i < elementNames.length; i++) {
					elementNames[i] = m_logicalNameSpace.logicalFromStorage(elementNames[i]);
				}
				Query q = new Query().setSelect(query.getSelect()).setFrom(new FromElementList(elementNames))
						.setWhere(query.getWhere());
				candidates = getFSElementsInternal(q, forUpdate, getSubclassingDelta);
			} else if (from instanceof FromElementType) {
				String type = ((FromElementType) from).getType();
				ArrayList dirList = m_logicalNameSpace.directoriesForType(type);
				// A type must map to at least one storage directory; the results of all its
				// directories are concatenated in directory order.
				if (dirList == null || dirList.size() == 0)
					throw new DirectoryServiceException("Element type " + type + " doesn't have a storage hint.");
				ArrayList allElements = new ArrayList();
				for (int i = 0; i < dirList.size(); i++) {
					FromDirectory dirFrom = new FromDirectory((String) dirList.get(i));
					Query q = new Query().setSelect(query.getSelect()).setFrom(dirFrom).setWhere(query.getWhere());
					IDirElement[] elements = getFSElementsInternal(q, forUpdate, getSubclassingDelta);
					for (int j = 0; j < elements.length; j++) {
						allElements.add(elements[j]);
					}
				}

				candidates = new IDirElement[allElements.size()];
				if (candidates.length > 0)
					allElements.toArray(candidates);
			} else if (from instanceof FromFolder) {
				// list the folder, then fetch its elements with one element-list query

				ArrayList elements = listFSAll(((FromFolder) from).getFolderName(), false, true, null);
				// An empty folder gives an empty result without running a query.
				if (elements.size() > 0) {
					String[] elementNames = new String[elements.size()];
					for (int i = 0; i < elements.size(); i++) {
						String name = ((IElementIdentity) ((HashMap) elements.get(i)).get("_ELEMENT_IDENTITY"))
								.getName();
						elementNames[i] = name;
					}
					FromElementList fromList = new FromElementList(elementNames);
					Query q = new Query().setSelect(query.getSelect()).setFrom(fromList).setWhere(query.getWhere());
					candidates = getFSElementsInternal(q, forUpdate, getSubclassingDelta);
				} else {
					candidates = new IDirElement[0];
				}
			} else
				throw new DirectoryServiceException(
						"The IDirectoryFileSystemService interface does not support the 'from directory' clause.");
			OrderedBy o = query.getOrderedBy();
			// Sorting happens after all candidates are collected, so the order spans every
			// directory or list that was merged.
			if (o != null)
				quickSortElements(candidates, o.getComparator());
			// A supplied batch is advanced with the results and returned in place of a new one.
			if (batch != null) {
				batch.next(candidates);
				return batch;
			}
			return new QueryBatch(candidates, null);
		} finally {
			m_lock.releaseLock();
		}
	}

	private IDirElement[] getFSElementsInternal(Query query0, boolean forUpdate, boolean getSubclassingDelta)
			throws DirectoryServiceException {
		// The query is rewritten from logical to storage names before the lookup, and each result
		// is rewritten back, so callers see logical names only.
		Query query = ReferenceReplacer.replaceReferences(query0, m_logicalNameSpace.createNameReplacer(true));
		IDirElement[] elements = getElements(query, forUpdate, getSubclassingDelta);
		IReplaceRef nameReplacer = m_logicalNameSpace.createNameReplacer(false);
		for (int i = 0; i < elements.length; i++) {
			// The storage name is read before the references are replaced, because the identity is
			// renamed to its logical form afterwards.
			String storageName = elements[i].getIdentity().getName();
			((Element) elements[i]).replaceReferences(false, nameReplacer);
			setLogicalName(elements[i], nameReplacer.replace(storageName));
		}
		return elements;
	}

	public IDirElement getFSElement(String elementName, boolean forUpdate) throws DirectoryServiceException {
		m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(elementName);
			if (handler != null)
				return m_dsHandlers.getFSElement(handler, elementName, forUpdate);
		}
		return getFSElement(elementName, forUpdate, false);
	}

	public IDirElement getFSElement(String elementName, boolean forUpdate, boolean getSubclassingDelta)
			throws DirectoryServiceException {
		logDebugMessage(1024, "getFSElement " + elementName + " for update " + forUpdate);
		m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(elementName);
			if (handler != null) {
				return m_dsHandlers.getFSElement(handler, elementName, forUpdate, getSubclassingDelta);
			}
		}

		validateName(elementName);
		try {
			m_lock.readLock();
			String storageName = null;
			// A name that cannot be mapped to storage is reported as null rather than as an
			// exception.
			try {
				storageName = m_logicalNameSpace.createNameReplacer(true).replace(elementName);
			} catch (Exception e) {
				logDebugMessage(1024, "getFSElement " + elementName + " not found: " + e.toString());
				return null;
			}
			IDirElement element = getElement(storageName, forUpdate, getSubclassingDelta);
			// Once the name maps to storage, a missing element is an error, unlike the unmappable
			// case above.
			if (element == null)
				throw new DirectoryServiceException(
						"Could not find element " + elementName + " - storage name " + storageName + " is invalid.");
			((Element) element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(false));
			setLogicalName(element, m_logicalNameSpace.logicalFromStorage(storageName));
			return element;
		} finally {
			m_lock.releaseLock();
		}
	}

	public IElement getElementByLogicalName(String logicalName) throws DirectoryServiceException {
		return getElementByLogicalName(logicalName, true);
	}

	// Returns null for a missing element instead of throwing when throwExceptionIfMissing is false.
	private IElement getElementByLogicalName(String logicalName, boolean throwExceptionIfMissing)
			throws DirectoryServiceException {
		logDebugMessage(1024, "getElementByLogicalName " + logicalName);
		validateName(logicalName);

		String expandableBlobName = null;
		try {
			m_lock.readLock();
			String storageName = null;
			try {
				storageName = m_logicalNameSpace.storageFromLogical(logicalName);
			} catch (ElementInPathException elInPathE) {
				// the name points inside an expandable blob (e.g. foo.jar!some.class)
				storageName = elInPathE.getStorageName();
				expandableBlobName = elInPathE.getLogicalName();
			} catch (Exception e) {
				logDebugMessage(1024, "getFSElement " + logicalName + " not found: " + e.toString());
				return null;
			}
			IElement element = getElement(storageName, false, false);
			// With throwExceptionIfMissing false, a missing element comes back as null, which lets
			// getElementsByLogicalNames keep a null entry per missing name.
			if (element == null && throwExceptionIfMissing)
				throw new DirectoryServiceException(
						"Could not find element " + logicalName + " - storage name " + storageName + " is invalid.");

			// A name inside an expandable blob resolves only if the containing element is marked
			// SONIC_EXPAND_IN_CACHE as expandable; every other case, including a marking failure,
			// yields null.
			if ((null != expandableBlobName) && (null != element)) {
				IAttributeSet topSet = element.getAttributes();
				IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
				if (null != systemAttrs) {
					Boolean expandInCache = (Boolean) systemAttrs.getAttribute("SONIC_EXPAND_IN_CACHE");
					if ((null != expandInCache) && expandInCache.equals(IBlob.EXPANDABLE)) {
						try {
							Blob.markBlobState((Element) element, expandableBlobName, "ARCHIVE_NAME");
						} catch (Exception e) {
							element = null;
						}
					} else {
						element = null;
					}
				} else {
					element = null;
				}
			}
			return element;
		} finally {
			m_lock.releaseLock();
		}
	}

	public IBlob getBlobByLogicalName(String unused, String blobName) throws DirectoryServiceException {
		return getBlobByLogicalName(blobName);
	}

	public IBlob getBlobByLogicalName(String logicalName) throws DirectoryServiceException {
		logDebugMessage(1024, "getBlobByLogicalName " + logicalName);
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(logicalName);
			if (handler != null) {
				return m_dsHandlers.getBlobByLogicalName(handler, logicalName);
			}
		}
		try {
			try {
				// The read lock is taken again here while getElementByLogicalName takes it too, so
				// ReadWriteLock must allow nested read locks from the same thread.
				m_lock.readLock();
				IElement element = getElementByLogicalName(logicalName);
				// Only reachable with a null element when the name falls inside a blob that cannot
				// be expanded.
				if (element == null)
					return null;
				IBlob retBlob = getBlob(element.getIdentity().getName(), false, 0, logicalName);

				// a blob stored as an archive gets marked with its archive name
				IAttributeSet topSet = element.getAttributes();
				IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
				if (null != systemAttrs) {
					String archiveLogicalName = (String) systemAttrs.getAttribute("ARCHIVE_NAME");
					if (null != archiveLogicalName) {
						Blob.markBlobState((Element) retBlob.getElement(), archiveLogicalName, "ARCHIVE_NAME");
					}
				}

				return retBlob;
			} catch (DirectoryServiceException dirE) {
				throw dirE;
			} catch (Exception e) {
				throw new DirectoryServiceException(e.toString());
			}
		} finally {
			m_lock.releaseLock();
		}
	}

	public IElement[] getElementsByLogicalNames(String[] logicalNames) throws DirectoryServiceException {
		logDebugMessage(1024, "getElementsByLogicalNames");

		try {
			m_lock.readLock();

			// The result is always the same length as the input, in the same order.
			IElement[] elements = new IElement[logicalNames.length];
			for (int i = 0; i < elements.length; i++) {
				elements[i] = getElementByLogicalName(logicalNames[i], false);
			}
			return elements;
		} finally {
			m_lock.releaseLock();
		}
	}

	private void setLogicalName(IElementIdentity id, String name) {
		try {
			((Identity) id).setName(new EntityName(name).getName());
		} catch (ConfigException e) {
			e.printStackTrace();
			// A name that EntityName rejects is treated as unrecoverable and raised as an Error
			// rather than a checked exception.
			throw new Error(e.toString());
		}
	}

	private void setLogicalName(IBasicElement element, String name) {
		try {
			String canonicalName = name;
			// Names with the DELETED: prefix are set as given, because EntityName is not applied
			// to them.
			if (!name.startsWith("DELETED:")) {
				canonicalName = new EntityName(name).getName();
			}
			((Identity) element.getIdentity()).setName(canonicalName);
		} catch (ConfigException e) {
			e.printStackTrace();
			throw new Error(e.toString());
		}
	}

	public AttributeName[] getReferences(String elementPath) throws DirectoryServiceException {
		try {
			m_lock.readLock();
			String storagePath = m_logicalNameSpace.createNameReplacer(true).replace(elementPath);
			AttributeName[] attributeNames = m_backRefMgr.getReferences(storagePath);
			// convert storage name to logical name
			IReplaceRef replacer = m_logicalNameSpace.createNameReplacer(false);
			for (int i = 0; i < attributeNames.length; i++) {
				try {
					String logicalName = replacer.replace(attributeNames[i].getElementName());
					attributeNames[i].setElementName(logicalName);
				} catch (VersionOutofSyncException e) {
					// the entry keeps its storage name
				}
			}
			return attributeNames;
		} finally {
			m_lock.releaseLock();
		}
	}

	public IElementIdentity getFSIdentity(String elementName) throws DirectoryServiceException {
		logDebugMessage(1024, "getFSIdentity " + elementName);
		m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(elementName);
			if (handler != null)
				return m_dsHandlers.getFSIdentity(handler, elementName);
		}

		try {
			m_lock.readLock();
			String storageName = m_logicalNameSpace.storageFromLogical(elementName);
			IIdentity id = getIdentity(storageName);
			if (id == null)
				return null;
			if (!(id instanceof IElementIdentity))
				throw new DirectoryServiceException(elementName + " is not an element.");

			// change from storage to logical name
			id = ((ElementIdentity) id).createClone();
			setLogicalName((IElementIdentity) id, m_logicalNameSpace.logicalFromStorage(storageName));

			return (IElementIdentity) id;
		} finally {
			m_lock.releaseLock();
		}
	}

	public IElementIdentity deleteFSElement(String elementName)
			throws DirectoryServiceException, VersionOutofSyncException {
		logDebugMessage(1056, "deleteFSElement " + elementName);
		m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(elementName);
			if (handler != null)
				return m_dsHandlers.deleteFSElement(handler, elementName);
		}

		// transactOK stays false unless every step reaches the end of the try block, so any
		// exception reaches leaveTransactionAndReleaseLock with a failed outcome.
		boolean transactOK = false;
		boolean joinedTransaction = false;
		IElementIdentity id = null;
		try {
			m_lock.writeLock();
			m_trManager.join();
			joinedTransaction = true;

			int nameSpaceType = m_logicalNameSpace.getNameSpaceType(elementName);
			// Type 0 names are mapped through the logical namespace and removed from it with the
			// extra flag set; type 3 names are removed from the namespace only when the storage
			// delete returns an identity.
			if (nameSpaceType == 0) {
				String storageName = null;
				try {
					storageName = m_logicalNameSpace.storageFromLogical(elementName);
					id = getFSIdentity(elementName);
					// A storage name with no identity behind it means the name maps to something
					// that is not an element; this exception is swallowed by the catch below,
					// leaving only the storage name to decide what follows.
					if (id == null && storageName != null) {
						throw new DirectoryServiceException(elementName + " is not an element.");
					}
				} catch (Exception e) {
				} // storage name not found: the name may be a folder

				// No storage name: if the parent folder exists the call returns null, otherwise it
				// reports the parent as missing.
				if (storageName == null) {
					// check parent
					EntityName elementNameE = null;
					try {
						elementNameE = new EntityName(elementName);
						if (getMetaAttributes(elementNameE.getParent()) != null) {
							return null;
						}
					} catch (Exception e) {
					}
					throw new DirectoryServiceException(elementNameE.getParent() + " does not exist.");
				}
				deleteElement(storageName, null);
				m_logicalNameSpace.deleteElement(elementName, true);
			} else if (nameSpaceType == 3) {
				id = getFSIdentity(elementName);

				IElementIdentity storageID = deleteElement(m_logicalNameSpace.storageFromLogical(elementName), null);
				if (storageID != null) {
					m_logicalNameSpace.deleteElement(elementName);
				}
			} else {
				throw new DirectoryServiceException(elementName + " is not an element.");
			}
			transactOK = true;
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
		}
		// on success, return id
		return id;
	}

	public INextVersionToken createFSElement(IDirElement logicalElement)
			throws DirectoryServiceException, VersionOutofSyncException {
		m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null) {
			IDSHandler handler = m_dsHandlers.getHandler(logicalElement.getIdentity().getName());
			if (handler != null)
				return m_dsHandlers.createFSElement(handler, logicalElement);
		}
		return createFSElement(logicalElement, null);
	}

	INextVersionToken createFSElement(IDirElement logicalElement, String storageName0)
			throws DirectoryServiceException, VersionOutofSyncException {
		return createFSElement(logicalElement, storageName0, null);
	}

	INextVersionToken createFSElement(IDirElement logicalElement, String storageName0,
			ArrayList elementsWithNoStorageRef) throws DirectoryServiceException, VersionOutofSyncException {
		logDebugMessage(1056, "createFSElement " + logicalElement);
		m_FSInterfaceIsUsed = true;
		IDirElement element = logicalElement;
		// With m_noContainer the caller's element is cloned, so the storage-name rewrite below
		// never changes the object the caller passed in.
		if (m_noContainer) {
			element = (IDirElement) ((Element) logicalElement).createClone();
		}

		boolean transactOK = false;
		// The flag is set only after join() returns, so a failed join is not left through
		// leaveTransactionAndReleaseLock as if it had been joined.
		boolean joinedTransaction = false;
		INextVersionToken token = null;
		try {
			m_lock.writeLock();
			m_trManager.join();

			joinedTransaction = true;
			String storageName = (storageName0 != null) ? storageName0 : assignStorageName(element);

			boolean storageOK = ((Element) element).replaceReferences(false,
					m_logicalNameSpace.createNameReplacer(true));
			// A false result from the storage-name rewrite means at least one reference could not
			// be mapped; only the logical name is recorded, and only when the caller passed a
			// list.
			if (!storageOK && elementsWithNoStorageRef != null) {
				elementsWithNoStorageRef.add(logicalElement.getIdentity().getName());
			}
			((Identity) element.getIdentity()).setName(storageName);

			token = setElement(element, null);
			// Only an authentication domain whose EXTERNAL attribute is true gets external
			// directories, created under the parent of its storage name.
			if (m_authentication != null
					&& logicalElement.getIdentity().getType().equals("MF_AUTHENTICATION_DOMAIN")) {
				// external domain?
				IAttributeSet descAttributes = logicalElement.getAttributes();
				Boolean external = (Boolean) descAttributes.getAttribute("EXTERNAL");
				if (external != null && external.booleanValue()) {
					m_authentication.createExternalDirectories(validateName(storageName).getParent());
				}
			}
			transactOK = true;
		} finally {
			leaveTransactionAndReleaseLock(joinedTransaction, transactOK);

		}
		// The token is built from storage names; it is mapped back to logical names after the lock
		// is released.
		if (token != null)
			return ((NextVersionToken) token).replaceReferences(m_logicalNameSpace.createNameReplacer(false));
		return null;
	}

	INextVersionToken createFSElements(IDirElement[] logicalElements, String[] storageNames)
			throws DirectoryServiceException, VersionOutofSyncException {
		m_FSInterfaceIsUsed = true;
		// Every element is renamed to the storage name with the same index, so storageNames must
		// be at least as long as logicalElements.
		IDirElement[] storageElements = new IDirElement[logicalElements.length];
		for (int i = 0; i < logicalElements.length; i++) {
			if (m_noContainer) {
				storageElements[i] = (IDirElement) ((Element) logicalElements[i]).createClone();
			} else {
				storageElements[i] = logicalElements[i];
			}

			((Element) storageElements[i]).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
			((Identity) storageElements[i].getIdentity()).setName(storageNames[i]);
		}
		INextVersionToken token = setElements(storageElements, null, null);

		if (token != null)
			return ((NextVersionToken) token).replaceReferences(m_logicalNameSpace.createNameReplacer(false));
		return null;
	}

	boolean isHandledByHandler(IBasicElement element) throws DirectoryServiceException {
		if (m_dsHandlers != null) {
			String elementName = element.getIdentity().getName();
			IDSHandler handler = m_dsHandlers.getHandler(elementName);
			return (handler != null);
		} else {
			return false;
		}
	}

	private String assignStorageName(IBasicElement element, boolean modView) throws DirectoryServiceException {
		IElementIdentity id = element.getIdentity();
		return assignStorageName(id.getName(), id.getType(), modView);
	}

	private String assignStorageName(String logicalName, String type, boolean modView)
			throws DirectoryServiceException {
		// The namespace entry is created before the parent directory is ensured, so the storage
		// name is known when the directory is made.
		String storageName = m_logicalNameSpace.createElement(logicalName, type, modView);
		ensureParentDirExists(storageName);
		return storageName;
	}

	String assignStorageName(IBasicElement element) throws DirectoryServiceException {
		// The public forms always pass modView as true.
		return assignStorageName(element, true);
	}

	String assignStorageName(String logicalName, String type) throws DirectoryServiceException {
		return assignStorageName(logicalName, type, true);
	}

}
