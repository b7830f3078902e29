package com.zenvenix.imp.mtsonic;

import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleClassException;
import com.zenvenix.SchemaEvolutionException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.SimpleHashtable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
** SchemaManager is responsible for managing the schema of the database.
** Specifically, this means that SchemaManager handles the translation between
** the AVTypeCodes used internally and the class names of the types since the
** class names are defined in the schema.
**
** This is complicated by the need to allow for incomplete transactions.
** For example, if a type name is added to the schema but the transaction that
** performed that corresponding addition aborts, then the type name should no
** longer be in the schema.
*/
public final class SchemaManager extends com.zenvenix.imp.SchemaManager {
	/**
	** The maximum value of an AVTypeCode which can be used for a Class
	**/
	private static final int MAX_CLASS_AFT = 32767;

	/**
	** AFTToPos is a simple table that maps AVTypeCode values to the 'pos'
	** of the Class within the SchemaString. Java collections need to use
	** 'Object' or 'Integer' instead of 'int'.
	**/
	private Stack AFTToPos = new Stack();

	/**
	** Each Class in the SchemaString that is used in the committed schema
	** maps to a unique AVTypeCode.  This makes possible a three-way lookup
	** between the name of a class, and AVTypeCode, and the Class definition
	** within the committed SchemaString.
	** Note that the AVTypeCode returned by this lookup may actually
	** correspond to a Class definition that started in the committed part
	** of the SchemaString but exists logically after the end of the
	** committed part of the SchemaString.
	**/
	private final Hashtable classNameToAFT = new Hashtable(50);

	/**
	** This hashtable carries the same information but is optimized for the reverse lookup.
	**/
	final Hashtable AFTToClassName = new Hashtable(50);

	/** 
	** The String that contains the entire schema.  A transaction can start
	** with an empty SchemaString and as classes are added, that String 
	** can be extended and added to.
	** Since a transaction may be aborted with new classes pending,
	** the committed contents of the SchemaString are separated from the
	** uncommitted changes to it.
	**/
	private String committedSchemaString;

	/**
	** The part of the schema that has been added to by pending transactions.
	**/
	private final StringBuffer newSchemaString = new StringBuffer();

	/**
	** The number of class definitions that have been committed to the SchemaString.
	**/
	private int committedClassCount;

	/**
	** The number of class definitions that have been added to the SchemaString
	** as a result of pending transactions, but have not yet been committed
	** by a Database's setSchemaString() call.
	**/
	private int newClassCount;

	/**
	** The database associated with the SchemaString.
	**/
	private Database databaseForSchema;

	/**
	** This table is used as a cache to avoid having to look up a field map
	** again.
	*/
	private SimpleHashtable AVTtoReferenceMap = new SimpleHashtable(31);
	private SimpleHashtable AVTtoFieldMap = new SimpleHashtable(31);

	/**
	** True if the schema has just been evolved, and will be modified as part of commitTransaction().
	**/
	private boolean evolved = false;

	/**
	** Constructor
	*/
	SchemaManager(Server sv) {
		this.sv = sv;
	}

	void doRenameClass(String origName, String newName) {
		boolean nerr;	

		try {
			ClassInfo.get(newName);
			nerr  = false;
		} catch (ClassNotRegisteredException e) {
			nerr = true;
		}
		if (!nerr)
			throw new SchemaEvolutionException("The class name "+newName
												+" is already registered.");


			
		int AFType = getClassAFTypeCode(origName);

		if (!evolved) {
			evolved = true;
			// The first evolution step in a transaction copies the committed text to the front of
			// the pending buffer, so from then on the buffer holds the whole schema and commit
			// replaces rather than appends.
			newSchemaString.insert(0,committedSchemaString);
		}
		String newStr = SEMethods.renameClassInString(newSchemaString.
															toString(),
															origName,
															newName);
		// The buffer is replaced in place because other fields keep a reference to this
		// StringBuffer object.
		newSchemaString.setLength(0);
		newSchemaString.insert(0,newStr);
		classNameToAFT.remove(origName);
		// The class keeps its type code under the new name.
		classNameToAFT.put(newName, new Integer(AFType));	
	}

	void doDeleteClass(String className) {
		doDeleteClass(className,true,true);
	}


