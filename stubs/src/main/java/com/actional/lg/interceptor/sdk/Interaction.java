// Stand-in for the class of this name in a monitoring agent's interceptor SDK (no registry serves
// it): a plain in-memory model with only the members the project calls; it reports to no agent.
package com.actional.lg.interceptor.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** One monitored interaction (a message received or sent) and what is known of it. */
public abstract class Interaction
{
    String m_interactionID = UUID.randomUUID().toString();
    String m_flowID = UUID.randomUUID().toString();
    String m_parentID = null;
    String m_chainID = null;
    private String m_peerAddr, m_url, m_groupName, m_serviceName, m_opName, m_failure;
    private short m_peerType;
    private boolean m_oneWay;
    private byte[] m_payload;
    private int m_size;
    private final Map m_msgFields = new HashMap();
    private final List m_evaluators = new ArrayList();

    public boolean getIncludeMsg() { return true; }
    public String getInteractionID() { return m_interactionID; }
    public String getFlowID() { return m_flowID; }
    public String getOpID() { return m_interactionID; }
    public String getParentID() { return m_parentID; }
    public String getChainID() { return m_chainID; }
    public String getPeerAddr() { return m_peerAddr; }
    public String getUrl() { return m_url; }
    public String getSvcType() { return "JMS"; }
    public boolean getOneWay() { return m_oneWay; }
    public String getFailure() { return m_failure; }
    public String getGroupName() { return m_groupName; }
    public String getServiceName() { return m_serviceName; }
    public String getOpName() { return m_opName; }

    public void setPayload(byte[] payload) { m_payload = payload; }
    public void setSize(int size) { m_size = size; }
    public void setOneWay(boolean oneWay) { m_oneWay = oneWay; }
    public void setPeerAddr(String addr) { m_peerAddr = addr; }
    public void setPeerType(short type) { m_peerType = type; }
    public void setUrl(String url) { m_url = url; }
    public void setGroupName(String name) { m_groupName = name; }
    public void setServiceName(String name) { m_serviceName = name; }
    public void setOpName(String name) { m_opName = name; }
    void setFailureInternal(String failure) { m_failure = failure; }

    /** A named field of the message (the flag says whether it is a transport header). */
    public void setMsgField(String name, String value, boolean transport) { m_msgFields.put(name, value); }

    public void _addMsgFieldEvaluator(MsgFieldTransportEvaluator evaluator) { m_evaluators.add(evaluator); }

    /** Completes the interaction; this stand-in reports it to no agent. */
    public void end() { }
}
