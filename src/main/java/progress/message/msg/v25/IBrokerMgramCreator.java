package progress.message.msg.v25;

import progress.message.msg.IMgram;
import progress.message.zclient.IStateEvent;

/**
 * The broker's own builders of version 25 mgrams: the mgrams and payload types only the broker
 * knows, at this wire level.
 */
public interface IBrokerMgramCreator {
  IMgram buildGRConvertMgram(long code, long clientid, int channel, long token);

  IMgram buildTxnEOFMarker();

  IMgram buildResumeMgram(int channel, byte[] utfDestination, int utfLength, boolean routing);

  IMgram buildBlockMgram(int channel, byte[] utfDestination, int utfLength, boolean routing);

  IMgram buildNack(long trackingNumber, int channel);

  IMgram buildRouteRequest(int channel, int requestType, long requestTime, int infoCount, byte[] routeInfo);

  IMgram buildStateEventMgram(IStateEvent event, boolean tteTTLConvert);

  IMgram buildIBConvertMgram(long token, int channel);

  IMgram buildDisconnectReply(int channel, boolean reject);

  /** The payload of a broker-only mgram type, or null for the types the client side knows. */
  Payload getPayloadObject(int type, Mgram m);
}
