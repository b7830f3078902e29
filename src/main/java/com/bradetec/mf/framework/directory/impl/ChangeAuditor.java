/*
 * Queues audit records for directory changes in memory and hands them to the audit manager in one
 * call. Each public-to-package audit method fills an AuditRecord with a storage path, a logical
 * path, a numeric action and an XML-like detail string, then appends it to the shared list.
 * auditCreate and auditFolderCreate use action 0, auditUpdate uses 1, the two delete methods use 2
 * and auditRename uses 3. The detail markup is built recursively from attribute sets and delta
 * sets. recordAudit is meant to run after the audit calls: it drops records under /_MFRuntime and
 * passes the rest on as parallel arrays.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.framework.IAuditManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ChangeAuditor {
	
	/**
	 * One queued entry; recordAudit copies its four fields into arrays at the same index.
	 */
	private class AuditRecord {
		String logicalPath;
		String storagePath;
		int action;
		String detail;
	}
	
	private DirectoryService m_ds;
	private IAuditManager m_auditManager;
	/**
	 * Holds AuditRecord objects in call order; entries are only removed by the filter in
	 * recordAudit.
	 */
	private ArrayList m_auditRecords;
	
	ChangeAuditor
	(
		DirectoryService ds, IAuditManager auditManager
	)
	{
		m_ds = ds;
		m_auditManager = auditManager;
		
		m_auditRecords = new ArrayList();
	}

	private String auditAttribute
	(
		String name,
		Object value
	)
	{
		return auditAttribute(name,value,null);
	}
	
	/**
	 * Wraps the value in an element named after the attribute, with an optional action attribute;
	 * for example name "port", value 80 and action "create" give <port action="create">80</port>.
	 * An attribute-set value recurses through auditAttributeSet instead of being escaped.
	 */
	private String auditAttribute
	(
		String name,
		Object value,
		String action
	)
	{
		String valueString = null;
		if (value instanceof IAttributeSet){
			valueString = auditAttributeSet((IAttributeSet)value);
			if (valueString.length() == 0) {
				return ""; // if result is empty, do not append
			}
		} else {
			// A null value, for example a new value whose lookup failed, throws a
			// NullPointerException here. The body of an "update" is already built markup.
			valueString = value.toString();
			if (!"update".equals(action)) {
				valueString = escapeXml(valueString);
			}
		}	
		
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(name);
		if (action != null){
			sb.append(" action=\"").append(action).append("\"");
		}
		sb.append(">");
		sb.append(valueString);
		sb.append("</").append(name).append(">");
		return sb.toString();
	}
	
	/**
	 * Replaces the five XML special characters with entities, so "a<b" becomes "a&lt;b"; a null
	 * input comes back as null.
	 */
	private static String escapeXml(String s)
	{
		if (s == null) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Concatenates one element per entry in the order the HashMap iterates, which is not fixed;
	 * attribute names are written as they are, unescaped.
	 */
	private String auditAttributeSet
	(
		IAttributeSet set
	)
	{
		StringBuffer sb = new StringBuffer();

		HashMap map = set.getAttributes();
		Iterator iter = map.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String name = (String)entry.getKey();
			Object value = entry.getValue();
			sb.append(auditAttribute(name,value));
		}
				
		return sb.toString();
	}

	/**
	 * Writes deletions first, then creations, then modifications, and skips any name array that is
	 * null. setName is the path of this set inside the element and is used to read old values from
	 * beforeImage.
	 */
	private String auditDeltaAttributeSet
	(
		IDeltaAttributeSet set,
		AttributeName setName,
		IElement beforeImage
	)
	{
		StringBuffer sb = new StringBuffer();
		
		String[] delAttrs = set.getDeletedAttributesNames();
		String[] newAttrs = set.getNewAttributesNames();
		String[] modAttrs = set.getModifiedAttributesNames();
		
		if (delAttrs != null)
		{
			for (int i=0; i < delAttrs.length; i++)
			{
				String name = delAttrs[i];
				AttributeName fullName = setName.createClone().setNextComponent(name);
				Object value = beforeImage.getAttribute(fullName);
				sb.append(auditAttribute(name,value,"delete"));
			}
		}
		
		if (newAttrs != null)
		{
			for (int i=0; i < newAttrs.length; i++)
			{
				String name = newAttrs[i];
				Object value = null;
				try
				{
					value = set.getNewValue(name);
				}
				catch (NotModifiedAttException ignoreMe)
				{
					// value stays null
				}				
				sb.append(auditAttribute(name,value,"create"));
			}
		}
		
		if (modAttrs != null)
		{			
			for (int i=0; i < modAttrs.length; i++)
			{
				String name = modAttrs[i];
				AttributeName fullName = setName.createClone().setNextComponent(name);
				Object newValue = null;
				try
				{
					newValue = set.getNewValue(name);
				}
				catch (NotModifiedAttException ignoreMe)
				{
					// value stays null
				}
				
				// A nested delta set recurses with its own full path and is wrapped as an "update"
				// element only when something inside it changed. Any other modified value becomes
				// a delete of the old value followed by a create of the new one. For example,
				// timeout going from 30 to 60 gives <timeout action="delete">30</timeout><timeout
				// action="create">60</timeout>.
				if (newValue instanceof IDeltaAttributeSet){
					String attrs = auditDeltaAttributeSet((IDeltaAttributeSet)newValue, fullName, beforeImage);
					if (attrs.length() > 0){
						sb.append(auditAttribute(name,attrs,"update"));
					}
				} else {
					Object oldValue = beforeImage.getAttribute(fullName);
					sb.append(auditAttribute(name,oldValue,"delete"));
					sb.append(auditAttribute(name,newValue,"create"));
				}
			}
		}
				
		return sb.toString();
	}
	
	/**
	 * Any exception from the lookup leaves the logical path null; the record is still queued.
	 */
	private String auditLogicalName
	( 
		String storageName
	)
	{
		String logicalName = null;
		try
		{
			logicalName = m_ds.storageToLogical(storageName);
		} 
		catch (Exception ignoreMe)
		{
			logicalName = null;
		}
		return logicalName;
	}
	
	/**
	 * Wraps the element's whole attribute set in a tag named after its identity type.
	 */
	private String auditContents
	(
	    IElement element
	)
	{
		// contents
		String type = element.getIdentity().getType();
		IAttributeSet attributes = element.getAttributes();
		
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(type).append(">");
		sb.append(auditAttributeSet(attributes));
		sb.append("</").append(type).append(">");
		
		return sb.toString();
	}
	
	private String auditDelta
	(
		IDeltaElement delta,
		IElement beforeImage
	)
	{
		String type = delta.getIdentity().getType();
		IDeltaAttributeSet set = (IDeltaAttributeSet)delta.getDeltaAttributes();
		
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(type).append(">");
		// An empty AttributeName is the root path, so top-level names resolve directly against
		// beforeImage.
		sb.append(auditDeltaAttributeSet(set,new AttributeName(),beforeImage));
		sb.append("</").append(type).append(">");
		
		return sb.toString();
	}
	
	void auditCreate
	(
		IElement element
	)
	{
		AuditRecord rec = new AuditRecord();
		rec.storagePath = element.getIdentity().getName();
		rec.logicalPath = auditLogicalName(rec.storagePath);
		rec.action = 0;
		rec.detail = auditContents(element);
		m_auditRecords.add(rec);
	}
	
	/**
	 * The caller supplies the logical name; it is not looked up here.
	 */
	void auditDelete
	(
		IElement element,
		String logicalName
	)
	{
		AuditRecord rec = new AuditRecord();
		rec.storagePath = element.getIdentity().getName();
		rec.logicalPath = logicalName;
		rec.action = 2;
		rec.detail = auditContents(element);
		m_auditRecords.add(rec);
	}
	
	void auditUpdate
	(
		IDeltaElement delta,
		IElement beforeImage
	)
	{
		AuditRecord rec = new AuditRecord();
		rec.storagePath = delta.getIdentity().getName();
		rec.logicalPath = auditLogicalName(rec.storagePath);
		rec.action = 1;
		rec.detail = auditDelta(delta,beforeImage);
		m_auditRecords.add(rec);
	}
	
	/**
	 * Folder records carry a null storage path, so the /_MFRuntime filter never removes them.
	 */
	void auditFolderCreate
	(
		String path
	)
	{
		AuditRecord rec = new AuditRecord();
		rec.storagePath = null;
		rec.logicalPath = path;
		rec.action = 0;
		rec.detail = "<MF_PATH>"+escapeXml(path)+"</MF_PATH>";
		m_auditRecords.add(rec);
	}

	void auditFolderDelete
	(
		String path
	)
	{
		AuditRecord rec = new AuditRecord();
		rec.storagePath = null;
		rec.logicalPath = path;
		rec.action = 2;
		rec.detail = "<MF_PATH>"+escapeXml(path)+"</MF_PATH>";
		m_auditRecords.add(rec);
	}

	/**
	 * The detail pairs a delete of the old path with a create of the new path, both escaped.
	 */
	void auditRename
	(
		String oldPath,
		String newPath,
		String storagePath
	)
	{
		AuditRecord rec = new AuditRecord();
		rec.storagePath = storagePath;
		rec.logicalPath = newPath;
		rec.action = 3;
		
		StringBuffer sb = new StringBuffer();
		sb.append("<MF_PATH action=\"delete\">").append(escapeXml(oldPath)).append("</MF_PATH>");
		sb.append("<MF_PATH action=\"create\">").append(escapeXml(newPath)).append("</MF_PATH>");
		rec.detail = sb.toString();
		
		m_auditRecords.add(rec);
	}
	
	void recordAudit()
	{
		// remove audit records for _MFRuntime
		for (int i=0; i < m_auditRecords.size(); i++){
			AuditRecord rec = (AuditRecord)m_auditRecords.get(i);
			if (rec.storagePath != null && rec.storagePath.startsWith("/_MFRuntime")){
				m_auditRecords.remove(i);
				i--;
			}
		}
		
		int size = m_auditRecords.size();
		// When every record was filtered out or none were queued, the audit manager is not called.
		if (size == 0){
			return;
		}
		
		String[] logicalPaths = new String[size];
		String[] storagePaths = new String[size];
		int[] actions = new int[size];
		String[] details = new String[size];
		
		for (int i=0; i < size; i++){
			AuditRecord rec = (AuditRecord)m_auditRecords.get(i);
			logicalPaths[i] = rec.logicalPath;
			storagePaths[i] = rec.storagePath;
			actions[i] = rec.action;
			details[i] = rec.detail;			
		}
		
		// The four arrays share indices, so entry i in each array describes the same change.
		m_auditManager.recordConfigureEvent(logicalPaths,storagePaths,actions,details);		
	}

}
