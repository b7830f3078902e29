/*
 * Holds one global-subscription propagation rule: a rule number, a topic, and "to" and "from" node
 * lists kept as comma-separated strings. Each list string has a Vector cache of interned node ids
 * that is rebuilt lazily by convertNodeListString when a dirty flag is set. Setters and addMore*
 * only change the string and set the flag; the getters and contains checks parse it on the next
 * read. A "#" token sets the list's all-nodes flag, and only in the to-list does it expand into
 * the routing nodes GSManager reports. Serialization keeps only the number, the topic and the
 * to-list string.
 */
package progress.message.broker.gs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * The data object to hold GS(Global Subscription) propagate rule.
 * 
 */
public class GSPropagationRule extends DebugObject implements Cloneable, Serializable, IGSPropagationRule {

    /** for rules setting the rule number */
    private int m_id = -1;

    /**
     * Compared by exact string equality in GSPropagationRuleList.getRule and deleteRule.
     */
    private String m_topic = null;

    private String m_toNodeListString = null; // The original string

    private Vector m_toNodeList;  // String of nodeid vector

    /**
     * While true, the next getToNodeList call re-parses m_toNodeListString into a fresh Vector.
     */
    private boolean m_isToNodeListDirty;

    private boolean m_toAllNodes = false;

    private String m_fromNodeListString = null; // The original string

    private Vector m_fromNodeList;  // String of nodeid vector

    private boolean m_isFromNodeListDirty;

    private boolean m_fromAllNodes = false;

    /**
     * Selectors telling convertNodeListString which string and cache to use; any other value makes
     * it return without changes.
     */
    private final static int TO_NODE_LIST = 1;
    private final static int FROM_NODE_LIST = 2;

    public GSPropagationRule() {
           super(DebugState.GLOBAL_DEBUG_ON ? "GSPropagationRule" : null);
    }

    /**
     * A node list of "#" means all nodes.
     * 
     * @param topic
     *            String
     * @param toNodeList
     *            String
     * @param fromNodeList
     *            String
     */
    public GSPropagationRule(String topic, String toNodeList, String fromNodeList) {
           super(DebugState.GLOBAL_DEBUG_ON ? "GSPropagationRule" : null);
        // A null topic throws NullPointerException here; a null node list leaves its string null
        // and its flag clear, so its getter returns an empty Vector.
        m_topic = topic.trim();
        if ( toNodeList != null ) {
            m_toNodeListString = ( toNodeList ).trim();
            m_isToNodeListDirty = true;
            // Only a list that is exactly "#" is flagged here; a mixed list such as "#,A" gets its
            // flag during conversion.
            if ( m_toNodeListString.equals("#") ) {
                m_toAllNodes = true;
            }
        }
        if ( fromNodeList != null ) {
            m_fromNodeListString = ( fromNodeList ).trim();
            m_isFromNodeListDirty = true;
            if ( m_fromNodeListString.equals("#") ) {
                m_fromAllNodes = true;
            }
        }

    }

    /**
     * Package-private path for the rule list to give a rule its number; setID must follow
     * this(...), which has to come first.
     */
    GSPropagationRule(int id, String topic, String toNodeList, String fromNodeList) {
        this(topic, toNodeList, fromNodeList);
        setID(id);
    }

    public int getID() {
        return m_id;
    }

    public void setID(int id) {
        m_id = id;
    }

    public String getTopic() {
        return m_topic;
    }

    public void setTopic(String topic) {
        m_topic = topic;
    }

    public String getToNodeListString() {
        return m_toNodeListString;
    }

    public void setToNodeListString(String nodes) {
        // A null argument throws on trim; m_toAllNodes is not cleared here, and conversion only
        // ever sets it.
        m_toNodeListString = nodes.trim();
        m_isToNodeListDirty = true;
    }

    public boolean isToAllNodes() {
        return m_toAllNodes;
    }

    public void setToAllNodes(boolean toAllNodes) {
        m_toAllNodes = toAllNodes;
    }

    public boolean isFromAllNodes() {
        return m_fromAllNodes;
    }

    public void setFromAllNodes(boolean fromAllNodes) {
        m_fromAllNodes = fromAllNodes;
    }

    /**
     * getToNodeList - rebuilt from the node list string when it has changed;
     * a wildcard list is rebuilt on every call.
     * 
     */
    public Vector getToNodeList() {
        // Conversion always replaces the cached Vector, so a Vector returned earlier keeps its old
        // contents.
        if ( m_isToNodeListDirty ) {
            convertNodeListString(TO_NODE_LIST, true);
        }
        // Reached when the list was never converted, because the string was null or never set.
        if ( m_toNodeList == null ) {
            m_toNodeList = new Vector();
        }
        // A wildcard list stays dirty, so each call expands "#" again from the routing nodes
        // configured at that moment.
        if ( !isToAllNodes() ) {
            m_isToNodeListDirty = false;
        }
        return m_toNodeList;
    }

    public String getFromNodeListString() {
        return m_fromNodeListString;
    }

    public void setFromNodeListString(String nodes) {
        m_fromNodeListString = nodes.trim();
        m_isFromNodeListDirty = true;
    }

    Vector getFromNodeList() {
        if ( m_isFromNodeListDirty ) {
            // Passes false, so "#" sets m_fromAllNodes but adds no nodes; a from-list of just "#"
            // gives an empty Vector and callers must check isFromAllNodes.
            convertNodeListString(FROM_NODE_LIST, false);
        }
        if ( m_fromNodeList == null ) {
            m_fromNodeList = new Vector();
        }
        if ( !isFromAllNodes() ) {
            m_isFromNodeListDirty = false;
        }
        return m_fromNodeList;
    }

