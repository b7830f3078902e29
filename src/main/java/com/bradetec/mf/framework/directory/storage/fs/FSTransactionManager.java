package com.bradetec.mf.framework.directory.storage.fs;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <code>FSTransactionManager</code> manages the atomicity, 
 * durability and recoverability of the filesystem based
 * directory service implementation.
 * 
 */
public final class FSTransactionManager
{
	// name of the file that is used to store the transaction notes.
	private static final String NOTES_FILE_NAME = "notes";
	
	// name of the directory that is used to store the before images.
	private static final String BEFORE_IMAGE_DIR_NAME = "before_image";
		
	// this is the directory where the transaction manager stores the
	// notes file and the before images.
	private File m_tManagerDir;
	
	// directory where the data files are - in this directory
	// the directory service artifacts are stored.
	private File m_dataDir;
	
	// directory where the before images of the files are stored.
	private File m_beforeImageDir;
	
	// notes related to an ongoing transaction.
	private TransactionNotes m_trNotes;
	
	// if the value of this variable is on, after each write to
	// the note-file the contents will be flushed to the disk.
	// this adds to the durability.
	private boolean m_doSync;
	
	// records transaction state.
	private boolean m_transactionOn;
	
	
	/**
	 * Without a prior transaction manager directory no notes are opened here; startTransaction
	 * creates them on first use. An existing directory means notes left by an earlier run are
	 * loaded, so rollback can undo them.
	 */
	FSTransactionManager(File tManagerDir, File dataDir, boolean doSync) throws StorageException
	{
		m_tManagerDir = tManagerDir;
		m_dataDir = dataDir;	
		m_beforeImageDir = null;
		m_trNotes = null;
		m_doSync = doSync;
		m_transactionOn = false;
		
		m_beforeImageDir = new File(m_tManagerDir, BEFORE_IMAGE_DIR_NAME);
	
		// check if the directory service is started for the first time
		if(m_tManagerDir.exists())
		{
			// this is not the first time the directory service is started.
			// open the previous notes so that a pending transaction can be
			// rolled back.
			m_trNotes = new TransactionNotes(new File(m_tManagerDir, NOTES_FILE_NAME), m_doSync);
		}
	}

	
	/**
	 * Directories are created lazily here rather than in the constructor. A second call before
	 * commit or rollback throws Error, because transactions do not nest.
	 */
	void startTransaction() throws StorageException
	{
		// if a transaction is on, throw is a system error since movement
		// to other states depend on this precondition.
		if(m_transactionOn)
			throw new Error();
			
		// check and create the transaction manager directory and before 
		// image directory
		if(!m_tManagerDir.exists() && !m_tManagerDir.mkdir())
			throw new StorageException("Cannot create the transaction manager directory '" + m_tManagerDir.getPath() + "'.");
			
		if(!m_beforeImageDir.exists() && !m_beforeImageDir.mkdir())
			throw new StorageException("Cannot create the transaction manager directory '" + m_beforeImageDir.getPath() + "'.");

		// if it is the first time this is used; create the note file
		if(m_trNotes == null)
		{
			m_trNotes = new TransactionNotes(new File(m_tManagerDir, NOTES_FILE_NAME), m_doSync);
		}
		m_transactionOn = true;
	}
	
	
	/**
	 * Outside a transaction directory and element events are ignored, so nothing can be undone for
	 * them.
	 */
	void newDirectory(String newDirName) throws StorageException
	{
		// if a transaction is not on return.
		if(!m_transactionOn)
			return;		

		m_trNotes.addNewDirectory(newDirName);		
	}


	void deleteDirectory(String deletedDirName) throws StorageException
	{
		// if a transaction is not on return.
		if(!m_transactionOn)
			return;		

		m_trNotes.addDeletedDirectory(deletedDirName);			
	}
	

