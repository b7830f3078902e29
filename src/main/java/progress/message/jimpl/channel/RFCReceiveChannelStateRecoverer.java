package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.jms.JMSException;

/**
 * This class serves as a mechanism for restoring a chain of RFC state objects after a
 * CACHE_RECONNECT on the receive side.
 */
public class  RFCReceiveChannelStateRecoverer extends RFCChannelRecoverer

{
     public void onRecoverableFileChannel(RecoverableFileChannel rfc) throws JMSException
     {
	      // The UUID is restored only when one was recorded, together with its TTL.
	      if(getUUID() != null)
              rfc.setUUIDinternal(getUUID(), getUUIDttl());
          ChannelReceiver cr = new ChannelReceiver(getRemoteQueueName(), rfc,
                 getConnection());
          // Window and fragment sizes are set before the block size derived from them below.
          rfc.setWindowSizeInternal(getWindowSize());
          rfc.setFragmentSizeInternal(getFragmentSize());

          // Block size is window size times fragment size, for example 8 × 4096 = 32768.
          rfc.setBlockSizeInternal(getWindowSize() * getFragmentSize());

          // The receiver is restored onto the local queue before it is attached to the channel.
          cr.restoreReceiver(getLocalQueueName());
          rfc.setReceiver(cr);
          rfc.setRetryCount(getRetryCount());
          rfc.setRetryInterval(getRetryInterval());
          rfc.setChannelID(getChannelID());
          rfc.setAckSynAckReceived(isAckSynAckReceived());

          if (isComplete())
              rfc.setComplete();

          // Position and file are restored only when a filename was recorded. A receiver that was
          // not saving resumes without a file.
          if (getFilename() != null)
          {
              rfc.setCurrentPos(getCurrentPos());
              rfc.setFile(new File(getFilename()));
          }
     }

    public void recover(RandomAccessFile raf)throws IOException
    {
        // Fields are read in the order they were written: three booleans of one byte each, then,
        // only when saving, a long position and a UTF string filename.
        boolean isSaving = raf.readBoolean();
        setSaving(isSaving);
        setAckSynAckReceived(raf.readBoolean());
        setComplete(raf.readBoolean());

        if (isSaving)
        {
          setCurrentPos(raf.readLong());
          setFilename(raf.readUTF());
        }
    }

    public void  undoRecover(RandomAccessFile raf)throws IOException
    {
        // readUTF consumed a two-byte length prefix followed by the encoded bytes
        int length = 3 + (isSaving() ? (8 + 2 + utfLength(getFilename())) : 0);
        // This steps back over exactly what recover consumed, so it must follow recover with the
        // same state. For example, saving with "a.dat" gives 3 + 8 + 2 + 5 = 18 bytes.
        raf.seek(raf.getFilePointer() - length);
    }

    // number of bytes the modified UTF-8 encoding of s occupies, without the length prefix
    private static int utfLength(String s)
    {
        int len = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) len += 1;
            else if (c > 0x07FF) len += 3;
            else len += 2;
        }
        return len;
    }

    public boolean isReceive()
    {
    	// Marks this visitor as receive side, unlike RFCChannelInfoGatherer.
    	return true;
    }
}
