/*
 * Holds a table of the primitive types and String, each with its type code, wrapper class name and
 * wrapper type code, and searches it linearly by primitive, by wrapper class or by wrapper code.
 * Each wrapper class is loaded by name while the static table is built, so a load failure surfaces
 * as a FatalInternalException during class initialization.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

class JavaPrimInfo implements TypeCodeConstants
{
	Class type;
	int typeCode;
	String wrapperName;
	int wrapperTypeCode;
	Class wrapperClass;

	static int findTypeCode(Class type)
	{
		// Starts at 1 because slot 0 is null. A wrapper such as Integer.class returns its wrapper
		// code (107), while int.class returns the primitive code (6).
		for (int i = 1; i < javaPrimInfo.length; ++i)
		{
			JavaPrimInfo p = javaPrimInfo[i];
			if (p.type == type) return javaPrimInfo[i].typeCode;
			if (p.wrapperClass == type) return javaPrimInfo[i].wrapperTypeCode;
		}
		return 0;
	}

	static JavaPrimInfo findByWrapperClass(Class type)
	{
		for (int i = 1; i < javaPrimInfo.length; ++i)
			if (javaPrimInfo[i].wrapperClass == type) return javaPrimInfo[i];
		return null;
	}
	
	static JavaPrimInfo findByWrapperTypeCode(int wrapperTypeCode)
	{
		for (int i = 1; i < javaPrimInfo.length; ++i)
			if (javaPrimInfo[i].wrapperTypeCode == wrapperTypeCode) return javaPrimInfo[i];
		return null;
	}
	
	/**
	 * There is no bounds check: get(0) returns null, and an index past the table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static JavaPrimInfo get(int i) { return javaPrimInfo[i]; }

	private JavaPrimInfo(Class type_, int typeCode_, String wrapperName_, int wrapperTypeCode_)
	{
		type = type_;
		typeCode = typeCode_;
		wrapperTypeCode = wrapperTypeCode_;
		wrapperName = wrapperName_;
		// Only the String entry passes a null name, so it gets no wrapper class and a wrapper code
		// of 0.
		if (wrapperName == null)
		{
			wrapperClass = null;
		}
		else
		{
			try
			{
				wrapperClass = Class.forName(wrapperName);
			}
			catch (ClassNotFoundException ex)
			{
				throw new FatalInternalException("The ClassNotFoundException was signaled during ObjectStore initialization. The message string was: " + ex.getMessage());
			}
		}
	}

	private static final JavaPrimInfo javaPrimInfo[] =
	{
		// javaPrimInfo[0] corresponds to a null reference
		null,
		new JavaPrimInfo(byte.class, 2, "java.lang.Byte", 103),
		new JavaPrimInfo(char.class, 12, "java.lang.Character", 113),
		new JavaPrimInfo(short.class, 4, "java.lang.Short", 105),
		new JavaPrimInfo(int.class, 6, "java.lang.Integer", 107),
		new JavaPrimInfo(long.class, 8, "java.lang.Long", 109),
		new JavaPrimInfo(float.class, 13, "java.lang.Float", 114),
		new JavaPrimInfo(double.class, 14, "java.lang.Double", 115),
		new JavaPrimInfo(boolean.class, 11, "java.lang.Boolean", 112),
		new JavaPrimInfo(Utilities.javaLangStringType, Utilities.getStringTypeCode(), null, 0),
	};
}
