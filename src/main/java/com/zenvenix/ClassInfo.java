package com.zenvenix;

import com.zenvenix.imp.ArrayField;
import com.zenvenix.imp.SchemaManager;
import com.zenvenix.imp.Utilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Hashtable;

/*
 * This class contains the storage encoding for persistent classes.
 * ClassInfo is abstract, it has two concrete subclasses:
 *
 *		DynamicClassInfo	For classes automatically synchronized with
 *							the schema using introspection.
 *		InterfaceInfo		Created for interfaces.
 *
 * Only dynamic ClassInfos compute their field info by introspection.
 *
 * In order for instances of a dynamic class to be created the class must
 * have a public constructor that takes a ClassInfo argument.
 */


public abstract class ClassInfo {

	//
	// The java class for this class info, some ClassInfo subclasses
	// require that this be set in their constructor, in all cases
	// subclass constructors should set theClassName.
	//
	protected Class theClass;

	protected String theClassName;
	
	protected boolean initialized = false;

	/**
	 * Sum of the field counts of every non-predefined superclass, set by initializeInternal. For
	 * example, a superclass with offset 2 and 3 fields gives this class an offset of 5.
	 */
	public int fieldNumberOffset = 0;  // data members of this class have
                                   // field numbers offseted by this amount.
	private static boolean isIBMJava =  System.getProperty("java.vendor").equalsIgnoreCase("IBM Corporation");

	private static boolean isIBMJava2 =  isIBMJava && 
										 (System.getProperty("java.version").compareTo("1.2") >= 0);

	private static boolean isIBMJava5 =  isIBMJava && 
										 (System.getProperty("java.version").compareTo("1.5") >= 0);

	/**
	 * When true, computeFields reverses the order from getDeclaredFields so the result is in
	 * declaration order. It is true only for the IBM vendor with a version string at or above
	 * "1.2" and below "1.5".
	 */
	private static  boolean fieldsInReverseOrder = isIBMJava2 && !isIBMJava5;

	/**
	 * Keyed by fully qualified class name. Registering the same name again replaces the earlier
	 * entry.
	 */
	private static final Hashtable registry = new Hashtable(50);	// maps names to ClassInfos

/**
 *	Returns a newly allocated IPersistent object of this class, or null
 *	for interfaces.
 */
	public abstract IPersistent create();

/**
 *	Returns the array of fields for this class, returns null for
 *	interfaces.  The fields are in the order of the declaration of the fields.
 */
	public abstract com.zenvenix.Field[] getFields();
/**
 *	Registers a class in the ClassInfo registry and returns classInfo.
 *	Calling register with a null argument will throw a NullArgumentException.
 */
	public static ClassInfo register(ClassInfo classInfo) {
		if (classInfo == null)
			Utilities.throwNullArgumentException("ClassInfo","register","classInfo");
		// A ClassInfo with no name takes it from its descriptor. An unresolvable class becomes a
		// SchemaException and nothing is registered.
		if (classInfo.theClassName == null){
			try {
				classInfo.theClassName = classInfo.getClassDescriptor().getName();
			}catch (ClassNotFoundException e) {
				throw new SchemaException(e.getMessage());
			}
		}

		registry.put(classInfo.theClassName, classInfo);
	
		return classInfo;
	}

	/**
	 * The flag is set before initializeInternal runs. A reentrant call therefore returns at once,
	 * and a failed initialization is not retried by later calls.
	 */
	public final void initialize(){
			synchronized (this) {
				if (initialized)
					return;
				initialized = true;
				initializeInternal();	
			}
	}

