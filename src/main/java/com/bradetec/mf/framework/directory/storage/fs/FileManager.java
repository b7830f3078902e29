package com.bradetec.mf.framework.directory.storage.fs;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.EncryptionException;
import com.bradetec.mf.framework.agent.PBE;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.storage.DSEncryptionException;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/*
	Used by the file storage to read & write elements from/to a particular file.
*/

final class FileManager
{
	
	
	
	
	
	/**
	 * A null password means the tables are stored as plain serialized HashMaps. Otherwise each
	 * table is stored as an encrypted byte array.
	 */
	private String m_password = null;
	private FSTransactionManager m_trManager = null;
	private ILogger m_logger;


	/**
	  * Takes a password .If password passed is null then
	  * no encryption is used.If password is provided encryption will be used to encrypt the file.
	  * @param password null if no encryption is supplied.
	  */
	FileManager(String password, FSTransactionManager manager) throws Exception
	{
		m_password = password;
		m_trManager = manager;
		
		m_logger = null;
	}
	
	void setLogger(ILogger logger)
	{
		m_logger = logger;
	}
	
	
	
	IDirElement getElement(File file,EntityName elementName) throws StorageException
	{
		// A missing file yields empty tables, so the result is null rather than an exception.
		IdsAndElements idsAndElements = readFile(file, false);
		
		return(IDirElement)idsAndElements.elements.get(elementName.getBaseName());
	}
	
	
	// this returns all elements found in a file.
	IDirElement[] getElements(File file) throws StorageException
	{
		IdsAndElements idsAndElements = readFile(file, false);	
		return (IDirElement[])idsAndElements.elements.values().toArray(new IDirElement[idsAndElements.elements.size()]);
	}

	// this returns all element ids found in a file.
	IElementIdentity[] getIds(File file) throws StorageException
	{
		IdsAndElements idsAndElements = readFile(file, true);			
		return (IElementIdentity[])idsAndElements.ids.values().toArray(new IElementIdentity[idsAndElements.ids.size()]);
	}

	
	
	// deletes an element from the file
	IElementIdentity deleteElement(File file,EntityName elementName) throws StorageException
	{
		//element name is an entity name. we use only the base name.
		String name = elementName.getBaseName();
		
		IdsAndElements idsAndElements = readFile(file, false);
		IElementIdentity id = (IElementIdentity)idsAndElements.ids.get(name);


		// An unknown name leaves the file untouched and returns null.
		if(id == null){
			return null;
		}	

		else
		{   // deleting id from the Hashtable
		    idsAndElements.ids.remove(name);
		    idsAndElements.elements.remove(name);		
		}
		// if no elements left , will delete file.
		updateFile(file, idsAndElements.ids, idsAndElements.elements, elementName.getParentEntity());
		
		return id;
	}
	
	IElementIdentity[] deleteElements(File file,EntityName[] elementNames) throws StorageException
	{			                                                                                        
		IdsAndElements idsAndElements = readFile(file, false);
		EntityName elementName = null;
				
		ArrayList deletedIds = new ArrayList();

		for(int i = 0; i < elementNames.length; i++)
		{	
			//element name is an entity name. we use only the base name.
			String name = elementNames[i].getBaseName();
		
			if(idsAndElements.ids.get(name) != null)
			{
				elementName = elementNames[i];
		
				Object removedID = idsAndElements.ids.remove(name);
				if(removedID != null)
					deletedIds.add(removedID);
				
				idsAndElements.elements.remove(name);									
			}	
		}
		
		// elementName stays null when none of the names were present, in which case the file is
		// not rewritten. The parent is taken from the last matching name, which assumes all names
		// share one directory.
		if(elementName!=null)
			updateFile(file, idsAndElements.ids, idsAndElements.elements, elementName.getParentEntity());
		
		IElementIdentity[] result = new IElementIdentity[deletedIds.size()];		
		deletedIds.toArray(result);
		
		return result;
	}
	
	
	// replaces an element with the same name in that file
	void setElement(File file,IDirElement element) throws StorageException
	{
	    EntityName dirName = getParentDir(element);
		IDirElement []newElements = new IDirElement[1]; 
		newElements[0] = element;
	  
		setElementsInternal(file, newElements, dirName);
	}
	
	// replaces elements with the same names in that file
	void setElements(File file, IDirElement[] elements) throws StorageException
	{
		// The first element's parent is used for the whole batch, so all elements must belong to
		// one directory.
		if(elements.length == 0)
			throw new IllegalArgumentException();
			
		EntityName dirName = getParentDir(elements[0]);
		setElementsInternal(file, elements, dirName);
	}


	private void setElementsInternal(File file, IDirElement[] newElements, EntityName dirName) throws StorageException
	{		
		IdsAndElements idsAndElements = readFile(file, false);

		// process each element in the new elements list.
		for(int i = 0; i < newElements.length; i++)
		{
			IElementIdentity id = newElements[i].getIdentity();
		
			String name = null;
			//element name is an entity name. we use only the last section of the base name.
		
			try
			{
				// Keys are the base name of the identity's name, which matches the lookup in
				// getElement.
				name = (new EntityName(id.getName())).getBaseName();			
			}
			catch(Exception e)
			{
				//shouldnt happen since we require the id to be non-null anyway
				throw new Error(e.toString());								
			}
			
			idsAndElements.ids.put(name, id);
			idsAndElements.elements.put(name, newElements[i]);
		}

		updateFile(file, idsAndElements.ids, idsAndElements.elements, dirName);
	}
	
	
	
