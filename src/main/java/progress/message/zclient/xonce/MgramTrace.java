package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.SessionConfig;

/**
 * One-line descriptions of mgrams for traces and error messages: the text, the connection
 * (socket, application and user, as the process's trace helper names them) and the mgram's type,
 * tracking numbers and subject.
 */
public final class MgramTrace {
  /**
   * Static, so one helper serves every connection of the process.
   */
  private static IMgramTraceHelper s_helper = new ClientMgramTraceHelper();

  private MgramTrace() {
  }

  /** The broker sets its own helper. */
  public static void setHelper(IMgramTraceHelper helper) {
    // Replaces the helper for every later trace in the process.
    s_helper = helper;
  }

  /** The mgram's description alone. */
  public static String diagnosticString(IMgram m) {
    return diagnosticString(null, null, m, false);
  }

  public static String diagnosticString(String text, BaseConnection c, IMgram m) {
    return diagnosticString(text, c, m, false);
  }

  public static String diagnosticString(String text, BaseConnection c, IMgram m, boolean fully) {
    // A null text gives a description that starts with the connection and mgram parts.
    StringBuilder sb = new StringBuilder(text == null ? "" : text);
    try {
      // Without a connection, the socket, application and user are left out.
      if (c != null) {
        sb.append(" socket=").append(s_helper.getSocketId(c));
        sb.append(" app=").append(s_helper.getApplicationId(c, m));
        sb.append(" user=").append(s_helper.getUserId(c, m));
      }
      if (m != null) {
        sb.append(" type=").append(m.getType()).append(" channel=").append(m.getChannel());
        // The guaranteed tracking number is shown only for guaranteed mgrams.
        if (m.isGuarenteed()) {
          sb.append(" guar=").append(m.getGuarenteedTrackingNum());
        }
        if (m.hasSubject()) {
          sb.append(" subject=").append(m.getSubject().getSubjectString());
        }
        // Priority, length and transaction are added only on request.
        if (fully) {
          sb.append(" priority=").append(m.getPriority()).append(" length=").append(m.getMessageLength());
          if (m.hasTxn()) {
            sb.append(" txn=").append(m.getTxnId());
          }
        }
      }
    } catch (RuntimeException e) {
      // A runtime exception from the helper or the mgram ends the description with the exception
      // in angle brackets rather than failing the caller; the parts built so far are kept.
      sb.append(" <").append(e).append('>');
    }
    return sb.toString();
  }

  public static void diagnose(String text, BaseConnection c, IMgram m) {
    diagnose(text, c, m, false);
  }

  public static void diagnose(String text, BaseConnection c, IMgram m, boolean fully) {
    // The description goes to the session log.
    SessionConfig.logln(diagnosticString(text, c, m, fully));
  }
}
