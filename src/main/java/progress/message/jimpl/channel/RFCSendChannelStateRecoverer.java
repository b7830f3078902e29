/*
 * Rebuilds the sending side of a channel from recovery data. recover reads the position, filename
 * and completion flag from the recovery file, and undoRecover moves the file pointer back over
 * those same bytes. onRecoverableFileChannel then configures a channel with a new ChannelSender
 * and these values.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.jms.JMSException;

import progress.message.util.StringUtil;

public class RFCSendChannelStateRecoverer
    extends RFCChannelRecoverer
{
    public void onRecoverableFileChannel(RecoverableFileChannel rfc) throws JMSException
    {

        ChannelSender cs = new ChannelSender(
        rfc,
        this.getConnection());

        rfc.setWindowSizeInternal(this.getWindowSize());
        rfc.setFragmentSizeInternal(this.getFragmentSize());
        // Block size is window times fragment; for example, window 4 and fragment 1000 give 4000.
        rfc.setBlockSizeInternal(this.getWindowSize() * this.getFragmentSize());
        cs.restoreSenders(getLocalQueueName(), getRemoteQueueName());
        rfc.setFile(new File(getFilename()));
        rfc.setSender(cs);
        rfc.setRetryCount(getRetryCount());
        rfc.setRetryInterval(getRetryInterval());
        rfc.setChannelID(getChannelID());
        rfc.setCurrentPos(getCurrentPos());

        if (this.isComplete())
            rfc.setComplete();

    }

    @Override
    public void recover(RandomAccessFile raf) throws IOException
    {
       this.setCurrentPos(raf.readLong());
       this.setFilename(raf.readUTF());
       this.setComplete(raf.readBoolean());
    }

    @Override
    public void undoRecover(RandomAccessFile raf) throws IOException
    {
        // long position + file name + boolean flag
        int length =
            8
            + StringUtil.lengthUTF(this.getFilename())
            + 1;

        raf.seek(raf.getFilePointer() - length);
    }

    @Override
    public boolean isReceive()
    {
        return false;
    }
}
