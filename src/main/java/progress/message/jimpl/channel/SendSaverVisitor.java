/*
 * Saves and clears send-side recovery data through a ChannelRecoveryLog: save, delete,
 * cleanupChannelInfo and setNextFile pass straight to the log.
 */
package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SendSaverVisitor extends RFCChannelInfoGatherer implements ChannelSaverVisitor
{
  private ChannelRecoveryLog m_crl;
  
  SendSaverVisitor(ChannelRecoveryLog crl)
  {
    m_crl = crl;
  }
  
  void save() throws IOException
  {
    m_crl.save(this);
  }
  
  public void saveRecoveryInfo(RandomAccessFile file) throws IOException
  {
    // Written as a long, a UTF string and a boolean, in that order, so a reader must read them
    // back in the same order.
    file.writeLong(getCurrentPos());
    file.writeUTF(getFilename());
    file.writeBoolean(isComplete());
  }
  
  public void delete() throws IOException
  {
    m_crl.delete();
  }
  
  public void cleanupChannelInfo()
  {
    m_crl.cleanupChannelInfo();
  }
  
  void setNextFile()
  {
    m_crl.setNextFile();
  }
  
  public boolean isReceive()
  {
    return false;
  }
}
