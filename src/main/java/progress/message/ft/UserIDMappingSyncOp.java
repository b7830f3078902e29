package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import progress.message.broker.AgentRegistrar;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.ClientSecurityContext;

/**
 * One chunk of the client contexts (user and application ids of the client ids, with their
 * security contexts) that the active sends the standby during dynamic sync. Layout after the FT op
 * header: version byte, lastChunk boolean, int count, then per client its id, user id, application
 * id, last connected time, broker flag and security context.
 */
public class UserIDMappingSyncOp
{
    // class version info.
    public static final byte VERSION = 0;

    private ArrayList m_clients = new ArrayList();
    private boolean m_lastChunk = false;

    /**
     * An empty op: no clients, and lastChunk false.
     */
    UserIDMappingSyncOp()
    {
    }

    /**
     * Expects the stream positioned just after the FT op header; reads what
     * createUserIDMappingSyncOpMgram writes.
     */
    UserIDMappingSyncOp(DataInput input) throws IOException
    {
        // The version byte is read and ignored; only VERSION 0 is written.
        input.readByte();
        m_lastChunk = input.readBoolean();
        int size = input.readInt();
        m_clients = new ArrayList(size);
        // Fields are read in exactly the order createUserIDMappingSyncOpMgram writes them; any
        // change must be made on both sides.
        for (int i = 0; i < size; i++)
        {
            ClientContextDescriptor ccd = new ClientContextDescriptor();
            ccd.setClientId(input.readLong());
            ccd.setUserId(readOptUTF(input));
            ccd.setAppId(readOptUTF(input));
            ccd.setLastConnectedTime(input.readLong());
            ccd.setInterbroker(input.readBoolean());
            // A false flag leaves the security context null, and execute then skips the client.
            if (input.readBoolean())
                ccd.setCSC(ClientSecurityContext.getClientSecurityContext(input, (short) -1));
            m_clients.add(ccd);
        }
    }

    boolean isLastChunk()
    {
        return m_lastChunk;
    }

    ArrayList getClients()
    {
        return m_clients;
    }

    public static IMgram createUserIDMappingSyncOpMgram(ArrayList clients, boolean lastChunk) throws IOException
    {
        IMgram mgram = MgramFactory.getMgramFactory().buildOperationMgram(23);
        DataOutput output = mgram.getPayloadOutputStreamHandle();
        FTMgramFactory.addFTOpHeader(output, FTMgramFactory.USERIDMAPPING_SYNC_OP);
        output.writeByte(VERSION);
        output.writeBoolean(lastChunk);
        // A null list is sent as an empty chunk, which can still carry lastChunk.
        int size = (clients == null) ? 0 : clients.size();
        output.writeInt(size);
        for (int i = 0; i < size; i++)
        {
            ClientContextDescriptor ccd = (ClientContextDescriptor) clients.get(i);
            output.writeLong(ccd.getClientId());
            writeOptUTF(output, ccd.getUserId());
            writeOptUTF(output, ccd.getAppId());
            output.writeLong(ccd.getLastConnectedTime());
            output.writeBoolean(ccd.isInterbroker());
            ClientSecurityContext csc = ccd.getCSC();
            // The presence flag precedes the context, matching the check in the reader.
            output.writeBoolean(csc != null);
            if (csc != null)
                csc.writeToStream(output, (short) -1);
        }
        return mgram;
    }

    /**
     * Registers each client on the standby as recovery does for a connection read from the log,
     * keeping the active's last connected time.
     */
    public void execute()
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        for (int i = 0; i < m_clients.size(); i++)
        {
            ClientContextDescriptor ccd = (ClientContextDescriptor) m_clients.get(i);
            // A client without a security context is not registered.
            if (ccd.getCSC() == null)
                continue;
            reg.redoConnect(ccd.getClientId(), ccd.getCSC(), ccd.isInterbroker(), ccd.getLastConnectedTime());
        }
    }

    private static void writeOptUTF(DataOutput out, String s) throws IOException
    {
        // The presence flag keeps null apart from the empty string. writeUTF throws
        // UTFDataFormatException if the encoded string is over 65535 bytes.
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readOptUTF(DataInput in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public String toString()
    {
        return "UserIDMappingSyncOp[clients= " + m_clients.size() + ", lastChunk= " + m_lastChunk + "]";
    }
}