    /**
     * addMoreToNodes - appends a comma separated node list
     * 
     */
    void addMoreToNodes(String nodeList) {
        StringBuffer newS = new StringBuffer();
        // A comma is added only after a non-empty string, e.g. "A,B" plus " C " gives "A,B,C";
        // duplicates are dropped later during conversion. A null argument throws on trim.
        if ( m_toNodeListString != null && !m_toNodeListString.equals("") ) {
            newS.append(m_toNodeListString);
            newS.append(',');
        }
        newS.append(nodeList.trim());
        m_toNodeListString = newS.toString();
        m_isToNodeListDirty = true;
    }

    /**
     * addMoreFromNodes - appends a comma separated node list
     * 
     */
    void addMoreFromNodes(String nodeList) {
        StringBuffer newS = new StringBuffer();
        if ( m_fromNodeListString != null && !m_fromNodeListString.equals("") ) {
            newS.append(m_fromNodeListString);
            newS.append(',');
        }
        newS.append(nodeList.trim());
        m_fromNodeListString = newS.toString();
        m_isFromNodeListDirty = true;
    }

    /**
     * If it's from or toNodeList string, convert using saved node list string to
     * vector of nodeIds.
     * 
     */
    private void convertNodeListString(int toOrFrom, boolean expandWildCard) {
        String sourceString;
        Vector target;
        if ( toOrFrom == TO_NODE_LIST ) {
            sourceString = m_toNodeListString;
            m_toNodeList = new Vector();
            target = m_toNodeList;
        }
        else if ( toOrFrom == FROM_NODE_LIST ) {
            sourceString = m_fromNodeListString;
            m_fromNodeList = new Vector();
            target = m_fromNodeList;
        }
        else {
            return;
        }

        // A null or empty source leaves the new empty Vector in place.
        if ( sourceString != null && !sourceString.equals("") ) {
            // StringTokenizer skips empty fields between commas; trimming then discards blank
            // ones. Example: " A , ,B,A" gives tokens "A", "", "B", "A" and the list [A, B].
            StringTokenizer st = new StringTokenizer(sourceString, ",");
            while ( st.hasMoreTokens() ) {
                String newNode = st.nextToken().trim();
                if ( newNode != null && !newNode.equals("") ) {
                    if ( newNode.equals("#") ) {
                        if ( toOrFrom == TO_NODE_LIST ) {
                            m_toAllNodes = true;
                        }
                        else {
                            m_fromAllNodes = true;
                        }
                        // The token is not stored itself; for the to-list it expands into
                        // configured nodes, for the from-list it only sets the flag.
                        if ( expandWildCard ) {
                            addAllConfiguredNodes(target);
                        }
                        continue;
                    }

                    // Keeps first-seen order and drops repeats, including nodes already added by a
                    // "#" expansion.
                    if ( target.isEmpty() || !target.contains(newNode.intern()) ) {
                        target.addElement(newNode.intern());
                    }

                }
            } // while loop
            if ( DEBUG ) {
                debug("[.convertToVector] " + sourceString);
                Enumeration vec = target.elements();
                while ( vec.hasMoreElements() ) {
                    debug(" " + vec.nextElement());
                }
            }
        } // if sourceString not null or ""
    }

    /**
     * add all the configured nodes to the target vector. It's the wild card #
     * 
     * @param target
     *            Vector
     */
    private void addAllConfiguredNodes(Vector target) {
        // Each element is cast to String and added only if not present, so explicit nodes listed
        // before "#" are not duplicated.
        Enumeration configuredNodes = GSManager.getAllRoutingNodes().elements();
        while ( configuredNodes.hasMoreElements() ) {
            String aNode = (String) configuredNodes.nextElement();
            if ( !target.contains(aNode.intern()) ) {
                target.add(aNode.intern());
            }
        }
    }

    /**
     * isToNodeListContains()
     * 
     * @param node
     *            String
     * @return boolean
     */
    boolean isToNodeListContains(String node) {
        // Goes through the getter so a changed string is parsed first; a null node throws on
        // intern.
        Vector toNodes = getToNodeList();
        return toNodes.contains(node.intern());
    }

    /**
     * isFromNodeListContains()
     * 
     * @param node
     *            String
     * @return boolean
     */
    boolean isFromNodeListContains(String node) {
        Vector fromNodes = getFromNodeList();
        return fromNodes.contains(node.intern());
    }

    /**
     * Field order int, UTF, UTF must match unserialize. writeUTF throws NullPointerException for a
     * null topic or to-list string. The from-list and both flags are not written.
     */
    public void serialize(DataOutput output) throws IOException {
        output.writeInt(getID());
        output.writeUTF(getTopic());
        output.writeUTF(getToNodeListString());
    }

    public void unserialize(DataInput input) throws IOException {
        setID(input.readInt());
        if ( DEBUG ) {
            debug("[RuleNum] " + getID());
        }
        setTopic(input.readUTF());
        if ( DEBUG ) {
            debug("[Topic] " + getTopic());
        }
        // Marks the to-list dirty; a "#" read here is detected only when the list is next read.
        setToNodeListString(input.readUTF());
        if ( DEBUG ) {
            debug("[ToNodeList] " + getToNodeListString());
        }
    }

    /**
     * Replaces default field serialization, so only the three values written by serialize reach
     * the stream.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        serialize(out);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // Deserialization does not run this class's constructors, so the debug name is set here
        // when global debugging is on.
        if ( DebugState.GLOBAL_DEBUG_ON ) {
            debugName("GSPropagationRule");
        }
        unserialize(in);
    }

    @Override
    public String toString() {
        // Lists the to-nodes only; the from-list is not shown.
        return "[GSRule] -  [RuleNum] " + m_id + " [Topic] " + m_topic
                + " [ToNodeList] " + m_toNodeListString;
    }

}
