/*
 * Wraps an existing IElement inside a new Element and adds a string property map to it. The
 * envelope's own identity comes from calling createClone on the wrapped element's identity. Its
 * size estimate adds the wrapped element's estimate to its own. Custom serialization writes a
 * version number, the properties and the wrapped element, and readObject checks the version before
 * reading the rest. Superclass fields are handled by the superclass's own serialization, not here.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IEnvelope;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public final class EnvelopeElement extends Element implements IEnvelope, Serializable
{
	// Serialization
	// current serialVersionUID to stamp this class with
	private static final long serialVersionUID = 0L;
	// current version to check upon de-serialization
	private static final int SERIALIZATION_VERSION = 4;

	// List of key-value pairs.
	private HashMap m_properties = new HashMap(1, (float) 1.0);
	
	// The element to wrap up.
	private IElement m_envelopedElement;
	
	/**
	 * The cast means the wrapped element must be an Element, otherwise this throws
	 * ClassCastException.
	 */
	public int estimateSize()
	{
		return super.estimateSize() + ((Element) m_envelopedElement).estimateSize();
	}
	
	/**
	 * element.getIdentity() must return an ElementIdentity, or the cast fails before the envelope
	 * exists.
	 */
	public EnvelopeElement(IElement element)
	{
		// Wrap the identity of the wrapped element.
		super(((ElementIdentity)element.getIdentity()).createClone());
		m_envelopedElement = element;
	}
	
	// Implementations of IEnvelope
	public IElement getEnvelopedElement()
	{
		return m_envelopedElement;
	}

	public String getProperty(String name)
	{
		// setProperty stores only Strings, so the cast holds for values it added; a name that was
		// never set yields null.
		return (String) m_properties.get(name);
	}
	
	public void setProperty(String name, String value)
	{
		m_properties.put(name, value);
	}
	
	// ----------------------------------------------------------
	// Serialization support
	// ----------------------------------------------------------
		
	private void writeObject(ObjectOutputStream s) throws IOException
	{
		// Write order must match readObject: version first, then properties, then the wrapped
		// element.
		s.writeInt(SERIALIZATION_VERSION);
		s.writeObject(m_properties);
		s.writeObject(m_envelopedElement);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		// version
		int version = s.readInt();
        // A stream written with a different version goes to Util.throwSerialVersionMismatch before
        // any further field is read.
        if(version != SERIALIZATION_VERSION)
        {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        }
  
  		m_properties = (HashMap)s.readObject();
		m_envelopedElement = (IElement) s.readObject();
	}
}
