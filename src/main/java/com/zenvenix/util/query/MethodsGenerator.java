package com.zenvenix.util.query;

import com.zenvenix.FatalInternalException;
import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionRange;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnLookupSwitch;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.SourceFileAttribute;
import com.zenvenix.filter.classfile.VMConstants;
import com.zenvenix.imp.Utilities;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A class to generate implementations for query methods from expressions.
 */
public final class MethodsGenerator implements VMConstants {

    static private int nameCounter = 0;

    private String className;
    private ClassFile classFile;
    private int numPredicates = 0;
    private int numGetFields = 0;
    private int numExpressions = 0;
    private boolean classCreated = false;
    private FreeVariables freeVariables;
    private String thisClassName;

    /**
     * Create a new MethodsGenerator with the given free variable bindings.
     * The free variables are required so that available type information
     * can later be used to bind the free variables to parameters in
     * the specific methods.
     */
    public MethodsGenerator(FreeVariables freeVariables, Class theClass,
			    String className) {

	this.className = className;
	classFile = new ClassFile(className, "com/zenvenix/util/query/Methods");

	this.freeVariables = freeVariables;

	thisClassName = Utilities.getClassVMName(theClass);

	// public, super
	classFile.setAccessFlags(0x21);
	classFile.attributes().addElement(new SourceFileAttribute
		 (classFile.pool().addUtf8("SourceFile"),
		  classFile.pool().addUtf8("Generated.java")));
    }

    public MethodsGenerator(FreeVariables freeVariables, Class theClass) {
    
	this(freeVariables, theClass, nextClassName());

    }

    /**
     * Add a predicate method from the given specification.
     * Return the index of the predicate method in its class.
     */
    public int addPredicate(QPT.Expr expr) {
	checkclassCreated();

	InsnTarget first = new InsnTarget();

	// The expression is asked for a comparison result, and its boolean value is returned as an
	// int.
	expr.getInstructions(first, classFile, true)
	    .append(Insn.create(opc_ireturn));

	addMethod(ACC_PRIVATE, "predicate"+numPredicates, "(L"+thisClassName+";)Z",
		  first);

	// The returned index is the switch key that predicate(int, Object) uses to reach this method.
	// The counter is incremented only after the method has been named with the old value.
	return numPredicates++;
    }

    /**
     * Add a get field method from the given specification.
     * Return the index of the field in its class.
     */
    public int addGetField(QPT.Expr expr) {
	checkclassCreated();

	InsnTarget first = new InsnTarget();

	// The result is boxed when its type is primitive, because getField returns Object.
	getInstructionsAsWrapper(expr, first, false)
	    .append(Insn.create(opc_areturn));

	addMethod(ACC_PRIVATE, "getField"+numGetFields, 
		  "(L"+thisClassName+";)Ljava/lang/Object;", first);

	return numGetFields++;
    }

    /**
     * Add an expression method from the given specification.
     * Return the index of the expression in its class.
     */
    public int addExpression(QPT.Expr expr) {
	checkclassCreated();

	InsnTarget first = new InsnTarget();

	// The result is boxed when its type is primitive, because expression returns Object.
	getInstructionsAsWrapper(expr, first, false)
	    .append(Insn.create(opc_areturn));

	addMethod(ACC_PRIVATE, "expression"+numExpressions, "()Ljava/lang/Object;",
		  first);

	return numExpressions++;
    }

    /**
     * Create a new instance of this class using the given class loader.
     * The given methods specifications must have been added already.
     * If the class loader is null, a default class loader is used.
     */
    public Methods createInstance(ClassLoader loader) {
	Class c = createClass(loader);

	try {
	    // newInstance relies on the public no-argument constructor from createConstructor.
	    return (Methods) c.newInstance();
	} catch (InstantiationException e) {
	    throw new com.zenvenix.FatalInternalException(e.toString());
	} catch (IllegalAccessException e) {
	    throw new com.zenvenix.FatalInternalException(e.toString());
	}
    }

