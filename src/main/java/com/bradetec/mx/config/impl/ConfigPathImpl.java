/*
 * Holds a configuration path as an ordered list of String components, stored in the Vector this
 * class extends, and converts between that list, dotted strings such as "a.b.c", and AttributeName
 * objects. Dotted strings are broken into components by split and rebuilt with '.' by toString.
 * The add, insert and set overrides send elements through validate, so values that are not Strings
 * are refused. A "%SUB%" placeholder component can be added with appendPlaceholder and filled in
 * later by substitute, which works on a copy.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;

import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class ConfigPathImpl extends Vector implements IConfigPath {

	public static final char  DEFAULT_SEPARATOR = '.';
	private static final String SUBSTITUTE = "%SUB%";
	private static final String ILL_ARG = "Component of an IConfigPath must be a String.";

	protected String[] m_path;
	protected char     m_separator;
	private   String   m_buffer;

	public ConfigPathImpl () {
		
	}
	
    public ConfigPathImpl(IConfigPath path) {
		super((Collection) path);
    }

	public ConfigPathImpl (String[] path) {
		for (int i=0;i<path.length;i++) {
			super.add(path[i]);
		}
	}

	/**
	 * A null path is treated as the empty string, which split turns into zero components, so the
	 * result is an empty path.
	 */
	public ConfigPathImpl (String path) {
		String[] components = split((path == null) ? "" : path);
		for (int i=0;i<components.length;i++) {
			super.add(components[i]);
		}
	}

    /**
     * The element name becomes the first component, followed by each attribute component in order.
     * Integer components are stored as decimal strings, String components are stored unchanged,
     * and any other type is skipped. For example, element "broker" with components "ports" and 2
     * gives the path broker.ports.2.
     */
    public ConfigPathImpl(AttributeName attributeName) 
    {
    	super.add(attributeName.getElementName());
    	for (int i=0; i < attributeName.getComponentCount(); i++)
    	{
    		Object obj = attributeName.getComponent(i);
    		if (obj instanceof Integer)
    		{
    			super.add(((Integer)obj).toString());
    		}
    		else if (obj instanceof String)
    		{
    			super.add(obj);
    		}
    	}
    }

	/**
	 * subPath uses this constructor to build a new path from a subList view, so the result does
	 * not share storage with this path.
	 */
	protected ConfigPathImpl(Collection path) {
		super(path);
	}

	public Object clone() {
		return super.clone();
	}

	public IConfigPath append (String[] path) {
		for (int i=0;i<path.length;i++) {
			super.add(path[i]); 
		}
		return this;
	}

	public IConfigPath append (String path) {
		return append (split(path));
	}
	
	public IConfigPath append (IConfigPath path) {
		addAll((Collection)path);
		return this;
	}

	public IConfigPath appendPlaceholder() {
		return append(SUBSTITUTE);
	}
	
	public IConfigPath insert (int index,String path) {
    	return insert (index,split(path));
    }

	/**
	 * Increasing index after each insert keeps the inserted components in their given order:
	 * inserting ["a","b"] at index 1 into [x,y] gives [x,a,b,y].
	 */
	public IConfigPath insert (int index,String[] path) {
		for (int i=0;i<path.length;i++) {
			super.add(index++,path[i]);
        }
		return this;
	}

	public IConfigPath insert (int index,IConfigPath path) {
		addAll(index,(Collection)path);
		return this;
	} 
    
    public String getFirstComponent() {
    	return (String) firstElement();
    }

    public String getComponent (int index) {
    	return (String) get(index);
    }
    
    public void setComponent (int index,String component) {
    	setElementAt(component,index);
    }
    
    public void insertComponent (int index,String component) {
    	super.insertElementAt(component,index);
    }
    
    public void removeComponent (int index) {
    	super.removeElementAt(index);
    }
    
	public String getLastComponent() {
		return (String)lastElement();
	}

	public IConfigPath substitute (String component) {
		return substitute(split(component));
	}

	/**
	 * Placeholders are filled from left to right on a clone, and this path is left unchanged.
	 * Extra components are ignored, and placeholders left over once the components run out stay as
	 * "%SUB%". For example, x.%SUB%.y.%SUB% with ["1"] gives x.1.y.%SUB%.
	 */
	public IConfigPath substitute (String[] components) {
		ConfigPathImpl res=null;
		try {
			res=(ConfigPathImpl)clone();
			int j=0;
			for (int i=0;i<res.size();i++) {
				if (res.getComponent(i).equals(SUBSTITUTE) && j<components.length) {
					res.setComponent(i,components[j++]);
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		return res;
	}
    
    public IConfigPath subPath (int beginIndex) {
    	return new ConfigPathImpl(subList(beginIndex,size()));
    }

	public IConfigPath subPath (int beginIndex, int endIndex) {
    	return new ConfigPathImpl(subList(beginIndex,endIndex));
    }

    public String toString() {
    	StringBuffer buffer = new StringBuffer();
    	Iterator strings = iterator();
    	if (strings.hasNext()) buffer.append((String)strings.next());
    	while (strings.hasNext()) {
        	buffer.append(DEFAULT_SEPARATOR+(String)strings.next());
    	}
    	return buffer.toString();
    }
    
    public void add(int index,Object element) {
    	super.add(index,validate(element));
    }
    
    public synchronized boolean add(Object o) {
    	return super.add(validate(o));
    }

    /**
     * Returns true even when c is empty. If a component is not a String, validate throws partway
     * through, and the components added before it stay in the path.
     */
    public synchronized boolean addAll(Collection c) {
    	Iterator components=c.iterator();
    	while (components.hasNext()) {
            super.add(validate(components.next()));
        }
    	return true;
    }

	public synchronized boolean addAll (int index,Collection c) {
		Iterator components=c.iterator();
		while (components.hasNext()) {
			super.add(index++,validate(components.next()));         
		}
		return true;
	}
    
    public synchronized void addElement (Object obj) {
    	super.addElement(validate(obj));
    }
    
    public synchronized void insertElementAt (Object obj,int index) {
       	super.insertElementAt(validate(obj),index);
    }
    
    public synchronized Object set (int index,Object element) {
    	return super.set(index,validate(element));
    }
    
    public synchronized void setElementAt (Object obj,int index) {
		super.setElementAt(validate(obj),index);
   	}

    /**
     * Empty tokens are dropped and each token is trimmed, so " a ..b. " gives ["a","b"], and an
     * empty string gives an empty array.
     */
    public static final String[] split (String path) {
    	StringTokenizer st = new StringTokenizer(path,new String(new char[] {DEFAULT_SEPARATOR}));
    	String[] component = new String[st.countTokens()];
    	int i=0;
    	while (st.hasMoreTokens()) {
    		component[i++] = st.nextToken().trim();
    	}
    	return component;
    }
    
    public AttributeName toAttributeName() {
    	return toAttributeName(null);
    }
    
    /**
     * Without an element, every component is stored as a String. With an element, the list test
     * for the prefix subPath(0,i) is carried into the next iteration, so component i is parsed as
     * an int only when the attribute at the first i-1 components is an IAttributeList. The element
     * name is set only when an element is given.
     */
    AttributeName toAttributeName(IConfigElement element) {
    	AttributeName attributeName = new AttributeName();
    	boolean convertToNumber = false;
    	for (int i=0;i<size();i++) {
    		String component = (String)elementAt(i);
    		
    		boolean nextConvert=false;

    		if (element != null) {
    			IConfigPath subPath = subPath(0,i);
    			Object value = element.getAttribute(subPath);
    			if (value instanceof IAttributeList) {
    				nextConvert=true;
    			}
    		}
    		
    		// If a component marked for conversion is not numeric, the exception is swallowed and
    		// the component falls through to be stored as a String.
    		if (convertToNumber) {
    			try {
	    			int index = Integer.parseInt(component);
	    			attributeName.setNextComponent(index);
	    			convertToNumber=nextConvert;
    				continue;
    			} catch (NumberFormatException nfe) {
    				
    			}
    		}
			attributeName.setNextComponent(component);
			convertToNumber=nextConvert;
    	}

    	if (element != null) {
    		attributeName.setElementName(element.getName());
    	}
    	return attributeName;
    }

    /**
     * null also fails the instanceof test, so it is rejected with the same
     * IllegalArgumentException.
     */
    private Object validate(Object obj) {
    	if (obj instanceof String) return obj;
    	throw new IllegalArgumentException(ILL_ARG);
    }
}
