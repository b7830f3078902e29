/*
 * Visitor that resets each windowed sender and receiver on the send side to sequence numbers from
 * the inherited ChannelInfoGetter; control endpoints use separate sender and receiver numbers,
 * while both fragment endpoints use one fragment number. Channel-level callbacks do nothing, and
 * isReceive reports the send side.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;

public class SendChannelStateRestorer extends ChannelInfoGetter 
  implements ChannelVisitor
{
  public void onControlSender(WindowedSender sender)
  {
    sender.restoreSender(getControlSenderSequenceNumber());
  }

  public void onControlReceiver(WindowedReceiver receiver)
  {
    receiver.restoreReceiver(getControlReceiverSequenceNumber());
  }
  
  public void onFragmentSender(WindowedSender sender)
  {
    sender.restoreSender(getFragmentSequenceNumber());
  }

  public void onFragmentReceiver(WindowedReceiver receiver)
  {
    receiver.restoreReceiver(getFragmentSequenceNumber());
  }
  
  public void onChannelSender(ChannelSender sender)
  {
    //no op
  }
  
  public void onChannelReceiver(ChannelReceiver receiver)
  {
    //no op
  }
  
  public void onChannel(Channel channel) throws JMSException
  {
    // no op
  }
  
  public boolean isReceive()
  {
    return false;
  }
}