    /**
     * Create a new class using the given class loader.
     * The given methods specifications must have been added already.
     * If the class loader is null, a default class loader is used.
     */
    public Class createClass(ClassLoader loader) {
	QueryClassLoader queryLoader = null;
	if (loader == null) {
	    queryLoader = new QueryClassLoader();
	} else {
	    // If the constructor that takes a parent loader is not available at run time, this falls
	    // back to the default loader.
	    try {
		queryLoader = new QueryClassLoader(loader);
	    } catch (NoSuchMethodError e) {
		queryLoader = new QueryClassLoader();
	    }
	}

	return queryLoader.addClass(className, createClassBytes());
    }

    public byte[] createClassBytes() {
	// The flag is set before the methods are generated, so later add calls and a second
	// createClassBytes call fail. The public dispatch methods use the final counts of predicates,
	// getFields and expressions.
	checkclassCreated();
	classCreated = true;

	createFields();
	createConstructor();
	createPredicate();
	createGetField();
	createExpression();
	createBind();

	// Create the class bytes.
	byte[] bytes = null;
	try {
	    bytes = classFile.getBytes();
	} catch(IOException e) {
	    throw new FatalInternalException(e.toString());
	}

	if (Query.debugLevel() >= 10) {
	    System.err.println("\nQuery debugging -- generated methods:");
	    classFile.print(System.err);
	}

	return bytes;
    }

    // Create the field variable declarations.
    private void createFields() {
	ConstantPool pool = classFile.pool();
	for (java.util.Enumeration e = freeVariables.keys();
	     e.hasMoreElements();) {
	    String fieldName = (String) e.nextElement();
	    Class fieldType = (Class) freeVariables.get(fieldName);

	    classFile.addField
	       (new ClassField(ACC_PRIVATE,
			       pool.addUtf8(fieldName),
			       pool.addUtf8(Utilities.getClassSignature(fieldType)), 
			       new AttributeVector()));
	}
    }

    // Create the default constructor.
    private void createConstructor() {
	Insn first = new InsnTarget();
	Insn last = first;
	
	ConstantPool pool = classFile.pool();
	// The superclass was set to com/zenvenix/util/query/Methods in the constructor, so this must call
	// that class's no-argument constructor.
	last.append(Insn.create(opc_aload_0))
	    .append(Insn.create(opc_invokespecial,
				pool.addMethodRef("com/zenvenix/util/query/Methods",
						  "<init>", "()V")))
	    .append(Insn.create(opc_return));

	addMethod(ACC_PUBLIC, "<init>", "()V", first);
    }

