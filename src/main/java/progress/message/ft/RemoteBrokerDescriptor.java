/*
 * Holds the identity, addresses, credentials and names of a remote broker and serializes them to
 * and from a binary stream in one fixed field order. writeToStream writes a version byte, the long
 * client id, then UTF strings, putting a presence boolean before each of the three optional
 * strings (FT peer URL, user, password). readFromStream consumes the same sequence, and
 * getRemoteBrokerDescriptor wraps it to build a fresh instance from a stream.
 */
package progress.message.ft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.util.StringUtil;

/*
 * Describes a remote broker. Some values could be null depending on the way
 * the broker is registered.
 */

public class RemoteBrokerDescriptor{
    
    private byte m_version; 
    private long m_cid;
    private String m_url;
    private String m_ftPeerUrl;
    private String m_user;
    private String m_password;
    private String m_node;
    private String m_broker;
    
    public static final byte CURRENT_VERSION = (byte)1;
    
    public RemoteBrokerDescriptor(){     
        m_version = 0;  
    }
    
    public int length(){
        // Counts 8 bytes for the long id, one byte for each of the three presence flags, and
        // StringUtil.lengthUTF for every string that writeToStream emits; url, node and broker are
        // always counted, as they are always written. With all three optional strings null the
        // result is 8 + 3 + the sizes of url, node and broker.
        return 8 + // m_cid
            StringUtil.lengthUTF(m_url) +
            1 + (m_ftPeerUrl != null ? StringUtil.lengthUTF(m_ftPeerUrl) : 0) +
            1 + (m_user != null ? StringUtil.lengthUTF(m_user) : 0) +
            1 + (m_password != null ? StringUtil.lengthUTF(m_password) : 0) +
            StringUtil.lengthUTF(m_node) +
            StringUtil.lengthUTF(m_broker);
    }

    public void setClientId(long cid){
        m_cid = cid;
    }
    
    public void setUrl(String url){
        m_url = url;
    }
    
    public void setFtPeerUrl(String ftPeerUrl){
        m_ftPeerUrl = ftPeerUrl;
    }
    
    public void setUser(String user){
        m_user = user;
    }
    
    public void setPassword(String password){
        m_password = password;
    }
    
    public void setNode(String node){
        m_node = node;
    }
    
    public void setBroker(String broker){
        m_broker = broker;
    }
    
    public long getClientId(){
        return m_cid;
    }
    
    public String getUrl(){
        return m_url;
    }
    
    public String getFtPeerUrl(){
        return m_ftPeerUrl;
    }
    
    public String getUser(){
        return m_user;
    }
    
    public String getPassword(){
        return m_password;
    }
    
    public String getNode(){
        return m_node;
    }
    
    public String getBroker(){
        return m_broker;
    }
    
    /**
     * The order of writes must match readFromStream exactly. The version is written with
     * writeByte, so only its low 8 bits reach the stream. url, node and broker have no presence
     * flag, so they must be set before calling.
     */
    public void writeToStream(DataOutput stream, short version) throws IOException { 
        stream.writeByte(version);
        stream.writeLong(m_cid);
        stream.writeUTF(m_url);
        
        // The flag tells the reader whether a UTF string follows, so a null optional field is
        // still null after a round trip.
        stream.writeBoolean(m_ftPeerUrl != null);
        if (m_ftPeerUrl != null) {
            stream.writeUTF(m_ftPeerUrl);
        }
        
        stream.writeBoolean(m_user != null);
        if (m_user != null){
            stream.writeUTF(m_user);
        }
        
        stream.writeBoolean(m_password != null);
        if (m_password != null){
            stream.writeUTF(m_password);
        }
        
        stream.writeUTF(m_node);
        stream.writeUTF(m_broker);
    }
    
    public void readFromStream(DataInput stream, short version) throws IOException{
        // The leading version byte is consumed and discarded, and the version argument is not
        // consulted.
        stream.readByte();
        m_cid = stream.readLong();
        m_url = stream.readUTF();
        // When a flag is false the field keeps its previous value; on an instance from
        // getRemoteBrokerDescriptor that value is null.
        if (stream.readBoolean()) {
            m_ftPeerUrl = stream.readUTF();
        }
        if (stream.readBoolean()) {
            m_user = stream.readUTF();
        }
        if (stream.readBoolean()) {
            m_password = stream.readUTF();
        }
        m_node = stream.readUTF();
        m_broker = stream.readUTF();
    }
    
    public static RemoteBrokerDescriptor getRemoteBrokerDescriptor(DataInput stream, short version) throws IOException{
        RemoteBrokerDescriptor rbd = new RemoteBrokerDescriptor();
        rbd.readFromStream(stream, version);
        return rbd;
    }
    
    public String toString(){
        return "RemoteBrokerDescriptor [m_cid:" + m_cid + ", m_url:" + m_url + ", m_ftPeerUrl:" + m_ftPeerUrl 
            + ", m_user:" + m_user + ", m_password:" + m_password + ", m_node:" + m_node + ", m_broker:" + m_broker + "]";
    }
    
}
