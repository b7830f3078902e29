package progress.message.broker.gs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.RemoteSubscriptionHolder;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
 * The container class for the list of GS propagation rules.
 * 
 */
public class GSPropagationRuleList extends DebugObject
        implements Cloneable, Serializable {

    /**
     * Transient: not restored when the list is read back from a stream.
     */
    private transient  AgentRegistrar m_reg;

    /**
     * Keys are the decimal string of the rule number, e.g. 5 is stored as "5"; every lookup must
     * use Integer.toString.
     */
    private Hashtable  m_rules  = new Hashtable(); // order not important,   rule number -> GSPropagationRule

    /**
     * Last issued rule number; the first generated id is 0.
     */
    private int        m_lastID = -1;
    
    GSPropagationRuleList() {}
    
    GSPropagationRuleList(AgentRegistrar reg) {
           super(DebugState.GLOBAL_DEBUG_ON ? "GSPropagationRuleList" : null);
        m_reg = reg;
        // Rebuilds rules from the broker's stored global subscriptions; each gets a fresh id and
        // no from list.
        loadFromDS();
    }

    /**
     * getRules()
     * 
     * @return Hashtable
     */
    public Hashtable getRules() {
        return m_rules;
    }
    
    /**
     * isEmpty()
     * 
     * @return boolean
     */
    public boolean isEmpty() {
        return m_rules.isEmpty();
    }
    
    /**
     * Adds a rule for each global subscription stored by the broker.
     * 
     */
    private void loadFromDS() {
        
        Vector v = Broker.getBroker().getGlobalSubscriptionsVector();
        if ( v != null ) {
            // loading the rules 
            for ( Enumeration rules = v.elements(); rules.hasMoreElements(); ) {
                RemoteSubscriptionHolder holder = 
                    (RemoteSubscriptionHolder)rules.nextElement();
                
                addRule(holder.getTopic(), GSManager.convertNodes(holder.getNodes()), null);
            }
        }
    }

    /**
     * Parses a "|" separated rule line: A|topic|toNodes|fromNodes adds a rule,
     * U|topic|ruleNum|toNodes|fromNodes updates one. Lines starting with "//"
     * are skipped.
     * 
     * @param ruleLine
     */
    private void addOrUpdate(String ruleLine) {
        if ( ruleLine.startsWith("//") ) {
            return;
        }

        StringTokenizer st = new StringTokenizer(ruleLine, "|");
        Vector tokens = new Vector();
        // Pads to exactly four slots with null, so a short line gives null arguments instead of
        // throwing.
        for ( int i = 0; i < 4; i++ ) {
            if ( st.hasMoreTokens() ) {
                String tmpS = st.nextToken().trim();
                tokens.insertElementAt(tmpS, i);

            }
            else {
                tokens.insertElementAt(null, i);
            }
        }
        String op = (String) tokens.get(0);
        if ( op != null && op.equalsIgnoreCase("A") ) {
            addRule((String) tokens.get(1), (String) tokens.get(2), (String) tokens
                    .get(3));
        }
        else if ( op != null && op.equalsIgnoreCase("U") ) {
            String extra = null;
            // An update line has one more field than an add line; the fifth token, if any, is the
            // from list.
            if ( st.hasMoreTokens() ) {
                extra = ( st.nextToken() ).trim();
            }
            // A missing or non-numeric rule number throws NumberFormatException.
            updateRule((String) tokens.get(1), Integer.parseInt((String) tokens
                    .get(2)), (String) tokens.get(3), extra);
        }
    }
    
    /**
     * addRule(aRule) - adds an existing rule; it gets a new unique rule number
     * when its number is unset or already taken.
     * 
     * @param r
     *            GSPropagationRule
     * @return boolean
     */
    synchronized boolean addRule(GSPropagationRule r) {
        if ( r.getTopic() == null || r.getTopic().equals("") ) {
            return false;
        }
        int ruleNum = r.getID();
        // An unset (negative) or colliding number is replaced, so an existing rule is never
        // overwritten.
        if ( ruleNum < 0 || getRule(ruleNum) != null ) {
            // deal with it, make it a unique one
            ruleNum = genRuleID();
            r.setID(ruleNum);
        }
        m_rules.put(Integer.toString(ruleNum), r);
        if ( ruleNum > m_lastID ) {
            m_lastID = ruleNum;
        }
        return true;
    }
    
    /**
     * addRule - creates a new rule with a newly generated rule number
     * 
     * @param topic
     *            String
     * @param toNodeList
     *            String
     * @param fromNodeList
     *            String
     * @return GSPropagationRule, or null if topic or toNodeList is null
     */
    public synchronized GSPropagationRule addRule(
            String topic, String toNodeList, String fromNodeList) {

        // fromNodeList may be null; topic and to list may not.
        if ( topic == null || toNodeList == null ) {
            return null;
        }
        int ruleID = genRuleID();
        GSPropagationRule r = new GSPropagationRule(ruleID, topic, toNodeList, 
            fromNodeList);
        m_rules.put(Integer.toString(ruleID), r);
        if ( DEBUG ) {
            debug("[.addRule] \n" + r.toString());
        }

        return r;
    }

    /**
     * deleteRule() - delete a rule in configured list - must have the same topic
     * filter, and the same ruleNum
     * 
     * @param aRule
     *            GSPropagationRule
     */
    public synchronized boolean deleteRule(GSPropagationRule aRule) {
        return deleteRule(aRule.getTopic(), aRule.getID());
    }
    
    /**
     * deleteRule() - delete a rule in configured list - must have the same topic
     * filter, and the same ruleNum
     * 
     * @param topic
     *            String
     * @param ruleNumber
     *            int
     */
    public synchronized boolean deleteRule(String topic, int ruleNumber) {
        if ( topic == null ) {
            return false;
        }
        String index = Integer.toString(ruleNumber);
        GSPropagationRule r = (GSPropagationRule) m_rules.get(index);
        // The topic must match as well as the number, so a stale number held for another topic
        // deletes nothing.
        if ( r != null && r.getTopic().equals(topic) ) {           
            m_rules.remove(index);
            if ( DEBUG ) {
                debug("[.deleteRule ] : " + r.toString());
            }
            return true;
        }
        else {
            if ( DEBUG ) {
                debug("[deleteRule failed, can't find rule. topic: ] : " + topic + " [ruleNum] "
                        + ruleNumber);
            }
            return false;
        }
    }

    /**
     * updateRule() - only the propagate nodelist will be updated.
     * 
     * @param topic
     *            String
     * @param ruleNumber
     *            int
     * @param toNodeList
     *            String
     * @param fromNodeList
     *            String
     * @return boolean
     */
    public synchronized boolean updateRule(
        String topic, int ruleNumber, String toNodeList, String fromNodeList) {
        // The rule keeps its number but is rebuilt from the new lists; if no rule matches topic
        // and number nothing is added.
        if ( deleteRule(topic, ruleNumber) ) {
            GSPropagationRule r = new GSPropagationRule(ruleNumber, topic, toNodeList, 
                fromNodeList);
            m_rules.put(Integer.toString(ruleNumber), r);
            return true;
        }
        return false;
    }

    GSPropagationRule getRule(int ruleNumber) {
        return (GSPropagationRule) m_rules.get(Integer.toString(ruleNumber));
    }

    /**
     * getRule() return the matched rule. If multiple rules matched, return an array
     * of all matched.
     * 
     * @param topic
     *            String
     * @return GSPropagationRule[]
     */
    public GSPropagationRule[] getRule(String topic) {
        if ( topic == null ) {
            return null;
        }
        Vector matches = new Vector();
        for ( Enumeration rules = m_rules.elements(); rules.hasMoreElements(); ) {
            GSPropagationRule r = (GSPropagationRule) rules.nextElement();
            // Exact string match on the topic filter, not wildcard topic matching.
            if ( r.getTopic().equals(topic) ) {
                matches.addElement(r);
            }
        }
        int size = matches.size();
        if ( size == 0 ) {
            // Returns null rather than an empty array when nothing matches.
            return null;
        }
        else {
            GSPropagationRule[] getRules = new GSPropagationRule[size];
            for ( int i = 0; i < size; i++ ) {
                getRules[i] = (GSPropagationRule) matches.elementAt(i);
            }
            return getRules;
        }
    }

    public synchronized void serialize(DataOutput output) throws IOException {
        Enumeration rules = m_rules.elements();
        // Count comes first so unserialize knows how many rules follow.
        output.writeInt(m_rules.size());
        while ( rules.hasMoreElements() ) {
            ( (GSPropagationRule) rules.nextElement() ).serialize(output);
        }
    }

    public synchronized void unserialize(DataInput input) throws IOException {
        int size = input.readInt();
        // Replaces the whole table; rules present before reading are dropped.
        m_rules = new Hashtable(size);
        for ( int i = 0; i < size; i++ ) {
            GSPropagationRule rule = new GSPropagationRule();
            rule.unserialize(input);
            int ruleNumber = rule.getID();
            // m_lastID is raised to the highest loaded number, so a later genRuleID() does not
            // issue a number already loaded.
            m_rules.put(Integer.toString(ruleNumber), rule);
            if ( ruleNumber > m_lastID ) {
                m_lastID = ruleNumber;
            }
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        serialize(out);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        if ( DebugState.GLOBAL_DEBUG_ON ) {
            debugName("GSPropagationRuleList");
        }
        unserialize(in);
    }

    public void dump() {
        System.out.println("[GSPropagationRuleList Dump]: \n");
        if ( m_rules.isEmpty() ) {
            System.out.println("ruels table is empty");
            return;
        }
        Enumeration rules = m_rules.elements();
        while ( rules.hasMoreElements() ) {
            System.out.println(( (GSPropagationRule) rules.nextElement() )
                    .toString());
        }
    }

    public void dumpToFile(String fileName) {
        System.out.println("[GSPropagationRuleList Dump] to [file]: " + fileName);
        try {
            FileOutputStream ostream = new FileOutputStream(fileName);
            ObjectOutputStream p = new ObjectOutputStream(ostream);
            // Writes the raw serialize() format through the object stream rather than a standard
            // serialized object, so loadFromFile must read it the same way.
            writeObject(p);
            p.flush();
            ostream.close();
            if ( DEBUG ) {
                // Reads the file back into a separate list and prints it, to confirm the written
                // data can be loaded.
                GSPropagationRuleList t = new GSPropagationRuleList();
                t.loadFromFile(fileName);
                t.dump();
            }
        }
        catch (FileNotFoundException e1) {
            SessionConfig.logMessage(e1, SessionConfig.getLevelWarning());
        }
        catch (IOException e2) {
            SessionConfig.logMessage(e2, SessionConfig.getLevelWarning());
        }
    }

    public void loadFromFile(String fileName) {
        System.out.println("[GSPropagationRuleList Load] from [file]: " + fileName);
        try {
            FileInputStream istream = new FileInputStream(fileName);
            ObjectInputStream p = new ObjectInputStream(istream);
            readObject(p);
            istream.close();
        }
        catch (ClassNotFoundException e1) {
            SessionConfig.logMessage(e1, SessionConfig.getLevelWarning());
        }
        catch (IOException e2) {
            SessionConfig.logMessage(e2, SessionConfig.getLevelWarning());
        }
    }
    
    /**
     * generate rule ID when adding new rules
     * @return int
     */
    int genRuleID() {
        // Not synchronized itself; callers in this class invoke it while holding the list's lock.
        return ++m_lastID;
    }

    /**
     * find the GSPropagationRules that are global target on all routing nodes
     * @return Vector
     */
    Vector findWildCardRules() {
        Vector returnRules = new Vector();
        Enumeration rules = m_rules.elements();
        while (rules.hasMoreElements()) {
            GSPropagationRule r = (GSPropagationRule)rules.nextElement();
            // Only rules already flagged as all nodes are found; a "#" inside a list counts only
            // once that list has been parsed.
            if (r.isToAllNodes()) {
                returnRules.addElement(r);
            }
        }
        return returnRules;
    }
    
    /**
     * find the GSPropagationRules that contain the targetNode in their to-nodelist
     * @param node
     * @return Vector
     */
    Vector findRulesContain(String node) {
        Vector returnRules = new Vector();
        Enumeration rules = m_rules.elements();
        while (rules.hasMoreElements()) {
            GSPropagationRule r = (GSPropagationRule)rules.nextElement();
            // Each call may rebuild the rule's to list, expanding wildcards against the current
            // routing nodes.
            if (r.isToNodeListContains(node)) {
                returnRules.addElement(r);
            }
        }
        return returnRules;
    }
    
}
