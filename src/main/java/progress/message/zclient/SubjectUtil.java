/*
 * Turns dotted subject names into match vectors with one int code per level, then compares,
 * intersects and serializes those vectors; it also checks and splits the "[[group]]" prefix on
 * topic names. computeMatchVector splits on '.' and hashes each level with computeSCode, turning a
 * lone "*" or "#" level into -2 or -1 when wildcards are on. isSubset and computeIntersectSubject
 * work on these vectors, and the intersect path shares one LongHashTable so each code can be
 * turned back into its level text. The byte conversions write or read a 2-byte level count
 * followed by 4-byte codes.
 */
package progress.message.zclient;

import java.io.UTFDataFormatException;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.ArrayUtil;
import progress.message.util.LongHashTable;
import progress.message.util.StringUtil;

/**
 * this is a utility class to work with subject names.
 * In match vectors, -2 marks a "*" level and -1 marks a "#" level.
 */
public class SubjectUtil
{
  public static final boolean DEBUG_CRACK_ADDR = false;
  private static LongHashTable s_crackTable;

  private SubjectUtil () {}

  /**
   * Records no code-to-text mapping; only computeIntersectSubject needs one.
   */
  public static int[] computeMatchVector (String subjexp,
                                          boolean wilds)
  {
    return computeMatchVector(subjexp, wilds, null);
  }

  /**
   * Splits on '.' and makes one code per level, so "a.*.#" with wilds gives [code("a"), -2, -1];
   * with wilds false "*" and "#" are hashed like any other text. An empty subject gives an empty
   * array, and two adjacent dots give an empty level whose code is 0.
   */
  private static int[] computeMatchVector(String subjexp, boolean wilds, 
    LongHashTable mappingTable)
  {
    int capacity = 32;
    int[] temp = new int[capacity];
    int ntemp = 0;
    int startpos = 0;
    int endpos = 0;
    boolean getExtra = false;

    while (startpos < subjexp.length())
    {
      endpos = subjexp.indexOf('.', startpos);
      if (endpos < 0)
        endpos = subjexp.length();
      else if (endpos == subjexp.length() - 1)
        getExtra = true;

      // Doubles the scratch array before each store, starting at 32, so any number of levels fits.
      if (ntemp == capacity)
      {
        capacity *= 2;
        int t[] = new int[capacity];
        System.arraycopy(temp, 0, t, 0, ntemp);
        temp = t;
      }

      // A level is wild only when it is exactly that one character, so "a*" or "**" is hashed as
      // ordinary text.
      if (wilds && subjexp.charAt(startpos) == '*' && 
          (endpos - startpos) == 1)
        temp[ntemp++] = -2;
      else if (wilds && subjexp.charAt(startpos) == '#' && 
               (endpos - startpos) == 1)
        temp[ntemp++] = -1;
      else
        temp[ntemp++] = 
          computeSCode(subjexp, startpos, endpos - startpos, mappingTable);

      startpos = endpos + 1;
    }

    // A trailing '.' leaves one more empty level that the loop never reaches. It is stored with
    // 0, the same code an empty level hashes to, so "a." has two levels.
    if (getExtra)  // add a blank level.
    {
      // Only one more slot can be needed here, so the array grows by one rather than doubling.
      if (ntemp == capacity)
      {
        int t[] = new int[capacity + 1];
        System.arraycopy(temp, 0, t, 0, ntemp);
        temp = t;
      }
      temp[ntemp++] = computeSCode(subjexp, subjexp.length(), 0, mappingTable);
    }

    // Copies into an array of the exact level count, so callers can rely on mv.length.
    int[] mv = new int[ntemp];
    System.arraycopy(temp, 0, mv, 0, ntemp);

    return mv;
  }