    // Create the public predicate method.
    private void createPredicate() {
	Insn first = new InsnTarget();
	Insn last = first;

	ConstantPool pool = classFile.pool();
	last = last.append(Insn.create(opc_aconst_null));
	// Local 3 gets null before the try range starts and the checkcast result inside it. If the
	// checkcast of the argument throws ClassCastException, the handler pops the exception and
	// returns false.
	InsnTarget tryFirst = new InsnTarget();
	// Cast the object argument; a ClassCastException yields false.
	last = last
	    .append(tryFirst)
	    .append(Insn.create(opc_astore_3))
	    .append(Insn.create(opc_aload_2))
	    .append(Insn.create(opc_checkcast,
				pool.addClass(thisClassName)))
	    .append(Insn.create(opc_astore_3));
	// The try range ends just before tryLast, so the goto skips over the handler and leaves the
	// catch code outside the protected range.
	InsnTarget tryLast = new InsnTarget();
	last =last
	    .append(Insn.create(opc_goto, tryLast));

	InsnTarget catchFirst = new InsnTarget();
	last = last
	    .append(catchFirst)
	    .append(Insn.create(opc_pop))
	    .append(Insn.create(opc_iconst_0))
	    .append(Insn.create(opc_ireturn))
	    .append(tryLast);

	ExceptionTable exceptionTable = new ExceptionTable();
	exceptionTable.addElement
	    (new ExceptionRange(tryFirst, tryLast, catchFirst,
			  pool.addClass("java/lang/ClassCastException")));
	    

	// With no predicates there is no switch, and every call goes straight to noSuchIndex.
	if (numPredicates != 0) {
	    Insn lastCase = null;
	    InsnTarget targetDefault = new InsnTarget();
	    int[] match = new int[numPredicates];
	    InsnTarget[] otherwise = new InsnTarget[numPredicates];
	    // Keys run 0..n-1, matching the indices returned by addPredicate. Each case ends in a
	    // return, so placing the next case's target right after it never falls through.
	    for (int i = 0; i < numPredicates; i++) {
		match[i] = i;
		otherwise[i] = new InsnTarget();
		if (lastCase != null) {
		    lastCase.append(otherwise[i]);
		}
		lastCase = otherwise[i]
		    .append(Insn.create(opc_aload_0))
		    .append(Insn.create(opc_aload_3))
		    .append(Insn.create(opc_invokespecial,
				pool.addMethodRef(className, "predicate"+i,
				    "(L"+thisClassName+";)Z")))
		    .append(Insn.create(opc_ireturn));
	    }
	    // Index 1 is the int selector. Unmatched values jump to targetDefault, which sits after
	    // the last case.
	    last = last
		.append(Insn.create(opc_iload_1))
		.append(new InsnLookupSwitch(targetDefault, match, otherwise))
		.append(otherwise[0]); 
	    last = lastCase.append(targetDefault);
	}

	// The return after noSuchIndex gives the method a well-formed ending whatever that call does.
	// The default result is false here and null in getField and expression.
	last
	    .append(Insn.create(opc_iload_1))
	    .append(Insn.create(opc_invokestatic, 
		pool.addMethodRef("com/zenvenix/util/query/Methods",
				  "noSuchIndex", "(I)V")))
	    .append(Insn.create(opc_iconst_0))
	    .append(Insn.create(opc_ireturn));
	addMethod(ACC_PUBLIC, "predicate", "(ILjava/lang/Object;)Z", first,
		  exceptionTable);
    }

    // Create the public getField method.
    private void createGetField() {
	Insn first = new InsnTarget();
	Insn last = first;

	ConstantPool pool = classFile.pool();
	if (numGetFields != 0) {
	    Insn lastCase = null;
	    InsnTarget targetDefault = new InsnTarget();
	    int[] match = new int[numGetFields];
	    InsnTarget[] otherwise = new InsnTarget[numGetFields];
	    for (int i = 0; i < numGetFields; i++) {
		match[i] = i;
		otherwise[i] = new InsnTarget();
		if (lastCase != null) {
		    lastCase.append(otherwise[i]);
		}
		// Unlike predicate, this cast is not covered by a handler, so a ClassCastException
		// propagates to the caller.
		lastCase = otherwise[i]
		    .append(Insn.create(opc_aload_0))
		    .append(Insn.create(opc_aload_2))
		    .append(Insn.create(opc_checkcast,
			pool.addClass(thisClassName)))
		    .append(Insn.create(opc_invokespecial,
				pool.addMethodRef(className, "getField"+i,
				    "(L"+thisClassName+";)Ljava/lang/Object;")))
		    .append(Insn.create(opc_areturn));
	    }
	    last = last
		.append(Insn.create(opc_iload_1))
		.append(new InsnLookupSwitch(targetDefault, match, otherwise))
		.append(otherwise[0]); 
	    last = lastCase.append(targetDefault);
	}

	last
	    .append(Insn.create(opc_iload_1))
	    .append(Insn.create(opc_invokestatic, 
		pool.addMethodRef("com/zenvenix/util/query/Methods",
				  "noSuchIndex", "(I)V")))
	    .append(Insn.create(opc_aconst_null))
	    .append(Insn.create(opc_areturn));
	addMethod(ACC_PUBLIC, "getField", "(ILjava/lang/Object;)Ljava/lang/Object;",
		  first);
    }