	void doDeleteClass(String className, boolean checkCannotDelete, boolean removeFromTables) {
		int AFType = getClassAFTypeCode(className);
		// Before evolution the pending buffer holds only additions, so the full schema for the
		// dependency check is committed text plus that buffer.
		String commSchemaStr = newSchemaString.toString();
		
		if (!evolved) {
			commSchemaStr = committedSchemaString + commSchemaStr;
		}

		// A class used as another class's base or field type cannot be deleted when
		// checkCannotDelete is set.
		if ((checkCannotDelete) && (SEMethods.checkBaseAndField(commSchemaStr,
															className))) {
				throw new SchemaEvolutionException("The class "+className+
				" cannot be deleted since it is needed in the definition of another class.");
		} 
		else {
			if (!evolved) {
				evolved = true;
				newSchemaString.insert(0,committedSchemaString);
			}	
			String schemaStr = newSchemaString.toString();
			String classEncoding = SEMethods.getClassEncodingFromString(schemaStr, className);
			int index = schemaStr.indexOf(classEncoding);
			// The entry is replaced by a fixed deleted-class entry rather than removed, so later
			// entries keep their positions and codes.
			String newClassEncoding = SEMethods.markClassAsDeleted(classEncoding);
			String restOfString = schemaStr.substring(index + classEncoding.length());
			// Truncating to index and appending rebuilds the buffer with only this one entry
			// changed.
			newSchemaString.setLength(index);
			newSchemaString.append(newClassEncoding).append(restOfString);
			if (removeFromTables) {
				classNameToAFT.remove(className);
				adjustMapsForDeleteClass(AFType);			
			}

		}

	}
	
	void doClassBecome(Hashtable classBecomeMap)
	{
		// Verify all the classes exist before proceeding, throw an exception if
		// one of them doesn't.
		Enumeration en = classBecomeMap.keys();
		// This first pass only checks that every source and target is registered; ClassInfo.get
		// throws otherwise, before any schema text has changed.
		while (en.hasMoreElements())
		{
			String className = (String) en.nextElement();
			String targetName = (String) classBecomeMap.get(className);
			ClassInfo classInfo = ClassInfo.get(className);
			ClassInfo targetClassInfo = ClassInfo.get(targetName);
		}
		
		// Replace each source class encoding with the target's definition
		// and remove the target class
		en = classBecomeMap.keys();
		while (en.hasMoreElements())
		{
			int sourceAFType;
			int targetAFType;
			String className = (String) en.nextElement();
			String targetName = (String) classBecomeMap.get(className);

			// A class mapped to itself is left unchanged.
			if (className.equals(targetName)) continue;
				
			sourceAFType = getClassAFTypeCode(className);	
			targetAFType = getClassAFTypeCode(targetName);
						
			if (!evolved) {
				evolved = true;
				newSchemaString.insert(0,committedSchemaString);
			}
			
			String schemaStr = newSchemaString.toString();
			String classEncodingSource =
				SEMethods.getClassEncodingFromString(schemaStr, className);
			String classEncodingTarget =
				SEMethods.getClassEncodingFromString(schemaStr, targetName);
			// The target's encoding from its first ';' onward, its base and field part, is joined
			// to the source's name, so the source takes the target's definition.
			int j = classEncodingTarget.indexOf(";");
			String newClassEncoding =
				"C"+className+classEncodingTarget.substring(j);
			
			int index = schemaStr.indexOf(classEncodingSource);
			String newSchemaString = schemaStr.substring(0, index);
			newSchemaString = newSchemaString + newClassEncoding;
			newSchemaString =
				newSchemaString
				+ schemaStr.substring(index + classEncodingSource.length());
			
			this.newSchemaString.setLength(0);
			this.newSchemaString.insert(0,newSchemaString);
			
			// The target entry is marked deleted without the dependency check and without touching
			// the tables, since its maps are moved to the source below.
			doDeleteClass(targetName, false, false);
			classNameToAFT.remove(targetName);
			adjustMapsForClassBecome(sourceAFType,targetAFType);	
			
			// Remaining uses of the target name, as base or field type, are redirected to the
			// source class.
			String renamed = SEMethods.renameClassInString(
				this.newSchemaString.toString(),
				targetName,
				className);
			this.newSchemaString.setLength(0);
			this.newSchemaString.insert(0,renamed);			
		}
	}
	
