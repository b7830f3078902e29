package progress.message.msg.v26;

import progress.message.msg.IMgram;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.ISubject;

/**
 * The broker's own mgram builders. MgramCreator loads the broker's implementation by name when it
 * runs inside the broker, and hands it the builds and payload types only the broker knows.
 */
public interface IBrokerMgramCreator {
  IMgram buildGRConvertMgram(long code, long clientid, int channel, long token);

  IMgram buildTxnEOFMarker();

  IMgram buildTxnSavePointMarker();

  /**
   * Same destination arguments as QueueFlowControlPayload.createPayload takes: the first utfLength
   * bytes of utfDestination, already in UTF form.
   */
  IMgram buildResumeMgram(int channel, byte[] utfDestination, int utfLength, boolean routing);

  IMgram buildBlockMgram(int channel, byte[] utfDestination, int utfLength, boolean routing);

  /**
   * Same arguments as PTPFlowControlPayload.createPayload, where a null routing leaves flag 2
   * clear and writes no routing.
   */
  IMgram buildPTPFlowControlMgram(int channel, String routing, ISubject subject, boolean isPubSub, byte subType);

  IMgram buildNack(long trackingNumber, int channel);

  IMgram buildRouteRequest(int channel, int requestType, long requestTime, int infoCount, byte[] routeInfo);

  IMgram buildStateEventMgram(IStateEvent event, boolean tteTTLConvert);

  IMgram buildDatabaseMgram(ISaverOp op);

  IMgram buildReplicatedMgram(IMgram replicatedMgram, boolean tteTTLConvert);

  IMgram buildIBConvertMgram(long token, int channel);

  IMgram buildDisconnectReply(int channel, boolean reject);

  /** The payload of a broker-only mgram type, or null for the types MgramCreator knows. */
  Payload getPayloadObject(int type, Mgram m);
}