    // Create the public expression method.
    private void createExpression() {
	Insn first = new InsnTarget();
	Insn last = first;

	ConstantPool pool = classFile.pool();
	if (numExpressions != 0) {
	    Insn lastCase = null;
	    InsnTarget targetDefault = new InsnTarget();
	    int[] match = new int[numExpressions];
	    InsnTarget[] otherwise = new InsnTarget[numExpressions];
	    for (int i = 0; i < numExpressions; i++) {
		match[i] = i;
		otherwise[i] = new InsnTarget();
		if (lastCase != null) {
		    lastCase.append(otherwise[i]);
		}
		lastCase = otherwise[i]
		    .append(Insn.create(opc_aload_0))
		    .append(Insn.create(opc_invokespecial,
			    pool.addMethodRef(className, "expression"+i,
				    "()Ljava/lang/Object;")))
		    .append(Insn.create(opc_areturn));
	    }
	    last = last
		.append(Insn.create(opc_iload_1))
		.append(new InsnLookupSwitch(targetDefault, match, otherwise))
		.append(otherwise[0]); 
	    last = lastCase.append(targetDefault);
	}

	last
	    .append(Insn.create(opc_iload_1))
	    .append(Insn.create(opc_invokestatic, 
		pool.addMethodRef("com/zenvenix/util/query/Methods",
				  "noSuchIndex", "(I)V")))
	    .append(Insn.create(opc_aconst_null))
	    .append(Insn.create(opc_areturn));
	addMethod(ACC_PUBLIC, "expression", "(I)Ljava/lang/Object;", first);
    }

    // Create the public bind method.
    private void createBind() {
	Insn first = new InsnTarget();
	Insn last = first;

	ConstantPool pool = classFile.pool();
	// This walks the same keys as createFields, so every declared field is assigned. Each value is
	// looked up by name through TypedMap.get on argument 1, then coerced to the field's type.
	for (java.util.Enumeration e = freeVariables.keys();
	     e.hasMoreElements();) {
	    String fieldName = (String) e.nextElement();
	    Class fieldType = (Class) freeVariables.get(fieldName);

	    last = last
		.append(Insn.create(opc_aload_0))
		.append(Insn.create(opc_aload_1))
		// Load the field's name.
		.append(Insn.create(opc_ldc,
			pool.addString(fieldName)))
		// Invoke the TypedMap.get method.
		.append(Insn.create(opc_invokevirtual, 
		       pool.addMethodRef("com/zenvenix/util/TypedMap",
			       "get", "(Ljava/lang/Object;)Ljava/lang/Object;")));
	    // The field type must give the same signature here as in createFields, or the putfield
	    // will not resolve against the declared field.
	    last = coerceToType(last, fieldType)
		// store the value, which is on the stack, in the field.
		.append(Insn.create(opc_putfield,
			    pool.addFieldRef(className,
				    fieldName,
				    Utilities.getClassSignature(fieldType))));
	}
	// Return from the method.
	last.append(Insn.create(opc_return));

	addMethod(ACC_PUBLIC, "bind", "(Lcom/zenvenix/util/query/FreeVariableBindings;)V",
		  first);
    }

    private Insn coerceToType(Insn last, Class type) {
	ConstantPool pool = classFile.pool();
	if (!type.isPrimitive()) {
	    // If not a primitive then cast to the appropriate class.
	    if (type == java.lang.Object.class) {
		// Don't need to cast to Object.
		return last;
	    }
	    return last.append(Insn.create(opc_checkcast,
				    pool.addClass(Utilities.getClassVMName(type))));
	}
	// Extract appropriate primitive value.
	String primitiveName = getWrapperName(type);
	// For a primitive type the bound value is unwrapped. For int this is checkcast
	// java/lang/Integer, then intValue()I, because Class.getName() of a primitive is its keyword.
	return last
		.append(Insn.create(opc_checkcast,
				    pool.addClass(primitiveName)))
		.append(Insn.create(opc_invokevirtual,
				pool.addMethodRef(primitiveName, type.getName()+"Value",
						  "()"+Utilities.getClassSignature(type))));
    }