	@Override
	protected void adjustMapsForDeleteClass(int typeCode)
	{
		// Clean out all the class field and reference maps
      	AVTtoReferenceMap.remove(typeCode);
    	AVTtoFieldMap.remove(typeCode);

  		super.adjustMapsForDeleteClass(typeCode);
	}
	
	@Override
	protected void adjustMapsForClassBecome(int sourceTypeCode, int targetTypeCode)
	{
		// Move the class field and reference maps of the target to the source
		// typecode.
    	int[] rvec = (int[])AVTtoReferenceMap.get(targetTypeCode);
      	AVTtoReferenceMap.put(sourceTypeCode, rvec);
      	AVTtoReferenceMap.remove(targetTypeCode);
    	
    	int[] fvec = (int[])AVTtoFieldMap.get(targetTypeCode);
      	AVTtoFieldMap.put(sourceTypeCode, fvec);
    	AVTtoFieldMap.remove(targetTypeCode);

  		super.adjustMapsForClassBecome(sourceTypeCode, targetTypeCode);
	}
	
	@Override
	protected int serverGetAVTypeCode(int AFTypeCode) {
		return AFTypeCode;
	}

	@Override
	protected String serverGetGTSClassName(int AFTypeCode) {
		// The code's position points at the entry's type letter; the name runs from the next
		// character up to ';'.
		int pos = getPos(AFTypeCode);   // will be a tag pos

		int end = pos +1;
		end = committedSchemaString.indexOf(';', end);

		return committedSchemaString.substring(pos+1, end);
	}

	@Override
	protected int serverAddClass(String classEncodingString) {
		String name = validateTypeSyntax(classEncodingString);

		Integer aftCode = (Integer)classNameToAFT.get(name);
		int retval;
			
		if (aftCode != null) {
			// Make sure the existing class corresponds with the class
			// definition in the database.
			retval = aftCode.intValue();
			int p = getPos(retval);
			// An existing name must match the stored encoding character for character from its
			// recorded position, or the class is rejected as incompatible.
			if (!committedSchemaString.regionMatches(p,
													classEncodingString,
													0,
													classEncodingString.length())) {
				System.err.println("classEncoding="+classEncodingString+
						" and committed schema string="+committedSchemaString);
				throw new IncompatibleClassException("The class definition for "
					+ name +" is incompatible with the database definition.");
			}
		} else {
			// New codes are 200 plus the number of entries already recorded, so with 12 committed
			// and 3 pending the next class gets 215; this keeps code minus 200 equal to the
			// AFTToPos index.
			retval = 200 + committedClassCount
					 		+ newClassCount;
			checkMaxClassAFT(retval);
			// The recorded position is an offset into committed plus pending text; computeMap
			// tells the two apart by comparing it with the committed length.
			putPos(retval,
				committedSchemaString.length()+newSchemaString.length());
			aftCode = new Integer(retval);
			classNameToAFT.put(name, aftCode);
			AFTToClassName.put(aftCode, name);

			newSchemaString.append(classEncodingString);
			++newClassCount;
		}
		return retval;
	}

	//
	// Skip over the type indicated at 'index' in 'schemaEncodingString'.
	// The substring starting at the returned index is the substring that follows skipping.
	// We start at 'index'.
	//
	private int skipType(String schemaEncodingString, int index) {
		char ch = schemaEncodingString.charAt(index);

		// count array references
		while (ch == '[' || ch == ']') {
			ch = schemaEncodingString.charAt(++index);
		}

		switch(ch) {
			case 'T':
			case 'S':
				// skip class type
				index = schemaEncodingString.indexOf(';', index);
				break;

			case 'W':
				// skip the character following the 'W'
				++index;
				break;

			default: 
				break;
		}
		return ++index;
	}


	private boolean isForwardClass(String name) {
		boolean res = true;
		Integer aftCodeObj = (Integer)classNameToAFT.get(name);
		if (aftCodeObj != null) {
			int aftCode = aftCodeObj.intValue();
			int pos = getPos(aftCode);

			// Not a forward class if it is a valid class entity in
			// the committedSchemaString at this point.
			if (committedSchemaString.charAt(pos) == 'C') {
				res = false;
			} else {
				res = true; 	
			}

		}
		return res;
	}

