package progress.message.jimpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.BinaryRefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import progress.message.client.EInvalidSubjectOperation;
import progress.message.client.prAccessor;
import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.DestinationFactory;
import progress.message.jclient.MultiDestination;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * The Sonic JMS implementation of MultiTopic.
 * This contains the functionality common to MultiTopic for publishing and subscribing.
 */
public class MultiTopic
    implements progress.message.jclient.MultiTopic, javax.jms.Topic,
               Destination, Cloneable {

	/**
	 * Flag bit of the serialized form: when set, a routing string follows the flag byte.
	 */
	private static final byte ROUTING_MASK 			= 0x01;
	
      // The subject of this topic
    private transient Subject m_subject             = null;
      // The routing node name if this topic has one
    private transient String  m_routing             = null;
	/**
	 * Temporary topics added here, keyed by subject, so that iteration and validation can return
	 * the original TemporaryTopic objects.
	 */
	private transient HashMap m_localTempTopics     = null;
    /**
     * Every add clears this flag; while it is set, validateForSend skips the per-component checks.
     */
    private transient boolean m_validatedForSend    = false;

    /**
     * Creates an empty MultiTopic.
     */
    public MultiTopic() {
        super();
        m_subject = new Subject();
    }

    /**
     * Pre-populated multi topic.
     * @param routingNodeName optional routing node
     * @param sharedGroup optional shared subscription group prefix
     * @throws InvalidDestinationException thrown if group prefix is invalid
     */
    public MultiTopic(String sharedGroup, String routingNodeName)
    throws InvalidDestinationException {
        super();
        m_subject = new Subject();
        // A null or blank group name means no group.
        if (sharedGroup != null && sharedGroup.trim().length() > 0) {
            DestUtil.validateGroupPrefix( sharedGroup );
            m_subject.setGroupName( sharedGroup );
        }
        // Called even for null; setRouting then turns null or blank into no routing.
        DestUtil.validateRoutingName(routingNodeName);
        setRouting(routingNodeName);
    }

	MultiTopic(String routing, ISubject subject) {
		super();
        // The cast accepts only a Subject; any other ISubject throws ClassCastException.
        m_subject = (Subject)subject;
		setRouting(routing);
	}

    /**
     * Constructor to create a deep copy of a MultiTopic
     * @param t The topic to copy
     */
    MultiTopic(MultiTopic t) {
        super();
        m_routing = t.m_routing;
        m_subject = (Subject)t.m_subject.protectedClone();
        if (t.m_localTempTopics != null) {
            // HashMap.clone is shallow: the copies share the TemporaryTopic objects but not the
            // map.
            m_localTempTopics = (HashMap)t.m_localTempTopics.clone();
        }
        m_validatedForSend = t.m_validatedForSend;
    }

    MultiTopic protectedClone() {
        return new MultiTopic(this);
    }

    /**
     * Create a clone of this MultiTopic.
     * @return deep copy of this topic
     */
    public Object clone() throws CloneNotSupportedException {
        return new MultiTopic(this);
    }

    /**
     * Add destination to this list.
     * @param d the destination to add.
     */
    public void add(javax.jms.Destination d) throws JMSException {
        // A destination that is neither kind is ignored without error.
        if (d instanceof Destination) {
            // internal Destination
            addInternal((Destination)d);
        }
        else if (d instanceof javax.jms.Topic) {
            // A foreign Topic is converted before it is added.
            addInternal((Destination)DestinationFactory.createSonicDestination(d));
        }
    }

    /**
     * Remove destination from this list.
     * @param d the destination to remove.
     */
    public final void remove(javax.jms.Destination d) throws JMSException {

        if (d instanceof Destination) {
            // internal Destination
            removeInternal((Destination)d);
        }
        else if (d instanceof javax.jms.Topic) {
            removeInternal((Destination)DestinationFactory.createSonicDestination(d));
		}
    }

    /**
     * Common add functionality that will handle an internal destination object.
     * @param dest The destination to add
     */
    private final void addInternal(Destination dest) throws JMSException {
        // Queues and other destinations that are not topics are refused.
        if (!(dest instanceof javax.jms.Topic)) {
            throw new JMSException("Unable to add destination, javax.jms.Topic required: " + dest);
        }
        boolean firstAdd = true;
        // Checks are skipped only for a topic with no subject, routing or group; a topic made with
        // only routing or a group checks its first component too, and firstAdd stays true until a
        // subject is set.
        if (m_subject.isSubjectSet() || m_routing != null || m_subject.hasGroup()) {
            firstAdd = !m_subject.isSubjectSet();
            // Make sure the routing nodes match
            if (!matchRouting(dest.getRouting())) {
                throw new JMSException("Routing mismatch.");
            }
            // Make sure the groups match
            if (!matchGroup(dest)) {
                throw new JMSException("Cannot add destination with mismatched Shared "
                    + "Subscription Group prefix: this: " + m_subject.getGroupName()
                    + " dest: " + dest.getGroupName());
            }
        }
        // Adding a temporary topic that is already present does nothing; membership is decided by
        // subject.
        if (dest.isTemporary() && dest instanceof TemporaryTopic) {
            if (m_localTempTopics == null) {
                m_localTempTopics = new HashMap();
            }
            if (m_localTempTopics.containsKey(dest.getSubject())) {
                // We already have it, just return
                return;
            }
            m_localTempTopics.put(dest.getSubject(), dest);
        }
        

        // Check if this subject is a MultiSubject
        if (dest.getSubject().isMultiSubject()) {
            // The components of a multi destination are added one by one, so nesting is flattened.
            Iterator it = dest.getSubject().getMultiSubjects();
            while (it.hasNext()) {
                m_subject.addSubject((ISubject)it.next());
            }
        }
        else {
            // The '|' check applies only to single destinations; the components of a multi
            // destination are added unchecked.
            if (dest.getSubject().getSubjectString().indexOf("|") != -1 ||
                (dest.hasRouting() && dest.getRouting().indexOf("|") != -1)) {
                throw new InvalidDestinationException("'|' cannot be used in a component destination name: "+dest);
            }
            m_subject.addSubject(dest.getSubject());
        }
        // The first component sets routing and group for the whole topic, and later components
        // must match them.
        if (firstAdd) {
            setRouting(dest.getRouting());
            // copy the group name
            m_subject.setGroupName(dest.getGroupName());
        }
        // Any add makes the next validateForSend check every component again.
        m_validatedForSend = false;
    }

    /**
     * Common remove functionality that will handle an internal destination object.
     * @param d The destination to remove
     */
    private final void removeInternal(Destination d) throws JMSException {

		// A destination on another routing node cannot be a component, so remove does nothing.
		if (!matchRouting(d.getRouting())) {
			return;
		}
		
         // Don't bother trying to remove temporary topics that we don't have
        if (d.isTemporary()) {
            if (m_localTempTopics == null) {
                return;
            }
            javax.jms.Destination temp =
                (javax.jms.Destination)m_localTempTopics.remove(d.getSubject());
            if (temp == null) {
                return;
            }
        }

        ISubject s = d.getSubject();
        if (s.isQueue()) {
            // Queues are not removed from a multi topic
            return;
        }
        if (s.isMultiSubject()) {
            Iterator i = s.getMultiSubjects();
            while (i.hasNext()) {
                m_subject.removeSubject( (ISubject)i.next() );
            }
        }
        else {
            m_subject.removeSubject(s);
        }
        if (!m_subject.isMultiSubject()) {
            m_routing = null;
        }
    }

    /**
     * Does this topic contain the specified destination.
     * @param dest The destination to lookup.
     * @return true if it is found false otherwise.
     */
    public boolean contains(javax.jms.Destination dest) throws JMSException {
        // A multi destination is contained only if every component is, so an empty one counts as
        // contained.
        if (dest instanceof MultiDestination) {
            MultiDestination multi =  (MultiDestination)dest;
			Iterator i = multi.iterator();
            while (i.hasNext()) {
                if (!contains( (javax.jms.Destination)i.next())) {
                    return false;
                }
            }
            return true;
        }
        else if (dest instanceof javax.jms.Topic) {
            Destination d = (Destination)DestinationFactory.createSonicDestination(dest);
            // Needs the same routing and group and an intersecting subject; an empty topic
            // contains nothing.
            if (m_subject != null && m_subject.getMultiSubjectCount() != 0
                && d.getSubject() != null && matchRouting(d.getRouting())
                && matchGroup(d)
                && m_subject.intersect(d.getSubject(), false) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return an iterator over all the destinations in this list.
     * @return java.util.Iterator The iterator of elements.
     */
    public final Iterator iterator() throws JMSException {
        return new Iterator() {
            Iterator subIterator    = m_subject.getMultiSubjects();
			ISubject current  = null;

            public void remove() {
                if (current == null) {
                    throw new IllegalStateException("Remove called with no curent element");
                }
				if (subIterator == null) {
					return;
				}
                // Remove from the MultiSubject first, then from the local temporary topics
                subIterator.remove();
                if (m_localTempTopics != null && current.isTemporary()) {
                    m_localTempTopics.remove(current);
                }
                if (!m_subject.isMultiSubject()) {
                    m_routing = null;
                }
            }

            public boolean hasNext() {
                return (subIterator != null && subIterator.hasNext());
            }

            public Object next() {
                // Sets current as a side effect, and remove() relies on it.
                if (subIterator == null || (current = (ISubject)subIterator.next()) == null) {
                    throw new java.util.NoSuchElementException();
                }
                // A temporary component comes back as the original TemporaryTopic object when it
                // is held here.
                if (current.isTemporary() && m_localTempTopics != null) {
                    Object o = m_localTempTopics.get(current);
                    if (o != null) {
                        return o;
                    }
                }
                // Given ISubject we must make it into a Topic:
                String jmsName = current.getJMSName();
                if (m_routing != null) {
                    // Other components are rebuilt as new Topic objects named "routing::name", for
                    // example "R::a.b" with routing R.
                    jmsName = m_routing + "::" + jmsName;
                }
                try {
                    return new Topic(jmsName);
                }
                catch (JMSException ex) {
                    // Thrown unchecked, because Iterator.next cannot throw JMSException.
                    throw new EInvalidSubjectOperation("Invalid Topic Name: "+jmsName, ex);
                }
            }
       };
    }

    /**
     * Removes all entries from this list.
     */
    public void clear() {
        m_routing = null;
        m_subject = new Subject();
        m_localTempTopics = null;
    }


    /**
     * Utility to handler the nuances of matching "this" routing versus
     * the routing of a destination being added or removed.
     * @param routing The routing to dest being operated on.
     * @return true if this routing matches dest.
     */
    private final boolean matchRouting(String routing) {
		
		// The identity check covers the case where both are null.
		if (routing == m_routing) {
			return true;
		}
		
		if (routing != null) {
             // Normalize empty string to null
			if (routing.trim().length() == 0 && m_routing == null) {
				return true;
			}
			if (routing.equals(m_routing)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Return true if the groups match between this and the destination.
     * @return true if the groups match and false otherwise.
     */
    private final boolean matchGroup(Destination dest) throws JMSException {
        // Both must have a group or neither; names are compared ignoring case.
        if (dest.hasGroup() != m_subject.hasGroup()) {
            return false;
        }
        if (dest.hasGroup() &&
            (!m_subject.getGroupName().equalsIgnoreCase(dest.getGroupName()))) {
            return false;
        }
        return true;
	}

    public String getTopicName() {
		if (hasRouting()) {
			return m_routing + "::" + m_subject.getSubjectString();
		}
        else if (m_subject.isSubjectSet()) {
            return m_subject.getJMSName();
        }
        // The name shown for an empty topic.
        return "MULTITOPIC:";
    }

    public String getFullName() {
        return getTopicName();
    }

	/**
	 * @return returns the destination name
	 * @throws JMSException thrown if error occurs getting the name.
	 */
	public String getDestinationName() throws JMSException {
		return getTopicName();
	}
	

    /**
     * Get the subject of this topic
     */
    public final ISubject getSubject() {
        return m_subject;
    }

	public final boolean hasGroup() {
		return m_subject.hasGroup();
	}
	
	public final String getGroupName() {
		return m_subject.getGroupName();
	}

	public final boolean hasRouting() {
		return m_routing != null;
	}

	/**
	 * Get the routing node name, this return null if there is no routing node.
	 * @return the routing node name for this destination.
	 */
	public final String getRouting() {
		return m_routing;
	}

	/**
	 * Set the routing node name for this destination.
	 * @param routing the routing node name; null or blank means no routing node.
	 */
    private final void setRouting(String routing) {
        if (routing == null || routing.trim().length() <= 0) {
            m_routing = null;
        }
        else {
            m_routing = routing;
        }
    }
	
	/**
	 * Check if this destination is temporary.
	 * @return true if this is a temporary destination and false otherwise.
	 */
	public final boolean isTemporary() {
		// Never temporary itself, even when its components are.
		return false;
	}


    public boolean isDeleted() throws JMSException {
        return false;
    }

    public boolean isQueue() throws JMSException {
		return false;
	}
	
	public boolean isTopic() throws JMSException {
		return true;
	}

	public boolean isMultiDestination() throws JMSException {
		return true;
	}

    public void validateForSend(javax.jms.Message message)
        throws JMSException {

        // An empty topic cannot be sent to.
        if (!m_subject.isSubjectSet()) {
            throw new InvalidDestinationException(
                prAccessor.getString( "EMPTY_MULTI_TOPIC" ));
        }

        // Once validated, only deleted temporary components are checked again on each send.
        if (m_validatedForSend && m_localTempTopics != null && !m_localTempTopics.isEmpty()) {
            Iterator i = m_localTempTopics.values().iterator();
            while (i.hasNext()) {
                Destination d = (Destination)i.next();
                if (d.isDeleted()) {
                    throw new InvalidDestinationException(
                        prAccessor.getString("TOP_PUB_DELETED_TEMPORARY_TOPIC"));
                }
            }
        }
        
        // Full validation runs again after any add, or when the message carries
        // X-HTTP-DestinationURL.
        if (m_validatedForSend && (message == null || !message.propertyExists( "X-HTTP-DestinationURL" ))) {
            return;
        }

        // A topic with a group prefix is never valid for sending.
        if (m_subject.hasGroup()) {
            throw new InvalidDestinationException(
                prAccessor.getString("TOP_PUB_INVALID_GROUP_PREFIX"));
        }

    	// Each component validates itself, and the flag is set only if none of them throws.
    	Iterator i = iterator();
    	while (i.hasNext()) {
    		( (Destination)i.next() ).
    			validateForSend(message);
    	}
        
        m_validatedForSend = true;        
    }
    
    public Reference getReference() { 
        // Sized from the subject's serialized length, so the buffer does not need to grow.
        ByteArrayOutputStream baos = 
            new ByteArrayOutputStream(m_subject.getSerializedLength());
        try {
            ObjectOutputStream os = new ObjectOutputStream(baos);
            writeObject(os);
            os.close();
        }
        catch (IOException ex) {
            // just return a partial reference if serialization fails
        }
        Reference ref = 
            new Reference(
                MultiTopic.class.getName(), 
                new BinaryRefAddr("subject", baos.toByteArray()),
                AdministeredObjectFactory.class.getName(), 
                null);
            
         // The same string that writeObject writes first.
         ref.add(
            new StringRefAddr("versionID", "5.0.2"));
        return ref;        
    }

	public int hashCode() {
		// Uses the same fields as equals, so equal topics have equal hash codes.
		int hashCode = m_subject.hashCode();
		if (m_routing != null) {
			hashCode += m_routing.hashCode();
		}
		return hashCode;
	}

	/**
	 * Equals method
	 * @param o the other object to check for equivalency.
	 */	
	public boolean equals(Object o) {
		if (o instanceof MultiTopic) {
			return equals((MultiTopic)o);
		}
		return false;
	}

	/**
	 * Compares two Destinations for equality.
	 * @param t the other object to check for equivalency.
	 */	
	public final boolean equals(MultiTopic t) {
		if (t == null) {
			return false;
		}
		// The reference check handles both being null; otherwise the strings are compared.
		if (t.m_routing != m_routing) {
			if (m_routing == null || !m_routing.equals(t.m_routing)) {
				return false;
			}
		}
        return m_subject.equals(t.m_subject);
    }

	/**
	 * Output this Destination in binary format.
	 * Destinations must be serialized as part of the message they are contained
	 * within which means the Destination stores any properties as part of
	 * the serialized form.
	 */
	private final void writeObject(ObjectOutputStream os)
		throws IOException
	{
		os.writeUTF("5.0.2");

		ISubject toWrite = m_subject.filterTemporarySubjects().clearSubjectTracking();

		// Routing is written only when the written subject is set; otherwise the flag byte is 0
		// and no routing string follows.
		byte flags = ( (hasRouting() &&
				        toWrite.isSubjectSet()) ? ROUTING_MASK : 0 );
		os.writeByte( flags );
		if ( (flags & ROUTING_MASK) != 0 ) {
            os.writeUTF(m_routing);
        }
        
        toWrite.writeToStream(os);
	}

	/**
	 * Read a binary format of this Destination.
	 * Used by the ObjectInputStream.
	 */
	private final void readObject(java.io.ObjectInputStream is)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		initFromStream(is);
	}

	/**
	 * Initialize this subject from an object input stream.
	 */
	public final void initFromStream(ObjectInputStream is)
		throws IOException
	{
		// The version string is read and not checked.
		is.readUTF(); // version
		byte flags = is.readByte();

		// Without the flag, m_routing keeps whatever value it already had.
		if ( (flags & ROUTING_MASK) != 0 ) {
            setRouting(is.readUTF());
        }

        // m_localTempTopics and m_validatedForSend are left as they are.
        Subject s = new Subject(); 
        s.initFromStream(is);
        m_subject = s;
    }

	public void validateForConsume(Connection connection) throws JMSException {
		
		if (!m_subject.isSubjectSet()) {
			throw new InvalidDestinationException(
                prAccessor.getString( "EMPTY_MULTI_TOPIC" ));			
		}
		
		// Any temporary destinations must be local to the current Connection
		if ( ! getSubject().hasTemporary() )
            return;
		
        // When any component is temporary, every component is validated against the connection.
        Iterator i = iterator();
        while (i.hasNext()) {
            Destination d = (Destination)i.next();
            d.validateForConsume(connection);
        }
		
	}
    
    public String toString() {
        return getTopicName();        
    }

}
