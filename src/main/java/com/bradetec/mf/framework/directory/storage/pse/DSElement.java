package com.bradetec.mf.framework.directory.storage.pse;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.EncryptionException;
import com.bradetec.mf.framework.agent.PBE;
import com.bradetec.mf.framework.directory.storage.DSEncryptionException;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.HashPersistent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * A directory element as the object database keeps it: its name, its parent directory, the
 * serialized element (encrypted when the storage has a password) and the header of its blob.
 */
public class DSElement implements IPersistent, IPersistentHooks {

	/**
	 * @param elementName the element's storage name
	 * @param element the element, or null for an element that only carries a blob
	 * @param password the storage password, or null
	 */
	public DSElement(String elementName, IDirElement element, String password) throws StorageException {
		this.m_elementName = elementName;
		// Parent and group are derived once and stored, so listings by directory or packed group
		// never parse names.
		this.m_parentDirectory = parentOf(elementName);
		this.m_groupName = groupOf(elementName);
		// Without an element m_content stays null, and getIDirElement then answers null.
		if (element != null)
			this.m_content = Base64.getEncoder().encodeToString(toBytes(element, password));
	}

	public String getElementName(){
		if(ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		return this.m_elementName;
	}

	public String getName(){
		return getElementName();
	}

	/** The name of the parent directory; the index of directory listings. */
	public String getParentDirectory(){
		if(ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		return this.m_parentDirectory;
	}

	/** The packed directory holding the element, or "" when it is not in one. */
	public String getGroupName(){
		if(ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		return this.m_groupName;
	}

	public IDirElement getIDirElement(String password) throws StorageException {
		if(ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		return this.m_content == null ? null : fromBytes(Base64.getDecoder().decode(this.m_content), password);
	}

	public IElementIdentity getElementIdentity(String password) throws StorageException {
		IDirElement element = getIDirElement(password);
		return element == null ? null : element.getIdentity();
	}

	public DSBlob getBlob(){
		if(ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		return this.m_blob;
	}

	public void setBlob(DSBlob blob){
		// While that state bit is set, the object is marked dirty before the field changes, so the
		// new blob reference is written on flush.
		if((ODIObjectState & 2) != 0){
			ObjectStore.dirty(this);
		}
		this.m_blob = blob;
	}

	/** When set, destroying this element leaves its blob to the element that takes it over. */
	public void keepBlob(boolean keep){
		// Transient: the flag is not stored, so it must be set in the same session that destroys
		// the element.
		this.m_keepBlob = keep;
	}

	/**
	 * Destroying the element destroys its blob too, unless keepBlob(true) was called.
	 */
	public void preDestroyPersistent(){
		if(ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		// The blob goes with the element unless keepBlob(true) hands it to the element that takes
		// it over.
		if (this.m_blob != null && !this.m_keepBlob)
			ObjectStore.destroy(this.m_blob);
		if((ODIObjectState & 2) != 0){
			ObjectStore.dirty(this);
		}
		// The reference is cleared so the destroyed element no longer points at the blob.
		this.m_blob = null;
	}

	private static String parentOf(String elementName) {
		try {
			// An unparsable name gets "" as its parent rather than failing the store.
			return new EntityName(elementName).getParent();
		}
		catch (Exception e) {
			return "";
		}
	}

	private static String groupOf(String elementName) {
		try {
			EntityName name = new EntityName(elementName);
			// Only elements directly inside _MFUsers or _MFGroups get a group, which is the name
			// of that parent directory.
			return PackedDirUtil.underPackedDir(name) ? name.getParent() : "";
		}
		catch (Exception e) {
			return "";
		}
	}

	private static byte[] toBytes(IDirElement element, String password) throws StorageException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(out);
			objectOut.writeObject(element);
			objectOut.close();
			byte[] bytes = out.toByteArray();
			// Without a password the serialized bytes are stored as they are. The password used
			// here must be the one later passed to getIDirElement.
			return password == null ? bytes : PBE.encrypt(bytes, password);
		}
		catch (EncryptionException e) {
			// Encryption failures get their own exception type, so callers can tell them from
			// other storage errors.
			throw new DSEncryptionException("Failed to encrypt element " + element.getIdentity().getName(), e);
		}
		catch (Exception e) {
			StorageException se = new StorageException("Unable to store element " + element.getIdentity().getName());
			se.initCause(e);
			throw se;
		}
	}

	private static IDirElement fromBytes(byte[] bytes, String password) throws StorageException {
		try {
			if (password != null)
				bytes = PBE.decrypt(bytes, password);
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			Object element = in.readObject();
			in.close();
			// A stored object of another type fails the cast and surfaces as a StorageException.
			return (IDirElement)element;
		}
		catch (EncryptionException e) {
			throw new DSEncryptionException("Could not access the Directory Service because of a wrong or a lacking encryption password.", e);
		}
		catch (java.io.StreamCorruptedException e) {
			// Clear text read with a password, or cipher text read without one.
			throw new DSEncryptionException("Could not access the Directory Service because of a wrong or a lacking encryption password.");
		}
		catch (Exception e) {
			StorageException se = new StorageException("Unable to read a stored element");
			se.initCause(e);
			throw se;
		}
	}

	protected synchronized Object clone() throws CloneNotSupportedException{
		if(this.ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		DSElement copy = (DSElement)super.clone();
		copy.ODITheHashCode = HashPersistent.getNextHashCode();
		copy.objectRef = null;
		copy.ODIObjectState = 0;
		return copy;
	}

  	/**
	* ODI reference - DO NOT MODIFY
	*/
  	private transient ObjectReference objectRef;

	/**
	* ODI state - DO NOT MODIFY
	*/
	public transient byte ODIObjectState;

	public ObjectReference ODIgetRef(){
		return objectRef;
	}

	public void ODIsetRef(ObjectReference ref){
		this.objectRef = ref;
	}

	public byte ODIgetState(){
		return this.ODIObjectState;
	}

	public void ODIsetState(byte state){
		this.ODIObjectState = state;
	}

	public int hashCode() {
		if(this.ODIObjectState < 0){
			ObjectStore.fetch(this);
		}
		return this.ODITheHashCode;
	}

	public void postInitializeContents(){
	}

	public void preFlushContents(){
	}

	public void preClearContents(){
	}

	/**
	 * Not persisted: after a reload the blob is destroyed with the element again.
	 */
	private transient boolean m_keepBlob;

	/**
	* ODI persistent fields - DO NOT MODIFY
	*/
	private int ODITheHashCode = HashPersistent.getNextHashCode();
	private String m_elementName;
	private String m_parentDirectory;
	private String m_groupName;
	/** the serialized element, Base64 text */
	private String m_content;
	private DSBlob m_blob;

	public void initializeContents(GenericObject go) {
		ClassInfo cl = classInfoInstance;
		// Field numbers follow the order of the persistent fields above.
		this.ODITheHashCode = go.getIntField(1, cl);
		this.m_elementName = go.getStringField(2, cl);
		this.m_parentDirectory = go.getStringField(3, cl);
		this.m_groupName = go.getStringField(4, cl);
		this.m_content = go.getStringField(5, cl);
		this.m_blob = (DSBlob)go.getClassField(6, cl);
	}

	/**
	 * Must write the same field numbers that initializeContents reads.
	 */
	public void flushContents(GenericObject go) {
		ClassInfo cl = classInfoInstance;
		go.setIntField(1, this.ODITheHashCode, cl);
		go.setStringField(2, this.m_elementName, cl);
		go.setStringField(3, this.m_parentDirectory, cl);
		go.setStringField(4, this.m_groupName, cl);
		go.setStringField(5, this.m_content, cl);
		go.setClassField(6, this.m_blob, cl);
	}

	public void clearContents() {
		this.ODITheHashCode = 0;
		this.m_elementName = null;
		this.m_parentDirectory = null;
		this.m_groupName = null;
		this.m_content = null;
		this.m_blob = null;
	}

	/** The constructor the object database makes hollow objects with. */
	public DSElement(ClassInfo cl) {
	}

	static ClassInfo classInfoInstance = ClassInfo.get(DSElement.class);
}
