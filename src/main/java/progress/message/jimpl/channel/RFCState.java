package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * A state of a recoverable file channel (0 sender, 1 receiver, 2 retry timeout, 3 disconnected).
 */
public interface RFCState
{
    /**
     * cancel and close serve calls made on the channel; handleCancel and handleClose serve a
     * cancel or close the channel receives, as internalCancel and handleCancel do.
     */
    public void cancel() throws JMSException;
    public void close() throws JMSException;
    public void completeConnect() throws JMSException;
    public void completeTransfer() throws JMSException;
    public void connectionError();
    public void continueTransfer() throws IOException, JMSException;
    public void disconnect();
    public long getBytesToTransfer() throws IOException, JMSException;
    public long getCurrentPos() throws IOException;
    public int getCurrentState();
    public String getFileName();
    public int getSubState();
    public void handleCancel() throws JMSException;
    public void handleClose() throws JMSException;
    public void handleInfoSetRequest(StreamMessage msg) throws JMSException;
    public StreamMessage handleInformationRequest() throws JMSException;
    public void internalCompleteConnection() throws IOException, JMSException;
    public boolean isAckSynAckReceived();
    public boolean isSaving() throws JMSException;
    public void onStatus(int status) throws IOException, JMSException;
    public void pause() throws JMSException;
    public void preReceive();
    public void preSend();
    public void recover(RFCChannelRecoverer rv) throws IOException, JMSException;
    public void resume() throws JMSException;
    public void save() throws IOException, JMSException;
    public void save(File file) throws IOException, JMSException;
    public void setAckSynAckReceived(boolean value);
    public void setBlockSize(int size) throws JMSException;
    public void setCurrentPos(long pos);
    public void setFile(File file) throws IOException, JMSException;
    /**
     * Returns the state object to use from now on; callers must replace their reference with the
     * result, as RecoverableFileChannel.setState does.
     */
    public RFCState setNextState(int state) throws JMSException;
    public void setRemoteInformation() throws JMSException;
    public void setSecurity(String mode, Key key) throws JMSException;
    /**
     * Called before the stream channel continues, so a failure here stops continueTransfer before
     * any stream work.
     */
    public void validateAndSetupContinueTransfer() throws IOException, JMSException;
}
