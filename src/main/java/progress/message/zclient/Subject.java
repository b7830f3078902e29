package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import progress.message.client.EInvalidSubjectOperation;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.HashList;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * An object representation of a subject on the wire.  Contains various
 * characteristics of a subject for use in processing subjects.
 * <p>
 * Currently this represents the following:
 * <ul>
 * <li>UTF-8 encoded subject string, to be used for message transmission
 * <li>Subject Match vector, for use in fast routing and resource lookup
 * <li>Tracking number, for client side indication of subject association
 * </ul>
 *
 * @exclude
 */
public class
Subject
implements ISubject
{
 /*---------------------------------------------------------------------------
  *
  * INTERNAL MEMBERS
  *
  *---------------------------------------------------------------------------
  */
 private final static boolean DEBUG = false;
 /**
  * Written as the first byte. initFromStream logs anything newer, or zero.
  */
 private final static byte VERSION = 1;

 private final static short SUBJECT_STRING_MASK = 0x001;
 /**
  * Two bits holding tracking type 0 to 3: none, int, short or long on the wire.
  */
 private final static short SUBJECT_TRACKING_MASK = 0x006;
 private final static short MULTI_SUBJECT_MASK = 0x008;
 private final static short GROUP_MASK = 0x010;
 private final static short SYSTEM_MASK = 0x020;
 private final static short TEMPORARY_MASK = 0x040;
 private final static short QUEUE_MASK = 0x080;
 private final static short REPLY_MASK = 0x100;
 private final static short SONICMQ_MASK = 0x200;

 public final static String HTTP_CONTENT_REPLY_SUBJECT_PREFIX = "HttpProtocolHandlerResponse";

 /**
  * To conserve space, common characteristics are encoded into a flags
  * field, as follows:
  * <ul>
  * <li> bit 0 -- subject exists?
  * <li> bit 1,2 -- tracking mask
  * <li> bit 3 -- multi-subject?
  * <li> bit 4 -- group name?
  * <li> bit 5 -- system subject?
  * <li> bit 6 -- temporary subject?
  * <li> bit 7 -- queue subject?
  * <li> bit 8 -- reply subject?
  * <li> bit 9 -- SonicMQ subject?
  * </ul>
  */
 private short m_flags;

 private byte m_trackingType = 0;
 private String m_subject = null;

 private byte[] m_subjectUTF = null;
 private String m_groupPrefix = null;

 /** cached due to multi-subject. */
 private int m_hashCode = -1;
 private int m_memoryLengthCache = -1;
 private boolean m_dirtyMemoryLengthCache = false;

 private int[] m_matchVector = null;
 private long m_tracking = -1;

 /**
  * Set while this subject shares its component table with a clone; see unprotect.
  */
 private volatile boolean m_protected = false;
 /**
  * Set only by protectedClone on a single subject. dirty() then throws.
  */
 private boolean m_readOnly = false;

 private HashList m_multiSubjectTable = null;

 private transient String[] m_leveledSubject = null;

 private transient short m_tempSubjectCount = 0;
 /**
  * The length counted by initFromStream. A value of -1 or 0 means it is computed from the fields.
  */
 private int m_serialLength = -1;

 private byte[] m_serialized = null;

 /*---------------------------------------------------------------------------
  *
  * ACCESS MODIFIERS
  *
  *---------------------------------------------------------------------------
  */
 public Subject()
 {
 }

 public Subject(String subject)
 {
  this(subject, null);
 }

 public Subject(String subject, boolean parseMulti)
 {
  this(subject, null, parseMulti);
 }

 public Subject(String subject, int[] matchVector)
 {
  this(subject, matchVector, false);
 }

 public Subject(String subject, int[] matchVector, boolean parseMulti)
 {
  initSubjectString(subject, parseMulti);
  m_matchVector = matchVector;
 }

 /**
  * Creates a shallow copy of the given subject.
  */
 private Subject(Subject s)
 {
  // This is a shallow copy: the component table, arrays and hash are shared. The protected,
  // read-only, serial length and leveled fields start at their defaults, so the copy is writable.
  m_subject = s.m_subject;
  m_groupPrefix = s.m_groupPrefix;
  m_subjectUTF = s.m_subjectUTF;
  m_multiSubjectTable = s.m_multiSubjectTable;
  m_tracking = s.m_tracking;
  m_trackingType = s.m_trackingType;
  m_matchVector = s.m_matchVector;
  m_tempSubjectCount = s.m_tempSubjectCount;
  m_hashCode = s.m_hashCode;
  m_serialized = s.m_serialized;
  m_flags = s.m_flags;
  m_memoryLengthCache = s.m_memoryLengthCache;
  m_dirtyMemoryLengthCache = s.m_dirtyMemoryLengthCache;
 }

 /**
  * Sets the subject string.  The subject is possibly preceded by a group
  * prefix.  This method checks if the subject is a multi subject and parses
  * it.  Besides the multi-subject, the match vector etc. are lazily
  * calculated.
  *
  * @param subject the subject string
  * @param parseMulti if true, the given string will be parsed for multi
  *                   subject content
  */
 private final void
 initSubjectString(String subject, boolean parseMulti)
 {
  m_dirtyMemoryLengthCache = true;

  if(subject != null && subject.startsWith("[["))
  {
   // Example: "[[g1]]a.b" yields group "g1" and subject "a.b".
   int i = subject.indexOf("]]");
   if(i == -1)
    throw new EInvalidSubjectOperation("Unclosed group prefix.");

   m_groupPrefix = subject.substring("[[".length(), i);
   m_subject = subject.substring(i + "]]".length());
   m_subjectUTF = null;
   m_flags |= (SUBJECT_STRING_MASK | GROUP_MASK);
   computeSubjectFlags();
  }
  else
  {
   m_subject = subject;

   // null subjects are equivalent to no subject string at all
   if(subject != null)
   {
    m_flags |= SUBJECT_STRING_MASK;
    computeSubjectFlags();
   }
  }

  if(parseMulti)
  {
   if(m_subject.startsWith("MULTITOPIC:"))
   {
    // then break down so it becomes multiple subjects
    m_subject = m_subject.substring("MULTITOPIC:".length());

    // StringTokenizer treats each '|' as a separate delimiter and skips empty tokens, so "a||b"
    // and "a|b" both give "a" and "b".
    StringTokenizer tok = new StringTokenizer(m_subject, "||");
    while(tok.hasMoreTokens())
    {
     Subject s = new Subject(tok.nextToken());
     // Each component carries the group of the whole string.
     s.setGroupName(m_groupPrefix);
     addSubject(s);
    }

    // The combined text is dropped. getLookupName rebuilds it from the components.
    m_subject = null;
    m_flags &= ~SUBJECT_STRING_MASK;
    m_flags |= MULTI_SUBJECT_MASK;
   }
  }
 }

 private void
 computeSubjectFlags()
 {
  if(SessionConfig.isSystemSubject(m_subject))
  {
   m_flags |= SYSTEM_MASK;

   if(m_subject.startsWith("$ISYS.USERS.reply"))
    m_flags |= REPLY_MASK;

   if(m_subject.startsWith("$ISYS.USERS.TemporaryTopics"))
    m_flags |= TEMPORARY_MASK;
  }

  if(m_subject.startsWith("$Q."))
  {
   if(m_subject.startsWith("$Q.$ISYS.USERS.TemporaryQueues"))
    m_flags |= TEMPORARY_MASK;

   m_flags |= QUEUE_MASK;
  }

  if(m_subject.startsWith("SonicMQ."))
   m_flags |= SONICMQ_MASK;

  // The HTTP reply name marks a subject temporary wherever it occurs, not only as a prefix.
  if(m_subject.indexOf(HTTP_CONTENT_REPLY_SUBJECT_PREFIX) != -1)
   m_flags |= TEMPORARY_MASK;
 }

 /*---------------------------------------------------------------------------
  *
  * MULTI SUBJECT SUPPORT
  *
  *---------------------------------------------------------------------------
  */

 /**
  * Adds a component subject, turning this object into a multi-subject.
  */
 public final void
 addSubject(ISubject s)
 {
  dirty();

  if(m_multiSubjectTable == null)
  {
   m_flags |= MULTI_SUBJECT_MASK;
   m_multiSubjectTable = new HashList();
  }

  // A component already present is not added again, nor counted twice as temporary.
  if(m_multiSubjectTable.add(s) &&
   s.isTemporary())
  {
   m_tempSubjectCount++;
  }
 }

 public final void
 removeSubject(ISubject s)
 throws IllegalStateException
 {
  if(m_multiSubjectTable != null)
  {
   dirty();

   if(m_multiSubjectTable.remove(s))
   {
    // A multi subject left with no components also loses its group.
    if(m_multiSubjectTable.size() == 0)
    {
     m_groupPrefix = null;
     m_flags &= ~GROUP_MASK;
    }

    if(s.isTemporary())
     m_tempSubjectCount--;
   }
  }
  else if(isSubjectSet())
  {
   // Removing from a single subject is an error. A subject with neither string nor table ignores
   // the call.
   throw new IllegalStateException("Can't remove from non multisubect: " + this);
  }
 }

 public final void
 setGroupName(String groupName)
 {
  dirty();
  m_groupPrefix = groupName;
  if(m_groupPrefix != null)
   m_flags |= GROUP_MASK;
  else
   m_flags &= ~GROUP_MASK;
 }

 /**
  * Returns true if this object contains multiple subjects.
  */
 public final boolean
 isMultiSubject()
 {
  return ((m_flags & MULTI_SUBJECT_MASK) > 0);
 }

 /**
  * Returns an iterator of single subjects, or null if this is not a
  * multi subject.
  * @see #getSingleSubjects
  */
 public final Iterator
 getMultiSubjects()
 {
  if(isMultiSubject())
   return getSingleSubjects();
  
  return null;
 }

 /**
  * Returns an iterator of subjects.
  *
  * @return a single element iterator if not a multi subject, or an
  *         iterator on multisubjects if this is a multi subject.  If
  *         there isn't anything set, null is returned.
  */
 public final Iterator
 getSingleSubjects()
 {
  if(!isSubjectSet())
  {
   return null;
  }
  else if(isMultiSubject())
  {
   return new Iterator()
    {
     Iterator i = m_multiSubjectTable.iterator();
     ISubject last = null;

     public void remove()
     {
      // Unprotect first, so the removal below lands in this subject's own table rather than one
      // still shared with a clone.
      Subject.this.unprotect();

      if(last == null)
       throw new IllegalStateException("remove cannot be called until next has been called.");

      removeSubject(last);
     }

     public boolean hasNext()
     {
      return i.hasNext();
     }

     public Object next()
     {
      last = (ISubject)i.next();
      return last;
     }
    };
  }
  else
  {
   return new Iterator()
    {
     boolean hasNext = true;

     public void remove()
     {
      throw new UnsupportedOperationException("Can't call remove on a single subject");
     }

     public boolean hasNext()
     {
      return hasNext;
     }

     public Object next()
     {
      hasNext = false;
      return Subject.this;
     }
    };
  }
 }

 private final void
 clearMultiSubjects()
 {
  m_multiSubjectTable = new HashList();
  m_tempSubjectCount = 0;
  m_protected = false;
  dirty();
 }

 public final int
 getMultiSubjectCount()
 {
  return m_multiSubjectTable == null ? 0 : m_multiSubjectTable.size();
 }

 /*---------------------------------------------------------------------------
  *
  * SUBJECT OWNERSHIP ROUTINES
  *
  *---------------------------------------------------------------------------
  */

 public final void
 initSubjectUTF(byte[] utfString)
 {
  m_dirtyMemoryLengthCache = true;
  m_subjectUTF = utfString;

  // A null array clears the UTF form but leaves the string and flags as they were.
  if(utfString == null)
   return;

  try
  {
   // verify subject UTF
   initSubjectString(StringUtil.UTFToString(m_subjectUTF, 0), false);
  }
  catch(UTFDataFormatException ex)
  {
   // Bad UTF surfaces as an assertion failure rather than a checked exception.
   throw new EAssertFailure("UTF Format Exception in given subject");
  }
 }

 public final void
 initMatchVector(int[] mv)
 {
  // only the memory length cache is invalidated here
  m_dirtyMemoryLengthCache = true;
  m_matchVector = mv;
 }

 public final void
 initSubjectTracking(int tracking)
 {
  // must NOT set hashCode,dirty because init doesnt affect hashing
  m_dirtyMemoryLengthCache = true;
  m_tracking = tracking;
  // Type 1 means the number travels as a 4-byte int. 1 << 1 puts 0x002 into the flags below.
  m_trackingType = 1;

  // blow away the previous tracking flags
  m_flags = (short)((m_flags & ~SUBJECT_TRACKING_MASK) |
           (1 << 1));
 }

 /**
  * Returns a copy of this subject carrying the given tracking number and
  * type.  Components of a multi subject are numbered 1..n.
  */
 public ISubject
 assignTrackingNumbers(long tracking, byte type)
 {
  Subject ret = new Subject(this);
  ret.m_trackingType = type;
  ret.m_tracking = tracking;
  // The type goes into flag bits 1 and 2; e.g. type 3 sets 0x006, type 2 sets 0x004.
  ret.m_flags = (short)((m_flags & ~SUBJECT_TRACKING_MASK) |
           type << 1);

  if(isMultiSubject())
  {
   ret.m_multiSubjectTable = new HashList(m_multiSubjectTable.size());

   // force tracking of 1->n.
   int t = 1;
   // Components get type 2 (short) tracking 1, 2, 3 and so on in table iteration order, whatever
   // numbers they carried before.
   Iterator i = m_multiSubjectTable.iterator();
   while(i.hasNext())
   {
    ret.m_multiSubjectTable.add(
     ((ISubject)i.next()).assignTrackingNumbers(t++, (byte)2));
   }
  }

  ret.dirty();
  // The hash is copied back after dirty() reset it, because only tracking changed on the copy.
  ret.m_hashCode = m_hashCode;
  return ret;
 }

 /**
  * Returns a copy of this subject without tracking numbers, or this
  * subject if it has no tracking.
  */
 public final ISubject
 clearSubjectTracking()
 {
  if(m_trackingType == 0)
   return this;

  Subject ret = new Subject(this);
  ret.m_trackingType = 0;
  ret.m_tracking = -1;
  ret.m_flags = (short)((m_flags & ~SUBJECT_TRACKING_MASK) |
           0);

  if(isMultiSubject())
  {
   ret.m_multiSubjectTable = new HashList(m_multiSubjectTable.size());
   Iterator i = m_multiSubjectTable.iterator();
   while(i.hasNext())
   {
    ret.m_multiSubjectTable.add(
     ((ISubject)i.next()).clearSubjectTracking());
   }
  }

  ret.dirty();
  ret.m_hashCode = m_hashCode;
  return ret;
 }

 /*---------------------------------------------------------------------------
  *
  * BYTE ARRAY SERIALIZATION ROUTINES
  *
  *---------------------------------------------------------------------------
  */

 /**
  * This is the serialized length that this object takes up - not
  * the same as memory size (e.g UTF conversion issues), defered until the
  * serialized array is calculated.
  */
 public final int
 getSerializedLength()
 {
  if(m_serialized == null)
  {
   // Serializing creates a new array, so the memory length estimate must be recomputed.
   m_dirtyMemoryLengthCache = true;
   toByteArray();
  }

  return m_serialized.length;
 }

 private int
 getSerializedLengthInternal()
 {
  if(m_serialLength > 0)
   return m_serialLength;

  // This size is used to set the output buffer's initial capacity, with the same 7 fixed bytes as
  // writeToStream. A group whose encoding fails is logged and left out of the count.
  int ret = 7;

  switch(m_trackingType)
  {
  case 0:
   break;

  case 1:
   ret += 4;
   break;

  case 2:
   ret += 2;
   break;

  case 3:
   ret += 8;
   break;

  default:
   break;
  }

  if(hasGroup())
  {
   try
   {
    ret += StringUtil.stringToUTF(m_groupPrefix).length;
   }
   catch(UTFDataFormatException ex)
   {
    SessionConfig.logMessage("Error with subject group prefix", ex, SessionConfig.SEVERE);
   }
  }

  if(!isMultiSubject())
   return ret + (isSubjectSet() ? getSubjectUTFLength() : 0);

  // get the count of multi-subjects
  ret += 2;
  Iterator i = getMultiSubjects();
  while(i.hasNext())
   ret += ((Subject)i.next()).getSerializedLengthInternal();

  return ret;
 }

 /**
  * creates a subject from the stream
  */
 public final static ISubject
 createFromStream(InputStream is)
 throws IOException
 {
  Subject s = new Subject();
  s.initFromStream(is);
  return s;
 }

 public final static ISubject
 createFromBytes(byte[] bytes)
 {
  ByteArrayInputStream bis =
   new ByteArrayInputStream(bytes);
  try
  {
   return createFromStream(bis);
  }
  catch(IOException ex)
  {
   ex.printStackTrace();
  }
  // A read failure yields null rather than an exception.
  return null;
 }

 public final int
 initFromStream(InputStream is)
 throws IOException
 {
  m_dirtyMemoryLengthCache = true; // forces a recalc of memory length
  int version = is.read();
  // A newer or zero version is only logged, and reading goes on with this layout.
  if(version > VERSION || version == 0)
  {
   SessionConfig.logMessage(
    new RuntimeException("Incompatible subject stream version: " + version),
    SessionConfig.SEVERE);
  }

  // Counts the fixed 7 bytes: version, flags and the trailing hash.
  int count = 7;

  m_flags = StreamUtil.readShort(is);

  if((m_flags & GROUP_MASK) > 0)
  {
   byte[] groupUTF = StreamUtil.readUTFString(is);
   count += groupUTF.length;
   m_groupPrefix = StringUtil.UTFToString(groupUTF, 0);
  }

  if((m_flags & SUBJECT_STRING_MASK) > 0)
  {
   m_subjectUTF = StreamUtil.readUTFString(is);
   count += m_subjectUTF.length;
   m_subject = StringUtil.UTFToString(m_subjectUTF, 0);
  }

  if((m_flags & SUBJECT_TRACKING_MASK) > 0)
  {
   // The tracking type is flag bits 1 and 2; e.g. flags 0x005 yield type 2, read as a 2-byte
   // short.
   m_trackingType = (byte)((m_flags & SUBJECT_TRACKING_MASK) >> 1);
   switch(m_trackingType)
   {
   case 0:
    break;

   case 1:
    m_tracking = StreamUtil.readInt(is);
    count += 4;
    break;

   case 2:
    m_tracking = StreamUtil.readShort(is);
    count += 2;
    break;

   case 3:
    m_tracking = StreamUtil.readLong(is);
    count += 8;
    break;

   default:
    break;
   }
  }

  if((m_flags & MULTI_SUBJECT_MASK) > 0)
  {
   // get the count of multi-subjects
   count += 2;
   short c = StreamUtil.readShort(is);

   // The temporary count is rebuilt by addSubject as each component is read.
   m_multiSubjectTable = new HashList();
   for(int i = 0; i < c; i++)
   {
    Subject s = new Subject();
    count += s.initFromStream(is);
    addSubject(s);
   }
  }

  // The serial length and hash are stored only after the components are added, because each
  // addSubject call runs dirty(), which resets both to -1.
  m_serialLength = count;
  // The hash is taken from the stream, not recomputed, so a read subject reports the writer's
  // hash. It is the last field, after all components.
  m_hashCode = StreamUtil.readInt(is);

  return m_serialLength;
 }

 /**
  * Returns a serialized version of this subject (byte array), to be used
  * for net transmission as well as tcp subject string comparison.
  */
 public final byte[]
 toByteArray()
 {
  m_dirtyMemoryLengthCache = true; // forces a recalc of memory length

  if(m_serialized != null)
   return m_serialized;

  ByteArrayOutputStream bos =
   new ByteArrayOutputStream(getSerializedLengthInternal());

  try
  {
   writeToStream(bos);
  }
  catch(IOException ex)
  {
   ex.printStackTrace();
  }

  m_serialized = bos.toByteArray();
  return m_serialized;
 }

 /**
  * Writes this subject to the stream and returns the counted length.
  * If the serialized array is cached, its length is returned instead.
  */
 public final int
 writeToStream(OutputStream os)
 throws IOException
 {
  // A cached array is written as is. dirty() clears it on every change made through it.
  if(m_serialized != null)
  {
   os.write(m_serialized);
   return m_serialized.length;
  }

  // The fixed part of the count is 1 version byte, 2 flag bytes and the 4-byte hash written at the
  // end, so 7. Tracking adds 4, 2 or 8 bytes for types 1, 2 and 3.
  int count = 7;

  // output bookkeeping info, tracking type and version
  os.write(VERSION);

  // The flags go out before any optional field. The reader uses the group, subject, tracking and
  // multi bits to decide which fields follow, so the field order here must match initFromStream.
  StreamUtil.writeShort(m_flags, os);

  if((m_flags & GROUP_MASK) > 0)
  {
   byte[] groupUTF = StringUtil.stringToUTF(m_groupPrefix);
   os.write(groupUTF);
   count += groupUTF.length;
  }

  if((m_flags & SUBJECT_STRING_MASK) > 0)
  {
   // getSubjectUTF fills m_subjectUTF when only the string is set, which the next line relies on.
   os.write(getSubjectUTF());
   count += m_subjectUTF.length;
  }

  switch(m_trackingType)
  {
  case 0:
   break;

  case 1:
   StreamUtil.writeInt((int)m_tracking, os);
   count += 4;
   break;

  case 2:
   StreamUtil.writeShort((short)m_tracking, os);
   count += 2;
   break;

  case 3:
   StreamUtil.writeLong(m_tracking, os);
   count += 8;
   break;

  default:
   break;
  }

  if((m_flags & MULTI_SUBJECT_MASK) > 0)
  {
   count += 2;
   StreamUtil.writeShort((short)m_multiSubjectTable.size(), os);
   Iterator i = getMultiSubjects();
   while(i.hasNext())
    count += ((ISubject)i.next()).writeToStream(os);
  }

  StreamUtil.writeInt(hashCode(), os);
  return count;
 }

 /*---------------------------------------------------------------------------
  *
  * OUTPUT ROUTINES
  *
  *---------------------------------------------------------------------------
  */

 public final Object
 clone()
 {
  // protect then unprotect at once gives the clone its own table of protectedClone components.
  // Adding or removing on the clone then leaves this table alone, while single components become
  // shared and read-only.
  Subject clone = new Subject(this);
  clone.protect();
  clone.unprotect();
  return clone;
 }

 public final ISubject
 protectedClone()
 {
  // A single subject is returned itself, not copied. It is serialized first and then made
  // read-only, so any later change through dirty() throws.
  if(m_multiSubjectTable == null)
  {
   if(m_serialized == null)
    toByteArray();

   // setter methods check readOnly
   m_readOnly = true;
   return this;
  }

  // Caches are computed first so the copy made next inherits them instead of computing its own.
  sync();
  Subject clone = new Subject(this);
  // Both objects now share one component table. Whichever is changed first through dirty() gets
  // its own table in unprotect, leaving the other's table untouched.
  protect();
  clone.protect();
  return clone;
 }

 private final void
 protect()
 {
  m_protected = true;
 }

 /**
  * A protected subject shares its data with its clone; before it is
  * modified, the multi-subject table is replaced with a table of
  * protected clones of its components.
  */
 private final void
 unprotect()
  {
   if(!m_protected)
   {
    return;
   }

   // Each component is replaced by its protectedClone. Single components are shared read-only, and
   // multi components get their own protected copy.
   if(m_multiSubjectTable != null)
   {
    HashList newMap = new HashList(m_multiSubjectTable.size());
    Iterator i = getMultiSubjects();
    while(i.hasNext())
    {
     ISubject sub = (ISubject)i.next();
     newMap.add(sub.protectedClone());
    }

    m_dirtyMemoryLengthCache = true; // ditto to dirty()
    m_multiSubjectTable = newMap;
   }

   m_protected = false;
  }

 /**
  * Forces various subject characteristics to be calculated.
  */
 private final void
 sync()
 {
  if(!isMultiSubject())
  {
   if(m_matchVector == null)
    getMatchVector();

   if(m_subjectUTF == null)
    getSubjectUTF();
  }

  if(m_serialized == null)
   toByteArray();

  if(m_hashCode == -1)
   hashCode();
 }

 private final void
 dirty()
 {
  if(m_readOnly)
  {
  throw new IllegalStateException("Illegal to modify a read only subject: " + this);
  }

  m_dirtyMemoryLengthCache = true; // ditto to unprotect();

  // Copies a shared component table before the caller changes it.
  unprotect();

  // -1 marks hash and serial length as not computed. hashCode and getSerializedLengthInternal
  // recompute them on demand.
  m_hashCode = -1;
  m_serialLength = -1;
  m_serialized = null;
 }

 public final int
 memoryLength()
 {
  // The cache is used only while set and not marked dirty. Changes to cached fields set the dirty
  // mark.
  if(m_memoryLengthCache > -1 &&
   m_dirtyMemoryLengthCache == false)
   return m_memoryLengthCache;

  if(!isMultiSubject())
  {
   int subjectByteLength = 0;

   // This is an estimate of heap bytes with fixed per-object overheads. Example: subject "a.b"
   // with nothing else cached gives 72 + (25 + 3) + (16 + 3) + (20 + 6) = 145.
   subjectByteLength += 72;
   if(m_serialized != null)
    subjectByteLength += 16 + m_serialized.length;
   else
    subjectByteLength += (m_subject == null ?
     0 : 25 + m_subject.length());

   if(m_subjectUTF != null)
    subjectByteLength +=   16 + m_subjectUTF.length;
   else
    subjectByteLength += (m_subject == null ?
     0 : 16 + m_subject.length());

   subjectByteLength += (m_matchVector == null ? 0 : 4 + 4 * m_matchVector.length);
   subjectByteLength += (m_subject == null ? 0 : 20 + 2 * m_subject.length());
   subjectByteLength += (m_groupPrefix == null ? 0 : 20 + 2 * m_groupPrefix.length());
   m_memoryLengthCache   =     subjectByteLength;
   return subjectByteLength;
  }

  int subjectByteLength = 0;

  subjectByteLength += 72;
  subjectByteLength += (m_subject == null ?
    0 : 20 + 2 * m_subject.length());

  if(m_serialized != null)
   subjectByteLength += 16 + m_serialized.length;
  else
   subjectByteLength += (m_subject == null ? 0 : 25 + m_subject.length());

  if(m_subjectUTF != null)
   subjectByteLength +=   16 + m_subjectUTF.length;
  else
   subjectByteLength += (m_subject == null ?
    0 : 16 + m_subject.length());

  subjectByteLength += (m_matchVector == null ? 0 : 4 + 4 * m_matchVector.length);
  subjectByteLength += (m_groupPrefix == null ? 0 : 20 + 2 * m_groupPrefix.length());

  Iterator i = getMultiSubjects();
  while(i.hasNext())
  {
   ISubject s = (ISubject)i.next();
   subjectByteLength += s.memoryLength();
  }

  // estimated overhead of the multi-subject table
  subjectByteLength += 72 + 62 * m_multiSubjectTable.size();

  m_memoryLengthCache   =     subjectByteLength;
  return subjectByteLength;
 }

 public final String
 getSubjectString()
 {
  if(m_groupPrefix != null)
  {
   if(!isSubjectSet())
    return null;

   return SubjectUtil.wrapSubjectGroupPrefix(m_groupPrefix) +
    getLookupName();
  }

  return getLookupName();
 }

 public final void
 appendSubjectString(StringBuilder sb, int maxSubjects)
 {
  if(!isSubjectSet())
  {
   sb.append("<no subject>");
   return;
  }

  if(m_groupPrefix != null)
   sb.append(SubjectUtil.wrapSubjectGroupPrefix(m_groupPrefix));

  if(!isMultiSubject())
  {
   sb.append(getLookupName());
  }
  else
  {
   appendMultiTopicSubject(sb, maxSubjects);
   // With that example, " (3 topics)" is appended.
   if(getMultiSubjectCount() > maxSubjects)
   {
    sb.append(" (");
    sb.append(getMultiSubjectCount());
    sb.append(" topics)");
   }
  }
 }

 /**
  * Extracts a given level of this subject.
  *
  * e.g. extractSubjectLevel(1) returns 'bar' from the subject 'foo.bar.monkey'
  *
  * @throws IndexOutOfBoundsException level is greater than the levels for
  *                                   the given subject.
  * @throws EInvalidSubjectOperation subject is a multi subject
  */
 public final String
 extractSubjectLevel(int level)
 {
  getLeveledSubject();

  if(m_leveledSubject == null ||
    m_leveledSubject.length <= level)
   throw new IndexOutOfBoundsException(
    "Subject level out of bounds: " + level + " for " + this);

  return m_leveledSubject[level];
 }

 public final String[]
 getLeveledSubject()
 {
  try
  {
   if(m_leveledSubject == null)
   {
    if(isMultiSubject())
     throw new EInvalidSubjectOperation("Cannot extract subject level from a MultiSubject");
    else if(!isSubjectSet())
     return null;

    getMatchVector();
    // There is one level per match vector entry, each the text between '.' characters; e.g.
    // "foo.bar" gives "foo" and "bar".
    m_leveledSubject = new String[m_matchVector.length];

    int tokStart = 0;
    int delim = -1;

    for(int count = 0; count < m_leveledSubject.length; count++)
    {
     tokStart = delim + 1;// increment past previous delimiter
     delim = m_subject.indexOf('.', tokStart);
     if(delim == -1)
      delim = m_subject.length();

     m_leveledSubject[count] = m_subject.substring(tokStart, delim);
    }
   }
  }
  catch(Throwable t)
  {
   SessionConfig.logMessage("Error getting leveled subject for: " +
   this.debugString(), t, SessionConfig.SEVERE);
   throw (RuntimeException)t;
  }

  return m_leveledSubject;
 }

 /**
  * Get the UTF encoded subject string, used in network I/O.
  */
 public final byte[]
 getSubjectUTF()
 {
  m_dirtyMemoryLengthCache = true;

  if(m_subjectUTF != null)
   return m_subjectUTF;

  if(m_subject == null)
   return null;

  try
  {
   m_subjectUTF = StringUtil.stringToUTF(m_subject);
  }
  catch(UTFDataFormatException e)
  {
   throw new EAssertFailure("UTF Format Exception in given subject");
  }
  return m_subjectUTF;
 }

 public final int
 getSubjectUTFLength()
 {
  if(m_subjectUTF == null)
  {
   byte[] utf = getSubjectUTF();
   if(utf != null)
    return utf.length;
   else
    return 0;
  }
  else
  {
   return m_subjectUTF.length;
  }
 }

 /**
  * Returns the match vector of this subject, computing it lazily.
  *
  * @throws EInvalidSubjectOperation subject is a multi subject
  */
 public final int[]
 getMatchVector()
 {
  if(isMultiSubject())
   throw new EInvalidSubjectOperation("Match vector not available for MultiSubject!");

  if(m_matchVector != null)
   return m_matchVector;

  if(isSubjectSet())
  {
   m_dirtyMemoryLengthCache = true;
   m_matchVector = SubjectUtil.computeMatchVector(getLookupName(), false);
  }

  return m_matchVector;
 }

 public final boolean
 isSubjectSet()
 {
  // A multi subject with no components is not considered set.
  if((m_flags & SUBJECT_STRING_MASK) > 0)
   return true;
  else if((m_flags & MULTI_SUBJECT_MASK) > 0)
   return m_multiSubjectTable.size() > 0;

  return false;
 }

 public final boolean
 isQueue()
 {
  return (m_flags & QUEUE_MASK) != 0;
 }

 public final boolean
 isTemporary()
 {
  // A multi subject is temporary only when every component is. An empty multi subject counts as
  // temporary, since 0 equals 0.
  if((m_flags & MULTI_SUBJECT_MASK) > 0)
   return m_tempSubjectCount == getMultiSubjectCount();
  else
   return (m_flags & TEMPORARY_MASK) != 0;
 }

 public final boolean
 hasTemporary()
 {
  return m_tempSubjectCount > 0 || (m_flags & TEMPORARY_MASK) != 0;
 }

 public final boolean
 isSystem()
 {
  // The system flag alone is not enough here. Only subjects starting with "$ISYS" count, while
  // isAnySystem accepts any flagged one.
  if((m_flags & SYSTEM_MASK) != 0)
   return m_subject.startsWith("$ISYS");
  else
   return false;
 }

 public final boolean
 isAnySystem()
 {
  return (m_flags & SYSTEM_MASK) != 0;
 }

 public final boolean
 isReply()
 {
  return (m_flags & REPLY_MASK) > 0;
 }

 public final boolean
 isHttpReply()
 {
  if(!isTemporary())
   return false;

  // The check is greater than 0, so the name at index 0 does not count, even though it set the
  // temporary flag.
  return m_subject.lastIndexOf(Subject.HTTP_CONTENT_REPLY_SUBJECT_PREFIX) > 0;
 }

 public final boolean
 isSonicMQSubject()
 {
  return (m_flags & SONICMQ_MASK) > 0;
 }

 public final boolean
 hasGroup()
 {
  return m_groupPrefix != null;
 }

 public final String
 getGroupName()
 {
  return m_groupPrefix;
 }

 /**
  * Get the subject string absent the group name.  Multi subjects are
  * returned as "MULTITOPIC:Foo||Bar".
  */
 public final String
 getLookupName()
 {
  if(!isMultiSubject())
   return m_subject;

  StringBuilder sb = new StringBuilder();
  appendMultiTopicSubject(sb, -1);
  return sb.toString();
 }

 private final void
 appendMultiTopicSubject(StringBuilder sb, int maxSubjects)
 {
  // Zero or a negative value means no limit. Example: limit 2 with components a, b, c gives
  // "MULTITOPIC:a||b||...".
  if(maxSubjects <= 0)
   maxSubjects = Integer.MAX_VALUE;

  sb.append("MULTITOPIC:");

  int count = 0;
  Iterator i = getMultiSubjects();
  while(i.hasNext())
  {
   count++;
   if(count > 1)
    sb.append("||");

   if(count > maxSubjects)
   {
    sb.append("...");
    break;
   }

   sb.append(((ISubject)i.next()).getLookupName());
  }
 }

 public final String
 getJMSName()
 {
  if(isQueue())
   return m_subject.substring("$Q.".length());
  else
   return getSubjectString();
 }

 /*---------------------------------------------------------------------------
  *
  * I/O utility methods
  *
  *---------------------------------------------------------------------------
  */
 public int
 hashCode()
 {
  // -1 is the not-computed marker. A subject whose string hash happens to be -1 is simply
  // recomputed on each call.
  if(m_hashCode != -1)
   return m_hashCode;
  else if((m_flags & MULTI_SUBJECT_MASK) > 0)
  {
   // The hash is a sum of component hashes, so it does not depend on component order. That matches
   // equals, which tests components by containment.
   int hc = 0;
   Iterator i = getMultiSubjects();
   while(i.hasNext())
    hc += ((Subject)i.next()).hashCode();
   m_hashCode = hc;
   return hc;
  }
  else if((m_flags & SUBJECT_STRING_MASK) > 0)
  {
   m_hashCode = m_subject.hashCode();
   return m_hashCode;
  }
  else
  {
   return 0;
  }
 }

 public final boolean
 equals(Object o)
 {
  if(o == null)
  {
   return false;
  }
  else if(o == this)
  {
   return true;
  }
  else if(o instanceof Subject)
  {
   return equals((Subject)o, false);
  }
  else
  {
   return false;
  }
 }

 /**
  * Compares two subjects.  If strictMatch is set, the flags and tracking
  * must match as well; otherwise tracking is ignored.
  */
 private final boolean
 equals(Subject s, boolean strictMatch)
 {
  if(strictMatch)
  {
   if(this.m_flags != s.m_flags)
    return false;

   if(s.m_trackingType != this.m_trackingType)
    return false;

   if(this.m_tracking != s.m_tracking)
    return false;
  }
  else
  {
   // Tracking bits 1 and 2 are masked so copies that differ only in tracking compare equal.
   // strictlyEquals checks them.
   if((this.m_flags & ~SUBJECT_TRACKING_MASK) != (s.m_flags & ~SUBJECT_TRACKING_MASK))
    return false;
  }

  if(this.m_groupPrefix != null)
  {
   if(!this.m_groupPrefix.equals(s.m_groupPrefix))
    return false;
   // roll it through
  }

  if((this.m_flags & MULTI_SUBJECT_MASK) > 0)
  {
   if(getMultiSubjectCount() != s.getMultiSubjectCount())
    return false;

   // now perform the equals test on each single subject
   Iterator i = s.getMultiSubjects();
   while(i.hasNext())
   {
    ISubject testSubject = (ISubject)i.next();
    if(!strictMatch)
    {
     if(!this.m_multiSubjectTable.contains(testSubject))
      return false;
    }
    else
    {
     ISubject thisComponent = (ISubject)m_multiSubjectTable.get(testSubject);
     if(!testSubject.strictlyEquals(thisComponent))
      return false;
    }
   }
   return true;
  }
  else if(this.m_subject != null)
  {
   if(!this.m_subject.equals(s.m_subject))
    return false;
   // roll it through
  }

  return true;
 }

  /**
  * Performs the most exact equals test on two subject instances,
  * including tracking number, tracking type, etc.
  *
  * @see #equals
  */
 public final boolean
 strictlyEquals(ISubject s)
 {
  if(s == null)
   return false;
  else if(this == s)
   return true;
  else
   return equals((Subject)s, true);
 }


 /*---------------------------------------------------------------------------
  *
  * MEMORY REDUCTION ROUTINES
  *
  *---------------------------------------------------------------------------
  */
 /**
  * Drops the cached leveled subject.
  */
 public final void
 saveMemory()
 {
  // The leveled form is transient, and getLeveledSubject rebuilds it on demand.
  m_leveledSubject = null;
 }

 /*---------------------------------------------------------------------------
  *
  * NORMAL OPERATIONS
  *
  *---------------------------------------------------------------------------
  */
 public final boolean
 hasSubjectTracking()
 {
  return m_trackingType > 0;
 }

 public final long
 getSubjectTracking()
 {
  return m_tracking;
 }

 /**
  * Returns a new subject with the given prefix, keeping the tracking
  * numbers.
  */
 public final ISubject
 direct(String directedPrefix)
 {
  if(isMultiSubject())
   throw new EInvalidSubjectOperation("Can't direct a MultiSubject.");

  // Example: prefix "p" and subject "x.y" give "p.x.y". The tracking number and type carry over.
  ISubject ret =
   new Subject(directedPrefix + '.' + m_subject).
    assignTrackingNumbers(m_tracking, m_trackingType);

  return ret;
 }

 /**
  * Returns a new subject with the directive prefix levels removed, keeping
  * the tracking numbers.
  *
  * @throws EInvalidSubjectOperation subject is a multi subject
  */
 public final ISubject
 unDirect()
 {
  if(isMultiSubject())
   throw new EInvalidSubjectOperation("Can't undirect a MultiSubject!");

  int unswizzledIndex = 0;
  // Skips the first seven '.'-separated levels; e.g. "a.b.c.d.e.f.g.x.y" becomes "x.y". The search
  // starts at index 1, so a '.' at index 0 is not counted.
  for(int i = 0; i < 7; i++)
   unswizzledIndex = m_subject.indexOf('.', unswizzledIndex + 1);

  ISubject ret =
   new Subject(m_subject.substring(unswizzledIndex + 1)).
    assignTrackingNumbers(m_tracking, m_trackingType);

  return ret;
 }

 public final ISubject
 filterBySubject(Collection filter)
 {
  if(!isMultiSubject())
  {
   if(filter.contains(this))
    return protectedClone();
   else
    return null;
  }

  HashList filtered = new HashList(filter.size());
  Iterator f = filter.iterator();

  short tempCount = 0;

  while(f.hasNext())
  {
   ISubject s = (ISubject)m_multiSubjectTable.get(f.next());

   if(s != null)
   {
    filtered.add(s);
    if(s.isTemporary())
     tempCount++;
   }
  }

  // One match returns that component itself rather than a one-element multi subject. No match
  // returns null.
  if(filtered.size() == 0)
   return null;
  else if(filtered.size() == 1)
   return (ISubject)filtered.iterator().next();

  Subject ret = new Subject(this);
  // dirty() clears the copied hash and serialized bytes before the component table is swapped.
  ret.dirty();
  ret.m_tempSubjectCount = tempCount;
  ret.m_multiSubjectTable = filtered;
  return ret;
 }

 /**
  * Returns null unless this is a multi-subject.
  */
 public final ISubject
 filterBySubjectTracking(Collection filter)
 {
  if(!isMultiSubject())
   return null;

  HashList filtered = new HashList(filter.size());
  Iterator components = getMultiSubjects();
  short tempCount = 0;

  while(components.hasNext())
  {
   ISubject s = (ISubject)components.next();
   // Filter elements are compared as Short, so a tracking number is cut to 16 bits before lookup.
   if(s.hasSubjectTracking() &&
    filter.contains(new Short((short)s.getSubjectTracking())))
   {
    filtered.add(s);
    if(s.isTemporary())
     tempCount++;
   }
  }

  if(filtered.size() == 0)
   return null;
  else if(filtered.size() == 1)
   return (ISubject)filtered.iterator().next();

  Subject ret = new Subject(this);
  ret.dirty();
  ret.m_multiSubjectTable = filtered;
  ret.m_tempSubjectCount = tempCount;
  return ret;
 }

 public final Collection
 filteredTrackingNums(Collection filter)
 {
  ArrayList ret = null;

  Iterator f = filter.iterator();
  while(f.hasNext())
  {
   ISubject s = (ISubject)m_multiSubjectTable.get(f.next());
   if(s == null || !s.hasSubjectTracking())
    continue;

   // Returns null, not an empty list, when no tracked component matched.
   if(ret == null)
    ret = new ArrayList(filter.size());

   ret.add(new Short((short)s.getSubjectTracking()));
  }

  return ret;
 }

 public final ISubject
 filterTemporarySubjects()
 {
  // Only addSubject raises this count, so this branch works on a copy of a multi subject.
  if(m_tempSubjectCount > 0)
  {
   ISubject ret = protectedClone();

   // use the get iterator so it unprotects the clone sub
   Iterator i = ret.getMultiSubjects();
   while(i.hasNext())
   {
    ISubject s = (ISubject)i.next();
    if(s.isTemporary())
     i.remove();
   }

   // Every component was temporary, so an empty subject is returned.
   if(ret.getMultiSubjectCount() == 0)
    return new Subject();

   return ret;
  }

  if(isTemporary())
   return new Subject();

  return this;
 }

 public final boolean
 hasIntersect(ISubject s)
 {
  Subject comp = (Subject)s;
  if(isMultiSubject() &&
     comp.isMultiSubject())
  {
   // loop the smaller of the two
   if(comp.m_multiSubjectTable.size() > m_multiSubjectTable.size())
   {
    Iterator i = m_multiSubjectTable.iterator();
    while(i.hasNext())
    {
     if(comp.m_multiSubjectTable.contains(i.next()))
      return true;
    }

    return false;
   }
   else
   {
    Iterator i = comp.m_multiSubjectTable.iterator();
    while(i.hasNext())
    {
     if(m_multiSubjectTable.contains(i.next()))
      return true;
    }

    return false;
   }
  }
  else if(isMultiSubject())
  {
   return m_multiSubjectTable.contains(s);
  }
  else if(comp.isMultiSubject())
  {
   return comp.m_multiSubjectTable.contains(this);
  }
  else
  {
   return this.equals(comp);
  }
 }

 public final ISubject
 complement(ISubject s, boolean wildMatch)
 {
  ISubject intersect = intersect(s, wildMatch);

  // With no overlap the whole subject remains. A single subject that overlaps has nothing left.
  if(intersect == null)
   return protectedClone();
  else if(!isMultiSubject())
   return null;

  Subject ret = (Subject)protectedClone();
  if(intersect.isMultiSubject())
  {
   Iterator removes = intersect.getMultiSubjects();
   while(removes.hasNext())
    ret.removeSubject((ISubject)removes.next());
  }
  else
  {
   ret.removeSubject(intersect);
  }

  // Nothing is left after removing the intersection.
  if(ret.getMultiSubjectCount() == 0)
   return null;

  return ret;
 }

 public final ISubject
 intersect(ISubject s, boolean wildMatch)
 {
  if(s == null || !isSubjectSet() || !s.isSubjectSet())
   return null;

  // type 1.
  Subject comp = (Subject)s;
  if(isMultiSubject() &&
     comp.isMultiSubject())
  {
   Subject ret = new Subject(this);
   ret.m_multiSubjectTable = new HashList();
   ret.m_tempSubjectCount = 0;
   // The copy's table was just replaced. dirty() clears the hash and serialized bytes it copied
   // from this subject.
   ret.dirty();

   // just perform the intersect of each and add it in if both exist
   Iterator i = this.getMultiSubjects();
   while(i.hasNext())
   {
    ISubject s2 = (ISubject)i.next();
    ISubject t = s2.intersect(s, wildMatch);

    if(t != null)
     ret.addSubject(s2);
   }

   if(ret.getMultiSubjectCount() == 0)
    return null;

   return ret;
  }

  // type 2.
  // this has a multi, and intersect is associated with the arg
  else if(isMultiSubject())
  {
   Subject ret = new Subject(this);
   ret.m_multiSubjectTable = new HashList();
   ret.m_tempSubjectCount = 0;
   ret.dirty();

   // Exact mode looks the argument up among the components and adds the stored component, which
   // keeps its own tracking.
   if(!wildMatch && m_multiSubjectTable.contains(comp))
   {
    ret.addSubject((ISubject)m_multiSubjectTable.get(comp));
   }
   else if(wildMatch)
   {
    Iterator i = getMultiSubjects();
    while(i.hasNext())
    {
     ISubject s2 = (ISubject)i.next();
     if(SubjectUtil.computeIntersectSubject((Subject)s2, comp) != null)
     {
      ret.addSubject(s2);
     }
    }
   }

   if(ret.getMultiSubjectCount() == 0)
    return null;

   return ret;
  }
  // type 3.
  // the intersect is associated with this, and arg has a multi
  else if(comp.isMultiSubject())
  {
   if(comp.m_multiSubjectTable.contains(this))
    return this;
   else if(wildMatch)
   {
    // run through the multi and perform intersects
    Iterator compSubjects = comp.getMultiSubjects();
    while(compSubjects.hasNext())
    {
     ISubject compSubject = (ISubject)compSubjects.next();
     if(SubjectUtil.computeIntersectSubject(this, compSubject) != null)
      return this.protectedClone();
    }
   }
  }
  // neither have multis
  else
  {
   if(wildMatch)
   {
    if(SubjectUtil.computeIntersectSubject(this, comp) != null)
     return this;
   }
   else if(this.equals(comp))
   {
    return this;
   }
  }

  return null;
 }

 public final String
 toString()
 {
  String ret = getSubjectString();
  if(hasSubjectTracking())
   ret += "[trk: " + getSubjectTracking() + "]";
  return ret;
 }

 public final String
 debugString()
 {
  try
  {
   if(isMultiSubject())
   {
    String ret ="MULTI-SUBJECT of size: " + m_multiSubjectTable.size() + ":\n";
    Iterator i = getMultiSubjects();
    while(i.hasNext())
     ret += i.next().toString();
    return ret;
   }

   return "Subject: " + m_subject + ", " +
   "Match Vec: " + ArrayUtil.getHexString(m_matchVector) + ", " +
   "Tracking: " + m_tracking + " (" +
    Long.toHexString(m_tracking) +") -- type: " + m_trackingType + ", " +
   (hasGroup() ? "GROUP: " + getGroupName() : "") + ", " +
   "UTF: " + m_subjectUTF +
   ((m_subjectUTF != null) ? "(" + StringUtil.UTFToString(m_subjectUTF, 0) + ")\n" : "\n");
  }
  catch(UTFDataFormatException ex)
  {
   return null;
  }
 }
}
