package com.bradetec.mf.framework.directory;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mx.config.impl.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Facade over the directory service held in m_ds. Every public operation first calls
 * validateStarted and validateActive, and most then run a configure-permission check before or
 * after delegating to m_ds.
 */
public class DSComponent extends AbstractFrameworkComponent implements IGlobalFrameworkComponent, ILogger, 
                                					IClassLoaderUtility, IValidationConstants, IHandlerConstants,
                                                                        IDebuggingMasks, IFaultTolerantDS, IGlobalComponentListener
{
    
	public static final String MF_DIR_SEPARATOR_STRING;
    
    private IDirectoryService    				m_ds = null;
    
	/**
	 * Returns only the folders whose parent folder the caller may read. The root folder is always
	 * returned. Denied folders are dropped without an error.
	 */
	public HashMap[] listAllFolders()
	throws MFException {

		validateStarted();
		validateActive();
		
		// Get the list of all folders from the directory
		HashMap[] allFolders = m_ds.listAllFolders();
		ArrayList prunedList = new ArrayList();
		
		for (int i = 0; i < allFolders.length; i++) {
			HashMap folder = allFolders[i];
			
			String folderName = (String) folder.get("_FOLDER_NAME");
			
			if (folderName.equals(MF_DIR_SEPARATOR_STRING)) {
				// always include root
				prunedList.add(folder);
			} else {
				// check permission on folder's parent to decide whether to include this folder
				EntityName folderEName;
				// A folder name that EntityName rejects aborts the whole listing rather than
				// skipping that one folder.
				try {
					folderEName = new EntityName(folderName);
				} catch (Exception e) {
					throw new DirectoryServiceException("Unable to check permissions for " + folderName);
				}
				String  parentFolder = folderEName.getParent();
				
				// The root parent is checked as the separator itself. Any other parent gets one
				// separator appended, so the check is made on the folder form of the path and a
				// doubled separator is avoided.
				try {			
					if (parentFolder.equals(MF_DIR_SEPARATOR_STRING)) {
						configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, true);					 
					} else {
						configurePermissionReadCheck(parentFolder + MF_DIR_SEPARATOR_STRING, null, true);
					}
					
					// this folder satisfies our requirements
					prunedList.add(folder);
				} catch (ConfigurePermissionDeniedException e) {}
			}
		}
		
		HashMap[] prunedFolders = new HashMap[prunedList.size()];
		prunedList.toArray(prunedFolders);
		
		return prunedFolders;
	}

	public HashMap[] listFSAll(String path) throws MFException
	{
		return listFSAll(path, Boolean.TRUE, null);	
	}
	
	/**
	 * The listing is fetched before the permission check. A denial still throws, so no partial
	 * result is ever returned. getFolders is unboxed, so passing null throws a
	 * NullPointerException.
	 */
	public HashMap[] listFSAll(String path, Boolean getFolders, String extension) throws MFException {

		validateStarted();
		validateActive();
		
		HashMap[] all = m_ds.listFSAll(path,getFolders.booleanValue(),extension);
			
		// check permission on folder
		String checkFolderName = path;
		// Folder checks are always made on the path with a trailing separator. A path that already
		// ends in one is left unchanged.
		if (!checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
			checkFolderName += MF_DIR_SEPARATOR_STRING;
		}
		configurePermissionReadCheck(checkFolderName, null, true);
			
		return all;
		
	}
    
	/**
	 * Walks the folder tree depth-first. Children come after their parent, and each real
	 * subfolder's contents follow it directly. getFolders and getElements are unboxed, so passing
	 * null for either throws.
	 */
	public java.util.ArrayList<HashMap> recursiveList(String path, Boolean getFolders, Boolean getElements,
			String extension) throws MFException {
		
		validateStarted(); 
		validateActive();
		
		ArrayList<HashMap> recursiveResult = new ArrayList<HashMap>();

		// get all the elements/folders from the requested folder
		try {
			// check permission on folder
			String checkFolderName = path;
			if (!checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
				checkFolderName += MF_DIR_SEPARATOR_STRING;
			}
			// A denied folder produces an empty list instead of an exception. Denied subfolders
			// deeper in the tree are therefore skipped silently during the recursion.
			configurePermissionReadCheck(checkFolderName, null, true);
		} catch (ConfigurePermissionDeniedException confPermE) {
			return recursiveResult;
		}
		// getMetaAttributes runs its own read check. A path that does not exist, or that names an
		// element, is rejected here.
		HashMap pathAttributes = getMetaAttributes(path);
		if (pathAttributes == null || pathAttributes.get("_FOLDER_NAME") == null) {
			throw new MFException(path + " is not a folder name");
		}
	
		ArrayList<HashMap> localResult = m_ds.listFSAll(path, true, true, extension);
			
		// iterate through all the children listed for the folder
		for (HashMap  childMap : localResult) {			

			String folderName = (String)childMap.get("_FOLDER_NAME");
			IElementIdentity elementID = (IElementIdentity) childMap.get("_ELEMENT_IDENTITY");				
			// An entry counts as a folder only when it has a _FOLDER_NAME. Any other entry is
			// treated as an element and read through _ELEMENT_IDENTITY.
			if (folderName != null) {			
				
				boolean isRealFolder = isRealFolder(childMap);
				if (getFolders && isRealFolder) {
					recursiveResult.add(childMap);
				}
				// A folder entry that is not real is neither added nor descended into, whatever
				// getFolders says.
				if(isRealFolder){
					// only real folders are added and descended into
					recursiveResult.addAll(recursiveList(folderName, getFolders, getElements, extension));
				}
			}else {
				// at last we found the element
				if (getElements) 
					recursiveResult.add(childMap);				
			}			
		}
		
		return recursiveResult;
	}
	
	/**
	 * A folder whose tool meta attributes carry both a folder name and a TYPE is not a real folder.
	 */
	private boolean isRealFolder (Map map) {
		try {
			Map res = Util.splitToolMetaAttributes(map);
			return !(res.containsKey("_FOLDER_NAME") && res.containsKey("TYPE"));
		} catch (Exception e) {
			return false;
		}
	}
	
	public HashMap[] listFSElements(String folderPath) throws MFException
	{	
		validateStarted(); 
		validateActive();

		HashMap[] elements = m_ds.listFSElements(folderPath);
		
		// check permission on folder
		String checkFolderName = folderPath;
		if (!checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
			checkFolderName += MF_DIR_SEPARATOR_STRING;
		}
		configurePermissionReadCheck(checkFolderName, null, true);
		
		return elements;	
	}
    
	public void setMetaAttributes( String path, HashMap attributes )
	throws MFException
	{		
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).setMetaAttributesCheck(path);
		
		// perform actual function and return result
	    m_ds.setMetaAttributes ( path,  attributes );

	}// setMetaAttributes
    

	public HashMap getMetaAttributes( String path )
	throws MFException
	{		
		validateStarted(); 
		validateActive();
		
		// perform actual function and return result
		HashMap attrs = m_ds.getMetaAttributes( path );
		if (attrs != null) {
		
			String checkName;
			if (attrs.get("_FOLDER_NAME") != null && !path.endsWith(MF_DIR_SEPARATOR_STRING)) {
				// path is a folder name and doesn't end in a / yet
				checkName = path + MF_DIR_SEPARATOR_STRING;
			} else {
				checkName = path;
			}
			// check permissions on the folder or element
			configurePermissionReadCheck(checkName, null, true);
		}
		return attrs;
	} // getMetaAttributes
    
    
	public void setStorageHint( String elementType, String directoryPath )
	throws MFException
	{			
		validateStarted(); 
		validateActive();
		
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.setStorageHint( elementType, directoryPath );
	}// setStorageHint
    
	public void setStorageHint( String elementType, String postfix, String directoryPath )
	throws MFException
	{						
		validateStarted(); 
		validateActive();
		
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.setStorageHint( elementType, postfix, directoryPath );
	}// setStorageHint
    
	public void setComplexStorageHint( String elementType, String directoryPath )
	throws MFException
	{						
		validateStarted(); 
		validateActive();
		
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.setComplexStorageHint( elementType, directoryPath );
	}// setComplexStorageHint
    
	public void setBackReferenceTypes( String[] types ) throws MFException
	{						
		validateStarted(); 
		validateActive();
				
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);

		m_ds.setBackReferenceTypes( types );

	}// setBackReferenceTypes
    
	/**
	 * Elements are filtered one at a time against their own storage name. Denied elements are
	 * dropped, and the order of the rest is kept.
	 */
	public IDirElement[] getFSElements( Query query, Boolean forUpdate, Boolean getSubclassingDelta )
	throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		IDirElement[] elements =  m_ds.getFSElements(query,forUpdate.booleanValue(),getSubclassingDelta.booleanValue());
		
		ArrayList prunedList = new ArrayList();

		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException confPermE) {}			
		}
		
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
		
		return prunedElements;
	}// getFSElements

	/**
	 * Only the elements of the returned batch are filtered. The new QueryBatch is built from the
	 * pruned elements and the caller's qb.
	 */
	public QueryBatch getFSElements( Query query, Boolean forUpdate, Boolean getSubclassingDelta, QueryBatch qb )
	throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		IDirElement[] elements =  m_ds.getFSElements(query,forUpdate.booleanValue(),getSubclassingDelta.booleanValue(),qb).getElements();
		
		ArrayList prunedList = new ArrayList();

		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException confPermE) {}			
		}
		
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
		
		return new QueryBatch(prunedElements, qb);
	}// getFSElements    
    
	public IDirElement[] getFSElements( Query query, Boolean forUpdate )
	throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		IDirElement[] elements =  m_ds.getFSElements(query,forUpdate.booleanValue());
		
		ArrayList prunedList = new ArrayList();

		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException confPermE) {}			
		}
		
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
		
		return prunedElements;
	}// getFSElements
    
    
	/**
	 * The element is fetched before the read check. On a denial the fetched element is discarded
	 * and the exception propagates.
	 */
	public IDirElement getFSElement( 
		 String elementPath,
		 Boolean forUpdate
	 ) throws MFException
	{			
		validateStarted(); 
		validateActive();

		// perform actual function and return result
		IDirElement el = m_ds.getFSElement(elementPath,forUpdate.booleanValue());

		// check permissions on element
		configurePermissionReadCheck(elementPath, null, true);
	
		return el;
	}// getFSElement
    
	public IDirElement[] getFSElements( 
		 String folderPath,
		 Boolean forUpdate
	 ) throws MFException
	{			
		validateStarted(); 
		validateActive();
		
		IDirElement[] elements =  m_ds.getFSElements(folderPath,forUpdate.booleanValue());
		
		ArrayList prunedList = new ArrayList();

		for (int i = 0; i < elements.length; i++) {
			try {
				String storageName = elements[i].getIdentity().getName();
				configurePermissionReadCheck(storageName, null, true);
				
				prunedList.add(elements[i]);
			} catch (ConfigurePermissionDeniedException confPermE) {}			
		}
		
		IDirElement[] prunedElements = new IDirElement[prunedList.size()];
        prunedList.toArray(prunedElements);
        
		return prunedElements;
	}// getFSElements
    
    
	public IDirElement getFSElement( 
		 String elementPath,
		 Boolean forUpdate,
		 Boolean getSubclassingDelta
	 ) throws MFException
	{			
		validateStarted(); 
		validateActive();

		// perform actual function and return result
		IDirElement el = m_ds.getFSElement(elementPath,forUpdate.booleanValue(),getSubclassingDelta.booleanValue());

		// check permissions on element
		configurePermissionReadCheck(elementPath, null, true);
	
		return el;
	}// getFSElement    
    
	/**
	 * The read check is made on the parent folder, not on the element itself. Read access to the
	 * folder is enough to obtain an element's identity.
	 */
	public IElementIdentity getFSIdentity( String elementPath )
		throws MFException
	{
		validateStarted(); 
		validateActive();

		// perform actual function and return result
		IElementIdentity id = m_ds.getFSIdentity(elementPath);
		
		// check permissions on element's parent folder
		try {
			EntityName eName = new EntityName(elementPath);
			String parent = eName.getParent();

			if (!parent.endsWith(MF_DIR_SEPARATOR_STRING)) {
				parent += MF_DIR_SEPARATOR_STRING;
			}
			configurePermissionReadCheck(parent, null, true);
		} catch (ConfigException configE) {
			throw new DirectoryServiceException("Unable to check permissions in getFSIdentity for " + elementPath);
		}

		return id;
	}// getFSIdentity
    
	public IElementIdentity deleteFSElement( String elementPath )
		throws MFException
	{		
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).deleteFSElementCheck(elementPath);
		
		// perform actual function and return result
		return m_ds.deleteFSElement( elementPath );	
	}//deleteFSElement
    
	public INextVersionToken createFSElement( IDirElement element )
		throws MFException
	{				
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).createFSElementsCheck(new IDirElement[] {element});
				
		// perform actual function and return result
		return m_ds.createFSElement( element );	
	}//createFSElement    
    
	public INextVersionToken updateFSElement( IDeltaDirElement element )
		throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).updateFSElementCheck(element.getIdentity().getName());
		
		return m_ds.updateFSElement(element);	
	}//updateFSElement    
    
	/**
	 * Needs read access to the source and write access to the folder that will hold the copy.
	 */
	public IDirElement cloneFSBlob(String sourcePath, String copyPath ) throws MFException
	{	
		validateStarted(); 
		validateActive();

		// readPermission on source
		configurePermissionReadCheck(sourcePath, sourcePath, true);		

		// writePermission on target folder
		EntityName newEName;
		try {
			newEName = new EntityName(copyPath);
		} catch (Exception e) {
			throw new DirectoryServiceException("Unable to check permissions while cloning " + sourcePath + e.toString());
		}
		
		String  parentFolder = newEName.getParent();
		// The root parent is checked as it is. Other parents get a '/' appended to form the folder
		// name.
		if (parentFolder.equals(MF_DIR_SEPARATOR_STRING)) {
			configurePermissionWriteCheck(parentFolder, null, true);
		} else {
			configurePermissionWriteCheck(parentFolder + '/' , null, true);					
		}
		
		// perform actual function and return result
		return m_ds.cloneFSBlob(sourcePath,copyPath);
	}//cloneFSBlob
    
	public IDirElement cloneFSElement(String sourcePath, String copyPath) throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).cloneFSElementCheck(sourcePath, copyPath);
		
		// perform actual function and return result
		return m_ds.cloneFSElement(sourcePath,copyPath);
	}//cloneFSElement
    
	public IDirElement cloneFSElement(IBasicElement elementDelta, String copyPath) throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).cloneFSElementCheck(elementDelta.getIdentity().getName(), copyPath);
		
		// perform actual function and return result
		return m_ds.cloneFSElement(elementDelta, copyPath);
	}//cloneFSElement (delta)    
    
	public IDirElement cloneFSElement(String sourcePath, String copyPath, Boolean createTemplate) throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).cloneFSElementCheck(sourcePath, copyPath);
		
		// perform actual function and return result
		return m_ds.cloneFSElement(sourcePath,copyPath,createTemplate.booleanValue());
	}//cloneFSElement (sourcePath, copyPath)    
    
	public IDirElement cloneFSElement(IBasicElement elementDelta, String copyPath, Boolean createTemplate) throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).cloneFSElementCheck(elementDelta.getIdentity().getName(), copyPath);
		
		// perform actual function and return result
		return m_ds.cloneFSElement(elementDelta, copyPath, createTemplate.booleanValue());
	}//cloneFSElement (delta)
    
	/**
	 * attachFSBlob and appendFSBlob delegate their checks to SharedPermissionChecks and pass the
	 * element's name as the checked path.
	 */
	public void attachFSBlob(IBasicElement elementDelta, byte[] fileContents)throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).attachFSBlobCheck(elementDelta.getIdentity().getName());
		
		m_ds.attachFSBlob(elementDelta,fileContents);
	}//attachFSBlob
    
	public void appendFSBlob(IBasicElement elementDelta, byte[] fileContents, Integer offset, Boolean last)throws MFException
	{
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).appendFSBlobCheck(elementDelta.getIdentity().getName());
		
		m_ds.appendFSBlob(elementDelta,fileContents,offset,last);
	}//appendFSBlob
    
	public IBlob getFSBlob( 
		 String elementPath,
		 Boolean forUpdate
	 ) throws MFException 
	{
		// An offset of zero reads the blob from its beginning.
		return getFSBlob(elementPath, forUpdate, new Integer(0));
	}//getFSBlob
	
	public IBlob getFSBlob( 
		 String elementPath,
		 Boolean forUpdate,
		 Integer offset
	 ) throws MFException 
	{
		validateStarted(); 
		validateActive();
		
		// perform actual function and return result
		IBlob blob = null;
		try {
			blob = m_ds.getFSBlob(elementPath, forUpdate.booleanValue(), offset.intValue());
		} catch (MFException mfE) {
			throw mfE;
		} catch (Exception e) {
			throw new MFException(e.toString());
		}
		
		// check permissions on element
		configurePermissionReadCheck(elementPath, null, true);
		
		return blob;
	}//getFSBlob
        
	/**
	 * Any exception from the check skips that file, not just a permission denial. The service is
	 * still called when every file is filtered out, and then it receives an empty array.
	 */
	public IBlob getFiles(String[] fileNames)
	throws DirectoryServiceException {
		
		validateStarted();
		validateActive();
					
		ArrayList filtered = new ArrayList();
		
		for (String fileName : fileNames) {			
			try {
				// the file name serves as both the checked path and the original path
				configurePermissionReadCheck(fileName, fileName, true);
				filtered.add(fileName);
			} catch (Exception e) {
				// any denial of permission will skip the file
			}		
		}
		
		String[] filteredArray = new String[filtered.size()];
		filtered.toArray(filteredArray);
		
		return m_ds.getFiles(filteredArray);		
	} // getFiles
	
	/**
	 * recurse is unboxed, so passing null throws. In both branches the names collected here are
	 * checked again, file by file, by getFiles(String[]).
	 */
	public IBlob getFiles(String path, Boolean recurse, String extension)
	throws MFException {

		validateStarted();
		validateActive();

		ArrayList<HashMap> filesToGet = new ArrayList<HashMap>();

		if (!recurse) {
		
			try {
				// check permission on folder
				String checkFolderName = path;
				if (!checkFolderName.endsWith(MF_DIR_SEPARATOR_STRING)) {
					checkFolderName += MF_DIR_SEPARATOR_STRING;
				}
				configurePermissionReadCheck(checkFolderName, null, true);
			} catch (ConfigurePermissionDeniedException confPermE) {

				// return empty blob since access to the folder is denied
				return getFiles(new String[0]);								
			} 		

			// check for folder or element and get its metaAttributes
			HashMap pathAttributes = getMetaAttributes(path);
			if (pathAttributes == null || pathAttributes.get("_FOLDER_NAME") == null) {
				// a get only works on folders
				throw new MFException(path + " is not a folder name");
			} 				
			
			// Folders are excluded from this listing, so every map is expected to carry an
			// _ELEMENT_IDENTITY.
			filesToGet = m_ds.listFSAll(path, false, true, extension);
			
		} else {
			filesToGet = recursiveList(path, false, true, extension);
		}
		
		// The array is sized from the list, so each listed element gets exactly one slot. For
		// example, 3 entries fill indices 0, 1 and 2.
		String[] filteredArray = new String[filesToGet.size()];
		
		int arrayIndex = 0;
		for (HashMap map : filesToGet) {
			filteredArray[arrayIndex++] = ((IElementIdentity) map.get("_ELEMENT_IDENTITY")).getName();
		}
		
		return getFiles(filteredArray);		
	} // getFiles
	
	public void detachFSBlob(IDeltaDirElement elementDelta) throws MFException
	{	
		validateStarted(); 
		validateActive();
		
		(new SharedPermissionChecks(getContext(), m_ds)).detachFSBlobCheck(elementDelta.getIdentity().getName());
		
		m_ds.detachFSBlob(elementDelta);
	}// detachFSBlob
	
	public IDirElement subclassFSElement(IBasicElement element, String superElementPath)
		throws MFException
	{		
		validateStarted(); 
		validateActive();

		(new SharedPermissionChecks(getContext(), m_ds)).subclassFSElementCheck(element.getIdentity().getName(), superElementPath);
		
		// perform actual function and return result
		return m_ds.subclassFSElement(element, superElementPath);	
	}//subclassFSElement
	
	/**
	 * The element is fetched without a permission check. The write checks run only when the
	 * element exists and has a super element. Otherwise the unsubclass goes ahead with no check
	 * here.
	 */
	public void unSubclassFSElement( String elementName ) throws MFException
	{	
		validateStarted(); 
		validateActive();

		// check write permissions on the super element and this element unless the super is null

		// get the super file name from the system
		IDirElement el = m_ds.getFSElement(elementName, false);
		String superName = null;
		if (el != null) {
			superName = el.getSuperElementName();		
			if (superName != null) {
				configurePermissionWriteCheck(superName, null, true);
				configurePermissionWriteCheck(elementName, null, true);
			}
		}

		// no denial of permission so unSubclass element
		m_ds.unSubclassFSElement(elementName);
	}// unSubclassFSElement
    
	/**
	 * No permission check is made at this level. The caller's context is passed so that m_ds can
	 * apply its own checks.
	 */
	public INextVersionToken executeTransaction( IDSTransaction transaction )
	throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		return m_ds.executeTransaction(transaction,getContext());
	}//executeTransaction
    
	public String[] getBackReferenceTypes() throws MFException
	{					
		validateStarted(); 
		validateActive();
		
		return m_ds.getBackReferenceTypes();
	}//getBackReferenceTypes    
    
	/**
	 * The references are looked up before the read check. A denial discards them.
	 */
	public AttributeName[] getReferences( String elementPath ) throws MFException 
	{
		validateStarted(); 
		validateActive();

		AttributeName[] names = m_ds.getReferences(elementPath);
		
		configurePermissionReadCheck(elementPath, null, true);

		return names;
	}// getReferences
    
	public void repairReferences( String[] referenceTypes ) throws MFException 
	{
		validateStarted(); 
		validateActive();
			
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.repairReferences(referenceTypes);
	}// repairReferences
    
	/**
	 * Rebuilding and resetting back references need both write and delete permission on the root
	 * folder. setBackReferenceTypes has the same requirement.
	 */
	public void rebuildBackReferences( ) throws MFException 
	{
		validateStarted(); 
		validateActive();
			
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.rebuildBackReferences();
	}// rebuildBackReferences
    
	public void resetBackReferences( ) throws MFException 
	{
		validateStarted(); 
		validateActive();
		
		// check permissions on root folder
		configurePermissionWriteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		configurePermissionDeleteCheck(MF_DIR_SEPARATOR_STRING, null, false);
		
		m_ds.resetBackReferences();
	}// resetBackReferences
    
	/**
	 * Write permission on the element is checked before it is fetched, so a denied caller never
	 * reaches the service. The template super, if there is one, must be writable too.
	 */
	public IDirElement revertToTemplate( String name, AttributeName[] attrs ) throws MFException
	{
		validateStarted(); 
		validateActive();
		
		// check write permission on this element
		configurePermissionWriteCheck(name, null, true);
		
		// get this element to find out the name of its template super (if any)
		IDirElement el = m_ds.getFSElement(name, false);
		
		String superClass = null;
		if (el != null) {
			superClass = el.getSuperElementName();
		}

		// check for write permissions on the template (if any)
		if (superClass != null) {
			configurePermissionWriteCheck(superClass, null, true);
		}
		return m_ds.revertToTemplate(name,attrs);
	}

	/**
	 * The domain element is fetched, optionally locked, before the root read check. A denial after
	 * a locking fetch still throws.
	 */
	public IDirElement getDomainElement( Boolean _doLock )
	throws MFException
	{
		validateStarted(); 
		validateActive();	
		
		IDirElement el = m_ds.getDomainElement(_doLock);
		
		// check permissions on root
		configurePermissionReadCheck(MF_DIR_SEPARATOR_STRING, null, false);
		return el;
	}// getDomainElement
		
}
