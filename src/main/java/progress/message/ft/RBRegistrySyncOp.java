/*
 * Carries one chunk of remote broker descriptors between brokers as an operation message and
 * applies it to the routing database. createRBRegistrySyncOpMgram writes an FT op header, a
 * version byte, a last-chunk flag, a count and each descriptor. The DataInput constructor reads
 * the same fields starting at the version byte. execute adds every descriptor it read as a remote
 * broker.
 */
package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import progress.message.broker.AgentRegistrar;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

public class RBRegistrySyncOp 
{
	// class version info.
	public static final byte VERSION = 0;

	/**
	 * Stays empty for the no-argument constructor, in which case execute adds nothing.
	 */
	private ArrayList m_rbds = new ArrayList();

	private boolean m_lastChunk = false;	// indicates whether this is the last chunk
											// of RBs of a dynamic sync operation
										
	// Guaranteed message tracking number whose db content reflects all RBs sent so far
	private long m_guarTrackingNum = -1;
	
	RBRegistrySyncOp()
	{
	}

	boolean isLastChunk()
	{
		return m_lastChunk;		
	}
	
	/**
	 * The guaranteed tracking number lives only in memory; neither the builder nor the reading
	 * constructor writes or reads it.
	 */
	void setGuarTrackingNum(long guarTrkNum)
	{
		m_guarTrackingNum = guarTrkNum;		
	}
	
	long getGuarTrackingNum()
	{
		return m_guarTrackingNum;		
	}
	
    RBRegistrySyncOp(DataInput input) throws IOException
    {
		// read byte for version info.
		input.readByte();
		
		// The version byte before this is read and discarded, so every version is parsed with this
		// layout.
		m_lastChunk = input.readBoolean();

		int size = input.readInt();
		m_rbds = new ArrayList(size);

		RemoteBrokerDescriptor rbd;
		for (int i=0; i<size; i++)
		{
			rbd = new RemoteBrokerDescriptor();
			// Reads each descriptor with the same -1 argument the builder passes to writeToStream.
			rbd.readFromStream(input, (short) -1);
			m_rbds.add(rbd);
		}
    }
    
    /**
     * Writes an FT op header before the version byte; the reading constructor expects its input to
     * start after that header.
     */
    public static IMgram createRBRegistrySyncOpMgram(ArrayList rbds, boolean lastChunk) throws IOException 
	{
		IMgram mgram = 
				MgramFactory.getMgramFactory().buildOperationMgram(23); 

		DataOutput output = mgram.getPayloadOutputStreamHandle();
		FTMgramFactory.addFTOpHeader(output, (byte) 8);

		// write byte for version info.
		output.writeByte(VERSION);
				
		output.writeBoolean(lastChunk);
		
		int size = rbds.size();

				
		// Write # RemoteBrokers
		output.writeInt(size);
		
		RemoteBrokerDescriptor rbd = null;
		
		for (int i=0; i<size; i++)
		{
			rbd = (RemoteBrokerDescriptor) rbds.get(i);
			rbd.writeToStream(output, (short) -1);						
		}
				
		return mgram;
	}
    
    public void execute() throws IOException
    {
    	int size = m_rbds.size();

    	RemoteBrokerDescriptor rbd = null;
    	AgentRegistrar agentReg = AgentRegistrar.getAgentRegistrar();
    	for (int i=0; i<size; i++)
		{
    		rbd = (RemoteBrokerDescriptor) m_rbds.get(i);
    		// Each descriptor is passed field by field to the routing database's addRemoteBroker,
    		// in list order.
    		agentReg.getBrokerDatabase().getIRoutingDBQ().addRemoteBroker
    		    (rbd.getClientId(),
    		     rbd.getUrl(),
    		     rbd.getFtPeerUrl(),
    		     rbd.getNode(),
    		     rbd.getBroker(),
    		     rbd.getUser(),
    		     rbd.getPassword());
		}
    	
    }
}