	protected void initializeInternal(){
			/*
			 * Obtain the class descriptor using getClassDescriptor(),
			 * if we have not obtained it yet.
			 */
			try {
				if (this.theClass == null) {
					this.theClass = this.getClassDescriptor();
				}	
				if (this.theClassName == null) {
					this.theClassName = this.theClass.getName();
				} else if (!this.theClassName.equals(this.theClass.getName())) {
					throw new SchemaException("Class obtained via getClassDescriptor():"+this.theClass.getName()+" differs from the class name used to"+
											"register the class:"+this.theClassName);
				}
			}catch (ClassNotFoundException e) {
					throw new SchemaException(e.getMessage());
			}

			// Interfaces have no fields, so their offset stays 0.
			if (theClass.isInterface())
				return;
			if (theClass == com.zenvenix.Persistent.class) {
				throw new SchemaException("Attempt to register class com.zenvenix.Persistent");
			}
			Class superClass = theClass.getSuperclass();
			String superClassName = superClass.getName();
			boolean predefinedSuper =
				com.zenvenix.imp.SchemaManager.isPredefinedSuperClass(superClassName);
			// A predefined superclass contributes no numbered fields.
			if (predefinedSuper) {
				this.fieldNumberOffset = 0;
			} else {
				ClassInfo superInfo;
				try {
					// get may build and register the superclass's ClassInfo here. It throws only
					// if the superclass cannot be registered at all.
					superInfo = get(superClassName);
				}catch (ClassNotRegisteredException e) {
					throw new SchemaException("While initializing "+theClassName+": ClassInfo for "+superClassName+" should have been registered.");
				}
				// The superclass is initialized first so that its offset and field count are final
				// before they are added.
				superInfo.initialize();
				this.fieldNumberOffset =
					superInfo.fieldNumberOffset + 
					(superInfo.getFields() == null ? 0 : superInfo.getFields().length);
			}
	}

/**
 *	Gets the class info associated with a class name, creating
 *	one if one does not already exist.
 */
	public static ClassInfo get(String className) {
		if (className == null)
			Utilities.throwNullArgumentException("ClassInfo","get","className");
		ClassInfo classInfo = (ClassInfo) registry.get(className);
		if (classInfo != null)
			return classInfo;
		Class theClass = null;
		try {
			theClass = Utilities.findClass(className);
		} catch (ClassNotFoundException e) {}
		// The registry is checked again after findClass, so an entry registered in the meantime is
		// used instead of building a second one.
		classInfo = (ClassInfo) registry.get(className);
		if (classInfo != null)
			return classInfo;
		// If findClass failed, theClass is still null and findAndRegister throws
		// ClassNotRegisteredException.
		return findAndRegister(className, theClass);

	}

/**
 *	Gets the class info associated with a java class, creating
 *	one if there is not already one.
 *	<p> If a class info is already registered under the name of "theClass",
 *		that class info is returned.
 */
	public static ClassInfo get(Class theClass) {
		if (theClass == null)
			Utilities.throwNullArgumentException("ClassInfo","get","theClass");
		String className = theClass.getName();
		ClassInfo classInfo = (ClassInfo) registry.get(className);
		if (classInfo != null)
			return classInfo;
		return findAndRegister(className, theClass);
	}
	/**
	 * Preference order: a class named className+"ClassInfo" from the mapped class's loader (for
	 * example com.x.FooClassInfo for com.x.Foo), then InterfaceInfo for interfaces, then
	 * DynamicClassInfo for IPersistent classes. Anything else is rejected.
	 */
	private static ClassInfo findAndRegister(String className,Class theClass) {

		if (theClass == null) {
			throw new ClassNotRegisteredException(className);
		}
		// The optional "lower level" ClassInfo is instantiated using the loader for 
		// the class being mapped, not the default loader.  This should put us in the
		// same namespace as the mapped class.
		ClassInfo classInfo = null;
		ClassInfo lowerLevelClassInfo =  findClassInfo(className+"ClassInfo",className,theClass.getClassLoader());
		if (lowerLevelClassInfo != null) {
			classInfo = lowerLevelClassInfo;
		}	
		if (classInfo == null) {
			if (theClass.isInterface())	{
				classInfo = new InterfaceInfo(theClass);
			}else if (IPersistent.class.isAssignableFrom(theClass)){
				// This constructor initializes eagerly, so superclass ClassInfos are resolved and
				// registered here.
				classInfo = new DynamicClassInfo(theClass);
			}
		}
		if (classInfo == null)
			throw new ClassNotRegisteredException(className);

		return ClassInfo.register(classInfo);
	}

/**
 *	Creates a new dynamic class info for the named class.
 */
	public static ClassInfo getDynamic(String className) {
		return getDynamic(className, null);
	}

/**
 *	Creates a new dynamic class info for the named class.  If fields is non-null
 *	then the eligible fields are given, otherwise the fields are computed using
 *	introspection.
 */
	public static ClassInfo getDynamic(String className, com.zenvenix.Field[] fields) {
		return new DynamicClassInfo(className,fields);
	}

/**
 *	Removes the class info registered under the given class name.
 *
 *		Throws:
 *			NullArgumentException if the argument is null

 */
	public static void remove(String className) {
		if (className == null)
			Utilities.throwNullArgumentException("ClassInfo",
												 "remove",
												 "className");
		// Removing a name that was never registered does nothing.
		registry.remove(className);
	}

/**
 *	Returns the original java class for this class info.
 *	Throws ClassNotFoundException if the java class cannot be found.
 */
	public abstract Class getClassDescriptor()
		throws ClassNotFoundException;

