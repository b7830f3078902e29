package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISaverOp;

/**
 * A saver operation that is written to the standby broker as well.
 */
public interface IReplicateableSaverOp extends ISaverOp
{
    public long getTracking();
    public byte getType();
    public int length();
    public int memsize();
    /**
     * Must read back exactly what writeToStream wrote, since the operation is written to the
     * standby and read there.
     */
    public void readFromStream(InputStream is) throws IOException, EMgramFormatError;
    public boolean replicatePostDoit();
    public void writeToStream(OutputStream os) throws IOException;
}