	private void updateFile(File file, HashMap ids, HashMap elements, EntityName dirName) throws StorageException
	{
		try{
			
			EntityName fileName = dirName.createChild(file.getName());                    //Directory Name + file name

			// When the last id is removed, the file is noted and deleted instead of being written
			// empty.
			if(ids.size()==0)
			{
				m_trManager.deleteElement(fileName);
				file.delete();
				return;
			}

			// The old file is moved to the before image before a new FileOutputStream truncates
			// it, so rollback can restore it. A missing file is noted as new instead.
			if(file.exists()){
			    m_trManager.deleteElement(fileName);
			}
			else
				m_trManager.newElement(fileName.getName());
			
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream fileOut = new BufferedOutputStream( fos );
			ObjectOutputStream objectOS = new ObjectOutputStream( fileOut );

			if(m_password == null)
			{
				objectOS.writeObject(ids);
				objectOS.writeObject(elements);
			}
			else
			{	
				objectOS.writeObject(convertObjectToBytes(ids));
				objectOS.writeObject(convertObjectToBytes( elements));
			}

			objectOS.close();
		}
		catch(Exception e)
		{
			throw new StorageException("Could not write file'':" + file.getPath() + " " + e.toString() );
		}
	}

	private IdsAndElements readFile(File file, boolean idsOnly) throws StorageException
	{
		ObjectInputStream objectS = null;
		
		// A missing file or a directory reads as empty tables, so callers can treat an absent file
		// like an empty one.
		if(!file.exists() || file.isDirectory())
		    return new IdsAndElements(true);


		try
		{
			IdsAndElements idsAndElements = new IdsAndElements();
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
			objectS = new ObjectInputStream(is);

			if(m_password == null)
			{
				// Get the loaded HT allocated in memory.
				Object idsObject = objectS.readObject();
				// A byte array here means the file was written with a password while none is
				// configured now.
				if( idsObject instanceof byte[] )
					throw new DSEncryptionException( "Could not access the Directory Service because of a wrong or a lacking encryption password." );
				else
				    idsAndElements.ids = (HashMap)idsObject;
			}
			else
				idsAndElements.ids = readEncryptedData( objectS );



			// The ids table is written first, so callers that need only ids can skip deserializing
			// the elements.
			if(idsOnly)
			{
				objectS.close();
				return idsAndElements;
			}
			

    		idsAndElements.elements = 
    		    m_password == null ? ((HashMap)objectS.readObject()) : ( readEncryptedData(objectS) );

			objectS.close();

			return idsAndElements;
		}
		catch (Exception ex)
		{
			try
			{
				// objectS is null when opening the stream failed, in which case close throws and
				// the exception is swallowed.
				objectS.close();
			}
			catch(Exception ioe)
			{}
			
			if( ex instanceof EncryptionException )
				throw new DSEncryptionException( "Failed to read encrypted data", ( EncryptionException ) ex );
						
			String msg = "Could not read file '" + file.getName() + "': " + ex.toString();
			
			// Only a full read fails hard. An ids-only read logs the problem and returns empty
			// tables.
			if(!idsOnly)
				throw new StorageException(msg);
		    else{
				// when only the ids are read, the failure is
				// reported and the file is treated as empty.
				printMsg(msg);
			 return new IdsAndElements(true);
    		}			

		}	
	}
	

	private void printMsg(String msg)
	{
		if(m_logger != null)
			m_logger.logInformativeMessage(msg);
		else
			System.err.println(msg);
	}


	EntityName getParentDir(IDirElement element)
	{
		EntityName name = null;
		String elmntName = element.getIdentity().getName();
		try{
		    name =new EntityName(elmntName);
		}
		catch(Exception ex){
		    throw(new Error());    /// must always be valid.
		}
		return name.getParentEntity();	   
	}
	

	
	// helper methods
	private HashMap readEncryptedData( ObjectInputStream input ) throws Exception
	{
		Object inS = input.readObject();
		
		// A plain HashMap means the file was written without a password while one is configured
		// now.
		if( inS instanceof HashMap )
			throw new DSEncryptionException( "Could not access the Directory Service because of a wrong or a lacking encryption password." );

		byte[] bytes = PBE.decrypt( (byte[])inS, m_password );
		ByteArrayInputStream in = new ByteArrayInputStream( bytes );
		ObjectInputStream object = new ObjectInputStream( in );

		return (HashMap)object.readObject();
	}
	
	private byte[] convertObjectToBytes( Object data ) throws Exception
	{
	  	ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = new ObjectOutputStream( out );
		objectOut.writeObject( data );

		byte[] encBytes = PBE.encrypt( out.toByteArray(), m_password );
		out.close();
		return encBytes;
	}

	private class IdsAndElements
	{
		HashMap ids = null;
		HashMap elements = null;
		
		/**
		 * Leaves both tables null; readFile assigns them from the file.
		 */
		IdsAndElements()
		{
			this(false);
		}
		
		IdsAndElements(boolean emptyTables)
		{
			if(emptyTables)
			{
				ids =  new HashMap();
				elements = new HashMap();
			}
		}
	}
}