	void newElement(String newElementName) throws StorageException
	{
		// if a transaction is not on return.
		if(!m_transactionOn)
			return;
		
		m_trNotes.addNewElement(newElementName);	
	}
	
	
	void deleteElement(EntityName deletedElementName) throws StorageException
	{
		// if a transaction is not on return.
		if(!m_transactionOn)
			return;

		// Element names are expected to start with a separator. substring(1) below makes them
		// relative to the data and before image directories.
		String elementName = deletedElementName.getName();		

		// False means the element already has a note in this transaction, so its first before
		// image is kept and must not be overwritten.
		if(!m_trNotes.addDeletedElement(elementName))
			return;

		// for each deleted file keep a before image.
		// if a before image directory for the directory does not exist
		// create it first.

		// create the before image directory.
		String dirName = deletedElementName.getParent();
		
		EntityName dirNameE = getParsedName(dirName);

		// renameTo cannot create parent directories, so the mirrored directory must exist under
		// the before image directory first.
		if(!FSStorage.directoryExists(m_beforeImageDir, dirNameE))
			FSStorage.createDirectory(m_beforeImageDir, dirNameE, true, null);
		
		File dataImage = new File(m_dataDir, elementName.substring(1));
		
		// if this file does not exist return...
		if(!dataImage.exists())
			return;
		
		File beforeImage = new File(m_beforeImageDir, elementName.substring(1));
		
		// The data file is moved rather than copied, so afterwards it exists only as the before
		// image until commit or rollback.
		try
		{
			// the data file is moved to the before image location.
			if(!dataImage.renameTo(beforeImage))
				throw new StorageException("Failed creating before image for '" + dataImage.getPath() + "'.");
		}
		catch(Exception e)
		{
			throw new StorageException("Failed creating before image for '" + dataImage.getPath() + "'.");
		}
	}

		

	// this gets called by the directory when commit is called. this causes the 
	// before images of the files that are marked as deleted to be removed
	// from the transaction manager's before image location.
	void commit() throws StorageException
	{
		// for each deleted file, delete the before image.
		String[] deletedElements = m_trNotes.getDeletedElements();			
		
		for(int i = 0; i < deletedElements.length; i++)
		{
			FSStorage.fileForName(m_beforeImageDir, getParsedName(deletedElements[i]), false, null).delete();
		}

		// reset the transaction notebook
		m_trNotes.reset();
		
		m_transactionOn = false;
	}
	
	
	void close() throws StorageException
	{
		if(m_trNotes != null)
			m_trNotes.close();
	}
	
	
	/**
	 * Releases the open handle on the notes file without discarding the in-memory notes; openFiles
	 * reopens it.
	 */
	void closeFiles() throws StorageException
	{
		if(m_trNotes != null)
			m_trNotes.closeFile();
	}


	void openFiles() throws StorageException
	{
		if(m_trNotes != null)
			m_trNotes.openFile();
	}
	
	
	// called to revert to the last checkpoint or last commit.
	void rollback() throws StorageException
	{
		// if transactions is disabled, then just return
		if(m_trNotes == null)
			return;

		// directory events are either all creations or all deletions.
		ArrayList dirEvents = m_trNotes.getDirectoryEvents();		
		boolean hasDirEvents = dirEvents.size() > 0;
	
		// Deleted directories must be recreated before deleted elements are moved back into them.
		// The list is walked in reverse so parents are recreated before their children.
		if(hasDirEvents && !m_trNotes.hasDirectoryCreateNotes())
			// FIRST: restore the deleted directories... do this in reverse order....
			// which is creating the top level directories first and then
			// creating the nested directories...
			for(int i = (dirEvents.size() - 1); i >= 0; i--)
			{
				String dirName = (String)dirEvents.get(i);
				FSStorage.fileForName(m_dataDir, getParsedName(dirName), false, null).mkdir();
			}
		
		// SECOND: delete all the new element files
		String[] newElements = m_trNotes.getNewElements();
		// New files are removed before before images are restored, because a path can have only
		// one note and so appears in only one of the two lists.
		for(int i = 0; i < newElements.length; i++)
		{
			FSStorage.fileForName(m_dataDir, getParsedName(newElements[i]), false, null).delete();
		}
		
		// THIRD: restore all deleted element files
		String[] deletedElements = m_trNotes.getDeletedElements();	
	
		for(int i = 0; i < deletedElements.length; i++)
		{
			File beforeImage = new File(m_beforeImageDir, deletedElements[i].substring(1));
			
			if(beforeImage.exists())
			{
				File dataImage = new File(m_dataDir, deletedElements[i].substring(1));
				
				// remove any current data file so the before image can take its place.
				dataImage.delete();
							
				if(! beforeImage.renameTo(dataImage) )	
					throw new StorageException("rollback: Failed restoring '" + dataImage.getPath() + "'.");
			}
		}

		// FOURTH: delete the directories if they were new directories.
		if(hasDirEvents && m_trNotes.hasDirectoryCreateNotes())
			for(int i = (dirEvents.size() - 1); i >= 0; i--)
			{
				String dirName = (String)dirEvents.get(i);
				FSStorage.fileForName(m_dataDir, getParsedName(dirName), false, null).delete();
			}

		// FIFTH: reset the transaction notes file		
		m_trNotes.reset();

		m_transactionOn = false;
	}

	
	// can cause a system error.
	private EntityName getParsedName(String name)
	{
		try
		{
			return new EntityName(name);
		}
		catch(ConfigException e)
		{
			// this is a system error
			throw new Error();
		}
	}

	
	
