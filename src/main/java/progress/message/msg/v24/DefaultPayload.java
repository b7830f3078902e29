package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.msg.IDefaultPayloadHandle;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.CryptoInfo;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.prAccessor;

/**
 * Payload of a v24 mgram. On the wire it holds the prebody, then sideband data, then the body,
 * then zero pad bytes on secure mgrams. The prebody holds the ID, addresses, request/reply fields,
 * tracking number and txn id. Types 2, 11, 12 and 13 add a subject/sideband/body bit byte and the
 * subject. The prebody is cached in m_prebodyBuffer and rebuilt from the fields only while
 * m_preBodyDirty is set. The protected flags mark buffers shared with another payload; such
 * buffers are copied before their first change.
 */
final class DefaultPayload extends Payload
    implements IDefaultPayloadHandle
{
   /*=======================*/
   /*------[ Constants ]----*/
   /*=======================*/

   // need to break the body up into this size
   // chunks when writing to the socket
   private static int PAYLOAD_CHUNK_SIZE = 64 * 1024;

   /*=========================*/
   /*------[ InstVars ]-------*/
   /*=========================*/

   // request reply state
   private static final int RRS_SEND = 0;
   /**
    * Values of the mgram's request/reply field type. Value 1 has no case, and
    * readRequestReplyBytes rejects it.
    */
   private static final int RRS_REQUEST = 2;
   private static final int RRS_REPLY = 3;

   /**
    * Holds the prebody bytes, but is valid only while m_preBodyDirty is false.
    */
   private byte[] m_prebodyBuffer = null;

   // Flag to determine whether the preBodyBuffer contents are in sync
   // with all the member vars of the mgram.  If not dirty, the
   // buffer just gets echoed out the socket when writeToStream is called
   private boolean m_preBodyDirty = true;
   private byte[] m_bodyBuffer = null;
   private int m_bodyBufferLength = 0;
   private boolean m_hasBody = false;

   private boolean m_hasID = false;
   private long m_idHigh = 0;
   private long m_idLow = 0;

   private boolean m_hasSideband = false;

   private byte[] m_destinationAddress = null;
   private byte[] m_sourceAddress = null;
   private byte[] m_replyAddress = null;
   private int m_replyPrio;
   private int m_raf;
   private byte m_requestProtection;
   private String m_replyString;

   private String m_subject;
   private byte[] m_subjectUTF;
   private boolean m_hasSubject = false;

   /**
    * Bits of the subject/body byte of types 2, 11, 12 and 13. For example, 7 means subject, body
    * and sideband all follow.
    */
   private final static byte SUBJECT_MASK = 1;
   private final static byte BODY_MASK = 2;
   private final static byte SIDEBAND_MASK = 4;
   private byte m_subjectBodyBits;

   private int m_txnId;

   private long m_trackingNum;

   // initialized when reading off the socket
   private StreamUtilCounter m_utilCounter = null;

   private ISidebandData m_sidebandData;

   /**
    * Size of the prebody in bytes, or -1 when unknown, in which case length() rebuilds the buffer
    * to measure it.
    */
   private int m_preBodyLength = -1;

   /**
    * While true, the matching buffers may be shared with another payload and must be copied before
    * they are changed.
    */
   private boolean m_preBodyProtected = false;
   private boolean m_sidebandProtected = false;
   private boolean m_bodyProtected = false;

   /*==========================*/
   /*------[ Constructor ]-----*/
   /*==========================*/

   public DefaultPayload(Mgram m)
   {
       super(m);
   }





   /*===========================*/
   /*------[ Clone Method ]-----*/
   /*===========================*/
   /**
    * Specified by super class (as below)
    *
    * Do a deep clone of this payload.
    */
   @Override
   public Object clone(Mgram m) throws CloneNotSupportedException
   {
      DefaultPayload dp = (DefaultPayload)super.clone(m);

      // only deep clone the prebody if it's in sync
      if (!m_preBodyDirty)
      {
         // Only a synced prebody is copied; a dirty one is rebuilt from the fields on the next
         // sync.
         dp.m_prebodyBuffer = new byte[m_prebodyBuffer.length];
         System.arraycopy(m_prebodyBuffer, 0, dp.m_prebodyBuffer, 0, m_prebodyBuffer.length);
      }

      if (m_sidebandData != null)
         dp.m_sidebandData = (ISidebandData)m_sidebandData.clone();

      // deep clone the body buffer
      if (m_bodyBuffer != null)
      {
         // Only m_bodyBufferLength bytes are copied, so the clone's array can be shorter than this
         // one.
         dp.m_bodyBuffer = new byte[m_bodyBufferLength];
         System.arraycopy(m_bodyBuffer, 0, dp.m_bodyBuffer, 0, m_bodyBufferLength);
      }

      // The clone owns the copies made above, so none of its parts need copying on change.
      dp.m_preBodyProtected = false;
      dp.m_sidebandProtected = false;
      dp.m_bodyProtected = false;

      return dp;
   }





   /*===================================*/
   /*------[ Shallow Clone Method ]-----*/
   /*===================================*/
   /**
    * Shallow clone this payload.
    *
    * The sideband data will be shallow copied, the prebody arrays
    * and subject strings will be shared by ref.
    */
   @Override
   public Object shallowClone(Mgram m) throws CloneNotSupportedException
   {
      // Prebody, addresses, subject and body arrays stay shared with this payload; only the
      // sideband data is cloned.
      DefaultPayload dp = (DefaultPayload)super.clone(m);

      if (m_sidebandData != null)
         dp.m_sidebandData = (ISidebandData)m_sidebandData.shallowClone();

      return dp;
   }





   /*===================================*/
   /*------[ Protected Clone Method ]---*/
   /*===================================*/
   /**
    * Shallow clone and protect this payload.
    *
    * Protected members are the prebody, the sideband data and the body.
    */
   @Override
   public Object protectedClone(Mgram m) throws CloneNotSupportedException
   {
      // Every buffer is shared with this payload. Only the clone is flagged, so it copies a shared
      // buffer before it first changes it.
      DefaultPayload dp = (DefaultPayload)super.clone(m);

      // set the protected flag for all the shared buffers
      dp.m_preBodyProtected = true;
      dp.m_sidebandProtected = true;
      dp.m_bodyProtected = true;

      return dp;
   }

   @Override
   public void protectSideband() {
       // The next getSidebandData or sync replaces the sideband data with a clone before it can be
       // changed.
       m_sidebandProtected = true;
   }






   /*========================================*/
   /*------[ Unprotect Prebody Method ]-----*/
   /*========================================*/
   /**
    * If the prebody is protected unprotect it before writing to the
    * protected fields
    */
   private void unprotectPreBody()
   {
      // The prebody buffer is copied only when it is in sync; a dirty one is about to be rebuilt,
      // so copying it would be wasted work. The address and subject arrays are always copied,
      // because the fields keep referring to them.
      if (m_preBodyProtected)
      {
         // only need to copy it if it's not dirty
         if (m_prebodyBuffer != null && m_preBodyDirty == false)
         {
            // this will copy the buffer at it's length
            m_prebodyBuffer = copyByteArray(m_prebodyBuffer);
         }

         // now copy all the dereferenceable members
         if (m_destinationAddress != null)
            m_destinationAddress = copyByteArray(m_destinationAddress);

         if (m_sourceAddress != null)
            m_sourceAddress = copyByteArray(m_sourceAddress);

         if (m_replyAddress != null)
            m_replyAddress = copyByteArray(m_replyAddress);

         if (m_subjectUTF != null)
            m_subjectUTF = copyByteArray(m_subjectUTF);


         // From here on this payload owns its prebody arrays and may write to them.
         m_preBodyProtected = false;
      }

   }





   /*===========================================*/
   /*------[ Unprotect SideBand Data Method ]---*/
   /*===========================================*/
   /**
    * If the sideband data is protected unprotect it before writing to it.
    */
   private void unprotectSideBand()
   {
      if (m_sidebandProtected)
      {
         // The other holder keeps the original sideband object, and this payload continues with
         // the clone.
         m_sidebandData = (ISidebandData)m_sidebandData.clone();

         m_sidebandProtected = false;
      }
   }






   /*=====================================*/
   /*------[ Unprotect Body Method ]------*/
   /*=====================================*/
   /**
    * Unprotect the protected members of the body
    */
   private void unprotectBody()
   {
      // The copy takes the whole array, not just m_bodyBufferLength bytes.
      if (m_bodyProtected)
      {
         // copy the buffer
         if (m_bodyBuffer != null)
            m_bodyBuffer = copyByteArray(m_bodyBuffer);

         m_bodyProtected = false;
      }
   }






   /*=======================================*/
   /*------[ Copy Byte Array Method ]-------*/
   /*=======================================*/
   /**
    * Copies src into a new byte[] with length = src.length
    */
   private byte[] copyByteArray(byte[] src)
   {
      byte[] result = new byte[src.length];
      System.arraycopy(src, 0, result, 0, result.length);
      return result;
   }






   /*===============================*/
   /*------[ Init Method ]---------*/
   /*===============================*/
   /**
    * Specified by super class (as below)
    *
    * Initialize the payload from the socket.  Create a new byte counter
    * for the read, then read the prebody fields, the subject, and lastly
    * the body.
    * Throws EMgramFormatError if the mgram's type is unknown.
    */
   @Override
   void initPayloadFromStream(InputStream is)
         throws IOException, EMgramFormatError
   {
      // A new counter starts at 0, so the body length below is the message length minus what this
      // payload has read.
      m_utilCounter = new StreamUtilCounter();
      readPreBodyFromStream(is);
      
      switch(m_mgram.getType())
      {
         case -1:
         case 0:
         case 1:
         case 3:
         case 5:
         case 6:
         case 7:
         case 8:
         case 14:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
            // mgrams with no distinct subject header, just get
            // stuff the body stright up
            int lengthLeft = m_mgram.getMessageLength() - m_utilCounter.getCounter();

            // only read in the body if there's somthing there
            if (lengthLeft > 0)
            {
               // Example: with a message length of 100 and a 26-byte prebody, the body is the
               // remaining 74 bytes.
               m_bodyBuffer = new byte[lengthLeft];
            
               m_bodyBufferLength = lengthLeft;

               m_utilCounter.readBytes(is, m_bodyBuffer, 0, lengthLeft);
            
               m_hasBody = true;
            }
            else
            {
               // When nothing is left, or less than nothing, the mgram has no body.
               m_hasBody = false;
            }

            break;
         case 2:
         case 11:
         case 12:
         case 13:
            // now get the subject body bits
            byte m_subjectBodyBits = m_utilCounter.readByte(is);
            // For these types the prebody length includes the bit byte.
            m_preBodyLength = m_utilCounter.getCounter();

            // possibly read in the subject
            if ((m_subjectBodyBits & SUBJECT_MASK) != 0)
            {
               m_hasSubject = true;
               m_subjectUTF = m_utilCounter.readUTFString(is);
               try
               {
                  m_subject = StringUtil.UTFToString(m_subjectUTF, 0);
               }
               catch (UTFDataFormatException e) { e.printStackTrace(); }
               // With a subject present, the prebody length also covers the subject.
               m_preBodyLength = m_utilCounter.getCounter();
            }

            // possibly read in the sideband data
            int sidebandSize = 0;
            if ((m_subjectBodyBits & SIDEBAND_MASK) != 0)
            {
               m_hasSideband = true; 
               m_sidebandData = new SidebandData();
               // Sideband bytes are added to the counter so that the body length below excludes
               // them.
               m_utilCounter.incrementCounter(m_sidebandData.readFromStream(is));
            }
                               
            if ((m_subjectBodyBits & BODY_MASK) != 0)
            {
               m_hasBody = true;
               int length = m_mgram.getMessageLength() - m_utilCounter.getCounter();
               // A negative length means the header's message length is smaller than what was
               // already read.
               if (length < 0)
               {
                  throw new EMgramFormatError("Invalid message length: "
                        + m_mgram.getMessageLength());
               }
               m_bodyBuffer = new byte[length]; 
               m_bodyBufferLength = length;

               StreamUtil.readBytes(is, m_bodyBuffer, 0, length);

            }
            
            break;

         default:
            throw new EMgramFormatError(
                     prMessageFormat.format(prAccessor.getString("STR071"), 
                     new Object[] {Byte.toString(m_mgram.getType())}));
            
      }

      // need to chew up the trailing pad bytes
      if (m_mgram.isSecure()) 
      {
         // Secure mgrams carry pad bytes after the body; skipping them leaves the stream at the
         // next mgram.
         StreamUtil.skip(is, m_mgram.getMessagePad());
      }
      
      m_mgram.setStatus(3);

   }





   /*=======================================*/
   /*------[ Read Prebody From Stream ]-----*/
   /*=======================================*/
   /**
    * Read the pre body fields from the stream and store them in member 
    * vars.  Throw a EMgramFormatError if an address format or the
    * request reply type is not valid.
    * @throws EMgramFormatError
    * @throws IOException
    */
   private void readPreBodyFromStream(InputStream is)
      throws IOException, EMgramFormatError
   {
      // everytime we read then we want to sync the prebody
      m_preBodyDirty = true;

      // message ID: if flag MsgHasMessageID is true
      if (m_mgram.hasID())
      {
         // The field order here must match writePreBodyToStream: ID, destination, source,
         // request/reply, tracking number, txn id. Each optional field is present only when its
         // mgram flag is set.
         m_idHigh = m_utilCounter.readLong(is);
         m_idLow = m_utilCounter.readLong(is);
         m_hasID = true;
      }

      // destaddr: use the destination address format to read the address
      // 0 - no address follows
      // 1 - address is written in canonical UTF encoding
      // 2 - 4 byte address
      // 3 - address with two leading length bytes
      m_destinationAddress = readAddress(is, m_mgram.getDestinationAddressFormat());
      
      // srcaddr: use the source address format to read the address
      m_sourceAddress = readAddress(is, m_mgram.getSourceAddressFormat());

      // Initialize the received request reply mgram with reply state info.
      readRequestReplyBytes(is);

      // trackingnumber: if flag MsgIsGuaranteed is true
      if (m_mgram.isGuarenteed())
      {
         // The tracking number travels as 6 bytes.
         m_trackingNum = m_utilCounter.read6ByteLong(is);
      }

      // txnid: if flag MsgBTxn is true
      if (m_mgram.hasTxn())
      {
         m_txnId = m_utilCounter.readInt(is);
      }

      // Covers only the fields up to the txn id; types with a subject byte extend it later.
      m_preBodyLength = m_utilCounter.getCounter();
   }





   /*====================================*/
   /*------[ Read Address Method ]-------*/
   /*====================================*/
   private byte[] readAddress(InputStream is, int format) throws IOException,
         EMgramFormatError
   {
      byte[] address = null;

      switch (format)
      {
         // Format 0 carries no address bytes at all.
         case Mgram.AF_NONE:
            return null;
         case Mgram.AF_STRING:
            address = m_utilCounter.readUTFString(is);
            return address;
         case Mgram.AF_FIXED:
            address = new byte[4];
            m_utilCounter.readBytes(is, address, 0, 4);
            return address;
         case Mgram.AF_VAR:
            byte byte1 = m_utilCounter.readByte(is);
            byte byte2 = m_utilCounter.readByte(is);
            // Example: length bytes 0x00 0x05 give len 5, so the address is kept in a 7-byte array
            // that includes the length bytes, letting writeAddress write the array back as it is.
            int len = (byte1 & 0xFF) << 8 | (byte2 & 0xFF);
            // A zero length leaves the address null.
            if (len > 0)
            {
               address = new byte[len + 2]; // + the two length bytes
               m_utilCounter.readBytes(is, address, 2, len);
               address[0] = byte1;
               address[1] = byte2;
            }

            return address;

         default:
            throw new EMgramFormatError(prMessageFormat.format(
                     prAccessor.getString("STR079"), 
                     new Object[] {Integer.toString(format)}));

      }

   }
   





   /*==========================================*/
   /*------[ Write Address To Stream Method ]--*/
   /*==========================================*/
   /**
    * Write the address based on the address format to the stream
    */
   private void writeAddress(OutputStream os, byte[] address, int format)
      throws IOException
   {
      switch (format)
      {
         case Mgram.AF_NONE:
            // don't write anything
         break;
         case Mgram.AF_STRING:
            // these are already in UTF format so, don't bother converting
         case Mgram.AF_FIXED:
            // String and fixed addresses are written exactly as they are stored.
            os.write(address, 0, address.length);
         break;
         case Mgram.AF_VAR:
            int len = (address[0] & 0xFF) << 8 | address[1] & 0xFF;
            // A var address array already starts with its two length bytes, so it is written
            // whole.
            os.write(address, 0, address.length);
         break;
      }

   }

   /*=======================================*/
   /*------[ Read Request Reply Bytes ]-----*/
   /*=======================================*/
   /**
    * Read in all the request reply type data off of the wire.  Throw a
    * EMgramFormatError if request reply flag is Undefined (or not a valid option)
    *
    */
   private void readRequestReplyBytes(InputStream is)
         throws IOException, EMgramFormatError
   {
      switch (m_mgram.getRequestReplyFieldType())
      {
         case RRS_SEND:
            // nothing to do here
            break;
         case RRS_REQUEST:
            // reply: reply priority and reply address format
            int requestReplyBits = (int)m_utilCounter.readByte(is);

            // now split it into the reply bytes
            m_replyPrio = (requestReplyBits & 0x0F);
            // Example: the byte 0x35 gives reply priority 5 and reply address format 3.
            m_raf = (requestReplyBits & 0xF0) >>> 4;
           
            // now set the address accordingly
            m_replyAddress = readAddress(is, (requestReplyBits & 
                  0xF0) >>> 4);

            // no reply string for these mgram types
            int type = m_mgram.getType();
            // Types 0, 4 and 7 carry no reply string; writeRequestReplyBytes applies the same
            // rule.
            if (type != 0 && type != 7 && type != 4)
            {
               byte[] replyString = m_utilCounter.readUTFString(is);
               m_replyString = StringUtil.UTFToString(replyString, 0);
            }

            // remember the security of the request
            if (m_mgram.isSecure()) 
            {
               // The request's security is kept in m_requestProtection.
               m_requestProtection = m_mgram.getSecurity();
            }
            
            break;
         case RRS_REPLY:
            if (m_mgram.isSecure()) 
            {
               m_requestProtection = m_mgram.getSecurity();
            }

            // no more bytes to read here
      
            break;
         default:
            throw new EMgramFormatError(
                  prMessageFormat.format(prAccessor.getString("STR067"), 
                     new Object[]{Integer.toString(m_mgram.getRequestReplyFieldType())}));
      }

   }

   /*========================================*/
   /*------[ Write Request Reply Bytes ]-----*/
   /*========================================*/
   /**
    * Write all the request reply bytes to the socket.  Uses the request reply
    * type flag to decide if and what bytes are to be written.
    */
   private void writeRequestReplyBytes(OutputStream os)
         throws IOException
   {
      switch (m_mgram.getRequestReplyFieldType())
      {
         case RRS_SEND:
            // nothing to write
         break;
         case RRS_REQUEST:

            // reply: reply priority and reply address format
            int requestReplyBits = m_replyPrio & 0x0F;

            // now shift the raf and put it into the high bits of the byte
            requestReplyBits |= (m_raf & 0x0F) << 4;

            // now write it as a byte to the socket
            os.write(requestReplyBits);

            // The reply address is written in the format held in m_raf, which is the high nibble
            // of the byte above.
            writeAddress(os, m_replyAddress, m_raf);

            // no reply string for these mgram types
            int type = m_mgram.getType();
            if (type != 0 && type != 7 && type != 4)
            {
               // Skipped for the same types 0, 4 and 7 as on read, so both sides agree on where
               // the next field starts.
               os.write(StringUtil.stringToUTF(m_replyString));
            }

         break;
         case RRS_REPLY:

            // nothing to write

         break;
      }

   }





   /*=====================================*/
   /*------[ Has ID Method ]-------*/
   /*=====================================*/
   /**
    * Specified by superclass (as below)
    *
    * return true if there's a messageID, false otherwise.
    */
   @Override
   boolean hasID()
   {
      return m_hasID;
   }


   /*=====================================*/
   /*------[ Get Message ID Method ]-------*/
   /*=====================================*/
   /**
    * Specified by superclass (as below)
    *
    * return the message_id as a 16 byte array
    */
   @Override
   byte[] getID()
   {
      // The ID is 16 bytes, with the high long first.
      byte[] result = new byte[16];

      ArrayUtil.writeLong(result, 0, m_idHigh);
      ArrayUtil.writeLong(result, 8, m_idLow);

      return result;
   }





   /*=====================================*/
   /*------[ Set Message ID Method ]------*/
   /*=====================================*/
   /*
    * Specified by superclass (as below)
    *
    * Sets the message ID for this message.
    *
    * @param id the 16 byte message ID to set for this message
    */
   @Override
   void setID(byte[] id)
   {
      // Unprotect before changing the ID so that a prebody shared with a clone is not altered.
      unprotectPreBody();

      m_idHigh = ArrayUtil.readLong(id, 0);
      m_idLow = ArrayUtil.readLong(id, 8);

      // Marking dirty makes the next sync rebuild the prebody with the new ID.
      setPreBodyDirty();
   }

   /*=====================================*/
   /*------[ Set Txn Method ]------*/
   /*=====================================*/
   /*
    * Specified by superclass (as below)
    *
    * Sets the message transaction ID for this message.
    *
    * @param tid the transaction ID to set for this message
    */
   @Override
   void setTxn(int tid)
   {
      unprotectPreBody();
      m_txnId = tid;
      setPreBodyDirty();
   }

   /*=======================================*/
   /*------[ Setts PreBody Dirty Method ]---*/
   /*=======================================*/
   /**
    * Set Prebody dirty and resets the prebody length to -1
    * (meaning it's unknown)
    *
    */
   private void setPreBodyDirty()
   {
      // Besides setting the dirty flag, resetting the length to -1 makes length() rebuild the
      // prebody instead of trusting a stale size.
      m_preBodyDirty = true;

      // set the length to unknow (-1)
      m_preBodyLength  = -1;
   }

   
   /*=========================================*/
   /*------[ Clear Message ID Method ]-------*/
   /*=========================================*/

   /**
    * Specified by super class (as below)
    *
    * Make sure there's no message ID for this message.
    */
   @Override
   void clearID()
   {
         // only set the dirty bit if there was something there
         if (m_idHigh!=0 || m_idLow != 0 || m_hasID)
         {
            // Marking dirty first lets unprotectPreBody skip copying the stale prebody buffer.
            setPreBodyDirty();
            unprotectPreBody();
         }

         m_idHigh = 0;
         m_idLow = 0;
         m_hasID = false;
   }






   /*========================================*/
   /*------[ Clear Addresses Method ]--------*/
   /*========================================*/
   /**
    * Specified by super class (as below)
    *
    * remove the reply and destination address and reset the
    * reply address format.
    */
   @Override
   void clearAddresses()
   {
         // only set dirty if there was something to do here
         if (m_raf != 0 || m_destinationAddress != null
               || m_replyAddress != null)
         {
            // Dirty is set before unprotecting, so the stale prebody buffer is not copied.
            setPreBodyDirty();
            unprotectPreBody();
         }

         m_raf = 0;
         m_replyAddress = null;
         m_destinationAddress = null;

   }






   /*========================================*/
   /*------[ Get Raw Pre Body Method ]-------*/
   /*========================================*/
   @Override
   byte[] getRawPreBody()
   {
      // Returns the cached array itself, not a copy.
      syncPreBodyBuffer();
      
      return m_prebodyBuffer;
   }


   
   /*=====================================*/
   /*------[ Set Guarenteed Method ]------*/
   /*=====================================*/
   /*
    * Set this message to be a guaranteed message
    *
    * @param the tracking number to set for this mgram
    */
   @Override
   void setGuarenteed(long tracking)
   {
      unprotectPreBody();

      m_trackingNum = tracking;

      setPreBodyDirty();

   }




   /*=====================================*/
   /*------[ Set Request Method ]---------*/
   /*=====================================*/
   /*
    * Setup this message in "request" mode.
    *
    * @param reply_address the address to reply back to
    * @param reply_string string to match for reply
    */
   @Override
   void setRequest(byte[] reply_address, String reply_string)
   {
      unprotectPreBody();

         m_replyAddress = reply_address;
         m_replyString = reply_string;

         // Format 3 is the var format, so reply_address must start with its two length bytes.
         m_raf = 3;

         setPreBodyDirty();

   }





   /*=====================================*/
   /*------[ Set Reply To String Method ]-*/
   /*=====================================*/
   @Override
   void setReplyToString(String value)
   {
      // The prebody is marked dirty only when the reply string actually changes.
      if (value!=null)
      {
         if (!value.equals(m_replyString))
         {
            setPreBodyDirty();
            unprotectPreBody();
         }
      }
      else if (m_replyString != null)
      {
         setPreBodyDirty();
         unprotectPreBody();
      }

      m_replyString = value;
   }




   /*=====================================*/
   /*------[ Get Reply To Address Method ]-*/
   /*=====================================*/
    /*
    * This message is setup as a reply, get into the
    * low level formated stuff.
    *
    * @result returns an array of byte[] representing the
    * reply to this message will return null if no reply
    * address is present.
    */
   @Override
   byte[] getReplyToAddress()
   {
      return m_replyAddress;
   }





   /*=========================================*/
   /*------[ Get Reply To Format Method ]-----*/
   /*=========================================*/
   @Override
   int getReplyToAddressFormat()
   {
      return m_raf;
   }





   /*========================================*/
   /*------[ Set Reply To Format Method ]-----*/
   /*========================================*/
   @Override
   void setReplyToAddressFormat(int format)
   {
      // A format that equals the current one leaves the prebody alone.
      if (m_raf!=format)
      {
         m_raf = format;

         setPreBodyDirty();
         unprotectPreBody();
      }
   }





   /*=========================================*/
   /*------[ Get Reply To String Method ]-----*/
   /*=========================================*/
   @Override
   String getReplyToAddressString()
   {
      return m_replyString;
   }



   /*=========================================*/
   /*------[ Set Destination Address Method ]-*/
   /*=========================================*/
   /* Sets the new destination address for the outgoing
    * message. This is a low level interface and no
    * error check is done.
    *
    * @param address the array of byte containing
    * a formatted destination address.
    */
   @Override
   void setDestinationAddress(byte[] address)
   {
      unprotectPreBody();

      m_destinationAddress = address;

      setPreBodyDirty();
   }





   /*=========================================*/
   /*------[ Get Destination Address Method ]-*/
   /*=========================================*/
   /* Gets the low level format of the destination address
    *
    * @return the byte representation of the destiantion address
    */
   @Override
   byte[] getDestinationAddress()
   {
      return m_destinationAddress;
   }





   /*===========================================*/
   /*------[ Can Have Reply Tracking Method ]---*/
   /*===========================================*/
   /**
    * Specified by super class (as below)
    */
   @Override
   boolean canHaveReplyTracking()
   {
      // Reply tracking needs a destination address of at least 4 bytes.
      if (m_destinationAddress==null)
      {
         return false;
      }
      else return m_destinationAddress.length >= 4;
   }





   /*=================================*/
   /*------[ To Byte Array Method ]---*/
   /*=================================*/
   /**
    * Specified by super class (as below)
    */
   @Override
   byte[] toByteArray()
   {
      // Joins prebody, sideband and body in wire order; pad bytes are not included.
      int length = 0;
      syncPreBodyBuffer();
      if (m_prebodyBuffer != null)
         length += m_prebodyBuffer.length;

      if (m_hasSideband)
      {
         byte[] sidebandBuffer = getRawSidebandBuffer();
         length += sidebandBuffer.length;
      }
      
      byte[] bodyBuffer = getRawBodyBuffer();
      if (bodyBuffer != null)
         length += getBodyLength();

      byte[] newByteArray = new byte[length];

      int pos = 0;
      if (m_prebodyBuffer != null)
      {
         System.arraycopy(m_prebodyBuffer, 0, newByteArray, pos, m_prebodyBuffer.length);
         pos += m_prebodyBuffer.length;
      }

      if (m_hasSideband)
      {
         byte[] sidebandBuffer = m_sidebandData.getRawSidebandBuffer();
         System.arraycopy(sidebandBuffer, 0, newByteArray, pos, sidebandBuffer.length);
         pos += sidebandBuffer.length;
      }

      if (m_hasBody)
      {
         System.arraycopy(m_bodyBuffer, 0, newByteArray, pos, m_bodyBufferLength);
         pos += m_bodyBufferLength;
      }

      return newByteArray;
   }





   /*==========================================*/
   /*------[ Sync Sideband Buffer Method ]-----*/
   /*==========================================*/
   /**
    * Sync the Sidebanddata buffer if needed
    */
   void syncSidebandBuffer()
   {
      if (m_hasSideband)
      {
         // The sideband data is unprotected first, since sync rewrites it.
         unprotectSideBand();
            
         m_sidebandData.sync();
      }
   }







   /*===========================================*/
   /*------[ Get Raw Sideband Buffer Method ]---*/
   /*===========================================*/
   /**
    * Specified by super class (as below)
    */
   @Override
   byte[] getRawSidebandBuffer()
   {
      if (m_sidebandData == null)
         return null;

      return m_sidebandData.getRawSidebandBuffer();
   }





   /*===========================================*/
   /*------[ Get Raw Body Buffer Method ]-------*/
   /*===========================================*/
   /**
    * Specified by super class (as below)
    */
   @Override
   byte[] getRawBodyBuffer()
   {
      return m_bodyBuffer;
   }





   /*=========================================*/
   /*------[ Sync Prebody Buffer Method ]-----*/
   /*=========================================*/
   /**
    * Sync the prebody buffer with all the vars in the payload if
    * they have been modified
    */
   private void syncPreBodyBuffer()
   {

      if (m_preBodyDirty)
      {
         unprotectPreBody();

         ByteArrayOutputStream bos;
         // The old buffer size is only a starting capacity for the new buffer.
         if (m_prebodyBuffer != null)
            // allocate the new byte array with the size of the current one
            bos = new ByteArrayOutputStream(m_prebodyBuffer.length);
         else
            // allocate it to the default size
            bos = new ByteArrayOutputStream();
         

         // write everything in the prebody to this bytearray stream
         try
         {
            // writePreBodyToStream sees the dirty flag still set and writes from the fields rather
            // than echoing the old buffer.
            writePreBodyToStream(bos);
            bos.flush();
         } catch (IOException e) {e.printStackTrace();} // shouldn't happen

         // The dirty flag is cleared only after this point, because once it is clear
         // writePreBodyToStream echoes this buffer.
         m_prebodyBuffer = bos.toByteArray();

         // set the bit so the buffer doesn't get sync'ed again
         m_preBodyDirty = false;
      }
         
   }






   /*==============================*/
   /*------[ Write PreBody Method ]-*/
   /*==============================*/
   /**
    * Write all the data in the prebody to the stream
    * @param os OutputStream to write to
    * @throws IOException
    */
   private void writePreBodyToStream(OutputStream os)
      throws IOException
   {
      // If nothing has changed the synced prebody buffer
      // is written out as it is.
      if (m_preBodyDirty)
      {
         // message ID: if flag MsgHasMessageID is true
         if (m_mgram.hasID())
         {
            // Same field order as readPreBodyFromStream.
            StreamUtil.writeLong(m_idHigh, os);
            StreamUtil.writeLong(m_idLow, os);
         }

         // destaddr: use the destination address format to write the address
         writeAddress(os, m_destinationAddress, m_mgram.getDestinationAddressFormat());

         // srcaddr: use the source address format to write the address
         writeAddress(os, m_sourceAddress, m_mgram.getSourceAddressFormat());

         // write the request reply state info.
         writeRequestReplyBytes(os);

         // trackingnumber: if flag MsgIsGuaranteed is true
         if (m_mgram.isGuarenteed())
         {
            StreamUtil.write6ByteLong(m_trackingNum, os);
         }

         // txnid: if flag MsgBTxn is true
         if (m_mgram.hasTxn())
         {
            StreamUtil.writeInt(m_txnId, os);
         }

         // now write subject and body bool byte
         switch(m_mgram.getType())
         {
            case 2:
            case 11:
            case 12:
            case 13:
               // write the subject body bits
               m_subjectBodyBits = 0; // zero it out because we recycle it

               // The field is reused across writes, so it is zeroed first. Example: subject and
               // body without sideband give 3.
               if (hasSubject())
               {
                  m_subjectBodyBits |= SUBJECT_MASK;
               }

               // set the sideband bits if necessary
               if (m_hasSideband)
               {
                  m_subjectBodyBits |= SIDEBAND_MASK;
               }

               // set the body bit
               if (m_hasBody)
               {
                  m_subjectBodyBits |= BODY_MASK;
               }

               // write the bit mask
               os.write(m_subjectBodyBits);

               // write the subject
               if (hasSubject())
                  os.write(m_subjectUTF);

               break;
         }

      }
      else // not dirty don't sync the prebody buffer - just write it out
      {
         // The cached buffer already holds every prebody field, including the subject byte and the
         // subject.
         os.write(m_prebodyBuffer);
      }

   }
               




   /*===============================*/
   /*------[ Write Method ]---------*/
   /*===============================*/
   /**
    * Write all the body data to the stream
    */
   @Override
   void writeToStream(OutputStream os) throws IOException
   {
      // The prebody comes first and may be the cached buffer as it is.
      writePreBodyToStream(os);

      switch(m_mgram.getType())
      {
         case -1:
         case 0:
         case 1:
         case 3:
         case 5:
         case 6:
         case 7:
         case 8:
         case 14:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
            // mgrams with no distinct subject header, just get
            // stuff the body stright up

            if (m_hasBody)
            {
               // just do a single write for these bodies
               os.write(m_bodyBuffer, 0, m_bodyBufferLength);
            }
            break;
         case 2:
         case 11:
         case 12:
         case 13:

            // Sideband data goes between the prebody and the body, the same order in which
            // initPayloadFromStream reads it.
            if (m_hasSideband)
            {
               // write the sideband data
               m_sidebandData.writeToStream(os);
            }
            
            // write the body for these, if there is one
            if (m_hasBody)
            {
               // Chunk up the write for large bodies
               chunkWrite(os, m_bodyBuffer, 0, m_bodyBufferLength, PAYLOAD_CHUNK_SIZE);
            }
            
            break;
      }


      // pad out the message if need be
      if (m_mgram.isSecure())
      {
         // Pad bytes are zeros, sized by the mgram; the reader skips the same number.
         int pad = m_mgram.getMessagePad();
         byte[] padArray = new byte[pad];
         os.write(padArray);
      }


   }

   private void chunkWrite(OutputStream os, byte[] data, int offset, int dataLength, int chunkSize)
         throws IOException
   {
      // Example: a 150 KiB body with 64 KiB chunks is written as 2 full chunks, each flushed, then
      // a 22 KiB remainder.
      int remainder = dataLength % chunkSize;
      int numChunks = dataLength / chunkSize;

      // if there won't be more than one chunk just write out the data
      if (numChunks == 0)
      {
         os.write(data, offset, dataLength);
      }
      else // write out all the real chunks first
      {
         int currentPointer = offset;
         for (int count = 0; count < numChunks; count++)
         {
            os.write(data, currentPointer, chunkSize);
            currentPointer += chunkSize;
            // Each full chunk is flushed, but the remainder is left unflushed.
            os.flush();
         }

         // now write out the remainder chunk
         if (remainder != 0)
            os.write(data, dataLength - remainder + offset, remainder);
      }
   }





   /*======================================*/
   /*------[ Get Reply Priority Method ]---*/
   /*======================================*/
   /**
    * @return the reply priority of this message
    */
   @Override
   int getReplyPriority()
   {
      return m_replyPrio;
   }
   




   /*===========================================*/
   /*------[ Set Reply Reply Priority Method ]--*/
   /*===========================================*/
   /**
    * Set the reply priority of this message
    */
   @Override
   void setReplyPriority(int priority)
   {
      // only set the prebody dirty if the priority is different
      if (priority!=m_replyPrio)
      {
         // The prebody is marked dirty only when the priority changes.
         m_replyPrio = priority;
            
         setPreBodyDirty();
         unprotectPreBody();
      }
   }





   /*===========================================*/
   /*------[ Has Subject Method ]---------------*/
   /*===========================================*/
   /**
    * Implemented in super class (as below)
    *
    * @return true if this mgram has a valid subject
    */
   @Override
   boolean hasSubject( )
   {
      return m_hasSubject;
   }





   /*===========================================*/
   /*------[ Get SidebandData Method ]----------*/
   /*===========================================*/
   /**
    * implemented in super class (as below)
    *
    * Returns the current SidebandData object, or null if there
    * isn't one.
    */
   @Override
   ISidebandData getSidebandData()
   {
      // make sure no one's messing with it
      unprotectSideBand();
      
      // The sideband data is unprotected before being handed out, so the caller's changes do not
      // reach a payload that shares it.
      return m_sidebandData;
   }


   @Override
   void createSidebandDataIfNeeded()
   {

      if (m_sidebandData == null)
      {
         m_hasSideband = true;
         m_sidebandData = new SidebandData();
         m_sidebandProtected = false;
      }
   }





   /*===========================================*/
   /*------[ Get Subject Method ]---------------*/
   /*===========================================*/
   /**
    * Get the subject of this mgram
    */
   @Override
   String getSubject()
   {
      return m_subject;
   }





   /*===================================*/
   /*------[ Set Subject Method ]-------*/
   /*===================================*/
   /**
    * Set the subject of this mgram
    */
   @Override
   void setSubject(String subject)
   {
      if (subject != null)
      {
         // nothing has changed, no need to sync the payload
         if (subject.equals(m_subject))
         {
            m_hasSubject = true;
            return;
         }

         m_subject = subject;
            
         try
         {
            // The UTF bytes are what the prebody writes after the subject bit byte.
            m_subjectUTF = StringUtil.stringToUTF(subject);
         } catch (UTFDataFormatException e) {
            // A subject that cannot be UTF-encoded is treated as an assertion failure.
            throw(new EAssertFailure("UTF Format Exception in given subject"));
         }

         m_hasSubject = true;
         setPreBodyDirty();
         unprotectPreBody();
      }
      else
      {
         // it has a null subject
         if (m_hasSubject)
         {
            setPreBodyDirty();
            unprotectPreBody();
         }
         // A null subject only clears the flag; m_subject and m_subjectUTF keep their old values.
         m_hasSubject=false;
      }
   }





   /*======================================*/
   /*------[ Get Tracking Number Method ]--*/
   /*======================================*/
   /**
    * Get the tracking number for this mgram
    */
   @Override
   long getGuarenteedTrackingNum()
   {
      return m_trackingNum;
   }





   /*===================================*/
   /*------[ Has Body Method ]-----------*/
   /*===================================*/
   @Override
   boolean hasBody()
   {
      return m_hasBody;
   }




   /*===================================*/
   /*------[ Set Body Method ]----------*/
   /*===================================*/
   @Override
   void setBody(byte[] body, int length)
   {
      if (body != null)
      {
         // The array is kept by reference and is read only up to length.
         m_bodyBuffer = body;
            
         m_bodyBufferLength = length;

         // Only the presence of a body affects the prebody, through the body bit, so a replaced
         // body alone does not mark it dirty.
         if (!m_hasBody)
         {
            setPreBodyDirty();
            unprotectPreBody();
         }
         m_hasBody = true;

         // A newly set array is not shared with a clone, so it needs no copy before a change.
         m_bodyProtected = false;
      }
      else
      {
         // it has a null body
         if (m_hasBody)
         {
            setPreBodyDirty();
            unprotectPreBody();
         }
         m_hasBody = false;
         m_bodyBuffer = null;
         m_bodyBufferLength = 0;
         // Clearing the body also clears the flag, since no shared array is left.
         m_bodyProtected = false;
      }

   }





   /*==================================*/
   /*------[ Get Body Length Method ]--*/
   /*==================================*/
   /**
     * Get the length of the applciation body.
    */
   @Override
   int getBodyLength()
   {
      return m_bodyBufferLength;
   }





   /*==================================*/
   /*------[ Set SidebandData Method ]--*/
   /*==================================*/
   /**
    * Set the SidebandData field, if there is one to set.  A null
    * value marks the payload as having no sideband data.
    */
   @Override
   void setSidebandData(ISidebandData sd)
   {
      if (sd != null)
      {
         m_sidebandData = sd;
         m_hasSideband = true;
         m_sidebandProtected = false;
      }
      else
      {
         // The old sideband object is kept; only the flag is cleared.
         m_hasSideband = false;
      }
   }





   /* ==================================*/
   /*------[ Length Method ] ------------*/
   /* ==================================*/
   /**
    * Specified by super class (as below)
    *
    * Return the total size the payloads fields
    * would take up when written to the stream
    */
   @Override
   int length()
   {
      int length = 0;
      
      if (m_hasSideband)
         length += m_sidebandData.getSerializedLength();
      
      // With no buffer and no dirty fields there is no prebody to count.
      if (m_prebodyBuffer != null || m_preBodyDirty)
      {
         // An unknown length (-1) forces a rebuild so the length can be measured.
         if (m_preBodyLength == -1)
         {
            syncPreBodyBuffer();
            length += m_prebodyBuffer.length;
         }
         else
            length += m_preBodyLength;
      }

      if (m_hasBody)
         length += m_bodyBufferLength;

      return length;
   }

   /**
    * Sideband data is synced before the prebody.
    */
   @Override
   void sync()
   {
      // sync the sideband data
      syncSidebandBuffer();
     
      // sync the pre-body buffer
      syncPreBodyBuffer();
   }
   
    /* ==================================*/
    /*------[ CreateMacInfo Method ] ------------*/
    /*===================================*/
    /**
    * Specified by super class (as below).  Create a CryptoInfo Linked list of
    * the prebody, sideband data and the body (in that order.)
    */
   @Override
   CryptoInfoLinkedList createMacInfoLinkedList()
   {
      // need to sync the prebody first
      syncPreBodyBuffer();

      CryptoInfoLinkedList macLinkedList = new CryptoInfoLinkedList();
      // Prebody, sideband and body are MACed in the order they are written; the prebody is synced
      // first so the MAC covers the current fields.
      macLinkedList.addLast(new CryptoInfo(m_prebodyBuffer, 0, m_prebodyBuffer.length));

      // add the sideband data to the crypto info linked list if needed      
      byte[] sideBandBuffer = getRawSidebandBuffer();

      if (sideBandBuffer != null)
         macLinkedList.addLast(new CryptoInfo(sideBandBuffer, 0, sideBandBuffer.length));

      if (m_bodyBuffer != null)
         macLinkedList.addLast(new CryptoInfo(m_bodyBuffer, 0, m_bodyBufferLength));

      return macLinkedList;
   }
}
