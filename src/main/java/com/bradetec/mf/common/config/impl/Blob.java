/*
 * Bundles a directory element with its content, which is held as a byte array, as a
 * caller-supplied input stream, or fetched in chunks through a streamer. Custom serialization
 * writes a version number, the element and the byte array. The logical flag travels inside the
 * element's "_MF_SYSTEM_ATTRIBUTES" subset rather than as a field. Static helpers read and write
 * values in that subset and decide whether a local jar file is expandable. The inner stream serves
 * the current buffer and, when a streamer is present, asks it for the next chunk each time the
 * position reaches 1000000.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class Blob implements IBlob, Serializable
{                     

    /**
     * Fixed at 0; compatibility is checked instead through SERIALIZATION_VERSION, which
     * writeObject puts first in the stream.
     */
    private static final long serialVersionUID = 0;

    /**
     * readObject rejects a stream carrying any other number with an IOException, so changing the
     * stream layout requires bumping this.
     */
    private static final int SERIALIZATION_VERSION = 3;   // serialization version
                                                 
    private static final String IS_LOGICAL_NAME_ATTR =  "IS_LOGICAL_NAME";

    /**
     * Serialized by writeObject and the only place the logical flag survives serialization.
     */
    IDirElement m_element; // element
    byte [] m_blob;    // blob itself
    /**
     * Transient, so after deserialization this and m_blobStream are null, and the inner stream
     * never fetches further chunks.
     */
    transient IChunkedBlobStreamer m_streamer;    // blob chunk streamer
    transient InputStream m_blobStream;
    /**
     * Not written by writeObject, which does not call defaultWriteObject; readObject rebuilds it
     * from the element's attributes.
     */
    boolean m_logical = false;
    
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        out.writeInt(SERIALIZATION_VERSION);
        
        try
        {
            // The flag must be copied into the element before the element is written, because
            // readObject can only recover it from there.
            storeLogicalFlag();
        }
        catch(Exception e)
        {
            throw new IOException("Unable to serialize logical flag for blob " + m_element.getIdentity().getName() + ": " + e.toString());
        }
        
        out.writeObject(m_element);
        out.writeObject(m_blob);
        
    }
    
    private void storeLogicalFlag() throws Exception
    {
        // Requires m_element to be the concrete Element class; m_logical is boxed to Boolean, so
        // it is stored with setBooleanAttribute.
        Blob.markBlobState((Element)m_element, m_logical, IS_LOGICAL_NAME_ATTR);
    }
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        int version = in.readInt();

        if (version != SERIALIZATION_VERSION)
        {
            throw new IOException("Serialization version mismatch. " +
                "Serialized object version: " + version +
                " class version: " + Blob.SERIALIZATION_VERSION);
        }

        // Read order must match the write order in writeObject: version, element, byte array.
        m_element = (IDirElement)in.readObject();
        m_blob = (byte[])in.readObject();
        // The transient streamer and input stream stay null here.
        m_logical = retrieveLogicalFlag();        
    }

    /**
     * Returns false when the system subset or the flag attribute is absent.
     */
    private boolean retrieveLogicalFlag()
    {
        boolean logical = false;
        IAttributeSet topSet = m_element.getAttributes();
        IAttributeSet systemAttributes = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        if (systemAttributes != null)
        {
            Boolean logicalObject = (Boolean) systemAttributes.getAttribute(Blob.IS_LOGICAL_NAME_ATTR);            
            if (logicalObject != null)
            {           
                logical = logicalObject.booleanValue();
            }
        }
        return logical;
    }    
    
    /* package */ Blob(IDirElement el, byte[] blobBytes, IChunkedBlobStreamer streamer, boolean logical)
    {
        this(el, blobBytes, streamer);
        m_logical = logical;
    }
    
    /**
     * The new Blob shares this one's byte array, streamer and logical flag, but not m_blobStream,
     * so a stream-backed Blob loses its content.
     */
    public Blob replaceElement(IDirElement element)
    {
        // we assume that the element has the same blob as the 
        // one we already have
        return new Blob(element, m_blob, m_streamer, m_logical);
    }


    /**
     * Check if the blob is a standard expandable jar file
     * 
     * @return boolean
     */
    public static boolean isExpandableFile(File localFile)
    {
        // a file that does not exist is not expandable.
        if(!localFile.exists()) 
          return false;
        else
        {
            // first check the jar manifest
            
            try
            {                
                // Opening a file that is not a zip archive throws, and the catch below turns that
                // into false.
                JarFile jarFile = new JarFile(localFile);
                Manifest blobManifest = jarFile.getManifest();
                // If the manifest is null, the jar has no manifest or this is not a jar blob at all;
                // the entries are checked below in that case
                if (blobManifest != null)
                {
                    // Has manifest, check for the SONIC_EXPAND_IN_CACHE property value.
                    // If the value exists, the file is expandable only if it is exactly "true".
                    // If there is no SONIC_EXPAND_IN_CACHE property defined, check further on.
                    Attributes attrs = blobManifest.getMainAttributes();
                    // Any present value decides the result and skips the entry scan, so "false" or
                    // "TRUE" both yield false even when META-INF/SONIC.XML exists.
                    String expandValue = attrs.getValue ("SONIC_EXPAND_IN_CACHE");
                    if (expandValue != null)
                    {
                        jarFile.close();
                        return expandValue.equals("true") ? true : false;
                    }
                }
                
                // still can be expandable, check the file list in the jar for meta-inf/SONIC.XML
                Enumeration<JarEntry> jarEntries = jarFile.entries();
                // Names are lowercased before comparing, so "META-INF/SONIC.XML" and
                // "Meta-Inf/Sonic.xml" both match.
                while (jarEntries.hasMoreElements())
                {
                    JarEntry child = jarEntries.nextElement();
                    // It has meta-inf/sonic.xml file, it is expandable
                    if (child.getName().toLowerCase().equals("meta-inf/sonic.xml"))
                    {
                        jarFile.close();
                        return true;
                    }

                }
                
                // not have a META-INF file in it, it is a unexpandable jar
                // close the opened jar 
                if (jarFile != null)
                    jarFile.close();
                return false;
            } catch (Throwable t)
            { 
                return false;
            }
        }
    }    

    /**
     * Check if the blob is a standard expandable jar file that is not yet completely downloaded.
     * 
     * @return boolean
     */
    public static boolean isIncompleteBlob(IDirElement el)
    {
        // Reads the Integer "LARGE_FILE_STATE" from the system subset and compares it with
        // INCOMPLETE; a missing subset or value gives false.
        IAttributeSet topSet = el.getAttributes();        
        Object systemAttrs = topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        
        Integer blobState = null;
        
        if (systemAttrs != null)
        {
            blobState = (Integer)((IAttributeSet)systemAttrs).getAttribute("LARGE_FILE_STATE");
        }
        
        return (blobState != null && blobState.equals(INCOMPLETE));
    }  
    
    /**
     * Store a blob state value in the element's system attributes.
     * 
     * @param el the element to be marked and associated with the blob
     */
    public static void markBlobState(Element el, Object value, String attrName) throws Exception
    {
        // The element, the top attribute set and the system subset are all unlocked, then all
        // three are reset to the element's original read-only state.
        boolean save = el.isReadOnly();
        el.setReadOnly(false);         

        IAttributeSet topSet = el.getAttributes();        
        Object systemAttrs = topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
        ((AttributeSet)topSet).setReadOnly(false);
        if (systemAttrs == null)
        {
            // Creates the system subset on first use.
            systemAttrs = topSet.createAttributeSet("_MF_SYSTEM_ATTRIBUTES");            
        }
        
        ((AttributeSet)systemAttrs).setReadOnly(false);
        // Only Integer, String and Boolean values are written; any other value, including null,
        // leaves the attribute untouched without an error.
        if (value instanceof Integer)
        {
            ((IAttributeSet)systemAttrs).setIntegerAttribute(attrName, ((Integer)value).intValue());
        }
        else
            if (value instanceof String)
            {
                ((IAttributeSet)systemAttrs).setStringAttribute(attrName, (String)value);
            } else 
                if (value instanceof Boolean)
                {
                    ((IAttributeSet)systemAttrs).setBooleanAttribute(attrName, ((Boolean)value).booleanValue());
                }

        el.setReadOnly(save);
        ((AttributeSet)topSet).setReadOnly(save);
        ((AttributeSet)systemAttrs).setReadOnly(save);
    }  

    /**
     * Returns null when there is no attribute set or no system subset; otherwise it returns the
     * raw stored value, which may itself be null.
     */
    public static Object getBlobState(Element el, String attrName)
    {
        IAttributeSet topSet = el.getAttributes();     
        if (topSet == null) {
        	return null;
        }      
        IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");        
        if (systemAttrs == null) {
        	return null;
        }
        return systemAttrs.getAttribute(attrName);
    }
        
    /**
     * Leaves m_logical false; only the package constructor sets it.
     */
    public Blob(IDirElement el, byte[] blob, IChunkedBlobStreamer streamer)
    {
        m_element = el;
        m_blob = blob;
        m_streamer = streamer;
    }

    public Blob(IDirElement el, byte[] blob)
    {
        m_element = el;
        m_blob = blob;
        m_streamer = null;
    }
    	
    /**
     * m_blob stays null, so getBlobBytes returns null and getBlobStream returns the given stream
     * itself.
     */
    public Blob(IDirElement el, InputStream is)
    {
        m_element = el;
        m_streamer = null;
        m_blobStream = is; 
    }

	public IDirElement getElement()
    {
        return m_element;
    }

	public void setLogical(boolean log)
	{
	    m_logical = log;
	}
	
	public boolean isLogicalName()
	{
	    return m_logical;
	}			
	                                  
    /**
     * A supplied stream wins; otherwise each call creates a new BlobInputStream with its own
     * position over the same array, or returns null if there is no array.
     */
    public InputStream getBlobStream() 
	{
	    if(m_blobStream != null)
	    {
	        return m_blobStream;
	    }
	    else
	    {
			if(m_blob == null)
				return null;
	
		    return new BlobInputStream(m_blob);
	    }
	}
	
	/**
	 * Hands out the stored array reference, not a copy.
	 */
	public byte[] getBlobBytes()
	{
	    if(m_blob == null)
			return null;
	    
	    return m_blob;
	}
		   		