	@Override
	protected int[] serverGetMappingTable(int AVTypeCode) {
		int[] ret = (int[]) AVTtoFieldMap.get(AVTypeCode);

		if (ret != null) {
			return ret;
		}
		else {
			return lookupFieldMapForClass(AVTypeCode, new FieldToOffsetMap(sv.getObjectAccess()), AVTtoFieldMap);
		}
	}

	//
	// Major assumption -- tag and field type are composed from ASCII.  
	//	
	private int[] lookupFieldMapForClass(int AVTypeCode, MapBuilder mb, SimpleHashtable table) {
		String schemaString = null;
		
		computeMap(AVTypeCode, mb);
		Stack offsets = mb.offsets;
		
		// Slot 0 holds the total size in bytes, and slots 1 and up hold the recorded offsets in
		// field order.
		int[] newMap = new int[offsets.size()+1];
		newMap[0] = mb.currOffset;

		for (int i=0; i<offsets.size(); i++) {
			newMap[i+1] = ((Integer)offsets.elementAt(i)).intValue();
		}
		table.put(AVTypeCode, newMap);

		return newMap;
	}


	//
	// This method should be called at the start of every transaction.
	// It allows the object to refresh its cached schema string if
	// necessary to contain the current committed version.
	//
	public void beginTransaction(Database opaqueDB) {
		// if same database that we have cached and no new items to commit
		// perhaps because we "populated" then aborted which caused new items
		// to be "cached," prevent code that follows from taking effect.
		//
		if ((opaqueDB != databaseForSchema)
			 || (committedClassCount != opaqueDB.getSchemaClassCount())
			 || (newClassCount > 0) || evolved) {
			refreshSchemaCache(opaqueDB);
		}
	}	

	@Override
	protected void commitTransaction() {
		// If there were new class entities added
		// during this transaction, or classes changed through a self description update.
		if (newClassCount > 0 || evolved) {
			// Without evolution the buffer holds only new entries and must be put after the
			// committed text; after evolution it already holds everything.
			if (!evolved) {
				newSchemaString.insert(0,committedSchemaString);
			}
			committedSchemaString = newSchemaString.toString();
			committedClassCount += newClassCount;
			
			// This runs after the class count is raised, because it lowers that count and pops
			// stack slots for each deleted trailing entry.
			removeTrailingDeletedClasses();		// only do for class evolution case.  Similar to rollback. 
			newSchemaString.setLength(0);
			newClassCount = 0;

			// Once the new Class entities have been added to the newSchemaString,
			// they are added to the committedSchemaString.  This means that
			// those entities have been absorbed into the database schema and
			// the corresponding newSchemaString is set to zero length.
			databaseForSchema.setSchemaString(committedSchemaString);
			databaseForSchema.setSchemaClassCount(committedClassCount);
			if (evolved) {
				evolved = false;
			}
		}
	}

	private void removeTrailingDeletedClasses() {
		if (evolved) {
			int index;
			//remove deleted classes if at end of schemastring and AFTToPos
			// since they will get readded with setSchemaString.  If not
			// there is a mismatch.
			while ((index = committedSchemaString.lastIndexOf("}C")) != -1){
				if (SEMethods.isDeletedClassEncoding(committedSchemaString.substring(index+1)))
				{
					committedSchemaString = committedSchemaString.substring(0,index+1);
					--committedClassCount;
					AFTToPos.pop();
				}
				else {
					break;
				}
			}
		}
	}
	
	private void refreshSchemaCache(Database opaqueDB) {
		discardSchemaCache();
		committedClassCount = 	opaqueDB.getSchemaClassCount();
		// A stored count above the code limit is treated as fatal before any entry is read.
		checkMaxClassAFT(committedClassCount);	// Check for a fatal error
		newClassCount = 0;

		evolved = false;
		databaseForSchema = opaqueDB;
		committedSchemaString = opaqueDB.getSchemaString();
		newSchemaString.setLength(0);

		while (!AFTToPos.isEmpty()) {
			AFTToPos.pop();
		}

		classNameToAFT.clear();
		AVTtoReferenceMap.clear();
		AVTtoFieldMap.clear();

		if (committedSchemaString != null) {
			initializeCache(committedSchemaString);
		}
	}

	