  /**
   * Returns true when every target level is covered by the pattern: "*" covers exactly one non-"#"
   * level, and "#" at the tail covers one or more trailing levels. For example "a.#" matches
   * "a.b.c" but not "a".
   */
  public static boolean isSubset(int[] target, int[] pattern)
    throws EInvalidSubjectSyntax
  {
    if (compareWildVectors(pattern, target, 0, 0))
      return true;

    // a pattern made of one "#" and otherwise only "*" levels may also
    // match with the "#" moved to the other end.
    int i;
    // On a failed first try, a pattern holding one "#" at one end and only "*" levels otherwise is
    // tried again with the "#" moved to the other end.
    if (pattern.length > 1)
    {
      if (pattern[0] == -1)
      {
        for (i = 1; i < pattern.length; ++i)
        {
          if (pattern[i] != -2)
            break;
        }

        if (i == pattern.length)
        {
          // Moves "#" from head to tail: [-1,-2,-2] becomes [-2,-2,-1].
          int[] newpattern = new int[pattern.length];
          System.arraycopy(pattern, 1, newpattern, 0, pattern.length - 1);
          newpattern[newpattern.length - 1] = -1;

          return compareWildVectors(newpattern, target, 0, 0);
        }
      }

      if (pattern[pattern.length - 1] == -1)
      {
        for (i = pattern.length - 2; i >= 0; --i)
        {
          if (pattern[i] != -2)
            break;
        }

        if (i == -1)
        {
          // Moves "#" from tail to head: [-2,-1] becomes [-1,-2].
          int[] newpattern = new int[pattern.length];
          System.arraycopy(pattern, 0, newpattern, 1, pattern.length - 1);
          newpattern[0] = -1;

          return compareWildVectors(newpattern, target, 0, 0);
        }
      }
    }

    return false;
  }


  /**
   * Walks both vectors one level per recursive call, so recursion depth grows with the level
   * count. A "#" in the middle of the pattern throws EInvalidSubjectSyntax, while a leading "#"
   * hands the whole comparison to compareWildSharps, which aligns from the tail.
   */
  private static boolean compareWildVectors(int[] pcode, int[] tcode, int ppos, 
                                            int tpos)
    throws EInvalidSubjectSyntax
  {
    // A used-up target matches only if the pattern is used up too; a pattern that ends first fails
    // because target levels remain.
    if (tpos == tcode.length)
      return ppos == pcode.length;
    else if (ppos == pcode.length)
      return false;
    else if (pcode[ppos] == -2 && 
                        tcode[tpos] != -1)
    {
      // "*" consumes exactly one target level, but not a target level that is itself "#".
      ppos++;
      tpos++;
      return compareWildVectors(pcode, tcode, ppos, tpos);
    }
    else if (pcode[ppos] == -1)
    {
      // if the wild sharp is anywhere but the head or
      // tail then this is a bad pattern.
      if (ppos == pcode.length - 1)
        return tpos != tcode.length;
      else if (ppos != 0)
        throw new EInvalidSubjectSyntax(
                prAccessor.getString("STR175"));
      else 
        return compareWildSharps(pcode, tcode);
    }
    else if (pcode[ppos++] == tcode[tpos++])
      return compareWildVectors(pcode, tcode, ppos, tpos);
    else
      return false;
  }


  /**
   * Treats pcode[0] as "#" and matches the remaining pattern levels against the last target
   * levels, right to left. Example: pattern "#.b" [-1,b] against "a.x.b" compares b with b, and
   * then i reaches 0, so it returns true; against "b" the pattern is longer, so it returns false.
   * Since the lengths are equal at best, "#" always covers at least one leading level.
   */
  private static boolean compareWildSharps(int[] pcode, int[] tcode)
  {
    if (pcode.length > tcode.length)
      return false;

    int i = pcode.length - 1;
    int j = tcode.length - 1;

    for (; i > 0 && j >= 0; i--, j--)
    {
      if (pcode[i] != tcode[j])
      {
        if (pcode[i] == -2 && 
            tcode[j] != -1)
          continue;
        else 
          return false;
      }
    }
    
    // With pcode no longer than tcode, j stays at or above i, so reaching here means every level
    // after the "#" matched.
    return i == 0;
  }


  /**
   * Renders an encoded address for debugging as "[c1].[c2]". It reads the level count with
   * ArrayUtil.readShort at off and then that many 4-byte codes from off+2.
   */
  public static String crackDestAddr(byte[] da, int off)
  {
    StringBuffer ret = new StringBuffer();
    int p = off + 2;
    int levels = ArrayUtil.readShort(da, off);

    for (int i = 0; i < levels; i++)
    {
      if (i > 0)
        ret.append('.');

      int scode = ArrayUtil.readInt(da, p);
      ret.append("[" + scode + "]");
      p += 4;
    }

    return ret.toString();
  }


