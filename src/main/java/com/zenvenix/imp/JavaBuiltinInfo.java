/*
 * Maps a few library classes to fixed integer type codes and back by a linear search over a static
 * table. Primitives, their wrappers and String are kept in a separate table.
 */
package com.zenvenix.imp;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

public class JavaBuiltinInfo implements TypeCodeConstants
{
	private Class type;
	private int typeCode;

	/**
	 * Private, so the only instances are the entries of the static table below.
	 */
	private JavaBuiltinInfo(Class type_, int typeCode_)
	{
		type = type_;
		typeCode = typeCode_;
	}
	
	public int getTypeCode()
	{
		return typeCode;
	}
	
	static int findTypeCode(Class type)
	{
		for (int i = 0; i < javaBuiltinInfo.length; ++i)
			if (javaBuiltinInfo[i].type == type) return javaBuiltinInfo[i].typeCode;
		// Zero means the class has no entry; it cannot be confused with a listed code, since each
		// listed code is nonzero.
		return 0;
	}

	static JavaBuiltinInfo findByClass(Class type)
	{
		for (int i = 0; i < javaBuiltinInfo.length; ++i)
			if (javaBuiltinInfo[i].type == type) return javaBuiltinInfo[i];
		return null;
	}
	
	static JavaBuiltinInfo findByTypeCode(int typeCode)
	{
		for (int i = 0; i < javaBuiltinInfo.length; ++i)
			if (javaBuiltinInfo[i].typeCode == typeCode) return javaBuiltinInfo[i];
		return null;
	}
	
	// Be careful about the ordering.  The table is searched in ascending order.
	// This table has no entries for primitives.

	private static final JavaBuiltinInfo javaBuiltinInfo[] =
	{
		new JavaBuiltinInfo(Locale.class, 130),
		new JavaBuiltinInfo(BigInteger.class, 131),
		new JavaBuiltinInfo(BigDecimal.class, 132),
	};
}
