package com.zenvenix.imp;

/**
 * Type code constants shared by the persistence layer. Codes 0..17 are value types, 100..121 are
 * object and wrapper types, 130..132 are built-ins, and user types start at 200.
 */
public interface TypeCodeConstants
{
	/* Type Codes: */
	int FTC_null        = 0;	// no type
	/**
	 * Unsigned codes have no Java type, so their slots in primitiveTypeNames are null.
	 */
	int FTC_os1u	    = 1;	// unsigned 1 byte value (no Java representation)
	int FTC_os1s        = 2;	// signed 1 byte value (byte in Java)
	int FTC_os2u	    = 3;	// unsigned 2 byte value (no Java represenation)
	int FTC_os2s        = 4;	// signed 2 byte value (short in Java)
	int FTC_os4u	    = 5;	// unsigned 4 byte value (no Java represenation)
	int FTC_os4s        = 6;	// signed 4 byte value (int in Java)
	int FTC_os8u	    = 7;	// unsigned 8 byte value (no Java represenation)
	int FTC_os8s        = 8;	// signed 8 byte value (long in Java)
	int FTC_os16u	    = 9;	// unsigned 16 byte value (no Java represenation)
	int FTC_os16s	    = 10;	// signed 16 byte value (no Java represenation)
	int FTC_osbool	    = 11;	// boolean (1 byte)
	int FTC_osunicode   = 12;	// unicode char (2 byte)
	int FTC_IEEEsp      = 13;	// IEEE single precision float
	int FTC_IEEEdp      = 14;	// IEEE double precision float
	int FTC_osutf8		= 15; // utf-8 String
	int FTC_void        = 16;	// no type
	/**
	 * FTC_void and FTC_unknown lie past the end of primitiveTypeNames, which only covers codes
	 * 0..15.
	 */
	int FTC_unknown     = 17;	
	
	/**
	 * Indexed directly by FTC code 0..15, e.g. FTC_os4s (6) gives "int". A null entry means there
	 * is no Java primitive for that code.
	 */
	static String primitiveTypeNames[] = 
	{
		null, null, "byte", null, "short", null, "int", 
			null, "long", null, null, "bool", "char", "float", "double", "???",
	};
	
	/* Java typecode defs :
	 * type codes for object types, including the wrapper classes of the
	 * primitive types.
	 */
	int FTC_Object            = 100;
	int FTC_Singleton_Object  = 101;
	int FTC_Wrapper_os1u      = 102;
	int FTC_Wrapper_os1s      = 103;
	int FTC_Wrapper_os2u	  = 104;
	int FTC_Wrapper_os2s      = 105;
	int FTC_Wrapper_os4u	  = 106;
	int FTC_Wrapper_os4s      = 107;
	int FTC_Wrapper_os8u	  = 108;
	int FTC_Wrapper_os8s      = 109;
	int FTC_Wrapper_os16u	  = 110;
	int FTC_Wrapper_os16s     = 111;
	int FTC_Wrapper_osbool    = 112;
	int FTC_Wrapper_osunicode = 113;
	int FTC_Wrapper_IEEEsp    = 114;
	int FTC_Wrapper_IEEEdp    = 115;
	int FTC_Wrapper_osutf8	  = 116;
	/**
	 * Codes FTC_Lazy_Object..FTC_Lazy_Object_Max (117..121, inclusive) form one reserved range.
	 */
	int FTC_Lazy_Object		  = 117;	// Must be between FTC_Lazy_Object, FTC_Lazy_Object_Max
	int FTC_Lazy_Object_Max	  = 121;
	
	/*----------------------------------------------------------------------------*
	    Known Objects section:  The following types have a type code and a Java
	    type name.
		The classes in the section [FTC_Builtin_Begin.. FTC_Builtin_End] are the
		built-in types.
	*-----------------------------------------------------------------------------*/
	int FTC_Builtin_Locale = 130;
	/**
	 * The built-in range is inclusive, from FTC_Builtin_Begin to FTC_Builtin_End (130..132). A new
	 * built-in must move FTC_Builtin_End.
	 */
	int FTC_Builtin_Begin  = FTC_Builtin_Locale;
	int FTC_Builtin_BigInteger = FTC_Builtin_Locale+1;
	int FTC_Builtin_BigDecimal = FTC_Builtin_Locale+2;
	int FTC_Builtin_End        = FTC_Builtin_BigDecimal;
	