	private void initializeCache(String str) {
		Integer AFTypeCodeObj;
		String name;
		int totalcount = 0;
		int endOfEntry = 0;
		int tempPos;
		try {	
			for (int pos = 0; pos < str.length(); ++totalcount) {
				char entryType = str.charAt(pos);
				tempPos = pos;
				pos = pos + 1;
				// A tag runs from the character after its type letter up to the first ';'; a 'C'
				// entry continues to its closing '}'.
				endOfEntry = str.indexOf(';', pos); //tag ends with a ';'
				name = str.substring(tempPos + 1, endOfEntry);
				if (entryType == 'C') {
					endOfEntry = str.indexOf('}', endOfEntry + 1);
				}
								
				// Every entry, deleted ones included, takes a code and a stack slot, so codes stay
				// aligned with entry order; only live names go into the name tables.
				int aft = 200+totalcount;
				putPos(aft, tempPos);

				if (!SEMethods.isDeletedClass(name)) {	
					AFTypeCodeObj = new Integer(aft);
				

					classNameToAFT.put(name, AFTypeCodeObj);
					AFTToClassName.put(AFTypeCodeObj, name);
				}
				pos = endOfEntry + 1; //point to start of next entry
			}
		}
		catch (StringIndexOutOfBoundsException ex) {
			throw new FatalInternalException("The database schema definition is corrupted");
		}

		// The entry count must equal the class count stored with the database.
		if (totalcount != committedClassCount) {
			throw new FatalInternalException("The database schema definition is corrupted.");
		}
	}
	


	private static String validateTypeSyntax(String classEncodingString) {
		String name = null;

		// The first character is the keyword of either
		// a Class, Struct, or TypeDef.
		if (classEncodingString.length() >= 3) {
			char c = classEncodingString.charAt(0);
			if ((c == 'C') || (c == 'S') || (c == 'T')) {	
				int j = classEncodingString.indexOf(';',1);
				if (j > 0) {
					if (((c == 'S') || (c == 'T'))
							&& (classEncodingString.length() == j+1)) {
						// class entry
					} else if ((c == 'C')
							&& (classEncodingString.charAt(j+1) == '{')
					 		&& (classEncodingString.charAt(classEncodingString.length() - 1) == '}')) {
						// class encoding contains base and/or field definitions
					} else {
						j = -1;	// mark as bad
					}  
					
					if (j > 0) {
						name = classEncodingString.substring(1, j);
					}
				}
			}
		}
		if (name == null) {
			throw new FatalInternalException("The class encoding is invalid");
		}

		return name;
	}



	private static void checkMaxClassAFT(int val) {
		// The limit is on the code value itself; since codes start at 200, fewer classes fit than
		// the constant suggests.
		if (val > MAX_CLASS_AFT) {
			throw new FatalApplicationException("Attempt to exceed the maximum of "
					+ MAX_CLASS_AFT + " classes per database.");
		}
	}



	@Override
	protected int[] getReferenceMap(int AFTypeCode) {
		int[] ret = (int[]) AVTtoReferenceMap.get(AFTypeCode);
	
		if (ret != null) {
			return ret;
		}
		else {
			return lookupFieldMapForClass(AFTypeCode, new OffsetReferencesList(sv.getObjectAccess()), AVTtoReferenceMap);
		}
	}
	
	public String[] getAllClasses() {
		String[] allClasses = new String[classNameToAFT.size()];
		
		Enumeration classNames = classNameToAFT.keys();
		int i=0;
		while(classNames.hasMoreElements())
        {
            String className = (String) classNames.nextElement();
            allClasses[i++] = className;
        }
    	
    	return allClasses;
	}

	/**
	** Return an array containing the class names, and other class names if the
	** class directly or indirectly references the class.
	*/
	String[] getDirectAndIndirectClasses() {
		String[] interestClasses = getAllClasses();
		Vector allClasses = new Vector();
		for (int i=0; i<interestClasses.length; i++) {
			allClasses.addElement(interestClasses[i]);
		}

		String scs = getCurrentSchemaString();
		int ssCount = 1;
		int pos = 0;
		String typeChar = ";T";
		int count = scs.length();
		String cname = null;
		
			// handle direct reference first
		while ((pos=scs.indexOf(typeChar, pos)) >= 0) {
			cname = scs.substring(pos+=typeChar.length(), 
									scs.indexOf(";", pos));
		
			if (!allClasses.contains(cname)) {
				allClasses.addElement(cname);
			}
		}
	
			// now handle array case references.
		typeChar = "]T";
		pos = 0;
		while ((pos=scs.indexOf(typeChar, pos)) >= 0) {
			cname = scs.substring(pos+=typeChar.length(), 
									scs.indexOf(";", pos));
		
			if (!allClasses.contains(cname)) {
				allClasses.addElement(cname);
			}
		}
		
		int sz = allClasses.size();
		String[] ret = new String[sz];
		for (int i=0; i<sz; i++) {
			ret[i] = (String) allClasses.elementAt(i);
		}

		return ret;	
	}

