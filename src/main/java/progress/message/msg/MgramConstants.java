package progress.message.msg;

/**
 * Constants shared by the mgram versions: the property names given to
 * IMgramConverter.initializeConverter, the subtypes of transaction requests, and the entry type
 * bits of in-doubt resolution payloads.
 */
public interface MgramConstants {
  // properties of IMgramConverter.initializeConverter
  String CLIENT_SECURITY_CONTEXT = "CLIENT_SECURITY_CONTEXT";
  String MESSAGE_PROTECTION = "MESSAGE_PROTECTION";
  String DECRYPT_MESSAGE_PROTECTION = "DECRYPT_MESSAGE_PROTECTION";
  String SECURE_INPUT_STREAM = "SECURE_INPUT_STREAM";
  String SECURE_OUTPUT_STREAM = "SECURE_OUTPUT_STREAM";
  String MGRAM_STATUS_LISTENER = "MGRAM_STATUS_LISTENER";
  /** Boolean: expiry times travel as times to live */
  String TTE_TTL_CONVERT = "TTE_TTL_CONVERT";
  /** Boolean: write mgrams without their security */
  String IGNORE_SECURITY = "IGNORE_SECURITY";
  /** Boolean: payloads may be encrypted with the message key */
  String CAN_BE_ENCRYPTED = "CAN_BE_ENCRYPTED";

  // subtypes of a transaction request (type 8)
  short TX_REQUEST_BEGIN_SUBTYPE = 1;
  /**
   * Subtypes run from 1 to 7, and each value is written as a short in a type 8 request.
   */
  short TX_REQUEST_COMMIT_SUBTYPE = 2;
  short TX_REQUEST_ABORT_SUBTYPE = 3;
  short TX_REQUEST_COMMIT_NO_DUP_SUBTYPE = 4;
  short TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE = 5;
  short TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE = 6;
  short TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE = 7;

  // the type byte of each entry of an in-doubt resolution payload (type 23)
  byte MASK_CATEGORY = 0x10;
  /**
   * The category bit set (0x10) marks a point-to-point entry, and clear (0x00) marks pub/sub.
   */
  byte MASK_PTP_VAL = 0x10;
  byte MASK_PUBSUB_VAL = 0x00;
  /**
   * The low four bits give the list type, 1 to 4. For example, entry type 0x13 is a point-to-point
   * PREP entry.
   */
  byte MASK_LIST_TYPE = 0x0f;
  byte MASK_DNR_VAL = 0x01;
  byte MASK_UGA_VAL = 0x02;
  byte MASK_PREP_VAL = 0x03;
  byte MASK_PREQ_VAL = 0x04;
}
