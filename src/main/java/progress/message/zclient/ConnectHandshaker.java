package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.CipherSuiteInfo;
import com.bradetec.security.pcs.EInvalidCipherSuiteException;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import progress.message.client.Credentials;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.security.cert.X509Certificate;
import progress.message.util.StringUtil;

/**
 * The connect handshake, carried in connect mgrams (type 1) whose first body byte is the subtype.
 * This class runs the client's half and the parts of the broker's half that both halves share;
 * BrokerConnectHandshaker adds the rest of the broker's half.
 *
 * <pre>
 *  1 client hello     client  sessionVer, short flags (1 load balancing, 2 fault tolerance,
 *                             4 resumed, 8 client data, 0x10 connect parameters), data, parameters
 *  3 client info      client  UTF uid, UTF appid
 *  4 challenge        broker  DES_pw(16-byte broker nonce)
 *  5 response         client  DES_pw(16-byte client nonce, SHA(broker nonce, client nonce) cut to 16)
 *  6 response 2       broker  DES_pw(48-byte master secret, SHA(secret, client nonce), pad, cipher suite)
 *                             (the suite as in 12)
 *  7 success          broker  int key bits, ConnectData, BrokerConnectParms (session 27 and up)
 *  8 no security      broker
 *  9 redirect         broker  UTF new broker URL (absent: stay)
 * 10 password request broker
 * 11 password         client  int length, SHA(password) and the password in UTF-8
 * 12 master secret    broker  DES_key(secret, SHA(secret, padded password), pad, cipher suite)
 *                             (the suite, a CipherSuiteInfo padded to 8, only for a broker whose
 *                             suite is not the default DES/MD5 one)
 * 13 client error     client  UTF message
 * </pre>
 *
 * DES_pw is DES keyed by bytes 6 to 13 of the SHA hash of the user's password (the broker keeps
 * the hash, the client computes it).
 */
public class ConnectHandshaker extends DebugObject {
  /**
   * A client of 32 and up gets the cipher suite with its key size.
   */
  public static final byte CLIENT_SESSION_VER = 32;
  /**
   * The 20-byte hash padded for DES: 20 plus computePad(20) = 4 gives 24.
   */
  protected static final int PADDED_HASH_LENGTH = 24;
  private static final int NONCE_LENGTH = 16;

  // client states
  private static final int CLIENT_WAIT_SECURITY = 20;
  private static final int CLIENT_WAIT_RESPONSE2 = 21;
  private static final int CLIENT_WAIT_MASTER_SECRET = 22;
  private static final int CLIENT_WAIT_SUCCESS = 23;
  private static final int CLIENT_DONE = 24;

  /** the number of the next temporary application id the broker gives */
  protected static long s_tmpAppIdCnt = 0;

  protected final BaseConnection m_connection;
  protected Sender m_sender;
  protected boolean m_client = true;
  protected boolean m_active = false;
  protected boolean m_securityEnabled = false;
  protected boolean m_authenticated = false;
  /** broker states: 1 wait client info, 3 challenge sent, 5 done, 6 password requested, 8 failed */
  protected int m_state = 0;

  protected IUser m_iuser;
  protected ProgressPasswordUser m_user;
  protected String m_uid;
  protected String m_appid;
  protected String m_clientData;
  protected ClientConnectParms m_clientParameters;
  protected BrokerConnectParms m_brokerParameters;
  protected byte m_incomingClientVer;
  protected boolean m_loadBalancingRequested;
  protected boolean m_faultToleranceRequested;
  protected boolean m_resumedJMSConnection;
  protected String m_newBrokerURL;

  /** DES key of the user's password (8 bytes) */
  protected byte[] m_pwKey;
  protected byte[] m_masterSecret;
  protected byte[] m_responseData;
  protected byte[] m_transformedPassword;
  /** the broker's nonce (broker side) */
  private byte[] m_challenge;
  /** the client's nonce, which the broker's response 2 hashes */
  protected byte[] m_challengeData = new byte[0];

  // client results
  private ConnectData m_connectData;
  private int m_keyBits;
  private BrokerConnectParms m_receivedBrokerParms;
  /**
   * Kept until a version mgram (subtype 2) names the broker's.
   */
  private byte m_brokerSessionVer = CLIENT_SESSION_VER;

