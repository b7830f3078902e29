/*
 * Recoverable file-transfer channel built on the stream channel, holding an RFCState object for
 * its current role and delegating most public operations to it. Calls usually go to the state
 * before or after the same call on the superclass. setState builds the first state directly, then
 * asks the current state for each next one, mirroring every change to the superclass under the
 * shared transition lock. A nested ChannelControl relays fragment errors to the listener and
 * cancels through internalCancel, and status objects read position and size from whichever state
 * is current.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.Key;
import java.text.MessageFormat;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelListener;
import progress.message.jclient.ChannelStatus;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class RecoverableFileChannel extends RecoverableStreamChannel implements progress.message.jclient.channel.RecoverableFileChannel {

  /**
   * Set once through setFile; recover hands it to the restored state after a successful recovery.
   */
  private File m_file;
  private RandomAccessFile m_raf;

  private JMSException m_sharedException = null;
  private Object m_exceptionSyncObject = new Object();


  private Object m_pauseResumeSyncObject = new Object();

  private boolean m_paused = false;

  private boolean m_ackSynAckReceived = false;
  private boolean m_continuingTransfer = false;
  private Object m_continueSyncObject = new Object();
  private long m_currentPos = 0;
  /**
   * -1 means unset; internalCompleteConnection then replaces it with fragment size times window
   * size.
   */
  private int m_blockSize = -1;


  private RFCState m_state = null;
  private ChannelListener m_channelListener;
  private boolean m_isComplete = false;
  private boolean m_isChannelListenerInformed = false;


  /**
   * Starts in state 3 with no file attached.
   */
  public RecoverableFileChannel() throws JMSException {
    setState(3);
  }

  /**
   * A null or unreadable file is rejected before any state exists; a readable one is given to the
   * new disconnect state, not stored in m_file.
   */
  public RecoverableFileChannel(File file) throws JMSException, IOException {
    if (file == null) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("FILE_VALUE_NULL"), null);
    }
    if (!file.canRead()) {
      throw JMSExceptionUtil.createJMSException(new String(MessageFormat.format(prAccessor.getString("RECOVERY_FILE_UNREADABLE"),file.getAbsolutePath())), "-3004", null);
    }

    setState(3);
    m_state.setFile(file);
  }

  public String getFilename() {
    return m_state.getFileName();
  }

  public String getChannelClassName() {
    return this.getClass().getName();
  }

  public void setChannelID(String channelID) {
    super.setChannelID(channelID);
  }

  /**
   * The first call builds the state object itself and accepts only 0, 1 or 3. Later calls delegate
   * to the current state's setNextState, which may throw EAssertFailure for a forbidden move. Both
   * delegation and the superclass update are skipped when the code is unchanged. All of this runs
   * under m_stateTransitionSyncObject, the lock the status queries also take.
   */
  public void setState(int channelState) throws JMSException {
    synchronized(m_stateTransitionSyncObject) {
      if (m_state == null) {
        switch(channelState) {
          case 0:
            m_state = new RFCSenderState(this);
            break;
          case 1:
            m_state = new RFCReceiverState(this);
            break;
          case 3:
            m_state = new RFCDisconnectState(this);
            break;
          default:
            throw new EAssertFailure("Invalid state transition");
        }

        super.setState(channelState);
        return;
      }
      else if (channelState != m_state.getCurrentState()){
        m_state = m_state.setNextState(channelState);
        super.setState(channelState);
      }
    }
  }

  /**
   * Legal only in state 3; the listener, if set, receives this channel and the exception.
   */
  void informChannelListener(Exception ex) {
    if (m_state.getCurrentState() != 3) {
      throw new EAssertFailure("Handler called while not in DISCONNECT_STATE");
    }
    if (m_channelListener != null) {
      m_channelListener.onChannelStatus(this, ex);
    }
  }

  /**
   * Controller given to the stream layer, forwarding fragment-level events and cancellation back
   * to the enclosing channel.
   */
  class ChannelControl implements ChannelController {
    private RecoverableFileChannel m_rfc;
    ChannelControl(RecoverableFileChannel rfc) {
      m_rfc = rfc;
    }

    /**
     * For error code 0 with a listener set, the channel switches to state 2 for the callback, then
     * restores the saved code; other codes are ignored. JMS failures of either transition are
     * swallowed, and anything the listener throws is printed so that the restore still runs.
     */
    public void channelFragmentControl(int errorCode, Exception cause) {
      switch(errorCode) {
        case 0:
          if (m_channelListener != null) {
            // switch to the retry-timeout state while the listener runs, then restore
            int currentState = m_state.getCurrentState();
            try {
              setState(2);
            }
            catch (JMSException je) {
            }
            try {
              m_channelListener.onChannelStatus(m_rfc, cause);
            }
            catch (Throwable t) {
              t.printStackTrace();
            }
            try {
              setState(currentState);
            }
            catch (JMSException je) {
            }
          }
          break;
        default:
      }
    }

    /**
     * Goes through internalCancel, which calls the state's handleCancel instead of cancel; JMS
     * errors are dropped.
     */
    public void cancel() {
      try {
        m_rfc.internalCancel();
      }
      catch (JMSException je) {
      }
    }
  }

  protected ChannelController createChannelControl() {
    return new ChannelControl(this);
  }



  private synchronized void save() throws JMSException, IOException {
    m_state.save();
  }

  /**
   * A block size still at -1 is derived before the superclass and then the state complete the
   * connection, e.g. window size 8 and fragment size 1024 give 8192.
   */
  public void internalCompleteConnection()
    throws JMSException, IOException {

      if (getBlockSize() == -1) {
      setBlockSizeInternal(getFragmentSize()*getWindowSize());
      }
    super.internalCompleteConnection();
    
    m_state.internalCompleteConnection();
  }

  public long getCurrentPos() throws IOException {
    return m_state.getCurrentPos();
  }

  public void save(File file) throws JMSException, IOException {
    m_state.save(file);
  }

  public void close() throws JMSException {
    m_state.close();
    super.close();
  }

  /**
   * Differs from cancel only in calling the state's handleCancel; ChannelControl uses this path.
   */
  public void internalCancel() throws JMSException {
    m_state.handleCancel();
    super.cancel();
  }
  public void cancel() throws JMSException {
    m_state.cancel();
    super.cancel();
  }
  
  public boolean isSaving() throws JMSException {
    return m_state.isSaving();
  }

  public boolean isAckSynAckReceived() {
    return m_state.isAckSynAckReceived();
  }

  public void setAckSynAckReceived(boolean val) {
    m_state.setAckSynAckReceived(val);
  }

  protected void handleClose() throws JMSException{
    m_state.handleClose();
    super.handleClose();
  }

  protected void handleCancel() throws JMSException{
    m_state.handleCancel();
    super.handleCancel();
  }


  /**
   * Switches to state 1 first so the receiver state object handles preReceive; preSend does the
   * same with state 0.
   */
  public void preReceive() throws JMSException {
    setState(1);
    m_state.preReceive();
    super.preReceive(); 
  }

  public void preSend() throws JMSException {
    setState(0);
    m_state.preSend();
    super.preSend();
  }

  /**
   * The current state and the superclass handle the error first, and only then does the channel
   * move to 3.
   */
  public void connectionError() throws JMSException {
    m_state.connectionError();
    super.connectionError();
    setState(3);
  }

  public void onStatus(int status) throws JMSException, IOException {
    m_state.onStatus(status);
  }


  /**
   * Visits this level before the superclass levels.
   */
  void traverse(RFCChannelVisitor v) throws JMSException {
    v.onRecoverableFileChannel(this);
    super.traverse(v);
  }

  public RFCChannelRecoverer getReceiveRestoreVisitor() {
    return new RFCReceiveChannelStateRecoverer();
  }

  public RFCChannelRecoverer getSendRestoreVisitor() {
    return new RFCSendChannelStateRecoverer();
  }

  OutputStream getOutputStream() throws JMSException {
    return m_stream.getChannelOutputStream();
  }

  InputStream getInputStream() throws JMSException {
    return m_stream.getChannelInputStream();
  }

  protected void handleInfoSetRequest(StreamMessage msg) throws JMSException {
    m_state.handleInfoSetRequest(msg);
  }

  protected StreamMessage handleInformationRequest() throws JMSException {
    return m_state.handleInformationRequest();
  }

  /**
   * Moves to 1 or 0 according to the visitor's direction, then lets that state restore itself. On
   * a JMSException it returns to the previous code and rethrows; only on success is m_file handed
   * to the state.
   */
  public void recover(RFCChannelRecoverer v) throws JMSException, IOException {
    int state = m_state.getCurrentState();
    if (v.isReceive()) {
      setState(1);
    }
    else {
      setState(0);
    }
    try {
      m_state.recover(v);
    }
    catch (JMSException je) {
      setState(state);
      throw je;
    }
    m_state.setFile(m_file);
  }

  /**
   * One-shot: a second call throws EAssertFailure, even when given the same file.
   */
  public void setFile(File file) {
    if (m_file == null) {
      m_file = file;
    }
    else {
      throw new EAssertFailure("FILE_ALREADY_SET");
    }
  }

  public void setRemoteInformation() throws JMSException {
    m_state.setRemoteInformation();
  }

  /**
   * The state validates and prepares, the superclass continues the transfer, then the state
   * continues; any IOException becomes a JMSException with code -3007.
   */
  public void continueTransfer() throws JMSException {
    try {
      m_state.validateAndSetupContinueTransfer();
      super.continueTransfer();
      m_state.continueTransfer();
    }
    catch (IOException ioe) {
      throw JMSExceptionUtil.createJMSException(ioe.getMessage(), "-3007",ioe);
    }
  }
 
  /**
   * Switches to 1 by assigning m_state directly rather than via setState, so no lock is taken and
   * super.setState is not called here. The old state's completeConnect runs before the switch.
   */
  public void completeConnect() throws JMSException {
      m_state.completeConnect();
      m_state = m_state.setNextState(1);
      m_state.preReceive();
      super.completeConnect();
  }

  protected void revertAfterContinueTransferFailed() throws JMSException {
    super.revertAfterContinueTransferFailed();
  }

  /**
   * Reverses completeConnect: state cleanup, a direct switch to 3, then the superclass revert.
   */
  protected void revertAfterCompleteConnectFailed() throws JMSException {
    m_state.connectionError();
    m_state = m_state.setNextState(3);
    super.revertAfterCompleteConnectFailed();
  }

  public void completeTransfer() throws JMSException {
      m_state.completeTransfer();
      super.completeTransfer();
  }

  /**
   * A key failing the DES check throws with code -3014; a passing key goes to the state tagged
   * "DES". setDESede works the same way with "DESede".
   */
  public void setDES(Key key) throws JMSException{
    if (key == null) {
      JMSExceptionUtil.createJMSException(prAccessor.getString("KEY_VALUE_NULL"), null);
    }
    if (!SecureRandomAccessFile.isValidDESKey(key)) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("SECURITY_KEY_MISMATCH"), "-3014", null);
    }
    m_state.setSecurity("DES", key);
  }

  public void setDESede(Key key) throws JMSException{
    if (key == null) {
      JMSExceptionUtil.createJMSException(prAccessor.getString("KEY_VALUE_NULL"), null);
    }
    if (!SecureRandomAccessFile.isValidDESedeKey(key)) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("SECURITY_KEY_MISMATCH"), "-3014", null);
    }
    m_state.setSecurity("DESede", key);
  }

  /**
   * Transfer activity will be suspended.
   */
  public void pause() throws JMSException {
    // The superclass pauses before the state does; resume uses the same order.
    super.pause();
    m_state.pause();
  }

  /**
   * Transfer activity will continue.
   */
  public void resume() throws JMSException {
      super.resume();
      m_state.resume();
  }

  /**
   * Zero and negatives are rejected before the state sees them, so the -1 unset marker can only
   * come from setBlockSizeInternal.
   */
  public void setBlockSize(int blockSize) throws JMSException {
    
    if (blockSize < 1) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("BLOCK_SIZE_INVALID"), null);
    }

    m_state.setBlockSize(blockSize);
  }

  void setBlockSizeInternal(int blockSize) {
    m_blockSize = blockSize;
  }

  int getBlockSize() {
    return m_blockSize;
  }

  void setCurrentPos(long pos) {
    m_state.setCurrentPos(pos);
  }
  /**
   * Each call returns a new view that reads the current state when queried, not a snapshot.
   */
  public ChannelStatus getChannelStatus() {
    return new RecoverableFileChannelStatus();
  }

  /**
   * Only ever set to true in this class.
   */
  void setComplete(){
    m_isComplete = true;
  }

  boolean isComplete(){
    return m_isComplete;
  }

  void setChannelListenerInformed(){
    m_isChannelListenerInformed = true;
  }

  boolean isChannelListenerInformed(){
    return m_isChannelListenerInformed;
  }

  public void setChannelListener(ChannelListener listener) {
    m_channelListener = listener;
  }

  class RecoverableFileChannelStatus implements ChannelStatus {

    /**
     * Both size queries hold the transition lock so they read one state object, turning an
     * IOException into a JMSException with code -3007. getStatus reads the sub-state without the
     * lock.
     */
    public long bytesTransferred() throws JMSException {
      synchronized(m_stateTransitionSyncObject) {
        try {
        return m_state.getCurrentPos();
        }
        catch (IOException ioe) {
          throw JMSExceptionUtil.createJMSException(ioe.getMessage(),"-3007", ioe);
        }
      }
    }
    public long bytesToTransfer() throws JMSException{
      synchronized(m_stateTransitionSyncObject) {
        try {
        return m_state.getBytesToTransfer();
        }
        catch (IOException ioe) {
          throw JMSExceptionUtil.createJMSException(ioe.getMessage(),"-3007", ioe);
        }
      }
    }

    public int getStatus() throws JMSException {
      return m_state.getSubState(); 
    }
  }
}