	protected ClassInfo() {}
	protected ClassInfo(Class theClass) {this.theClass = theClass;}

/**
 * Returns null unless the class exists, is a ClassInfo subclass, can be instantiated without
 * arguments, and describes className. forName runs the class's static initializer.
 */
private static ClassInfo findClassInfo(String infoClassName, String className, ClassLoader cl) {
	// If we find a class info class, but for some reason it cannot instantiated or does not work
	// as expected we just ignore it.
	Class classInfoClass = null;
	try {
		classInfoClass = Class.forName(infoClassName,true,cl); //cl could be null, that is okay!
	}catch (ClassNotFoundException e) { }
	if (classInfoClass == null) return null;

	if (!ClassInfo.class.isAssignableFrom(classInfoClass)) {
		return null;
	}

	ClassInfo classInfo = null;
	try {
		// Exceptions thrown by the constructor itself are not caught here and propagate.
		classInfo = (ClassInfo) classInfoClass.newInstance();
	} catch (InstantiationException e) {
	   	// The class cannot be intantiated, but it still might be an abstract superclass.
	} catch (IllegalAccessException e) {
		// The class info class is not accessible; ignore it.
	}
	if (classInfo == null) return null;
	try {
  		// A ClassInfo that describes a different class is ignored rather than mapped to className.
  		if (!classInfo.getClassDescriptor().getName().equals(className)) {
			return null;
		}
	}catch (ClassNotFoundException e) {
		return null;
	}
	
	return classInfo;
} 

/**
 * theClassName stays null until register fills it from getClassDescriptor.
 */
static class InterfaceInfo extends ClassInfo {
	Class iface;

	InterfaceInfo(Class iface) {
		this.iface = iface;
		// theClassName gets initialized later
	}

	public IPersistent create() {
		return null;
	}

	public Class getClassDescriptor() {
		return iface;
	}

	public com.zenvenix.Field[] getFields() {
		return null;
	}
}
static class DynamicClassInfo extends ClassInfo {

	private Constructor hollowConstructor;	// the hollow-making constructor
                                         // must be public and take a ClassInfo
                                         // argument as is its only argument
     private com.zenvenix.Field fields[];


	/**
	 * Initializes immediately, so schema errors surface from this constructor.
	 */
	DynamicClassInfo(Class theClass) {
		super(theClass);

		this.theClassName = theClass.getName();

		initialize();

	}

	/**
	 * theClass stays null until initializeInternal resolves it by name. The given fields are used
	 * as they are.
	 */
	DynamicClassInfo(String className, com.zenvenix.Field[] theFields) {
		this.theClassName = className;
		this.fields = theFields;
	}

	protected void initializeInternal(){
		super.initializeInternal();

		if (this.fields == null) {
			this.fields = computeFields();
		}

		// Abstract classes get no hollowConstructor, and create then reports them as abstract.
		if ((this.theClass.getModifiers() & Modifier.ABSTRACT) == 0) {
			try {
				this.hollowConstructor =
					this.theClass.getConstructor(new Class[] {ClassInfo.class});
			} catch (NoSuchMethodException e) {
			throw new ClassNotRegisteredException(this.theClass,
				"The class "+this.theClass +" requires a public constructor which takes a "+
				" com.zenvenix.ClassInfo argument.");
			}
		}
	}

	private com.zenvenix.Field computeField(java.lang.reflect.Field reflectField) {
		Class fieldType = reflectField.getType();
		String fieldName = reflectField.getName();
		com.zenvenix.Field theField;

		if (fieldType.isPrimitive()) {
			theField = new com.zenvenix.imp.Field(fieldName,
			    com.zenvenix.Field.getPrimFieldTypeEnum(fieldType));
		} else if  (fieldType.isArray())  {
			Class baseType = null;
			int dim = 0;
			// Counts the array dimensions down to the element type. For example, int[][] gives dim
			// 2 and baseType int.
			for (Class c = fieldType.getComponentType();c != null; c = c.getComponentType()) {
				dim++; baseType = c;
			}
			if (baseType.isPrimitive()) {
				theField = new ArrayField(fieldName,
						com.zenvenix.Field.getPrimFieldTypeEnum(baseType),
						dim);
			} else if (baseType.isInterface()) {
				theField =com.zenvenix.Field.createInterfaceArray(fieldName,
										baseType.getName(),
										dim);
			} else {
				theField =com.zenvenix.Field.createClassArray(fieldName,
										baseType.getName(),
										dim);
			}
		} else if  (fieldType.isInterface()) {
			theField =com.zenvenix.Field.createInterface(fieldName,
									fieldType.getName());
		} else if  (fieldType == String.class) {
			theField =com.zenvenix.Field.createString(fieldName);
		} else {
			theField =com.zenvenix.Field.createClass(fieldName,fieldType.getName());
		}
		return theField;
	}