// Local classes

	class BlobInputStream extends InputStream   
    {
        /**
         * Counts chunks fetched so far; used to compute the offset of the next chunk.
         */
        int m_chunkIndex = 0;
        int m_pos = 0;
        int m_count;
        byte m_buf[];
        
        /**
         * buf must be non-null because its length is read here; getBlobStream only calls this with
         * a non-null array.
         */
        BlobInputStream(byte[] buf)
        {
            m_buf = buf;
            m_count = m_buf.length;
        }
        
        /**
         * Counts only the bytes left in the current chunk, not in the whole blob.
         */
        public int available()
        {
            return m_count - m_pos;
        }
        
        public int read()
        {					                                          
            // Rolling over to the next chunk before the eof check lets a fully consumed
            // 1000000-byte chunk continue instead of ending the stream.
            nextChunkIfNeeded();
            
		    if(eof())
			    return -1;
            
	        // Masking returns the byte as 0 to 255, so a stored byte of -1 is returned as 255.
	        return m_buf[m_pos++]&0xff;        
        }
        
        /**
         * A chunk shorter than 1000000 bytes leaves m_pos at m_count below the threshold, so it
         * ends the stream; a chunk of exactly 1000000 always triggers one more fetch.
         */
        private void nextChunkIfNeeded() throws Error
        {
			if(m_streamer == null)
				return;			// nothing to do

            try
            {
    			if(m_pos == 1000000) // we've read all the chunk - get the next one
    			{
			        // With m_pos at 1000000, the offset passed is m_chunkIndex * 1000000: 1000000
			        // for the second chunk, 2000000 for the third.
			        m_chunkIndex++;
	                IBlob blob;
			        // Logical blobs are fetched by name through getFSBlob, all others through
			        // getBlob.
			        if (m_logical)
			        {
			            blob = m_streamer.getFSBlob(m_element.getIdentity().getName(), 
    			                                    false,
													(m_chunkIndex * m_pos));
			        }
			        else
			       {
    	                blob = m_streamer.getBlob(m_element.getIdentity().getName(), 
			                                        false,
													(m_chunkIndex * m_pos));
			        }				
		
    				m_buf = blob.getBlobBytes(); 
    				m_pos = 0;
    				// A fetched chunk with no bytes gives a count of 0, or a null buffer, and
    				// either makes eof true.
    				m_count = (m_buf == null) ? 0 : m_buf.length;
    			}
            }
            catch(Exception dirE)
            {
                // outta luck, just throw out
                throw new Error(dirE.toString());
            }	                                      
        }		                                  

	    /**
	     * Returns at most the rest of the current chunk: at m_pos 999990 with len 100 it returns
	     * 10, and the next call fetches the next chunk.
	     */
	    public int read(byte[] bbuf, int off, int len) throws IOException
	    {                            
            nextChunkIfNeeded();

		
	        if(eof())
		        return -1;

            int read = Math.min(len, available());
            System.arraycopy(m_buf, m_pos, bbuf, off, read);
            m_pos += read;
            return read;
	    }           

	    /**
	     * True when there is no buffer or the current one has been fully read.
	     */
	    private boolean eof()
	    {
		    return (m_buf == null || m_pos == m_count);
	    }        

    }
}
