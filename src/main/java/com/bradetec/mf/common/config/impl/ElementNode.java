package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.query.AttributeName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Tree node base holding parent link, name, read-only flag and transient delta state used to track
 * new and modified nodes.
 */
abstract class ElementNode implements IDeltaBookKeeper, Serializable
{
	// Base class for Element related notes (Element, FolderElement,
	// AttributeSet, ValueAttribute)

	// current version
	private static final long serialVersionUID = 0L;

	// My parent node. May be null.
	private ElementNode m_parent;
	
	// Name of this node. May be null if not set.
	protected String m_name;
	
	// Flag indicating that this node is read only. If true, it implies that
	// parents are read only as well.
	protected boolean m_readOnly;
	
	// Instance variables used for delta-tracking.
	protected transient boolean m_isNew;
	protected transient boolean m_isModified;
	
	
	/**
	* cTor
	* 
	* @param parent my parent. Can be null if this node is the root.
	*/
	ElementNode(String name, ElementNode parent)
	{
		this(name, parent, true);
	}

	/**
	* cTor
	* 
	* @param parent my parent. Can be null if this node is the root.
	*/
	ElementNode(String name, ElementNode parent, boolean isNew)
	{
		m_parent = parent;
		m_readOnly = false;
		m_isModified = false;
		m_isNew = isNew;
		m_name = name;
	}
	
	/**
	 * Copies the node by serializing and reading it back, so the parent chain is copied as well.
	 * Any failure becomes an Error.
	 */
	ElementNode deepClone()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(out);

			objectOut.writeObject(this);
			byte[] bytes = out.toByteArray();
			objectOut.close();

			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			ObjectInputStream objectIn = new ObjectInputStream(in);

			return (ElementNode)objectIn.readObject();
		}
		catch(Exception e)
		{
			throw new Error("deepClone failed.");
		}
	}
	
	protected Object cloneWithoutParent()
	{
		// What this method does: deep cloning of this tree without
		// 	this node's parent chain.
		// Stashes away the current parent, sets it to null as we clone
		//  this node, and sets the old parent back in there after the
		//	clone.

		// stash
		ElementNode parent = m_parent;
		// Clearing the parent before the copy keeps the clone from pulling in and duplicating the
		// whole ancestor chain.
		m_parent = null;
		// clone with no parent chain
		ElementNode cloned = deepClone();
		// put back parent
		m_parent = parent;
		return cloned;
	}
	
	// -------------------------------------------------
	// Serializable
	// -------------------------------------------------
	
	private void writeObject(ObjectOutputStream s)
		throws IOException
	{
		// Delta flags are not written. The read side always resets them, so a deserialized or
		// cloned node starts neither new nor modified.
		s.writeObject(m_parent);
		s.writeObject(m_name);
		s.writeBoolean(m_readOnly);
	}
	
	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		m_parent = (ElementNode)s.readObject();
		m_name = (String)s.readObject();
		m_readOnly = s.readBoolean();
		// A node read from a stream counts as existing, so later edits are tracked as
		// modifications rather than creations.
		m_isNew = false;
		m_isModified = false;
	}
	
	// -------------------------------------------------
	// Basic interface.
	// -------------------------------------------------
	
	String getName()
	{
		return getTypedName().toString();
	}
	
	/**
	 * Returns this node's own name, or else the name its parent assigns it, or else "?" when it
	 * has no parent.
	 */
	Object getTypedName()
	{
		// Default implementation: get my name, or if I don't have
		//	a name, ask my parent to give me a name. We do not know how to make
		//	up a name ourselves.
		if(m_name != null)
		{
			return m_name;
		}
		if(m_parent != null)
		{
			return m_parent.getNameFromParent(this);
		}
		return "?";
	}
	
	abstract Object getNameFromParent(Object child);
	
	// -------------------------------------------------
	// Query checkers
	// -------------------------------------------------

	boolean checkSubclassingDelta(AttributeName name)
	{
		// Default implementation: pass it up to my parent, if I have one.
		if(m_parent != null)
		{
			return m_parent.checkSubclassingDelta(name);
		}
		return false;
	}
	
	String[] checkSubclassingDeletedAttributes(AttributeName name)
	{
		// Default implementation: pass it up to my parent, if I have one.
		if(m_parent != null)
		{
			return m_parent.checkSubclassingDeletedAttributes(name);
		}
		return new String[0];
	}

	boolean underModifiedList()
	{    
		// Default implementation: pass it up to my parent, if I have one.
		if(m_parent != null)
		{
			return m_parent.underModifiedList();
		}
		return false;
	}
	
	
	String getFullName()
	{
		String fullParentName = "";
		if(m_parent != null)
		{
			fullParentName = m_parent.getFullName();
		}
		// Each level adds a "|" prefix, so a root named a and child b give "|a|b".
		return fullParentName + "|" + getName();
	}
	
	public AttributeName getCompoundName()
	{
		if(m_parent == null)
		{
			// A parentless node is assumed to be an Element here. Any other root type fails the
			// cast.
			return new AttributeName(((Element) this).getIdentity().getName(), true);
		}
		
		AttributeName parentName = m_parent.getCompoundName();
		Object myName = getTypedName();
		String myNameS = myName == null ? null : myName.toString();
		
		// A node named "|" adds no component and yields its parent's name unchanged.
		if(myNameS.equals("|"))
		{
		    // folder is the root of the hierarchy.
		    return parentName;
		}
		else if(myName instanceof Integer)
		{
			// Integer names become numeric components and String names become named components.
			// Any other name type is an Error.
			return parentName.setNextComponent(((Integer) myName).intValue());
		}
		else if(myName instanceof String)
		{
			return parentName.setNextComponent(myNameS);
		}
		else
		{
			throw new Error();
		}
	}

	// -------------------------------------------------
	// Other methods.
	// -------------------------------------------------
	
	void setNewParent(ElementNode newParent)
	{
		m_parent = newParent;
	}
	
	abstract void setReadOnly(boolean readOnly);
	
	abstract void markModified(String childNode, boolean propagateUpward, boolean recursive);

	
	/**
	 * Deletes and then freezes the detached subtree before cutting its parent link.
	 */
	void removeFromTree()
	{
		// This method is called on the removed part of a tree. Remove links,
		//	so the part is no longer accessible from the public part of the
		//	tree.
		
		// Do delta-change: Make the whole subtree read-only.
		this.delete();
		this.setReadOnly(true);
		
		m_parent = null;
	}
	
	abstract void delete();

	/**
	 * New nodes and nodes already marked stop here, so the upward propagation runs at most once
	 * per node.
	 */
	void markTreeModified()
	{
		// New branches
		if(m_isNew)
		{
			return;
		}
		if(m_isModified)
		{
			return;
		}
		m_isModified = true;
		if(m_parent != null)
		{
			m_parent.markModified(getName(), true, false);
		}
	}
	
	public boolean isNew()
	{
	    return m_isNew;
	}
}