    // Get instructions for an expression.
    // If the result type is a primitive type, wrap it.
    private Insn getInstructionsAsWrapper(QPT.Expr expr, Insn last, 
					  boolean cmpResult) {
	Class resultType = expr.getResultType();
	if (resultType == null || !resultType.isPrimitive()) {
	    return expr.getInstructions(last, classFile, cmpResult);
	}

	ConstantPool pool = classFile.pool();
	String className = getWrapperName(resultType);
	// The new and dup must come before the expression's code so that two wrapper references sit
	// under the primitive result when the constructor is invoked. For an int result the order is
	// new Integer, dup, the expression's code, then Integer.<init>(I)V, which leaves one Integer
	// on the stack.
	return expr.getInstructions(last
		    .append(Insn.create(opc_new, 
			pool.addClass(className)))
		    .append(Insn.create(opc_dup)), classFile, cmpResult)
		.append(Insn.create(opc_invokespecial,
				    pool.addMethodRef(className, "<init>",
					"("+Utilities.getClassSignature(resultType)+")V")));
    }

    /**
     * Maps a primitive type to the VM name of its wrapper class. Any other class is an internal
     * error.
     */
    private String getWrapperName(Class resultType) {
	if (resultType == Boolean.TYPE) {
	    return "java/lang/Boolean";
	}
	if (resultType == Byte.TYPE) {
	    return "java/lang/Byte";
	}
	if (resultType == Short.TYPE) {
	    return "java/lang/Short";
	}
	if (resultType == Character.TYPE) {
	    return "java/lang/Character";
	}
	if (resultType == Integer.TYPE) {
	    return "java/lang/Integer";
	}
	if (resultType == Long.TYPE) {
	    return "java/lang/Long";
	}
	if (resultType == Float.TYPE) {
	    return "java/lang/Float";
	}
	if (resultType == Double.TYPE) {
	    return "java/lang/Double";
	}
	throw new com.zenvenix.FatalInternalException("Unknown primitive type: "+resultType);
    }

    // Add a method.
    private void addMethod(int accessFlags, String name, String descriptor,
			   Insn instructions) {
	addMethod(accessFlags, name, descriptor, instructions, new ExceptionTable());
    }

    // Add a method.
    private void addMethod(int accessFlags, String name, String descriptor,
			   Insn instructions, ExceptionTable exceptionTable) {
	ConstantPool pool = classFile.pool();
	AttributeVector methodAttributes = new AttributeVector();
	ClassMethod method = new ClassMethod(accessFlags,
					     pool.addUtf8(name),
					     pool.addUtf8(descriptor),
					     methodAttributes);
	AttributeVector methodCodeAttributes = new AttributeVector();
	CodeAttribute codeAttribute = new CodeAttribute(pool.addUtf8("Code"),
				       256, 10,
				       instructions,
				       exceptionTable,
				       methodCodeAttributes);
	methodAttributes.addElement(codeAttribute);
	classFile.addMethod(method);
    }

    // Called before adding methods and before creating the class to ensure
    // that only one class is created per MethodsGenerator instance.
    void checkclassCreated() {
	if (classCreated == true) {
	    throw new FatalInternalException("An class has already been created.");
	}
    }

    /**
     * This is synchronized because nameCounter is shared by all generators. Names run
     * GeneratedClass1, GeneratedClass2, and so on.
     */
    static private synchronized String nextClassName() {

	return "GeneratedClass"+(++nameCounter);

    }

}
