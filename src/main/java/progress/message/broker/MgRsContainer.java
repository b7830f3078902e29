package progress.message.broker;

import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.List;

import progress.message.db.EDatabaseException;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
 * Class that stores messages for the
 * MsgRestorer to deliver to the client
 *
 */

public class MgRsContainer extends DebugObject {
    /**
     * Index of the next list entry to examine; entry msgIndex-1 is the last one examined.
     */
    int                       msgIndex;
    /**
     * Fixed at construction, so entries added to the list later are never read.
     */
    int                       s_length;
    List                      m_clientMsgs;
    BrokerDatabase            broker_db;
    long                      client_id;
    IClientContext            m_cc;
    MsgRestorer               m_restorer = null;
    MsgSaver                  msgSaver;
    /**
     * Extra tracing, switched by bit 0x40 of the debug flags.
     */
    boolean DEBUG1 = (debugFlags & 0x40) > 0;
    /**
     * Constructor that specifies the
     * client's context
     * @param cc  client's context
     * @param clientMsgs  list of messages to send to the client
     */
    public MgRsContainer(IClientContext cc, List clientMsgs) {
      super(DebugState.GLOBAL_DEBUG_ON ? "MgRsContainer " + cc.getId() : null);
      m_clientMsgs = clientMsgs;
      s_length     = m_clientMsgs.size();
      m_cc         = cc;
      client_id    = cc.getId();
      msgSaver     = AgentRegistrar.getAgentRegistrar().getMsgSaver();
      broker_db    = AgentRegistrar.getAgentRegistrar().getBrokerDatabase();
      msgIndex     = 0;
    }//MgRsContainer
    
    void setMsgRestorer(MsgRestorer restorer){
      m_restorer = restorer;
    }//setMsgRestorer

    long getCurrentMsgID(){
      // Returns -1 before the first entry has been examined. After two entries have been examined
      // it returns the id of entry 1.
      if (msgIndex > s_length|| msgIndex <=0)
        return -1;      
      IDbUndelData undel = (IDbUndelData)m_clientMsgs.get(msgIndex-1);
      return undel.getMessageId();
    }//getCurrentMsgID

    /**
     * Get the next mgram to be restored to the client
     * @return  next mgram, null if there are no more
     */
    IMgram getNextMgram(IQueryCancelCheck chk)
      throws EDatabaseException, InterruptedIOException, InterruptedException
    {
      IMgram            m = null;
      IClientContext cc = (m_restorer==null)?null:m_restorer.getCC();
      ICCGuarDoubtManager dm = null; 
      if(cc != null)
        dm = cc.getGuarDoubtManager();
      
      
      while(m == null && msgIndex < s_length){
        IDbUndelData undel = (IDbUndelData)m_clientMsgs.get(msgIndex);
        long seq           = undel.getSequenceNumber();
        long mid           = undel.getMessageId();
        boolean set_successor = undel.getRedelivery();
        boolean fromRemoteBroker = undel.getFromRemoteBroker();
        int     size       = undel.getMessageSize();
        boolean skip       = false;
        long    maxDBSequenceNumber = m_restorer.getMaxDBSequenceNumber();
        // A sequence number above the restorer's database maximum is skipped; -1 disables the
        // check.
        if (maxDBSequenceNumber > -1 && maxDBSequenceNumber <  seq){
            if (DEBUG) debug("Skipping msgId= "+mid+" seq= "+seq+" > max db seq#");
            skip = true;
        }
        // A message the client still has a pending guarantee for is not restored again; skipped
        // ids are reported to the restorer.
        if(!skip && (cc == null || cc.getPendingGuar(mid)==null)){  
          m = broker_db.getMgram(        chk,
                                        undel.getDbRef(),
                                             seq,mid,
                                        undel.getMgram());
          if(m!=null){
            m.getBrokerHandle().setTrackedSize(size);  
            // Decide whether this client expects the message in guaranteed format;
            // flag the mgram when its format does not match.
            boolean dbGuar = true;
            // Only a non-durable subscriber can expect the non-guaranteed format, unless the
            // session is exactly-once at version 28 or above and the message is non-persistent
            // replicated.
            if(m_cc.isDurable())
              dbGuar = true;
            else if(SessionConfig.isNonDurableSubscriber(m_cc.getAppid())){                        		    
              if( m_cc.isXOnce() && m_cc.getClientSessionVer() >= 28 && m.isNonPersistentReplicated()) 
                dbGuar = true;
              else
                dbGuar = false;
            }else if(InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(client_id)){
              dbGuar = true;
            }else{
              dbGuar = true;
            }
            if(dbGuar){
              if(!m.isGuarenteed())
                m.getBrokerHandle().setGuarFormatIncorrect(true); 
            }else{
              if(m.isGuarenteed()){
                //Error... force to nonguarnteed
                m.getBrokerHandle().setGuarFormatIncorrect(true); 
              }
            }
          }//m!=null - caught by null check below
        }else{
          m = null;
          m_restorer.messageSkipped(mid, seq);
        }
        // A null mgram from the database advances the index without being reported as skipped.
        if(m != null){
          if (set_successor) {
            m.setSuccessor(true);
          }else if (dm != null){
            dm.addRestoredFromDb(undel.getMessageId());
          }
          
          HashSet undelSubjectsIds = undel.getUndelSubjectIds();
          if (undelSubjectsIds != null){
            m.getBrokerHandle().addSubjectFilter(m_cc.getSubjectFilterId(), new TrackedSubjectFilter(undelSubjectsIds));
          }
          if (fromRemoteBroker) {
        	  m.getBrokerHandle().setFromRemoteBroker(fromRemoteBroker);
          }
        }
        // The cached mgram is released from every entry, whether it was delivered or skipped.
        undel.setMgram(null);
        msgIndex++;        
      }//while
      return m;
    }//getNextMgram
    
    /**
     * call to indicate that the last mgram
     * has been restored to the client
     */
    void close(){
      if (DEBUG1) debug("NumMessages= " + s_length);
      m_cc = null;
    }//close
    
    int length(){
      return s_length;
    }//length
    
}//class MgRsContainer
