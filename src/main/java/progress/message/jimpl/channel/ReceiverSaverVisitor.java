/*
 * Writes a receiving file channel's recovery record through a ChannelRecoveryLog. save() passes
 * this visitor to the log, which calls back saveRecoveryInfo with the open file. Delete, cleanup
 * and next-file requests go straight to the same log, and the saved values come from the inherited
 * gatherer getters.
 */
package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.RandomAccessFile;

final class ReceiverSaverVisitor extends RFCChannelInfoGatherer implements ChannelSaverVisitor {
  
  private ChannelRecoveryLog m_crl;

  ReceiverSaverVisitor(ChannelRecoveryLog crl) {
    m_crl = crl;
  }

  void save() throws IOException {
    m_crl.save(this);
  }

  /**
   * Record layout: a has-filename flag, the ack-syn-ack flag and the complete flag. The current
   * position (long) and the filename (modified UTF-8) follow only when a filename exists, so a
   * reader must check the first flag before reading them.
   */
  public void saveRecoveryInfo(RandomAccessFile raf) throws IOException {
    raf.writeBoolean(getFilename() == null ? false : true);
    raf.writeBoolean(isAckSynAckReceived());
    raf.writeBoolean(isComplete());
    if (getFilename() != null) {
      raf.writeLong(getCurrentPos());
      raf.writeUTF(getFilename());
    }
  }

  public void delete() throws IOException {
    m_crl.delete();
  }

  public void cleanupChannelInfo() {
    m_crl.cleanupChannelInfo();
  }

  void setNextFile() {
    m_crl.setNextFile();
  }

  public boolean isReceive() {
    return true;
  }
}