  /**
   * Same format for an int vector; "a.*" becomes "[code of a].[-2]".
   */
  public static String crackMatchVector(int[] mv)
  {
    StringBuffer ret = new StringBuffer();

    for (int i = 0; i < mv.length; i++)
    {
      if (i > 0)
        ret.append('.');
      ret.append("[" + mv[i] + "]");
    }

    return ret.toString();
  }


  /**
   * Hashes the slen-based range of elen characters without recording any mapping.
   */
  public static int computeSCode(String sval, int slen , int elen)
  {
    return computeSCode(sval, slen, elen, null);
  }


  /**
   * Hashes the elen characters starting at index slen. fhash weights them front to back by 1, 37,
   * 1369 and so on, and bhash weights them back to front the same way; int overflow just wraps.
   * The low 16 bits of each are packed with the front hash low and the back hash high. Example
   * "ab": fhash = 97 + 98*37 = 3723, bhash = 98 + 97*37 = 3687, result = 3723 | (3687 << 16). An
   * elen of 0 gives 0, and distinct levels may share a code since only 32 bits are kept.
   */
  private static int computeSCode(String sval, int slen , int elen, 
    LongHashTable mappingTable)
  {
    // compute the jsHash
    int ret;
    int fhash = 0;
    int bhash = 0;

    int i, h = 1;
    int fpos = slen;
    int bpos = slen + elen - 1;
    char[] cc = sval.toCharArray();

    for (i = 0; i < elen; ++i)
    {
      char fc = cc[fpos];
      char bc = cc[bpos];

      fhash += fc * h;
      bhash += bc * h;

      h *= 37;
      bpos--;
      fpos++;
    }

    ret  = (fhash & 0xffff) | ((bhash & 0xffff) << 16);
    
    // Records code to level text so convertVectorToString can rebuild a subject from codes.
    if (mappingTable != null)
    {
      mappingTable.put(ret, sval.substring(slen, slen + elen));
    }
    
    return ret;
  }

    
  /**
   * Wildcards are off, so "*" and "#" are hashed like any other text.
   */
  public static int[] computeMatchVector(String subj)
  {
    return computeMatchVector(subj, false);
  }


  public static int[] convertVarFmtToMatchVector(byte[] qdata, 
                                                 int oneach)
  {
    return convertVarFmtToMatchVector(qdata, oneach, 0);
  }


  /**
   * Reads a big-endian unsigned 2-byte level count at oneach, then numlevels - trim 4-byte codes.
   * Trim drops trailing levels: a count of 3 with trim 1 reads only the first two codes.
   */
  public static int[] convertVarFmtToMatchVector(byte[] qdata, 
                                                 int oneach, int trim)
  {
    int off = oneach;
    int numlevels = ((qdata[off++] & 0xFF) << 8) | (qdata[off++] & 0xFF);
    int[] hashSubject = new int[numlevels - trim];
    for(int i=0; i<hashSubject.length; i++)
    {
      hashSubject[i] = ArrayUtil.readInt(qdata, off);
      off += 4;
    }

    return hashSubject;
  }

  
  /**
   * Writes each code at offset 2+4i. The header bytes equal the big-endian level count, since
   * (4n+2)>>2 is n: for 3 levels the length is 14, giving bytes 0 and 3.
   */
  public static byte[] convertMatchVectorToVarFmt(int[] mv)
  {
    byte[] varFmt = new byte[mv.length * 4 + 2];
    varFmt[0] = (byte)(varFmt.length >> 10);
    varFmt[1] = (byte)(varFmt.length >> 2);
    for(int i=0; i<mv.length; i++)
      ArrayUtil.writeInt( varFmt, 2+i*4 , mv[i]);

    return varFmt;
  }


