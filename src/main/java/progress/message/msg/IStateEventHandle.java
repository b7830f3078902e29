package progress.message.msg;

import progress.message.zclient.IStateEvent;

/**
 * Access to a state event mgram between fault tolerant brokers.
 */
public interface IStateEventHandle {
  IStateEvent getStateEvent();

  /**
   * Sets the state event that this mgram carries between the fault tolerant brokers.
   */
  void setStateEvent(IStateEvent event);
}