	public int getClassCount() {
		return committedClassCount + newClassCount;
	}


	public String getCurrentSchemaString() {

		return committedSchemaString + newSchemaString.toString();
	}



	public void upgradeSchema(String [] updateStrings) {
		throw new FatalInternalException("upgradeSchema is not implemented.");
	}



	///////////////////////////////////////////////
	abstract class MapBuilder {
		Stack offsets = new Stack();
		int currOffset = 0;
		final ObjectAccess8ByteObjRefFormat objectAccess;

		MapBuilder(ObjectAccess oa) {
			objectAccess = (ObjectAccess8ByteObjRefFormat) oa;
		}

		abstract int[] getMap(int AFTypeCode);

		void doBaseClass(String name) {
			// Fields of com.zenvenix.Persistent are not embedded.
			if (!name.equals("com.zenvenix.Persistent")) {
				// a separate call to ourselves basically
				embedFields(name);
			}
		}

		void doField(char fieldTypeChar, int num) {
			// A type character with no size entry is treated as fatal, since the offset could not
			// be advanced.
			byte size = objectAccess.typeSizes[fieldTypeChar];
			if (size == 0) {
				throw new FatalInternalException("Missing size entry for:"+fieldTypeChar);
			}
			// A count of zero means a single field, so an array of 4 two-byte values adds 8 and a
			// plain field adds its size once.
			currOffset += size*((num > 0) ? num : 1);		
		}

		void embedFields(String className) {
			int[] m = getMap(getClassAFTypeCode(className));
			// Base or embedded offsets are shifted by the current offset, so a base with fields at
			// 0 and 4 embedded at 16 gives 16 and 20.
			for (int i=1; i<m.length; i++) {
				offsets.push(new Integer(m[i] + currOffset));
			}
			currOffset += m[0];
		}

		abstract void doEmbeddedFieldClass(String embeddedClassName);

	}



	/////////////////////////////////////
	class FieldToOffsetMap extends MapBuilder {
		FieldToOffsetMap(ObjectAccess oa) {
			super(oa);
		}

		protected int[] getMap(int AFTypeCode) {
			return serverGetMappingTable(AFTypeCode);
		}
		/**
		** Record the offset of the current field, and 
		** update the currOffset.
		**/
		void doField(char fieldTypeChar, int num) {
			// The offset is recorded before the size is added, so it marks where the field starts.
			offsets.push(new Integer(currOffset));
			super.doField(fieldTypeChar, num);
		}  

		// any other field class gets a slot in the offset list
		void doEmbeddedFieldClass(String className) {
			// An embedded class gets one entry at its start and adds its full size; its own fields
			// are not listed.
			offsets.push(new Integer(currOffset));
			int[] m = getMap(getClassAFTypeCode(className));
			currOffset += m[0];
		}
	}



	class OffsetReferencesList extends MapBuilder {
		OffsetReferencesList(ObjectAccess oa) {
			super(oa);
		}

		int[] getMap(int AFTypeCode) {
			return getReferenceMap(AFTypeCode);
		}

		void doEmbeddedFieldClass(String className) {
			embedFields(className);
		}