  /**
   * Type 1 parses a UTF string without wildcards, type 2 reads a single code, and type 3 reads the
   * variable format with one trailing level dropped when trim is set. A UTF decode failure is
   * logged and yields null, as does any other type.
   */
  public static final int[] convertAddressToMatchVector(
    byte[] matchAddr, int type, boolean trim)
  {
    switch(type)
    {
      case 1: // UTF address
        try 
        {
          return computeMatchVector(StringUtil.UTFToString(matchAddr, 0));
        }
        catch(UTFDataFormatException ex)
        {
          SessionConfig.logMessage("Error converting UTF address", ex, 
            SessionConfig.SEVERE);
        }
        break;
      case 2: // single unsigned code
        return new int [] { ArrayUtil.readInt(matchAddr, 0) };

      case 3: // variable format
        return convertVarFmtToMatchVector(matchAddr, 0, (trim?1:0));

      default:
        return null;
    }
    return null;
  }
  
  
  /** 
   * This method compares two match vector to see if they are equal.
   */
   
  public static boolean Equal( int[] first, int[] second) 
  {
    int a;
    
    if (first.length ==  second.length) 
    { 
      a = first.length;
      while (a-- > 0) // a = a - 1 AFTER the evaluation.
      {
        if (first[a] != second[a]) 
        {
          return false;
        }
      }
	    return true;
    }
    else 
      return false;
  }
  
  /** 
   * This method takes an integer array and converts it to 
   * byte array
   */

  public static byte[] IntToByte (int[] addr)
  { 
    int a = 0;
	  // Same layout that convertVarFmtToMatchVector reads: a 2-byte level count, then 4-byte codes
	  // from offset 2.
	  byte[] RetAddr = new byte[4*addr.length + 2]; 
	  ArrayUtil.writeShort(RetAddr, 0, (short) addr.length);
	 
	  for (a = 0; a < addr.length; a++)
    {
	    ArrayUtil.writeInt(RetAddr, a*4 + 2, addr[a]);
	  }
	 
	 return RetAddr;
  }

  public static final ISubject computeIntersectSubject(String subject1,
                                                       ISubject subject2)
  {
    return computeIntersectSubject(new Subject(subject1), subject2);
  }


  /**
   * Parses both names with wildcards into one shared mapping table. Equal lengths are intersected
   * level by level; for unequal lengths the shorter one is first padded with "#" levels, but only
   * if it has "#" at its head or tail, otherwise the result is null. The result is null when no
   * subject satisfies both.
   */
  public static final ISubject computeIntersectSubject(ISubject subject1, 
                                                       ISubject subject2)
  {
    int[] vector1;
    int[] vector2;
    int[] intersectVec = null;
    LongHashTable mappingTable = new LongHashTable();
    
    vector1 = computeMatchVector(subject1.getLookupName(), true, mappingTable);
    vector2 = computeMatchVector(subject2.getLookupName(), true, mappingTable);

    if (vector1.length == vector2.length)
      intersectVec = computeIntersectvVector(vector1, vector2);
    else if (vector1.length < vector2.length)
    {
      // Example: "#.b" [-1,b] against "a.x.b" pads to [-1,-1,b], which intersects to [a,x,b] and
      // so to "a.x.b".
      if (vector1[0] == -1 || 
          vector1[vector1.length-1] == -1)
        intersectVec = computeIntersectvVector(
          padWildSharps(vector1, vector2.length), vector2);
    }
    else if (vector2.length < vector1.length)
    { 
      if (vector2[0] == -1 || 
          vector2[vector2.length-1] == -1)
        intersectVec = computeIntersectvVector(
          padWildSharps(vector2, vector1.length), vector1);
    }
	    
    String s = (intersectVec == null) ?
      null : convertVectorToString(intersectVec, mappingTable);

    return ( s == null) ? null : new Subject(s);
  }

  /**
   * For each level, equal codes stay, "#" gives way to the other side and then "*" does, and two
   * different literal codes give null. Because "#" is checked first, "#" against "*" yields "*".
   */
  private static int[] computeIntersectvVector(int[] vector1, int[] vector2)
  {
    if (vector2.length != vector1.length)
      return null;

    int vecSize = vector1.length;
    int[] tmpVector = new int[vecSize];

    for(int i = 0; i < vecSize; ++i)
    {
      if (vector1[i] == vector2[i])
        tmpVector[i] = vector1[i];
      else if (vector1[i] == -1) 
        tmpVector[i] = vector2[i];
      else if (vector2[i] == -1)
        tmpVector[i] = vector1[i];
      else if (vector1[i] == -2) 
        tmpVector[i] = vector2[i];
      else if (vector2[i] == -2)
        tmpVector[i] = vector1[i];
      else
        return null;
    }
       
    return tmpVector;
  }