	//
	// notes of the ongoing transaction, kept in memory and persisted
	// in the notes file.
	//
	private class TransactionNotes
	{
		// note types that appear as the first character of a note
		// that is recorded in the note file. 
		private static final char DELETED_ELEMENT_TYPE = 'd';
		/**
		 * Any type other than d or n is read back as a directory event, so e needs no explicit
		 * branch when loading.
		 */
		private static final char DELETED_DIR_TYPE     = 'e';
		private static final char NEW_ELEMENT_TYPE     = 'n';
		private static final char NEW_DIR_TYPE         = 'o';
		
		// this is the note file where all the notes related to files are 
		// recorded.
		private File m_notesFilePath;
		
		// supports synchronous note file updates.
		private boolean m_doSync;
				
		// file where the notes are recorded.
		private RandomAccessFile m_notesFile;
		
		// hastable where new file names are stored in memory as keys.
		private HashMap m_newElements;
		
		// hastable where the deleted file names are stored in memory as keys.
		private HashMap m_deletedElements;
		
		// table where directory create & delete events are stored; the
		// flag below tells whether they are creations.
		private ArrayList m_dirEvents;
		/**
		 * True when the directory events are creations. One transaction never mixes creations and
		 * deletions.
		 */
		private boolean m_createDirEvents;
		
		// this is to make sure that the written data is flushed to the disk
		private FileDescriptor m_notesDescriptor;
		
		
		// at creation also check the save notes file for any notes
		TransactionNotes(File notesFilePath, boolean doSync) throws StorageException
		{
			m_notesFilePath = notesFilePath;
			m_doSync = doSync;
			m_newElements = new HashMap();
			m_deletedElements = new HashMap();
			m_dirEvents = new ArrayList();			
			m_createDirEvents = false;
			String note = null;
			
			// open the note file.
			openFile();
	
			// Each note was written with writeUTF as its type character followed by the name.
			// Reading stops at end of file or at an empty note.
			while(true)
			{
				note = readNextNote();
				if(note == null || note.length() == 0)
					break;
					
				// process the note.
				char noteType = note.charAt(0);
				
				if(noteType == NEW_ELEMENT_TYPE)
					m_newElements.put(note.substring(1), "");
				else if(noteType == DELETED_ELEMENT_TYPE)
					m_deletedElements.put(note.substring(1), "");
				else 
				{
					// Replays the notes into memory. The create flag must be restored so that
					// rollback picks the correct direction.
					if(noteType == NEW_DIR_TYPE)
						m_createDirEvents = true;
						
					m_dirEvents.add(note.substring(1));
				}
			}
		}
					
				
		void close() throws StorageException
		{
			closeFile();
		}

			
			
		void openFile() throws StorageException
		{
			try
			{
				boolean reopen = m_notesFile != null;
				m_notesFile = new RandomAccessFile(m_notesFilePath, "rw");
				if(reopen)
					m_notesFile.seek(m_notesFile.length());
				m_notesDescriptor = m_notesFile.getFD();
			}
			catch(Exception e)
			{
				throw new StorageException(e.toString());				
			}	
		}
					
					
		void closeFile() throws StorageException
		{
			try
			{
				if(m_notesFile != null)
					m_notesFile.close();
			}
			catch(Exception e)
			{
				throw new StorageException(e.toString());				
			}	
		}

		
		// upon reset, needs to reset the directory event indicator
		void reset() throws StorageException
		{
			// The tables are replaced rather than cleared, so arrays and lists handed out earlier
			// are unaffected.
			m_newElements = new HashMap();
			m_deletedElements = new HashMap();
			m_dirEvents = new ArrayList();
			m_createDirEvents = false;
			
			// Truncating to zero marks that no transaction is pending, so a restart finds nothing
			// to roll back. With m_doSync the truncation is forced to disk.
			try
			{
				// clear the contents of the file but do not close it...
				m_notesFile.setLength(0);
			
				// this will do a forced write to the file.
				if(m_doSync)
					m_notesDescriptor.sync();
			}
			catch(Exception e)
			{
				throw new StorageException(e.toString());				
			}							
		}
		

