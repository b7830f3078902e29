/*
 * Constants and string builders for queue-related subjects: the queue root, admin command
 * suffixes, queue types, error codes, and per-client and message-group subjects. The two
 * message-group parsers split a subject of the form "$QSYS.messageGroup.<queue>.<group>" back into
 * its parts.
 */
package progress.message.util;

import java.util.StringTokenizer;

import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/**
 * The helpers here all have to do with reserved "queue" subjects.
 */

public abstract class QueueUtil {

	/**
	 * Prepended to a queue name to form the subject that queue matching and security work on.
	 */
	public static final String QROOT = "$Q.";
	public static final String SYS_QUEUE_PREFIX = "SonicMQ.";
	public static final String TEMP_QUEUE_QUALIFIER = "TemporaryQueues";
	/**
	 * Temporary queue names are built under this prefix followed by a dot.
	 */
	public static final String TEMP_QUEUE_PREFIX = "$ISYS.USERS." + TEMP_QUEUE_QUALIFIER + ".";
	
	/**
	 * Each suffix starts with a dot so that it can be appended directly to a prefix.
	 */
	public static final String SETQUEUE = ".setQueue";
	public static final String DELQUEUE = ".delQueue";
	public static final String GETQUEUES = ".getQueues";
	public static final String CLEARQUEUE =".clearQueue";
	public static final String SETQRETRIEVETHRESHOLD = ".setQueueRetrieveThreshold";
	public static final String SETQSAVETHRESHOLD = ".setQueueSaveThreshold";
	public static final String SETMAXQUEUESIZE = ".setMaxQueueSize";
	
	/**
	 * For example, "orders" becomes "$Q.orders" before SubjectUtil computes the vector.
	 */
	public static int[] queueNameToMatchVector(String queueName)
	{
		return SubjectUtil.computeMatchVector(QROOT + queueName);
	}
	/**
	 * Returns the same "$Q."-rooted string that queueNameToMatchVector matches on, without
	 * computing a vector.
	 */
	public static String queueNameToSecSubject(String queueName)
	{
		String subject = QROOT + queueName;
		
		return subject;
	}

	/**
	 * Computed once at class load, with "*" passed for both arguments.
	 */
	public static final String PREFIX = SessionConfig.getAdminPrefix("*", "*");
	
	public static final String OPENRECEIVER = ".openReceiver";
	public static final String CLOSERECEIVER = ".closeReceiver";
	public static final String OPENBROWSER = ".openBrowser";
	public static final String CLOSEBROWSER = ".closeBrowser";
	public static final String OPENSENDER = ".openSender";
	public static final String SETTEMPQUEUE = ".setTempQueue";
	public static final String DELTEMPQUEUE = ".delTempQueue";
	
	/**
	 * Codes that tell receive, receive-without-wait and browse requests apart.
	 */
	public static final short RECEIVE_TYPE = 1;
	public static final short RCVNOWAIT_TYPE = 2;
	public static final short BROWSE_TYPE = 3;
	
	public static final String QUEUE_TYPE = "queueType";
	public static final String WRITE_ONLY = "writeOnly";
	public static final String WRITE_EXCLUSIVE = "writeExclusive";
	public static final String READ_ONLY = "readOnly";
	public static final String READ_EXCLUSIVE = "readExclusive";
	public static final String SAVE_THRESHOLD = "saveThreshold";
	public static final String RETRIEVE_THRESHOLD = "retrieveThreshold";
	public static final String MAX_QUEUE_SIZE = "maxQueueSize";

	/**
	 * System queue names are formed from the system queue prefix.
	 */
	public static final String DEAD_MESSAGE_QUEUE_NAME = SYS_QUEUE_PREFIX + "deadMessage";
	public static final String ROUTING_QUEUE_NAME = SYS_QUEUE_PREFIX + "routingQueue";