	/**
	 * Covers only fields declared in this class. Inherited fields are numbered through
	 * fieldNumberOffset. The schema notes are looked up by "ClassName.field".
	 */
	private com.zenvenix.Field[] computeFields() {
		java.lang.reflect.Field rawFields[] = theClass.getDeclaredFields();
		com.zenvenix.Field eligibleFields[] = new com.zenvenix.Field[rawFields.length];
		int numEligibleFields = 0;

		for (int i = 0; i < rawFields.length; i++) {
			java.lang.reflect.Field rfd = rawFields[i];
			if ((rfd.getModifiers() & Modifier.STATIC) != 0) continue;
			String fieldName = theClassName + '.' + rfd.getName();
			// A field noted transient is excluded even if Java does not mark it transient.
			if (transientFields.get(fieldName) != null) continue;
			// Java transient fields are skipped unless noted as persistent
			if ((rfd.getModifiers() & Modifier.TRANSIENT) != 0) {
				if (persistentFields.get(fieldName) == null) continue;
			}
			eligibleFields[numEligibleFields]= computeField(rfd);
			if (indexableFields.get(fieldName) != null) 
				eligibleFields[numEligibleFields].makeIndexable();
			if (embeddableFields.get(fieldName) != null) {
				// Embedded Strings and arrays need the Integer length stored by
				// noteEmbeddedString. noteEmbeddedField alone stores the name, which fails this
				// check.
				if (rfd.getType() == String.class || rfd.getType().isArray()) {
					Object length = embeddableFields.get(fieldName);
					if (!(length instanceof Integer)) {
						throw new SchemaException(fieldName+" needs a length so it can be embedded");
					}
					eligibleFields[numEligibleFields].makeEmbedded(((Integer)length).intValue());
				} else {
					eligibleFields[numEligibleFields].makeEmbedded();
				}
			}
			numEligibleFields++;
		}

		// The array is trimmed when fields were skipped. For example, 5 declared fields with 2
		// static ones gives 3 entries.
		if (fieldsInReverseOrder || numEligibleFields != eligibleFields.length) {
			com.zenvenix.Field newEligibleFields[] = new com.zenvenix.Field[numEligibleFields];
			// No matter what we do, we want fields in declaration order.
			if (fieldsInReverseOrder) {
				// Reverse copy: with 3 fields, entry 0 goes to slot 2 and entry 2 goes to slot 0.
				for (int i = 0, j = numEligibleFields - 1; j >= 0; j--) {
					newEligibleFields[j]=eligibleFields[i++];
				}
			} else {
				System.arraycopy(eligibleFields,0,newEligibleFields,0,numEligibleFields);
			}
			eligibleFields = newEligibleFields;
		}
		return eligibleFields;
	}

	/**
	 * The single element is never written, so every hollow object is built with a null ClassInfo
	 * argument.
	 */
	private static final Object hollowConstructorArguments[] = new Object[1];
	
	public IPersistent create() {
		// Initialization must come first so that hollowConstructor is set for concrete classes.
		initialize();
		IPersistent object = null;

		try {
			object= (IPersistent) hollowConstructor.newInstance(hollowConstructorArguments);
		} catch (IllegalAccessException e) {
			throw new ObjectStoreException("Could not access constructor. "+e.getMessage());
		} catch (InvocationTargetException e) {	
			throw new ObjectStoreException("Could not invoke constructor. "+e.getMessage());
		} catch (InstantiationException e) {
			throw new ObjectStoreException("Could not invoke constructor. "+e.getMessage());
		}catch (NullPointerException e) {
			if (hollowConstructor == null){
				throw new ObjectStoreException("Attempt to create an instance of class "+theClassName+", which is an abstract class.");
			}else throw e;
		}
		return object;	
	}