		// if there are deleted files return these.
		String[] getDeletedElements()
		{
			return getElements(m_deletedElements);
		}
	
	
		// if there are new files return these.
		String[] getNewElements()
		{
			return getElements(m_newElements);
		}
		
		
		ArrayList getDirectoryEvents()
		{
			return m_dirEvents;
		}
	
	
		boolean hasDirectoryCreateNotes()
		{
			return m_createDirEvents;
		}
	

		/**
		 * The order follows HashMap iteration and is therefore unspecified.
		 */
		private String[] getElements(HashMap notesTable)
		{
			String[] result = new String[notesTable.size()];
			Iterator iterator = notesTable.keySet().iterator();
		
			for(int i = 0; i < result.length; i++)
			{
				result[i] = (String)iterator.next();
			}
			
			return result;
		}
	

		// read the next note in the file.
		private String readNextNote() throws StorageException
		{
			try
			{
				return m_notesFile.readUTF();
			}
			catch(EOFException e)
			{
				return null;
			}
			catch(IOException e)
			{
				throw new StorageException(e.toString());
			}
		}

		
		void addDeletedDirectory(String dirName) throws StorageException
		{
			addDirectory(dirName, DELETED_DIR_TYPE);		
		}


		void addNewDirectory(String dirName) throws StorageException
		{
			addDirectory(dirName, NEW_DIR_TYPE);		
		}
		
		
		void addDirectory(String dirName, char noteType) throws StorageException
		{
			// if a create & delete directory events are coming in the 
			// same transaction that is an error...the error doesnot 
			// indicate a system error.
			if(noteType == NEW_DIR_TYPE)
			{
				// A creation after deletions is rejected here; a deletion after creations is
				// rejected below.
				if(m_dirEvents.size() > 0 && !m_createDirEvents)
					throw new IllegalStateException("Directory creation & deletion " + 
										 "cannot be mixed in a single transaction.");
										 
				m_createDirEvents = true;
			}
			else if(m_createDirEvents)
				throw new IllegalStateException("Directory creation & deletion " + 
									 "cannot be mixed in a single transaction.");
			
			// The event is added to memory before the write, so if the write fails, memory and
			// file can disagree.
			m_dirEvents.add(dirName);
		
			try
			{
				m_notesFile.writeUTF(noteType + dirName);
				
				// this will do a forced write to the file.
				if(m_doSync)
					m_notesDescriptor.sync();
			}
			catch(IOException e)
			{
				throw new StorageException(e.toString());
			}				
		}
			
		
		// used to add element to the delete notes
		boolean addDeletedElement(String elementName) throws StorageException
		{
			return addElement(elementName, DELETED_ELEMENT_TYPE);		
		}
		
		
		// used to add element to the new notes
		boolean addNewElement(String elementName) throws StorageException
		{
			return addElement(elementName, NEW_ELEMENT_TYPE);
		}
	
	
		// a private method that can add new elements or deleted elements
		// to the hashtables and the file
		boolean addElement(String elementName, char noteType) throws StorageException
		{
			// Only the first note per element counts. A file first created and then rewritten
			// stays a new element, so rollback deletes it.
			if(hasNoteFor(elementName))
				return false;
				
			if(noteType == DELETED_ELEMENT_TYPE)
				m_deletedElements.put(elementName, "");
			else
				m_newElements.put(elementName, "");
				
			try
			{
				m_notesFile.writeUTF(noteType + elementName);		
	
				// this will do a forced write to the file.
				if(m_doSync)
					m_notesDescriptor.sync();
					
				return true;
			}
			catch(IOException e)
			{
				throw new StorageException(e.toString());
			}							
		}
		
		
		/**
		 * Deleted and new notes are exclusive, so each element is noted at most once per
		 * transaction.
		 */
		private boolean hasNoteFor(String elementName)
		{
			// when checking make sure that for any element, there can be
			// only one kind of event (deleted or new) noted at a time.
			return(m_deletedElements.get(elementName) != null || m_newElements.get(elementName) != null);
		}
	}	
}
