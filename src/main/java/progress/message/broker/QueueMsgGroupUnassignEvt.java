/*
 * Records, for replay during recovery, that one or more message groups on a named queue have been
 * unassigned; every instance is marked replicate-only. The body is the queue name as UTF, then a
 * 4-byte count of group names, then each group name as UTF. writeBody produces that layout for
 * both the log and the stream, and readBodyFromStream reads it back in the same order. redo hands
 * the queue name and the whole group list to RecoveryMgr.redoQueueMsgGroupUnassign.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

public class QueueMsgGroupUnassignEvt extends LogEvent 
{
	// Member variables
	private String m_queueName;
	/**
	 * Group names in the order they were added; duplicates are kept, and all of them go to redo
	 * and into the body.
	 */
	private List<String> m_groupNames;

	// Constructor for creating instance for streaming
	public QueueMsgGroupUnassignEvt() 
	{
		m_groupNames = new ArrayList<String>();
		
		// Every constructor chains to this one, so every instance gets an empty list and the
		// replicate-only flag, including those built only to be filled by readBodyFromStream.
		setReplicateOnly(true);
	}

	public QueueMsgGroupUnassignEvt(String queueName) 
	{
		this();
		
		m_queueName = queueName;
	}
	
	public QueueMsgGroupUnassignEvt(String queueName, String groupName) 
	{
		this(queueName);
		addGroupName(groupName);
	}
	
	public void addGroupName(String groupName)
	{
		m_groupNames.add(groupName);
	}
	
	public short type() 
	{
		return 188;
	}

	public void redo(RecoveryMgr rm) 
	{
		rm.redoQueueMsgGroupUnassign(m_queueName, m_groupNames);
	}

	protected int memSizeBody() 
	{
		// Estimates two bytes per Java char; for example, queue "Q1" with groups "g" and "gg"
		// gives 4 + 2 + 4 = 10.
		int size = m_queueName.length() << 1;
		
		for (String groupName : m_groupNames)
		{
			size += (groupName.length() << 1);
		}
		
		return size;
	}

	protected int serializedSizeBody()
	{
		return streamSizeBody();
	}

	protected void writeBodyToLog(OutputStream os, long maxbytes)
			throws java.io.IOException, ELogEventTooLong 
	{
		long datalen = serializedSizeBody();
		
		// The size is checked before anything is written, so a body that is too long leaves
		// nothing partial in the log.
		if (maxbytes < datalen) 
		{
			throw new ELogEventTooLong(this);
		}

		writeBody(os);
	}

	protected int streamSizeBody() 
	{
		int size = 0;
		
		try
		{
			size += StringUtil.stringToUTF(m_queueName).length;
			size += 4; // number of group names
			
			for (String groupName : m_groupNames)
			{
				size += StringUtil.stringToUTF(groupName).length;
			}
		}
		catch (java.io.UTFDataFormatException e) 
		{
			if (DEBUG)
			{
				BrokerComponent.getComponentContext().logMessage(e, 2);
			}
		}
		
		return size;
	}
	
	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
			throws java.io.IOException 
	{
		writeBody(os);
	}

	protected void readBodyFromStream(InputStream is, boolean tteTTLConvert)
			throws java.io.IOException 
	{
		m_queueName = StreamUtil.readUTF(is);
		
		int numGroups = StreamUtil.readInt(is);
		
		// Reads in writeBody's order; addGroupName appends, so this relies on the empty list that
		// the no-arg constructor creates.
		for (int i=0; i<numGroups; i++)
		{
			addGroupName(StreamUtil.readUTF(is));
		}
	}

	private void writeBody(OutputStream os) throws java.io.IOException 
	{
		byte[] utfQueueName = StringUtil.stringToUTF(m_queueName);
		os.write(utfQueueName, 0, utfQueueName.length);
		StreamUtil.writeInt(m_groupNames.size(), os);
		
		for (String groupName : m_groupNames)
		{
			byte[] utfGroupName = StringUtil.stringToUTF(groupName);
			os.write(utfGroupName, 0, utfGroupName.length);
		}
	}

	public String toString() 
	{
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(m_queueName);
		// For queue "Q1" with groups "g" and "gg", this appends Q1 groups[2]: "g" "gg" after the
		// base text.
		sb.append(" groups[").append(m_groupNames.size()).append("]:");
		
		for (String groupName : m_groupNames)
		{
			sb.append(" \"").append(groupName).append('"');
		}
		
		return sb.toString();
	}
}