  /** Accepts a match vector and a length.  Returns the padded match vector.
   */
  private static int[] padWildSharps(int[] vector, int finalSize)
  {
    // For a head "#" it copies the vector right-aligned and fills the front with -1: [-1,b] padded
    // to 4 gives [-1,-1,-1,b]. For a tail "#" it copies left-aligned and fills the back: [a,-1]
    // padded to 3 gives [a,-1,-1].
    if (finalSize <= vector.length)
    {
      return vector;
    }

    int[] tmpVector = new int[finalSize];

    // The "#" is at the START.
    if (vector[0] ==  -1)
    {
      for (int i=tmpVector.length-1,j=vector.length-1;(i>0) && (j>=0);--i,--j)
      {
        tmpVector[i] = vector[j];
      }
      int diff = finalSize - vector.length;
      for (int i=0; i < diff; ++i)
      {
        tmpVector[i] = -1;
      }

      return tmpVector;
    }
    // The "#" is at the END.
    else if (vector[vector.length - 1] == -1)
    {
      for (int i=0; i < vector.length; ++i)
      {
        tmpVector[i] = vector[i];
      }
      for (int i=vector.length; i < finalSize; ++i)
      {
        tmpVector[i] = -1;
      }

      return tmpVector;
    }
    else // No "#' ...
    {
      return vector;
    }
  }


  /**
   * Restores "#" and "*" from -1 and -2 and looks up every other code in the mapping filled by
   * computeSCode, joining the levels with '.'.
   */
  private static String convertVectorToString(int[] vector, 
    LongHashTable mapping)
  {
    StringBuffer ret = new StringBuffer();

    for (int i = 0; i < vector.length; i++)
    {
      if (i > 0) {ret.append('.');}
	    if (vector[i] == -1) {ret.append("#");}
      else if (vector[i] == -2) {ret.append("*");}
      else 
      {
        ret.append((String) mapping.get(vector[i])); 
      }
    }

    return ret.toString();
  }


  /**
   * Wildcards are enabled on both sides, so a "*" or "#" in target is treated as a wildcard level
   * too.
   */
  public static boolean isSubset(String target, String pattern)
    throws EInvalidSubjectSyntax
  {
    return isSubset(computeMatchVector(target, true),
                    computeMatchVector(pattern, true));
  }


  /**
   * Characters that validateGroupPrefix rejects anywhere in a group name.
   */
  private final static char[] INVALID_GROUP_CHARS = 
    new char[] {'$', '\\', '.', '*', '#', '[', ']', '|'};
  public final static int MAX_GROUP_LEN = 64;
  
  public final static String TOPIC_GROUP_OPEN_PREFIX = "[[";
  public final static String TOPIC_GROUP_CLOSE_PREFIX = "]]";
                                 /** The combination is not allowed
                                 (e.g. "[[GROUP::NAME]]", "[[GROUP::NAME]]::X")
					 */
  public final static int TOPIC_GROUP_INVALID_ROUTING_COMBINATION = -1;
  
  public final static int TOPIC_GROUP_NAME_TOO_LONG = -3;
  
  public final static int TOPIC_GROUP_INVALID_CHARS = -4;
  
  /**
   * Returned when "]]" is missing, the group text is empty, or no topic follows "]]".
   */
  public final static int TOPIC_GROUP_INVALID_NAME = -9999;
                       

  public final static String MULTITOPIC_DELIMITER = "||";
  public final static String MULTITOPIC_PREFIX = "MULTITOPIC:";
  
  public final static String ROUTING_DELIMITER = "::";


