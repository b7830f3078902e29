/*
 * Compares values deeply when they are arrays of objects, ints or doubles, and with equals()
 * otherwise. arrayEquals picks a branch by the runtime array type and checks lengths, then
 * arrayRegionMatches compares element by element. Object arrays recurse through arrayEquals, so
 * nested arrays compare by content. Two nulls are equal, and null against non-null is unequal.
 */
package com.galletro.blackbird.sys;

public class SysUtility
{
	public final static boolean arrayEquals(Object [] srcArray, Object cmpObj)
	{
		if (srcArray == null)
		{
			return cmpObj == null ? true : false;
		}
		else if (!(cmpObj instanceof Object []))
		{
			// An array of another kind, such as an int[] against an Object[], counts as unequal.
			return false;
		}
			
		Object [] cmpArray = (Object []) cmpObj;

		// Length is checked first, so the region compare never reads past either array.
		return srcArray.length == cmpArray.length
		       &&
		       arrayRegionMatches(srcArray, 0, cmpArray, 0, srcArray.length);
	}
	
	public final static boolean arrayEquals(int [] srcArray, Object cmpObj)
	{
		if (srcArray == null)
		{
			return cmpObj == null ? true : false;
		}
		else if (!(cmpObj instanceof int []))
		{
			return false;
		}
			
		int [] cmpArray = (int []) cmpObj;

		return srcArray.length == cmpArray.length
		       &&
		       arrayRegionMatches(srcArray, 0, cmpArray, 0, srcArray.length);
	}
	
	public final static boolean arrayEquals(double [] srcArray, Object cmpObj)
	{
		if (srcArray == null)
		{
			return cmpObj == null ? true : false;
		}
		else if (!(cmpObj instanceof double []))
		{
			return false;
		}
			
		double [] cmpArray = (double []) cmpObj;

		return srcArray.length == cmpArray.length
		       &&
		       arrayRegionMatches(srcArray, 0, cmpArray, 0, srcArray.length);
	}
	
	public final static boolean arrayEquals(Object src, Object cmpObj)
	{
		if (src == null)
		{
			return cmpObj == null ? true : false;
		}
		else if (src instanceof Object [])
		{
			return arrayEquals((Object [])src, cmpObj);
		}
		else if (src instanceof int [])
		{
			return arrayEquals((int [])src, cmpObj);
		}
		else if (src instanceof double [])
		{
			return arrayEquals((double [])src, cmpObj);
		}
		else
		{
			// Non-array sources, and arrays of other primitive types such as long[], use equals(),
			// which for arrays compares identity.
			return src.equals(cmpObj);
		}
	}

	public final static boolean arrayRegionMatches(Object [] srcArray,
												   int srcOffset,
												   Object [] cmpArray,
												   int cmpOffset,
												   int len)
	{
		boolean result;
		int i;
		int tmpLen;
		
		// Stops at the first mismatch; the cmpArray index is shifted by cmpOffset - srcOffset, so
		// srcOffset 2, cmpOffset 5 and len 3 compare src[2..4] with cmp[5..7].
		for (  i = srcOffset,
		       result = true,
		       tmpLen = srcOffset + len;
		     i < tmpLen && result;
		       i++)
		{
			// Elements go back through arrayEquals, so nested arrays and null elements follow the
			// same rules.
			result = arrayEquals(srcArray[i], cmpArray[i + cmpOffset - srcOffset]);
		}
		
		// A zero or negative len returns true without comparing anything.
		return result;
	}
	
	public final static boolean arrayRegionMatches(int [] srcArray,
			   									   int srcOffset,
			   									   int [] cmpArray,
			   									   int cmpOffset,
			   									   int len)
	{
		boolean result;
		int i;
		int tmpLen;
			
		for (  i = srcOffset,
		       result = true,
		       tmpLen = srcOffset + len;
		     i < tmpLen && result;
		       i++)
		{
			result = srcArray[i] == cmpArray[i + cmpOffset - srcOffset];
		}
		
		return result;
	}
	
	public final static boolean arrayRegionMatches(double [] srcArray,
			   									   int srcOffset,
			   									   double [] cmpArray,
			   									   int cmpOffset,
			   									   int len)
	{
		boolean result;
		int i;
		int tmpLen;
			
		for (  i = srcOffset,
		       result = true,
		       tmpLen = srcOffset + len;
		     i < tmpLen && result;
		       i++)
		{
			// Uses ==, so NaN never matches itself and 0.0 matches -0.0.
			result = srcArray[i] == cmpArray[i + cmpOffset - srcOffset];
		}
		
		return result;
	}
	
	public final static boolean objectEquals(Object srcObject, Object cmpObj)
	{
		if (srcObject == null)
		{
			return cmpObj == null ? true : false;
		}
		
		// Non-null sources go to arrayEquals, so arrays compare by content and other values by
		// equals().
		return arrayEquals(srcObject, cmpObj);
	}
}