		public void doField(char typeChar, int num) {
			if (isRefTypeChar(typeChar)) {
				// if this is an array of refs, record the number separately...
				// make the offset flag it is an array
				// if and only if there is more than one
				ReferenceType refType = getRefType(typeChar);
				// Only arrays longer than one get a length entry pushed before the reference
				// entry.
				if (num > 1) {
					// remake the offset with a length entry
					int arrlen = 
									com.zenvenix.imp.SchemaManager.makeArrayMapEntry(num);
					offsets.push(new Integer(arrlen));
				} 

				int up = com.zenvenix.imp.SchemaManager.makeLazyRefMapEntry(currOffset, refType);
				offsets.push(new Integer(up));
			} else {
				// Non-reference types in this list still get an offset entry, with a length entry
				// first when the count is above one.
				if( typeChar == 'T' || typeChar == 'S' || typeChar == 'O' 
 					 || typeChar == 'P' || typeChar == 'W' || typeChar == '[') {
					// note that we could store the AVTypeCode in the place previously held by
					// tag as well as adding the number of items in an array, but we have chosen
					// to keep these pieces of information separate.
					//
					if (num > 1) {
						// see comment above
						int arrlen = com.zenvenix.imp.SchemaManager.makeArrayMapEntry(num);
						offsets.push(new Integer(arrlen));
					}
					offsets.push(new Integer(currOffset));
				}
			} 
			super.doField(typeChar, num);
		}  // end of doField

	}  // end of OffsetReferencesList
	


	
	///////////////////////////////////////
	///////////////////////////////////////
	//
	//Builds up a table of the fields into the passed hash table.  One passes in
	//an instance of a class that implements the MapBuilder interface
	// when accessing by numbers the 1st entry is reserved for the map size (count of entries).
	//
	private void computeMap(int AVTypeCode, MapBuilder mb) {
		String str;

		int pos = getPos(AVTypeCode);
		
		// A position at or past the committed length belongs to a pending class, so it is rebased
		// into the pending buffer.
		if (pos >= committedSchemaString.length()) {
			str = newSchemaString.toString();
			pos -= committedSchemaString.length();
		} else {
			str = committedSchemaString;
		}
		
		pos = str.indexOf('{', pos);
		pos++;

		// An optional 'B' right after '{' names a base class, whose fields come first.
		if (str.charAt(pos) == 'B') {
			pos++;
			int startPos = pos;

			pos = str.indexOf(';', pos);

			mb.doBaseClass(str.substring(startPos, pos));
			pos++;
		}

		//process each field in turn
		int endOfClass = str.indexOf('}', pos);
		while (pos < endOfClass) {
			int newpos = str.indexOf('M', pos);
			int newpos2 = str.indexOf('I', pos);

			// The nearest 'M' or 'I' marker, whichever comes first, starts the next field.
			if ((newpos2 != -1 && newpos2 < newpos) || newpos == -1) {
				newpos = newpos2;
			}
			if (newpos != -1 && newpos < endOfClass) {
				pos = str.indexOf(';', newpos);
				pos++;
				// the char following the separator char is the typeString (if not an 
				// embedded field)
				char typeChar = str.charAt(pos);
				// 'E' marks an embedded field: 'T' names an embedded class, and '[' gives a count,
				// then the element type.
				if (typeChar == 'E') {
					pos++;
					typeChar = str.charAt(pos);
				
					if (typeChar == 'T') {
						pos++;
						int posStart = pos;
						pos = str.indexOf(';',pos);
						String embeddedName = str.substring(posStart, pos);
						mb.doEmbeddedFieldClass(embeddedName);
						// The loop continues without the skip below, since pos already sits on the
						// name's ';'.
						continue;
					} else if (typeChar == '[') {
						pos++;
						int posStart = pos;
						pos = str.indexOf(']', pos);
						String numStr = str.substring(posStart, pos);
						int i = Integer.parseInt(numStr);
						char type = str.charAt(pos+1);
						mb.doField(type, i);
					} else {
						throw new FatalInternalException("Embedded type not recognized:"+typeChar);
					}
				} else {
					mb.doField(typeChar, 0);
				}

				// skip to end of field definition
				while ((typeChar == '[') || (typeChar == ']')) {
					typeChar = str.charAt(++pos);
				}
				
				if (typeChar == 'T' || typeChar == 'S') {
					pos = str.indexOf(';',pos);
				}
			} else {
				break;//while loop
			}
		}
	}
	


	private int getPos(int i) {
		// Codes below 200 or past the last pushed entry are out of range for the stack and throw
		// from elementAt.
		return ((Integer)(AFTToPos.elementAt(i - 200)))
				   .intValue();
	}