  /** this end's certificate (SSL), or null */
  protected X509Certificate m_cert;
  /** the peer's certificate and chain when it presented them over SSL, else null */
  protected X509Certificate m_peerCert;
  protected java.security.cert.X509Certificate[] m_peerCertChain;
  /** the broker's cipher suite for message protection; on the client null while it is the default one */
  protected IPluggableCipherSuite m_brokerCipherSuite;

  public ConnectHandshaker(BaseConnection con) {
    super(null);
    m_connection = con;
    ISocket s = con.getSocket();
    if (s != null) {
      try {
        m_peerCert = s.getPeerCertificate();
        m_peerCertChain = toJdkChain(s.getPeerCertificateChain());
      } catch (RuntimeException e) {
        // no peer certificate on this transport
        m_peerCert = null;
        m_peerCertChain = null;
      }
    }
  }

  /** The chain as JDK certificates, read back from their encodings (null when there is none). */
  private static java.security.cert.X509Certificate[] toJdkChain(X509Certificate[] chain) {
    if (chain == null || chain.length == 0) {
      return null;
    }
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      java.security.cert.X509Certificate[] r = new java.security.cert.X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++) {
        r[i] = (java.security.cert.X509Certificate) cf.generateCertificate(
            new ByteArrayInputStream(chain[i].getEncoded()));
      }
      return r;
    } catch (CertificateException e) {
      SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
      return null;
    }
  }

  public boolean isDone() {
    return m_client ? m_state == CLIENT_DONE : m_state == 5;
  }

  // ------------------------------------------------------------------ shared helpers

  protected static boolean compareSubtype(IMgram m, int subtype) {
    // An empty body never matches, so no index error.
    return m.getBodyLength() > 0 && m.getRawBody()[0] == subtype;
  }

  protected static void verifySubtype(IMgram m, int subtype) throws EUnexpectedMgram {
    if (!compareSubtype(m, subtype)) {
      throw new EUnexpectedMgram(m);
    }
  }

  protected static int computePad(int length) {
    // Bytes that pad length to a multiple of 8: 20 gives 4, 24 and 0 give 0.
    return (8 - length % 8) % 8;
  }

  protected static Object newInstance(String className) throws EInauthenticClient {
    try {
      return Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      // Missing crypto classes fail the handshake as an authentication error.
      throw new EInauthenticClient(className + ": " + e);
    }
  }

  protected static byte[] sha(byte[] a, byte[] b) throws EInauthenticClient {
    ISHA sha = (ISHA) newInstance("progress.message.crypto.SHA");
    sha.add(a);
    if (b != null) {
      sha.add(b);
    }
    return sha.digest();
  }

  /** The first length bytes of SHA(master secret, client nonce). */
  protected byte[] getHash(int length) throws EInauthenticClient {
    byte[] h = sha(m_masterSecret, m_challengeData);
    byte[] r = new byte[length];
    // Bytes past the hash's length stay zero.
    System.arraycopy(h, 0, r, 0, Math.min(length, h.length));
    return r;
  }

  private static void des(int mode, byte[] key, byte[] src, int srcOffset, byte[] dest, int destOffset, int length)
      throws EInauthenticClient {
    IDES des = (IDES) newInstance("progress.message.crypto.DES");
    des.init(mode, key);
    des.doFinal(src, srcOffset, length, dest, destOffset);
  }

  /** The client's proof that it read the broker's nonce: SHA(broker nonce, client nonce) cut to the nonce length. */
  private static byte[] challengeProof(byte[] brokerNonce, byte[] clientNonce) throws EInauthenticClient {
    byte[] h = sha(brokerNonce, clientNonce);
    byte[] r = new byte[NONCE_LENGTH];
    // The hash must be at least 16 bytes long.
    System.arraycopy(h, 0, r, 0, NONCE_LENGTH);
    return r;
  }

  /** DES with the password key; length is a multiple of 8. */
  protected final void DESEncrypt(byte[] src, int srcOffset, byte[] dest, int destOffset, int length)
      throws EInauthenticClient {
    des(IDES.ENCRYPT, m_pwKey, src, srcOffset, dest, destOffset, length);
  }

  protected final void DESDecrypt(byte[] src, int srcOffset, byte[] dest, int destOffset, int length)
      throws EInauthenticClient {
    des(IDES.DECRYPT, m_pwKey, src, srcOffset, dest, destOffset, length);
  }

  private static IMgram connectMgram(byte[] payload) {
    return MgramFactory.getMgramFactory().buildConnectMgram(payload, 0);
  }

  private static byte[] body(IMgram m) {
    byte[] raw = m.getRawBody();
    int len = m.getBodyLength();
    // The raw body can be longer than the body; the length checks below rely on the exact length.
    if (raw.length == len) {
      return raw;
    }
    byte[] b = new byte[len];
    System.arraycopy(raw, 0, b, 0, len);
    return b;
  }

  /** The broker's challenge: its nonce encrypted with the password key. */
  protected IMgram buildChallenge1() throws EInauthenticClient {
    // A fresh nonce each time, kept so the client's proof can be checked.
    m_challenge = new byte[NONCE_LENGTH];
    ProgressSecureRandom.theSecureRandom().nextBytes(m_challenge);
    byte[] payload = new byte[1 + NONCE_LENGTH];
    payload[0] = 4;
    DESEncrypt(m_challenge, 0, payload, 1, NONCE_LENGTH);
    return connectMgram(payload);
  }

  /** Tells the client that the broker runs without security. */
  protected IMgram buildSecDisabledMgram() {
    return connectMgram(new byte[] {8});
  }

  /**
   * The broker's proof of the password: the master secret and its hash with the client nonce, then
   * the broker's cipher suite as message 12 carries it (the broker protects every connection with it).
   */
  protected IMgram buildChallengeResponse2() throws EInauthenticClient, EInvalidCipherSuiteException {
    m_masterSecret = new byte[48];
    ProgressSecureRandom.theSecureRandom().nextBytes(m_masterSecret);
    byte[] suite = cipherSuiteBytes();
    // 48 secret, 20 hash and 4 zero bytes, then the suite: 72 bytes with the default suite, always
    // a multiple of 8 for DES.
    m_responseData = new byte[48 + PADDED_HASH_LENGTH + suite.length];
    System.arraycopy(m_masterSecret, 0, m_responseData, 0, 48);
    byte[] hash = getHash(20);
    System.arraycopy(hash, 0, m_responseData, 48, hash.length);
    System.arraycopy(suite, 0, m_responseData, 48 + PADDED_HASH_LENGTH, suite.length);
    byte[] payload = new byte[m_responseData.length + 1];
    payload[0] = 6;
    DESEncrypt(m_responseData, 0, payload, 1, m_responseData.length);
    return connectMgram(payload);
  }

  /** The broker's cipher suite padded to 8 bytes, as message 12 carries it; empty for the default suite. */
  private byte[] cipherSuiteBytes() throws EInvalidCipherSuiteException {
    if (m_brokerCipherSuite == null || m_brokerCipherSuite.isSonicCipherSuite()) {
      return new byte[0];
    }
    try {
      CipherSuiteInfo info = m_brokerCipherSuite.getCipherSuiteInfo();
      // Clients before session version 32 get the suite without its key size.
      byte[] data = m_incomingClientVer < 32 ? info.writeBytesWithoutKeySize() : info.writeBytes();
      byte[] r = new byte[data.length + computePad(data.length)];
      System.arraycopy(data, 0, r, 0, data.length);
      return r;
    } catch (IOException e) {
      throw new EInvalidCipherSuiteException("Unable to get Broker side cipher information");
    }
  }

  /**
   * Handles a connect mgram: the client's half, and the broker's challenge response.
   */
  public void handleConnectMgram(IMgram m) throws EInauthenticClient, EInauthenticBroker, EUnexpectedMgram,
      EMgramFormatError, EInvalidCipherSuiteException {
    if (m_client) {
      handleClientMgram(m);
      return;
    }
    // Accepted only after the challenge went out (state 3); 33 bytes are one subtype byte and two
    // nonces.
    if (m_state == 3 && compareSubtype(m, 5)) {
      byte[] b = body(m);
      if (b.length != 1 + 2 * NONCE_LENGTH) {
        throw new EInauthenticClient();
      }
      byte[] plain = new byte[2 * NONCE_LENGTH];
      DESDecrypt(b, 1, plain, 0, plain.length);
      m_challengeData = new byte[NONCE_LENGTH];
      System.arraycopy(plain, 0, m_challengeData, 0, NONCE_LENGTH);
      byte[] proof = new byte[NONCE_LENGTH];
      System.arraycopy(plain, NONCE_LENGTH, proof, 0, NONCE_LENGTH);
      // only a client that decrypted the challenge with the right key knows the broker's nonce
      if (!MessageDigest.isEqual(proof, challengeProof(m_challenge, m_challengeData))) {
        // State 8 keeps isDone false.
        m_state = 8;
        throw new EInauthenticClient();
      }
      m_sender.send(buildChallengeResponse2());
      m_state = 5;
    } else if (compareSubtype(m, 13)) {
      m_state = 8;
      throw new EInauthenticClient(readUTF(m, 1));
    } else {
      throw new EUnexpectedMgram(m);
    }
  }

  private static String readUTF(IMgram m, int offset) throws EMgramFormatError {
    try {
      return StringUtil.UTFToString(m.getRawBody(), offset);
    } catch (UTFDataFormatException | ArrayIndexOutOfBoundsException e) {
      throw new EMgramFormatError(e.toString());
    }
  }

  // ------------------------------------------------------------------ client half

  /**
   * Starts the client's half: sends the version mgram, the client hello and the client info.
   *
   * @param principal the user (its password, when it has one, proves it)
   * @param appid the application id asked for
   * @param flags the hello's flags (load balancing, fault tolerance, resumed)
   */
  public void connectClient(Principal principal, String appid, short flags, String clientData,
      ClientConnectParms parms) throws IOException, EInauthenticClient {
    m_client = true;
    m_sender = m_connection.getSender();
    // A principal without a name is sent as an empty user id.
    m_uid = (principal == null || principal.getName() == null) ? "" : principal.getName();
    m_appid = appid;
    if (principal instanceof Credentials && ((Credentials) principal).getPassword() != null) {
      // Bytes 6 to 13 of the password hash key DES, so the hash must be at least 14 bytes.
      byte[] hash = new ProgressPasswordUser(m_uid, ((Credentials) principal).getPassword()).getTestPattern();
      m_pwKey = new byte[8];
      System.arraycopy(hash, 6, m_pwKey, 0, 8);
      String password = ((Credentials) principal).getPassword();
      byte[] clear = password.getBytes("UTF-8");
      // Hash followed by the UTF-8 password; message 11 sends it, and padded it keys message 12.
      m_transformedPassword = new byte[hash.length + clear.length];
      System.arraycopy(hash, 0, m_transformedPassword, 0, hash.length);
      System.arraycopy(clear, 0, m_transformedPassword, hash.length, clear.length);
    }

    // Queued before the hello and the client info, in that order.
    m_sender.send(MgramFactory.getMgramFactory().buildVersionMgram(0, (byte) 26, CLIENT_SESSION_VER));

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    dos.writeByte(1);
    dos.writeByte(CLIENT_SESSION_VER);
    short lflags = flags;
    // The caller's flags are kept; 8 and 0x10 are set just when their parts follow, so the broker
    // knows what to read.
    if (clientData != null) {
      lflags |= 8;
    }
    if (parms != null) {
      lflags |= 0x10;
    }
    dos.writeShort(lflags);
    if (clientData != null) {
      dos.writeUTF(clientData);
    }
    if (parms != null) {
      // Everything written through dos must reach bos before parms writes to bos directly.
      dos.flush();
      parms.serialize(bos);
    }
    dos.flush();
    m_sender.send(connectMgram(bos.toByteArray()));

    bos = new ByteArrayOutputStream();
    bos.write(3);
    bos.write(StringUtil.stringToUTF(m_uid));
    bos.write(StringUtil.stringToUTF(m_appid == null ? "" : m_appid));
    m_sender.send(connectMgram(bos.toByteArray()));
    m_state = CLIENT_WAIT_SECURITY;
  }

  private void handleClientMgram(IMgram m) throws EInauthenticClient, EInauthenticBroker, EUnexpectedMgram,
      EMgramFormatError, EInvalidCipherSuiteException {
    byte[] b = body(m);
    if (b.length == 0) {
      throw new EUnexpectedMgram(m);
    }
    int subtype = b[0];
    // The version and redirect mgrams are taken in any state.
    if (subtype == 2) {
      if (b.length > 1) {
        m_brokerSessionVer = b[1];
      }
      return;
    }
    if (subtype == 9) {
      // Three bytes at least: the subtype and a UTF length; less means stay.
      m_newBrokerURL = (b.length > 2) ? readUTF(m, 1) : null;
      return;
    }
    switch (m_state) {
      case CLIENT_WAIT_SECURITY:
        if (subtype == 4) {
          requirePassword();
          // Exactly one subtype byte and one 16-byte nonce.
          if (b.length != 1 + NONCE_LENGTH) {
            throw new EInauthenticBroker();
          }
          byte[] brokerNonce = new byte[NONCE_LENGTH];
          DESDecrypt(b, 1, brokerNonce, 0, NONCE_LENGTH);
          m_challengeData = new byte[NONCE_LENGTH];
          ProgressSecureRandom.theSecureRandom().nextBytes(m_challengeData);
          byte[] nonces = new byte[2 * NONCE_LENGTH];
          System.arraycopy(m_challengeData, 0, nonces, 0, NONCE_LENGTH);
          // Client nonce, then the proof: 32 bytes, four DES blocks.
          System.arraycopy(challengeProof(brokerNonce, m_challengeData), 0, nonces, NONCE_LENGTH, NONCE_LENGTH);
          byte[] payload = new byte[1 + nonces.length];
          payload[0] = 5;
          DESEncrypt(nonces, 0, payload, 1, nonces.length);
          m_sender.send(connectMgram(payload));
          m_state = CLIENT_WAIT_RESPONSE2;
          return;
        } else if (subtype == 6) {
          // without a challenge only over SSL (a broker that knows the client's certificate)
          if (m_peerCert == null) {
            throw new EInauthenticBroker();
          }
          readResponse2(b);
          return;
        } else if (subtype == 8) {
          // Without security the broker's next mgram is success.
          m_state = CLIENT_WAIT_SUCCESS;
          return;
        } else if (subtype == 10) {
          requirePassword();
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          bos.write(11);
          DataOutputStream dos = new DataOutputStream(bos);
          try {
            // The length prefix tells the broker where the password ends.
            dos.writeInt(m_transformedPassword.length);
            dos.write(m_transformedPassword);
            dos.flush();
          } catch (IOException e) {
            throw new EInauthenticClient(e.toString());
          }
          m_sender.send(connectMgram(bos.toByteArray()));
          m_state = CLIENT_WAIT_MASTER_SECRET;
          return;
        } else if (subtype == 7) {
          readSuccess(b);
          return;
        }
        break;
      case CLIENT_WAIT_RESPONSE2:
        if (subtype == 6) {
          readResponse2(b);
          return;
        }
        break;
      case CLIENT_WAIT_MASTER_SECRET:
        if (subtype == 12) {
          readMasterSecret(b);
          return;
        }
        break;
      case CLIENT_WAIT_SUCCESS:
        if (subtype == 7) {
          readSuccess(b);
          return;
        }
        break;
      default:
        break;
    }
    // Any other subtype, or one that comes in the wrong state, ends the handshake.
    throw new EUnexpectedMgram(m);
  }

  private void requirePassword() throws EInauthenticClient {
    if (m_pwKey == null) {
      throw new EInauthenticClient(prAccessor.getString("STR121"));
    }
  }

  /** Checks the broker's proof of the password and keeps the master secret. */
  private void readResponse2(byte[] b) throws EInauthenticClient, EInauthenticBroker,
      EInvalidCipherSuiteException {
    requirePassword();
    int len = b.length - 1;
    // At least the secret and hash (68 bytes) and whole DES blocks; the default layout is 72.
    if (len < 48 + 20 || len % 8 != 0) {
      throw new EInauthenticBroker();
    }
    byte[] plain = new byte[len];
    DESDecrypt(b, 1, plain, 0, len);
    m_masterSecret = new byte[48];
    System.arraycopy(plain, 0, m_masterSecret, 0, 48);
    byte[] hash = new byte[20];
    System.arraycopy(plain, 48, hash, 0, 20);
    // Only a broker holding the password hash could have encrypted a secret that matches its hash.
    if (!MessageDigest.isEqual(hash, getHash(20))) {
      throw new EInauthenticBroker();
    }
    readCipherSuite(plain, len);
    m_state = CLIENT_WAIT_SUCCESS;
  }

  /**
   * The master secret the broker sends after an external authentication, followed by the broker's
   * cipher suite when that is not the default one.
   */
  private void readMasterSecret(byte[] b) throws EInauthenticClient, EInauthenticBroker,
      EInvalidCipherSuiteException {
    // DES here is keyed by the zero-padded transformed password; for example, 26 bytes pad to 32.
    byte[] paddedKey = new byte[m_transformedPassword.length + computePad(m_transformedPassword.length)];
    System.arraycopy(m_transformedPassword, 0, paddedKey, 0, m_transformedPassword.length);
    int len = b.length - 1;
    // This message always carries the padded hash, so 72 bytes at least.
    if (len < 48 + PADDED_HASH_LENGTH || len % 8 != 0) {
      throw new EInauthenticBroker();
    }
    byte[] plain = new byte[len];
    des(IDES.DECRYPT, paddedKey, b, 1, plain, 0, len);
    m_masterSecret = new byte[48];
    System.arraycopy(plain, 0, m_masterSecret, 0, 48);
    byte[] hash = new byte[20];
    System.arraycopy(plain, 48, hash, 0, 20);
    // Only the first 20 bytes of SHA(secret, padded key) are sent.
    byte[] expected = sha(m_masterSecret, paddedKey);
    byte[] e20 = new byte[20];
    System.arraycopy(expected, 0, e20, 0, 20);
    if (!MessageDigest.isEqual(hash, e20)) {
      throw new EInauthenticBroker();
    }
    readCipherSuite(plain, len);
    m_state = CLIENT_WAIT_SUCCESS;
  }

  /** The broker's cipher suite after the master secret and its padded hash, when the broker sent one. */
  private void readCipherSuite(byte[] plain, int len) throws EInvalidCipherSuiteException {
    // Bytes past 72 are the suite; without them the default suite stays, and m_brokerCipherSuite
    // stays null.
    if (len > 48 + PADDED_HASH_LENGTH) {
      byte[] suite = new byte[len - 48 - PADDED_HASH_LENGTH];
      System.arraycopy(plain, 48 + PADDED_HASH_LENGTH, suite, 0, suite.length);
      CipherSuiteInfo info = new CipherSuiteInfo();
      try {
        info.readBytes(suite);
      } catch (IOException | RuntimeException e) {
        throw new EInvalidCipherSuiteException(e.toString());
      }
      m_brokerCipherSuite = AbstractCipherSuite.getCipherSuiteInstance(info);
    }
  }

  private void readSuccess(byte[] b) throws EMgramFormatError {
    try {
      // Offset 1 skips the subtype byte.
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b, 1, b.length - 1));
      m_keyBits = dis.readInt();
      m_connectData = ConnectData.readFromStream(dis, (short) -1);
      // Broker parameters come only when bytes remain (session 27 and up).
      if (dis.available() > 0) {
        m_receivedBrokerParms = BrokerConnectParms.unserialize(dis);
      }
    } catch (IOException e) {
      throw new EMgramFormatError(e.toString());
    }
    m_state = CLIENT_DONE;
  }

  /** The client's result: what the broker gave, or null before the success mgram. */
  public ConnectData getConnectData() {
    return m_connectData;
  }

  public int getKeyBits() {
    return m_keyBits;
  }

  public BrokerConnectParms getReceivedBrokerConnectParms() {
    return m_receivedBrokerParms;
  }

  public byte getBrokerSessionVer() {
    return m_brokerSessionVer;
  }

  /** The URL the broker redirected to, or null. */
  public String getRedirectURL() {
    return m_newBrokerURL;
  }

  public byte[] getClientMasterSecret() {
    return m_masterSecret;
  }

  /** The cipher suite the broker named in the handshake, or null for the default one. */
  public IPluggableCipherSuite getCipherSuite() {
    return m_brokerCipherSuite;
  }

  /** A message protection of the negotiated cipher suite, not yet initialized. */
  public IMessageProtection newMessageProtection() throws ReflectiveOperationException,
      EInvalidCipherSuiteException {
    // No suite named means the default DES/MD5 one.
    if (m_brokerCipherSuite == null) {
      return (IMessageProtection) Class.forName("progress.message.crypto.MessageProtection")
          .getDeclaredConstructor().newInstance();
    }
    return AbstractCipherSuite.getNewMessageProtectionInstance(m_brokerCipherSuite);
  }
}
