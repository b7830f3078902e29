package progress.message.broker;

import progress.message.util.ArrayUtil;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/*
 * AddrUtil provides static methods to create and parse subjects and topic
 * addresses.
 */
public final class AddrUtil {
	static volatile boolean SUBJECT_CACHE_LOADED = false;

	static int s_ISYS = 0;

	static int s_USERS = 0;

	static int s_broker = 0;

	static byte s_sCode[] = null;

	static AgentRegistrar s_reg;

	/**
	 * Builds a directed address for the given client id and operation,
	 * reusing the given buffer if one is passed.
	 */
	static byte[] directedAddr(long id, int operation,
			byte reuseableSubject[]) {
		// Lazy load without synchronization; concurrent first calls may compute the same codes
		// twice, which gives the same values.
		if (!SUBJECT_CACHE_LOADED) {
			s_reg = AgentRegistrar.getAgentRegistrar();
			s_ISYS = SubjectUtil.computeSCode("$ISYS", 0, "$ISYS".length());
			s_USERS = SubjectUtil.computeSCode("USERS", 0, "USERS".length());
			s_broker = SubjectUtil.computeSCode(Config.BROKER_UID, 0,
					Config.BROKER_UID.length());
			SUBJECT_CACHE_LOADED = true;
		}

		byte m_subject[] = reuseableSubject;

		// A reused buffer keeps its fixed header fields; only the per-call fields from offset 10
		// to 25 are rewritten.
		if (m_subject == null) {
			m_subject = new byte[30];
			ArrayUtil.writeShort(m_subject, 0, (short) 7);
			ArrayUtil.writeInt(m_subject, 2, s_ISYS);
			ArrayUtil.writeInt(m_subject, 6, s_USERS);
			ArrayUtil.writeInt(m_subject, 26, s_broker);
		}

		int UserId = clientIdToUid(id);
		int AppId = clientIdToAppid(id);

		ArrayUtil.writeInt(m_subject, 10, operation);
		ArrayUtil.writeInt(m_subject, 14, UserId);
		ArrayUtil.writeInt(m_subject, 18, AppId);
		ArrayUtil.writeInt(m_subject, 22, s_reg.getCollectiveSCode());

		return m_subject;
	}

	/**
	 * Converts a client uid and appid to a client long.
	 */
	public final static long stringToClientId(String uid, String appId) {
		return SessionConfig.stringToClientId(uid, appId);
	}

	/**
	 * Obtains user's uid from a directed subject (by skipping the first 2
	 * fields).
	 */
	static int getUidFromAdmin(ISubject s) throws EInvalidAdminAddress {
		try {
			return s.getMatchVector()[2];
		} catch (IndexOutOfBoundsException e) {
			throw new EInvalidAdminAddress();
		}
	}

	/**
	 * Obtains user's id from a directed subject (by skipping the first 2
	 * fields).
	 */
	static long getIdFromAdmin(ISubject s) throws EInvalidAdminAddress {
		int vector[] = s.getMatchVector();
		try {
			long l1 = 0L;
			// The low int is masked so sign extension cannot fill the high half: a vector value of
			// -1 gives 0x00000000FFFFFFFF before the OR.
			l1 = vector[2];
			l1 &= 4294967295L;
			long l2 = 0L;
			l2 = vector[3];
			l2 <<= 32;
			return l1 | l2;
		} catch (IndexOutOfBoundsException e) {
			throw new EInvalidAdminAddress();
		}
	}

	/**
	 * Obtains the user's id from a directed subject (by skipping the first 3
	 * fields).
	 */
	public static long getIdFromDirectedSubject(ISubject sub)
			throws EInvalidClientAddress {
		int vector[] = sub.getMatchVector();
		try {
			long l1 = 0L;
			// Like getIdFromAdmin but one field further in; the low word sits at index 3 and the
			// high word at 4.
			l1 = vector[3];
			l1 &= 4294967295L;
			long l2 = 0L;
			l2 = vector[4];
			l2 <<= 32; // upper MSB int shift
			return l1 | l2;
		} catch (IndexOutOfBoundsException e) {
			throw new EInvalidClientAddress();
		}
	}

	/**
	 * Converts a client (long) to his uid (low 4 bytes of clientid).
	 */
	public static int clientIdToUid(long clientId) {
		// Keeps the low 32 bits; for example, 0x0000000500000007 gives uid 7.
		return (int) clientId;
	}

	/**
	 * Converts a client (long) to his appid (high 4 bytes of clientid).
	 */
	public static int clientIdToAppid(long clientId) {
		// Unsigned shift takes the high 32 bits; for 0x0000000500000007 the appid is 5.
		return (int) (clientId >>> 32);
	}

	/**
	 * Creates the directed "Swizzle" subject for the given client.
	 */
	public static final String getSwizzleString(long clientId)
			throws EClientNotRegistered {
		AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
		IClientContext cc = reg.getClient(clientId);

		return SessionConfig.getDirectedSubject(cc.getUid(), cc.getAppid(),
				reg.getCollective(), Config.BROKER_UID, "Swizzle");
	}

}