	public static final int ERRCODE_GENERIC = 0;
	public static final int ERRCODE_INVALID_SELECTOR = 1;
	public static final int ERRCODE_UNAUTHORIZED_CLIENT = 2;
	public static final int ERRCODE_EXCLUSIVE_QUEUE_ALREADY_OPEN = 3;
	
    private static final String s_queueMessageGroupSubjectPrefix = "$QSYS.messageGroup.";

    /**
     * For example, uid "u1" and appid "a" give "$QSYS.client.u1.a".
     */
    public static String getQueueClientPrefix(String uid, String appid) {
        return "$QSYS.client." + uid + "." + appid;
    }

    public static String getQueueClientSubject(String uid, String appid, String subject) {
        return getQueueClientPrefix(uid, appid) + "." + subject;
    }
    
    public static String getQueueMessageGroupPrefix() {
    	return s_queueMessageGroupSubjectPrefix;
    }
	
	/**
	 * For example, queue "q" and group "g" give "$QSYS.messageGroup.q.g".
	 */
	public static String getQueueMessageGroupSubject(String queueName, String groupName) {
    	return s_queueMessageGroupSubjectPrefix + queueName + "." + groupName; 
    }
	
	/**
	 * A plain prefix test, so a null subject throws NullPointerException.
	 */
	public static boolean isQueueMessageGroupSubject(String subject) {
		return subject.startsWith(s_queueMessageGroupSubjectPrefix);
	}
	
	/**
	 * Returns the text between the prefix and the last dot, or null when there are fewer than
	 * three tokens. A queue name may contain dots, e.g. "$QSYS.messageGroup.a.b.g" gives
	 * "a.b".
	 */
	public static String getQueueNameFromMessageGroupSubject(String subject) {
		// "$QSYS.messageGroup.<queueName>.<groupName>"
		String queueName = null;
		int index = 0;
		StringTokenizer tk = new StringTokenizer(subject, ".");
		// The count includes the two prefix tokens, so more than two means at least one token
		// follows them. The prefix text itself is not checked.
		if (tk.countTokens() > 2) {
			while (tk.hasMoreTokens()) {
				index++;
				String token = tk.nextToken();
				if (index == 3) {
					int end = subject.lastIndexOf('.');
					// The prefix is 19 characters long. For "$QSYS.messageGroup.q.g" the last dot
					// is at 20, which is past 19, so the result is "q". For "$QSYS.messageGroup.q"
					// the last dot is at 18, so the third token "q" is used instead.
					queueName = end > s_queueMessageGroupSubjectPrefix.length() ? subject.substring(s_queueMessageGroupSubjectPrefix.length(), end) : token;
					break;
				}
			}
		}
		
		return queueName;
	}
	
	/**
	 * Returns the last token when there are at least four, or "" (not null, unlike the queue-name
	 * method); a queue name with dots is skipped, so "$QSYS.messageGroup.a.b.g" gives "g".
	 */
	public static String getGroupNameFromMessageGroupSubject(String subject) {
    	// "$QSYS.messageGroup.<queueName>.<groupName>"
		String groupName = "";
		int index = 0;
		StringTokenizer tk = new StringTokenizer(subject, ".");
		// For "$QSYS.messageGroup.q" there are only three tokens, so "" is returned.
		if (tk.countTokens() > 3) {
			while (tk.hasMoreTokens()) {
				index++;
				String token = tk.nextToken();
				if (index >= 4) {
					// Each later token overwrites the one before, so the last token wins.
					groupName = token;
				}
			}
		}

		return groupName;
	}
		
	/**
	 * Codes that tell system, admin-created and temporary queues apart.
	 */
	public static final int SYSTEM_QUEUE_TYPE =  0;
	public static final int ADMIN_CREATED_QUEUE_TYPE = 1;
	public static final int TEMPORARY_QUEUE_TYPE = 2;
	
	/**
	 * String values that mark a queue as global or clustered.
	 */
	public static final String GLOBAL_QUEUE = "global";
	public static final String CLUSTERED_QUEUE = "clustered";

}
