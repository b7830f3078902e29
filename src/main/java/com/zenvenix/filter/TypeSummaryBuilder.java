/*
 * Builds an in-memory class file for a public final subclass of com/zenvenix/PersistentTypeSummary
 * that holds two private static String[] fields, classes and summaries. makeTypeSummary creates
 * the class and its constant pool, declares both fields, then adds a static initializer from
 * buildClinit and a no-argument constructor from buildInit. Every method adds its constants to the
 * same pool. The initializer fills each field with an array built by buildStringArray from the
 * matching vector. The constructor passes both arrays to the superclass constructor.
 */
package com.zenvenix.filter;

import com.zenvenix.filter.classfile.AttributeVector;
import com.zenvenix.filter.classfile.ClassField;
import com.zenvenix.filter.classfile.ClassFile;
import com.zenvenix.filter.classfile.ClassMethod;
import com.zenvenix.filter.classfile.CodeAttribute;
import com.zenvenix.filter.classfile.ConstantPool;
import com.zenvenix.filter.classfile.ExceptionTable;
import com.zenvenix.filter.classfile.Insn;
import com.zenvenix.filter.classfile.InsnTarget;
import com.zenvenix.filter.classfile.InsnUtils;
import com.zenvenix.filter.classfile.SourceFileAttribute;
import com.zenvenix.filter.classfile.VMConstants;

import java.util.Vector;

class TypeSummaryBuilder
	implements VMConstants
{
	/*
	 * This method constructs a ClassFile representing the basic class
	 * structure, as follows:
	 *
	 * public final class SpecificClass extends PersistentTypeSummary {
	 *	private static String[] classes = { <CLASS NAMES> };
	 *	private static String[] summaries = { <SUMMARY STRINGS> };
	 *
	 * 	public SpecificClass() {
	 *		super(classes, summaries);
	 *	}
	 * };
	 */
	static ClassFile makeTypeSummary(String name, Vector classes,
					 Vector summaries, FilterEnv env) {
		ClassFile cls = new ClassFile(name, "com/zenvenix/PersistentTypeSummary");

		cls.setAccessFlags(ACC_PUBLIC | ACC_FINAL);
		ConstantPool cpool = cls.pool();

		// add the fields classes, and summaries
		cls.addField(new ClassField(ACC_PRIVATE | ACC_STATIC,
					    cpool.addUtf8("classes"),
					    cpool.addUtf8("[Ljava/lang/String;"),
					    new AttributeVector()));
		cls.addField(new ClassField(ACC_PRIVATE | ACC_STATIC,
					    cpool.addUtf8("summaries"),
					    cpool.addUtf8("[Ljava/lang/String;"),
					    new AttributeVector()));

		cls.addMethod(buildClinit(cpool, name, classes, summaries));
		cls.addMethod(buildInit(cpool, name));
		/*
		 * Add an attribute - SourceFile(classfile, source)
		 */
		cls.attributes().addElement(new SourceFileAttribute(cpool.addUtf8("SourceFile"), cpool.addUtf8("Generated.java")));
		return cls;
	}

	private static ClassMethod buildClinit(ConstantPool cpool, String name, Vector classes,
					       Vector summaries) {
		/*
		 * Construct the class initializer.  
		 */
		AttributeVector vec = new AttributeVector();
		ClassMethod method = new ClassMethod(ACC_STATIC, 
						     cpool.addUtf8("<clinit>"),
						     cpool.addUtf8("()V"),
						     vec);
		Insn target = new InsnTarget();
		Insn inst = target;

		buildStringArray(cpool, inst, classes, name, "classes");
		buildStringArray(cpool, inst, summaries, name, "summaries");
		inst.append(Insn.create(opc_return));

		// Max stack 4 is the deepest point in buildStringArray: array reference, its dup copy,
		// index and string. Max locals 0 fits a static method with no arguments.
		vec.addElement(new CodeAttribute(cpool.addUtf8("Code"),
						 4, 0, target, new ExceptionTable(),
						 new AttributeVector()));
		return method;
	}

	private static void buildStringArray(ConstantPool cpool, Insn inst, Vector elts, String className, String classesOrSummaries) {
		// Pushes the length, then anewarray leaves a new String[] on the stack; for {"A","B"} it
		// pushes 2 and creates a two-slot array. An empty vector gives a zero-length array and
		// skips the loop.
		inst = inst.append(InsnUtils.integerConstant(elts.size(), cpool));
		inst = inst.append(Insn.create(opc_anewarray,
				     cpool.addClass("java/lang/String")));
		for (int i = 0; i < elts.size(); i++) {
			// Every element must be a String, or this cast throws ClassCastException.
			String s = (String)elts.elementAt(i);
			// dup keeps a copy of the array, because aastore consumes array, index and value;
			// after each store the original reference remains for the next element and for the
			// final putstatic.
			inst = inst.append(Insn.create(opc_dup));
			inst = inst.append(InsnUtils.integerConstant(i, cpool));
			inst = inst.append(Insn.create(opc_ldc,
						       cpool.addString(s)));
			inst = inst.append(Insn.create(opc_aastore));
		}
		inst.append(Insn.create(opc_putstatic,
				cpool.addFieldRef(className, classesOrSummaries, 
						  "[Ljava/lang/String;")));
	}


	private static ClassMethod 
	    buildInit(ConstantPool cpool, String name) {
	
		AttributeVector vec = new AttributeVector();
		ClassMethod method = new ClassMethod(ACC_PUBLIC, 
						     cpool.addUtf8("<init>"),
						     cpool.addUtf8("()V"),
						     vec);
		Insn target = new InsnTarget();
		Insn inst = target;

		// The object under construction is pushed first, since invokespecial takes it beneath the
		// two array arguments.
		inst = inst.append(Insn.create(opc_aload_0));
		inst = inst.append(Insn.create(opc_getstatic,
				     cpool.addFieldRef(name, "classes",
					    	   "[Ljava/lang/String;")));
		inst = inst.append(Insn.create(opc_getstatic,
			             cpool.addFieldRef(name, "summaries",
					 	     "[Ljava/lang/String;")));
		inst = inst.append(Insn.create(opc_invokespecial, 
					cpool.addMethodRef(
				    	  "com/zenvenix/PersistentTypeSummary",
				    	  "<init>",
				    	  "([Ljava/lang/String;[Ljava/lang/String;)V")));
		inst.append(Insn.create(opc_return));

		// Max stack 3 covers this plus both arrays. Max locals 1 holds this in slot 0.
		vec.addElement(new CodeAttribute(cpool.addUtf8("Code"),
						 3, 1, target, new ExceptionTable(),
						 new AttributeVector()));
		return method;
	}


}
