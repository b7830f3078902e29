/*
 * Abstract thread base for per-client message restorers, named from the client's uid and appid.
 * The static collaborators are shared by all subclasses and stay null until initClass copies them
 * from the registrar, so initClass must run before any restorer uses them. Subclasses supply the
 * hooks for acknowledging mgrams, skipping messages, cancelling, reporting disconnect state and
 * holding the maximum database sequence number.
 */
package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.zclient.DebugThread;

abstract class MsgRestorer extends DebugThread {

  protected static MsgSaver s_msgSaver;
  protected static BrokerDatabase s_db;
  protected static StatsManager s_statsMgr;
  protected static InitRestoreFlowController s_initRestoreFC;
  protected static MsgRestoreMgr s_msgRestoreMgr;
  protected static LogManager s_logMgr;

  static void initClass(AgentRegistrar reg)
  {
    s_msgSaver = reg.getMsgSaver();
    s_db = reg.getBrokerDatabase();
    s_statsMgr = reg.getStatsManager();
    s_initRestoreFC = reg.getInitRestoreFC();
    s_msgRestoreMgr = reg.getMsgRestoreMgr();
    s_logMgr = reg.getLogManager();
  }

  MsgRestorer(IClientContext cc) {
    super("MsgRestorer " + cc.getUid() + "/" + cc.getAppid());
  }

  abstract void acknowledge(IMgram mgram);

  abstract IClientContext getCC();

  abstract void messageSkipped(long msgId, long seqNo);

  abstract void cancelRestore();

  abstract boolean isDisconnecting();

  abstract void setMaxDBSequenceNumber(long seqNo);

  abstract long getMaxDBSequenceNumber();
}