  /**
   * validateGroupName
   * 
   * @param topicname String
   * @return 0 if the topic has no group tags or its group is valid.
   * The maximum valid length of a group name is MAX_GROUP_LEN characters.
   * Otherwise, a negative value is returned indicating an error or to 
   * describe the condition.
   *
   */   
  public static int validateGroupName(String topicname)
  {
    // Example "[[g]]t": the last "]]" is at 3, there is no "::" at or before 3, and the group is
    // "g", so it returns 0. "[[]]t" (pos 2) and "[[g]]" (nothing after "]]") return
    // TOPIC_GROUP_INVALID_NAME.
    if (!topicname.startsWith(TOPIC_GROUP_OPEN_PREFIX))
    {
      return 0; // no group tags
    }

    int pos = topicname.lastIndexOf(TOPIC_GROUP_CLOSE_PREFIX);
    if ((pos <= 2) || (pos + 2 == topicname.length()))
    {
      return TOPIC_GROUP_INVALID_NAME;
    }

    // cannot use routing for a topic that has a group
    if (topicname.lastIndexOf(ROUTING_DELIMITER, pos) != -1)
    {
      return TOPIC_GROUP_INVALID_ROUTING_COMBINATION;
    }

    String groupPrefix = topicname.substring(2, pos);
    return validateGroupPrefix(groupPrefix);
  }  
  
  
  /**
   * Checks in a fixed order and returns the first failure: length over 64, then "::", then any
   * character from INVALID_GROUP_CHARS.
   */
  public static int validateGroupPrefix(String groupPrefix)
  {
    if (groupPrefix.length() > MAX_GROUP_LEN)
    {
      return TOPIC_GROUP_NAME_TOO_LONG;
    }

    // cannot use routing for a topic that has a group
    if (groupPrefix.lastIndexOf(ROUTING_DELIMITER) != -1)
    {
      return TOPIC_GROUP_INVALID_ROUTING_COMBINATION;
    }

    for (int i = 0; i < INVALID_GROUP_CHARS.length; i++)
    {
      if (groupPrefix.indexOf(INVALID_GROUP_CHARS[i]) != -1)
      {
        return TOPIC_GROUP_INVALID_CHARS;
      }
    }

    return 0; // valid so far
  }
  
  /**
   * Returns the whole name unchanged, not just the group, when it starts with "[["; otherwise
   * null.
   */
  public static String getSubjectGroup(String subjectName)
  {
    String subjectGroup = null ;
    if (subjectName.startsWith(TOPIC_GROUP_OPEN_PREFIX))
    {
      subjectGroup = subjectName ;
    }

    return subjectGroup ;
  }
  
   /**
    * Returns the text between "[[" and the last "]]", but only for names that validateGroupName
    * accepts; any other name gives null.
    */
   public static String getSubjectGroupPrefix(String subjectName)
   {
     if (subjectName == null || subjectName.length() == 0)
     {
       return null;
     }

     if (!subjectName.startsWith(TOPIC_GROUP_OPEN_PREFIX))
     {
       return null;
     }
     
     if (validateGroupName(subjectName) != 0)
     {
       return null;
     }
     
     int pos = subjectName.lastIndexOf(TOPIC_GROUP_CLOSE_PREFIX);
     return subjectName.substring(2, pos);
   }

  
  /**
   * Strips everything through the first "]]" when the name starts with "[[": "[[g]]a.b" becomes
   * "a.b". Names without a group come back unchanged.
   */
  public static String getSubjectTopic(String subjectName)
  {
    String ret = subjectName ;

    int pos =  subjectName.indexOf(TOPIC_GROUP_CLOSE_PREFIX) ;
    if ( pos > 0 && subjectName.startsWith(TOPIC_GROUP_OPEN_PREFIX))
    {
      ret = subjectName.substring(pos + 2);
    }
    
    return ret ;
  }

  /**
   * "g" becomes "[[g]]", the form validateGroupName and getSubjectGroupPrefix parse.
   */
  public static String wrapSubjectGroupPrefix(String groupname)
  {
    return TOPIC_GROUP_OPEN_PREFIX + groupname + TOPIC_GROUP_CLOSE_PREFIX;
  }


  /**
   * use this method to test program.
   */
  public static void main(String[] argv)
  {
    new SubjectUtil();
  }

}