	public com.zenvenix.Field[] getFields() {initialize(); return this.fields;}

	public Class getClassDescriptor()
		throws ClassNotFoundException {
		// Without a stored class, the name is resolved through the loader that loaded ClassInfo.
		return (this.theClass != null) ? this.theClass : Class.forName(theClassName);
	}
}


/* Schema extensions */
	private static Hashtable persistentFields = new Hashtable(10);
	/**
	 * These tables are keyed by "package.Class.field". They must be filled before the class's
	 * schema is built, or checkFieldDeclaration rejects notes that conflict with it.
	 */
	private static Hashtable transientFields = new Hashtable(10);
	private static Hashtable indexableFields = new Hashtable(10);
	/**
	 * Each value is either the name itself or an Integer length set by noteEmbeddedString.
	 */
	private static HashMap embeddableFields = new HashMap(10);

	private static final int NOTE_FIELD_PERSISTENT = 1;
	private static final int NOTE_FIELD_TRANSIENT = 2;
	private static final int NOTE_FIELD_INDEXABLE = 3;
	private static final int NOTE_FIELD_EMBEDDED = 4;
	
	public static void noteEmbeddedField(String name) {
		checkFieldDeclaration(name, NOTE_FIELD_EMBEDDED);
		// A field noted transient cannot also be embedded.
		if (transientFields.get(name) != null) {
			throw new SchemaException("Field: "+name+" was previously declared to be transient via a "+ 
									   "call to ClassInfo.notePersistentField()" );
		}
		embeddableFields.put(name, name);
	}
	public static void noteEmbeddedString(String name, int length) {
		noteEmbeddedField(name);
		// Replaces the placeholder value with the length. For example, ("a.B.s", 20) stores
		// Integer 20.
		embeddableFields.put(name, new Integer(length));
	}
	public static void notePersistentField(String name) {
		checkFieldDeclaration(name, NOTE_FIELD_PERSISTENT);
		// Persistent and transient notes exclude each other, so whichever is noted second throws.
		if (transientFields.get(name) != null) {
			throw new SchemaException("Field: "+name+" was previously declared to be transient via a "+ 
									   "call to ClassInfo.notePersistentField()" );
		}
		persistentFields.put(name,name);
	}
	public static void noteTransientField(String name) {
		checkFieldDeclaration(name, NOTE_FIELD_TRANSIENT);
		if (persistentFields.get(name) != null) {
			throw new SchemaException("Field: "+name+" was previously declared to be persistent via a "+ 
										"call to ClassInfo.notePersistentField()" );
		}
		transientFields.put(name,name);
	}
	public static void noteIndexableField(String name) {		
		checkFieldDeclaration(name, NOTE_FIELD_INDEXABLE);
		indexableFields.put(name,name);
	}

	/**
	 * The name is split at its last dot: "com.x.Foo.bar" gives class "com.x.Foo" and field "bar".
	 * Checks apply only when that class is already registered.
	 */
	private static void checkFieldDeclaration(String name, int declarationType) {
		int point = name.lastIndexOf('.');
		if (point < 0) {
			throw new IllegalArgumentException("the field name must be fully qualified.");
		}
		String className = name.substring(0,point);
		String fieldName = name.substring(point+1);
		ClassInfo ci = (ClassInfo) registry.get(className);

		if (ci != null) {	// if we have no ClassInfo then we cannot check this
			com.zenvenix.Field fields[] = ci.getFields();
			int i;
			for (i = 0; i < fields.length; i++) {
				if (fields[i].getName().equals(fieldName)) break;
			}
			// A field missing from the built schema was treated as transient, so only a transient
			// note agrees with it. Embedded notes on fields that are present are not checked.
			if (i == fields.length) {
				// It was reported as transient
				if (declarationType != NOTE_FIELD_TRANSIENT) {
					throw new SchemaException("Field: "+name+" was assumed to be transient when the schema for it was built earlier.");
				}
			} else {
				if (declarationType == NOTE_FIELD_TRANSIENT) {
					throw new SchemaException("Field: "+name+" was assumed to be persistent when the schema for it was built earlier.");
				} else if (declarationType == NOTE_FIELD_INDEXABLE) {
					if (!fields[i].isIndexable())
						throw new SchemaException("Field: "+name+" was assumed to be non-indexable when the schema for it was built earlier.");
				}
			}
		}
	}

}