	private void putPos(int i, int j) {
		// Positions must be pushed in code order: code i can only be stored when exactly i-200
		// entries exist, so getPos can index the stack directly.
		if (i-200 != AFTToPos.size()) {
			throw new FatalInternalException("AFT/STACK mismatch "+i+" "+AFTToPos.size());
		}
		AFTToPos.push(new Integer(j));
	}
	
/////////////////////////////////////////////////////////////////////////////////

	static class SEMethods {
		public static String renameClassInString(String schemaStr, String origName, String
															 newName){
																										   															
			int index = 0;

			while ((index = schemaStr.indexOf(origName,index))>=0) {
				if (isValidClass(schemaStr,origName,index)){
					String startStr = schemaStr.substring(0,index);
					String endStr = schemaStr.substring(index+origName.length(),schemaStr.length());
					schemaStr = startStr + newName + endStr;
					index+=newName.length();
				}
				else{
					index+=origName.length();
				}
			} 

			return schemaStr;
		}


		public static boolean isValidClass(String str, String matchName, int index) {

			// A match counts only when followed by ';' and preceded by a class, field, base or
			// array-element tag, or when it is the first entry's name at index 1.
			if (str.charAt(index+matchName.length()) == ';') {
				if (str.charAt(index-1) == 'C' && 
										 			index == 1){
					return true;
				}
				if (((str.regionMatches(index-2, "}C", 0,2)) ||	
					(str.regionMatches(index-2, ";T", 0,2)) ||
					(str.regionMatches(index-2, "{B", 0,2)) ||
					(str.regionMatches(index-2, "]T", 0,2))
				  )){	
					return true;
				}
			}
			return false;
		}

		public static boolean checkBaseAndField(String schemaStr, String origName) {
			int index = 0;

			while ((index = findBaseOrField(schemaStr,origName,index)) >= 0) {
				if (isField(schemaStr, index)) {
					// A field type equal to the class that encloses it is a self reference, which
					// does not block deletion.
					if (checkValidField(schemaStr,origName,index)){
						index+=origName.length();
					}
					else{
						return true;
					} 
				}  
				else{
					return true;										
				} 
			} 
			return false;
		}

		//returns -1 if the class is not used as a base class or field type.
		//returns the index of the use otherwise
		public static int findBaseOrField(String schemaStr, String className, int index) {

			while ((index = schemaStr.indexOf(className,index)) != -1) {
				if (isBaseClass(schemaStr,index) ||
															isField(schemaStr,index)){
					return index;	
				} 
				index+=className.length();
			}
			return -1; 
		}
	
		
		public static String markClassAsDeleted(String classEncoding) {
			// Every deleted entry gets the same encoding whose name starts with '-', which
			// isDeletedClass and isDeletedClassEncoding test for.
			return "C-;{}";
		}


		public static boolean isDeletedClass(String className) {
			if (className.charAt(0) == '-') {
				return true;
				}
			else {
				return false;
			}
		}

		public static boolean isDeletedClassEncoding(String classEncoding) {
			if (classEncoding.charAt(1) == '-') {
				return true;
				}
			else {
				return false;
			}
		}

		public static boolean isField(String str , int index){

			if (index < 4) {
				return false;
			}
			else if (str.regionMatches(index-2, ";T", 0,2) ||
					 str.regionMatches(index-2, "]T", 0,2)){
				return true;
			}
			return false;
		}


		public static boolean isBaseClass(String str, int index) {
			if (index < 3){
				return false;
			} 
			else if( str.regionMatches(index-2, "{B", 0,2)){
				return true;
			}
			return false;
		}


		public static boolean checkValidField(String str, String origName, int index) {

			// The enclosing class is found from the last "}C" before index; for the first entry
			// there is none, so the search gives -1.
			int prevClassIndex = str.lastIndexOf("}C",index);
			String prevClassName = str.substring(prevClassIndex + 2, 
													str.indexOf(";", prevClassIndex + 2));
			if (prevClassName.equals(origName)) {
				return true;
			} 
			return false;
			
		}
		public static String getClassEncodingFromString(String schemaStr, String typeName) {
			// The search matches a 'C' entry for the exact name followed by ';', and gives null
			// when there is none.
			int index = schemaStr.indexOf("C" + typeName + ";");

			if (index == -1) {
				return null;}

			return schemaStr.substring(index, schemaStr.indexOf("}",index) +1);
		}
	}
}
