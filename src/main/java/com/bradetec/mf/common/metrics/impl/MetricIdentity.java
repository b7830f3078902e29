/*
 * Names a metric by an ordered array of string components. getName joins the components with dots,
 * and getAbsoluteName escapes dots and percent signs inside components. equals compares the
 * components one by one, and hashCode hashes the joined name. isInstanceOf tests whether a shorter
 * identity is a prefix of this one, with '*' wildcards allowed in its last component. A separate
 * long hash is set by callers and compared only by equalsHash. Serialization writes the hash and
 * components as tagged fields.
 */
package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IMetricIdentity;

import java.util.StringTokenizer;

/**
 * Implementation class for {@link com.bradetec.mf.common.metrics.IMetricIdentity }
 * aggregates components (nodes) of the metric name. 
 */
public final class MetricIdentity implements IMetricIdentity {

	private String[] m_nameComponents;
	private long m_hash;	

	static final long serialVersionUID = 619761350679132533L;

	static private final short m_serialVersion = 0;
	static private final short ID_HASH_FIELD = 0;
	static private final short ID_NAME_FIELD = 1;
	
	/**
	 * The array is stored by reference, so changes the caller makes to it later change this
	 * identity.
	 */
	public MetricIdentity(String[] nameComponents) {
		m_nameComponents = nameComponents;
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.metrics.IMetricIdentity#getNameComponents()
	 */
	public String[] getNameComponents() {
		return m_nameComponents;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.metrics.IMetricIdentity#getName()
	 */
	public String getName() {
		// Example: the components {"a","b.c"} give "a.b.c", the same name as {"a","b","c"}, so
		// different identities can share a name and a hashCode.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_nameComponents.length; i++) {
			if (i > 0) sb.append('.');
			sb.append(m_nameComponents[i]);
		}
		
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.metrics.IMetricIdentity#getAbsoluteName()
	 */
	public String getAbsoluteName() {
		// Example: {"a","b.c","d%"} gives "a.b%.c.d%%". The tokenizer returns delimiters as
		// tokens, so each '.' or '%' inside a component gets a '%' in front.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_nameComponents.length; i++) {
			if (i > 0) {
					sb.append('.');
			}
			// escape '.' and '%' inside a component with a leading '%'
			StringTokenizer st = new StringTokenizer(m_nameComponents[i], ".%", true);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.equals(".") || token.equals("%")) {
					sb.append('%');
				}
				sb.append(token);	
			}
		}
		
		return sb.toString();
	}	

	public long getHash() {
		return m_hash;
	}
	
	public void setHash(long hash) {
		m_hash = hash;
	}
	
	/**
	 * The stored hash plays no part here. Only the component count and each component's text
	 * decide equality.
	 */
	public boolean equals(Object id) {
        if (!(id instanceof IMetricIdentity))
            return false;

        String [] nameComponents = ((IMetricIdentity)id).getNameComponents();
		if (nameComponents.length != m_nameComponents.length) {
			return false;
		}
		
		for (int i = 0; i < nameComponents.length; i++) {
			if (!m_nameComponents[i].equals(nameComponents[i])) {
				return false;
			}
		}
		return true;
	}

	public boolean equalsHash(MetricIdentity id) {
		return (id.getHash() == m_hash);
	}

	/**
	 * Example, with this identity as {"srv","cpu","load"}: {"srv"} matches as a prefix.
	 * {"srv","c*"} reaches its last component at index 1, which holds '*', so the result is the
	 * pattern match of "cpu" against "c*". {"*"} is compared literally, because index 0 never
	 * takes the wildcard path.
	 */
	public boolean isInstanceOf(IMetricIdentity id) {
        String[] nameComponents = id.getNameComponents();
		if (nameComponents.length > m_nameComponents.length) {
			return false;
		}
		
		for (int i = 0; i < nameComponents.length; i++) {
			if (i > 0 && i == nameComponents.length - 1 && nameComponents[i].indexOf('*') > -1) {
				return isPatternMatch(m_nameComponents[i], nameComponents[i]);
			}
			if (!m_nameComponents[i].equals(nameComponents[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Matches the pattern's literal pieces in order, trimming the matched text off the front of
	 * the matcher as it goes. Example: "c*u" against "cpu" consumes "c", leaving "pu". "u" is then
	 * found at the last index, which leaves an empty string, so the match succeeds. "c*" against
	 * "cpu" leaves "pu", and it succeeds only because the pattern ends with '*'.
	 */
	private static boolean isPatternMatch(String matcher, String pattern) {
		
		// an empty pattern matches nothing
		if (pattern.length() == 0) {
			return false;
		}
			
		StringTokenizer st = new StringTokenizer(pattern, "*");
		// an pattern of * only will match everything at the given level.
		if (st.countTokens() == 0) {
			return true;
		}
		
		boolean startsWithWild = pattern.startsWith("*");
		boolean endsWithWild = pattern.endsWith("*");
		boolean first = true;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (first && !startsWithWild) {
				if (!matcher.startsWith(token)) {
					return false;
				} else {
					matcher= matcher.substring(token.length());
					first = false;
					continue;
				}
			}
			// The last piece of a pattern with no trailing '*' must end the matcher, so
			// lastIndexOf is used. Example: "*a" against "aba" would leave "ba" with indexOf and
			// fail, but leaves "" with lastIndexOf and matches.
			int index = (!endsWithWild && !st.hasMoreTokens()) ? matcher.lastIndexOf(token) : matcher.indexOf(token);
			if (index < 0) {
				return false;
			}
			
			matcher = matcher.substring(index+token.length());			
		}
		
		// if the string is a perfect match.
		if (matcher.length() == 0) {
			return true;
		}
		
		return endsWithWild;
	}

	/**
	 * This agrees with equals, because equal components always join to the same name.
	 */
	public int hashCode() {
		return this.getName().hashCode();
	}

	public String toString() {
		return this.getName();
	}
	
	/**
	 * Writes the count and version, then the hash and the components under their tags. readObject
	 * accepts them in any order.
	 */
	private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
		short fieldCount = 2;

		stream.writeShort(fieldCount);
		stream.writeShort(m_serialVersion);

		stream.writeShort(ID_HASH_FIELD);
		stream.writeLong(m_hash);

		stream.writeShort(ID_NAME_FIELD);
		stream.writeObject(m_nameComponents);
	}

	private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		short numFields = stream.readShort();
		short serialVer = stream.readShort();
		
		for ( int i = 0; i < numFields;i++) {
			short field = stream.readShort();
			switch (serialVer) {
			default:
				if (field == ID_HASH_FIELD) {
					m_hash = stream.readLong();
				} else if (field == ID_NAME_FIELD) 
		        {
					m_nameComponents = (String[])stream.readObject();
				}
			}
		}
	}

}