	/**
	 * The leading entries line up with codes counted from FTC_Object, e.g. FTC_Wrapper_os4s is
	 * 107, and 107 - 100 = 7 gives "java.lang.Integer". A null entry has no Java class name.
	 */
	static String knownObjectNames[] = 
	{
		"java.lang.Object", 
		"java.lang.Object",
		null,
		"java.lang.Byte",
		null,
		"java.lang.Short",
		null,
		"java.lang.Integer",
		null,
		"java.lang.Long",
		null,
		null,
		"java.lang.Boolean",
		"java.lang.Character",
		"java.lang.Float",
		"java.lang.Double",
		null,								// osutf8 (platform independent String)
		null,									// FTC_Lazy_Object
		null,
		null,
		"java.util.Locale",
		"java.math.BigInteger",
		"java.math.BigDecimal",
	};
	
		
	/**
	 * Codes below this value are reserved for the system types above.
	 */
	int FTC_First_User_Type = 200;
	
	/* Value type codes. They match the set of FTC codes.
	 */
	int VTC_null = 		(FTC_null - FTC_null);
	/**
	 * FTC_null is 0, so each VTC code equals its FTC code, e.g. VTC_os4s = 6 - 0 = 6.
	 */
	int VTC_os1u = 		(FTC_os1u - FTC_null);
	int VTC_os1s = 		(FTC_os1s - FTC_null);
	int VTC_os2u =		(FTC_os2u - FTC_null);
	int VTC_os2s =		(FTC_os2s - FTC_null);
	int VTC_os4u =		(FTC_os4u - FTC_null);
	int VTC_os4s =		(FTC_os4s - FTC_null);
	int VTC_os8u =		(FTC_os8u - FTC_null);
	int VTC_os8s =		(FTC_os8s - FTC_null);
	int VTC_os16u =	(FTC_os16u - FTC_null);
	int VTC_os16s =	(FTC_os16s - FTC_null);
	int VTC_osbool =	(FTC_osbool - FTC_null);
	int VTC_osunicode =	(FTC_osunicode - FTC_null);
	int VTC_IEEEsp =	(FTC_IEEEsp - FTC_null);
	int VTC_IEEEdp = 	(FTC_IEEEdp - FTC_null);
	int VTC_unknown =   (FTC_unknown - FTC_null);
	int VTC_osutf8  = 	(FTC_osutf8 - FTC_null);
	int VTC_Object =	(FTC_Object - FTC_null);
	int VTC_Singleton_Object = (FTC_Singleton_Object - FTC_null);
	int VTC_Wrapper_os1u =	(FTC_Wrapper_os1u - FTC_null);
	int VTC_Wrapper_os1s =	(FTC_Wrapper_os1s - FTC_null);
	int VTC_Wrapper_os2u =	(FTC_Wrapper_os2u - FTC_null);
	int VTC_Wrapper_os2s =	(FTC_Wrapper_os2s - FTC_null);
	int VTC_Wrapper_os4u =	(FTC_Wrapper_os4u - FTC_null);
	int VTC_Wrapper_os4s =	(FTC_Wrapper_os4s - FTC_null);
	int VTC_Wrapper_os8u =	(FTC_Wrapper_os8u - FTC_null);
	int VTC_Wrapper_os8s =	(FTC_Wrapper_os8s - FTC_null);
	int VTC_Wrapper_os16u =(FTC_Wrapper_os16u - FTC_null);
	int VTC_Wrapper_os16s =(FTC_Wrapper_os16s - FTC_null);
	int VTC_Wrapper_osbool =(FTC_Wrapper_osbool - FTC_null);
	int VTC_Wrapper_osunicode = (FTC_Wrapper_osunicode - FTC_null);
	int VTC_Wrapper_IEEEsp =(FTC_Wrapper_IEEEsp - FTC_null);
	int VTC_Wrapper_IEEEdp =(FTC_Wrapper_IEEEdp - FTC_null);
	int VTC_Wrapper_osutf8 =(FTC_Wrapper_osutf8 - FTC_null);
	int VTC_Lazy_Object =	(FTC_Lazy_Object - FTC_null);
	int VTC_Lazy_Object_Max = (FTC_Lazy_Object_Max - FTC_null);
		
	int VTC_Builtin_Locale = (FTC_Builtin_Locale - FTC_null);
	int VTC_Builtin_BigInteger = (FTC_Builtin_BigInteger - FTC_null);
	int VTC_Builtin_BigDecimal = (FTC_Builtin_BigDecimal - FTC_null);
	int VTC_First_User_Type =	(FTC_First_User_Type - FTC_null);
	
}
