package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IFolder;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.IViewElement;
import com.bradetec.mf.common.view.ViewException;
import com.bradetec.mx.util.IEmptyArray;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class View implements IView, Serializable
{
    private final static long serialVersionUID = 0L;

	//
	// This is the dir element that contains the view.
	//
	private IDirElement                             m_viewDirElemnt = null;

	//
	// This is the folder set that is at the top of the view.
	//
	private transient IAttributeSet                 m_topAttributeSet = null;

	//
	// This is a pointer to the top folder. This is lazily initalized.
	//
	private transient Folder                  m_rootFolder = null;

	//
	//	CLASS CONSTRUCTOR
	//
	//	Creates an instance of View.
	//
	public View(IDirElement viewDirElmnt)
	{
		// if the viewDirElmnt is null there is nothing to wrap, so just return.
	    if(viewDirElmnt == null)
	    {
	        // The fields stay null, so most methods would then throw NullPointerException.
	        return;
	    }
	    
		// grab the IDirElement Object
		m_viewDirElemnt = viewDirElmnt;

		//
		// Get the top attribute set
		//
		m_topAttributeSet = m_viewDirElemnt.getAttributes();

	}

	public IDirElement getConfigElement()
	{
		return m_viewDirElemnt;
	}

	public IView getNextVersion( INextVersionToken token )
	{
		return new View(((Element)m_viewDirElemnt).getNextVersion( token ));
	}
	
    /**
     * Only the dir element is written, after a format version of 1. The attribute set and root
     * folder are transient and are derived again on read, so they never travel in the stream.
     */
    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException
	{
	    int version = 1;
	    s.writeInt(version);
	    s.writeObject(m_viewDirElemnt);
    }

	/**
	 * Reads only the stream format written by writeObject: a version int that must be 1, then the
	 * dir element. The top attribute set is rebuilt from the element, and the root folder is left
	 * null so getRootFolder builds it again on first use.
	 */
	private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, java.lang.ClassNotFoundException, ViewException
	{
	    int version = s.readInt();
	    if (version != 1)
	    {
	        // the serialized version differs from the class version. These are not compatible.
	        throw new ViewException("Serialization version mismatch. Serialized object version: " + version + " class version: " + 1);
	    }

	    m_viewDirElemnt = (IDirElement) s.readObject();
		m_topAttributeSet = m_viewDirElemnt.getAttributes();
		m_rootFolder = null;
	}

    /**
     * Folder and link types are read from the top set, and both type lists are then marked
     * read-only.
     */
    private void createRootFolder() throws AttributeSetTypeException, ReadOnlyException, ConfigException
    {
        //
        // create the rootFolder object from the top attribute set.
        //
        m_rootFolder = new Folder(m_topAttributeSet,
                                    getFolderAttributeSetType(),
                                    getLinkAttributeSetType(),
                                    ViewConstants.ROOT_FOLDER);

        //
        // set the read only bit and we are done.
        //
        setReadOnly();
    }

	public IElementIdentity getIdentity()
	{
		return m_viewDirElemnt.getIdentity();
	}

	/**
	 * Get Objects representing folders in a view.
	 * @return IFolder object representing the root folder.
	 */

	public IFolder getRootFolder()
	{
		// The root folder is built lazily. Any failure is only printed, so a caller can still
		// receive null.
		if(m_rootFolder == null)
		{
		    try
		    {
		    	createRootFolder();
		    }catch(Exception ex)
		    {
		        System.out.println(ex.getMessage());
		    }
		}
		return m_rootFolder;
	}
	
	public boolean hasRootFolder(){
		return (m_topAttributeSet.getAttribute( ViewConstants.ROOT_FOLDER ) != null);
	}

	public IAttributeSetType getFolderAttributeSetType()
	{
		return new ViewAttributesList(m_topAttributeSet,
							ViewConstants.FOLDER_ATTRIBUTESSETTYPE);
	}

	public IAttributeSetType getLinkAttributeSetType()
	{
		return new ViewAttributesList(m_topAttributeSet,
							ViewConstants.LINK_ATTRIBUTESSETTYPE);
	}

	public String[] lookupLink(String linkedObjectName)
	{
		String[] elements = IEmptyArray.EMPTY_STRING_ARRAY;

		ArrayList v = new ArrayList();
		IAttributeSet set = (IAttributeSet)m_topAttributeSet.getAttribute(ViewConstants.ROOT_FOLDER);
		traverseForLinks(set, v, "/", linkedObjectName);
		if(v.isEmpty() == false)
		{
			String[] tmp = new String[v.size()];
			elements = (String[]) v.toArray(tmp);
		}

		return elements;
	}

	/**
	 * Depth-first walk. fullName always ends in "/", and child paths are built from ORIGINAL_NAME,
	 * not from the lower-cased key. For example, a link "Q1" inside folder "Apps" gives
	 * "/Apps/Q1". Every nested attribute set is expected to carry TYPE_ATTR.
	 */
	protected void traverseForLinks(IAttributeSet set, ArrayList v, String fullName, String linkedObjName)
	{

		HashMap m = set.getAttributes();
		Iterator i = m.keySet().iterator();
		while (i.hasNext())
		{
			String name = (String)i.next();
			Object obj = m.get(name);

			if(obj instanceof  IAttributeSet)
			{
				Integer t = (Integer)((IAttributeSet)obj).getAttribute(ViewConstants.TYPE_ATTR);
				// Only link and folder entries matter here. Other attribute sets, such as
				// attribute values, are skipped.
				if(t.intValue() == ViewConstants.LINK_TYPE.intValue())
				{
					String linkedObject = (String)((IAttributeSet)obj).getAttribute(ViewConstants.ATTR_LINKOBJECT);
					if(linkedObject.compareTo(linkedObjName) == 0)
					{
						v.add(fullName + (String)((IAttributeSet)obj).getAttribute(ViewConstants.ORIGINAL_NAME));
					}
				}else if(t.intValue() == ViewConstants.FOLDER_TYPE.intValue())
				{
					traverseForLinks((IAttributeSet)obj,v,fullName + (String)((IAttributeSet)obj).getAttribute(ViewConstants.ORIGINAL_NAME) + '/',linkedObjName);
				}
			}
		}
	}

	public IViewElement getElement(String name) throws ViewException, ConfigException
	{
		EntityName entity = new EntityName(name);
		if(entity.isRoot())
			return getRootFolder();

		IAttributeSet m = lookupForAttributeSet(entity.getParentComponents());
		if(m == null)
		{
			throw new ViewException("Folder " + entity.getParent() + " doesn't exist.");
		}

		//
		// An older release could have saved this component with a case sensitive
		// name. So check for an attribute with the original name.
		//
		IAttributeSet s = (IAttributeSet)m.getAttribute(entity.getBaseName().toLowerCase());
		// When the lower-cased name is not found and the MQ_UPGRADE system property is "true", the
		// name is retried with its original case.
		if ((s == null) && (System.getProperty("MQ_UPGRADE", "false").equals("true"))) {
			s = (IAttributeSet)m.getAttribute(entity.getBaseName());
		}

		if(s == null)
		{
			throw new ViewException("Element or folder " + name + " doesn't exist.");
		}

		// Any type other than folder is treated as a link. The Folder or Link is built on the
		// parent set m, using the base name.
		Integer t = (Integer)s.getAttribute(ViewConstants.TYPE_ATTR);
		if(t.intValue() == ViewConstants.FOLDER_TYPE.intValue())
		{
			return new Folder(m,
					            getFolderAttributeSetType(),getLinkAttributeSetType(),
					            entity.getBaseName());
		}else
		{
			return new Link(m,getLinkAttributeSetType(),entity.getBaseName(),(String)s.getAttribute(ViewConstants.ATTR_LINKOBJECT), false);
		}

	}

	/**
	 * E.g. ,to change the name of a folder from /alpha/beta to /alpha/gamma then
	 * call view.rename("/alpha/beta","/alpha/gamma");
	 * @param oldName
	 * @param newName
	 */
	public void rename(String oldName, String newName) throws ViewException, ReadOnlyException, ConfigException
	{
		boolean useOriginalName = false;
		EntityName on = new EntityName(oldName);
		EntityName nn = new EntityName(newName);

		//
		// Get the attribute set that owns the element to be renamed
		//
		IAttributeSet setOld = lookupForAttributeSet(on.getParentComponents());
		if(setOld == null)
		{
			throw new ViewException("Folder " + on.getParent() + " doesn't exist.");
		}
		IAttributeSet n = (IAttributeSet)setOld.getAttribute(on.getBaseName().toLowerCase());
		// If the entry is found only under its original case, useOriginalName makes sure that
		// exact key is the one deleted below. If it is not found at all, n stays null.
		if ((n == null) && (System.getProperty("MQ_UPGRADE", "false").equals("true"))) {
			n = (IAttributeSet)setOld.getAttribute(on.getBaseName());
			useOriginalName = true;
		}
		if(n == null)
		{
			throw new ViewException("Element or folder " + oldName + " doesn't exist.");
		}

		//
		// Get the attribute set that is to own the new element
		//
		IAttributeSet setNew = lookupForAttributeSet(nn.getParentComponents());
		if(setNew == null)
		{
			throw new ViewException("Folder " + nn.getParent() + " doesn't exist.");
		}
		String newBase = nn.getBaseName().toLowerCase();
		String oldBase = on.getBaseName().toLowerCase();

		// The element is deep-copied under the lower-cased new name before the old entry is
		// removed. When the name and parent are unchanged, the copy reuses the same key, so
		// deleting oldBase would remove the new entry; the early return below prevents that.
		IAttributeSet newComponent = setNew.createAttributeSet(newBase);
		buildViewElementSet(n,newComponent);

		//
		// Change the original name attribute in the new set.
		//
		newComponent.setStringAttribute(ViewConstants.ORIGINAL_NAME,
								nn.getBaseName());


		//
		// If we aren't using the case sensitive original name, the old set is
		// the new set and the old base name equals the new base name, then the
		// original name has already been updated, so just return.
		//
		if (!useOriginalName && setNew == setOld && newBase.equals(oldBase)) {
			// Renaming "/a/B" to "/a/b" lands here: same parent and same lower-cased base. Only
			// ORIGINAL_NAME changes, and no delete is done.
			return;
		}

		//
		// Remove the old attribute from its attribute set
		//
		if (useOriginalName) {
			setOld.deleteAttribute(on.getBaseName());
		} else {
			setOld.deleteAttribute(oldBase);
		}

	}


	/**
	 * Walks from the root folder set through every parent component, lower-casing each one. It
	 * returns null when the last component is missing. A missing intermediate component raises
	 * ViewException on the next step, naming the previous component.
	 */
	private IAttributeSet lookupForAttributeSet(String[] nameParentComponents) throws ViewException
	{
		IAttributeSet set = (IAttributeSet)m_topAttributeSet.getAttribute(ViewConstants.ROOT_FOLDER);
		IAttributeSet previousSet = null;
		for(int i=0;i < nameParentComponents.length; i++)
		{
			if(set == null)
			{
				throw new ViewException("Folder " + nameParentComponents[i-1] + " doesn't exist.");
			}

			previousSet = set;
			// Components are stored under lower-case keys, so "/Alpha/Beta" resolves through the
			// keys "alpha" and "beta".
			set = (IAttributeSet)set.getAttribute(nameParentComponents[i].toLowerCase());

			//
			// An older release could have saved this component with a case sensitive
			// name. So check for an attribute with the original name.
			//
			if ((set == null) && (System.getProperty("MQ_UPGRADE", "false").equals("true"))) {
				set = (IAttributeSet)previousSet.getAttribute(nameParentComponents[i]);
			}
		}

		return set;
	}


	/**
	 * Recursively copies nested sets, string lists, and Integer, String and Boolean values. Values
	 * of any other type are not copied. List items are assumed to be Strings.
	 */
	private void buildViewElementSet(IAttributeSet oldSet, IAttributeSet newSet) throws ReadOnlyException, ConfigException, AttributeSetTypeException{
		HashMap m = oldSet.getAttributes();

		Iterator i = m.keySet().iterator();
		while (i.hasNext())
		{
			String name = (String)i.next();
			Object obj = m.get(name);

			if(obj instanceof  IAttributeSet)
			{
				IAttributeSet set = newSet.createAttributeSet(name);
				buildViewElementSet((IAttributeSet)obj,set);
			}else if(obj instanceof IAttributeList)
			{
				IAttributeList list = newSet.createAttributeList(name);
				addListItems(((IAttributeList)obj).getItems(),list);
			}else if(obj instanceof Integer)
			{
				newSet.setIntegerAttribute(name,(Integer)obj);
			}else if(obj instanceof String)
			{
				newSet.setStringAttribute(name,(String)obj);
			}else if(obj instanceof Boolean)
			{
				newSet.setBooleanAttribute(name,(Boolean)obj);
			}
		}

    }

	private void addListItems(ArrayList items,IAttributeList newList) throws ReadOnlyException
	{
		for(int i=0;i<items.size();i++)
		{
			newList.addStringItem((String)items.get(i));
		}
	}

    private void setReadOnly() throws ReadOnlyException
    {

        IAttributeList folderAttrs = (IAttributeList)
        								m_topAttributeSet.getAttribute(ViewConstants.FOLDER_ATTRIBUTESSETTYPE);

        // A Boolean as the last item of the folder type list marks both type lists as already
        // read-only. Returning early keeps a second root folder creation from appending another
        // Boolean to each list.
        if(folderAttrs.getCount() > 0 &&
           folderAttrs.getItem(folderAttrs.getCount()-1) instanceof Boolean)
        return;
        //
        // adds a boolean value at the end of the attribute list to indicate
        // its read only attributeset type.
        //
        folderAttrs.addBooleanItem(new Boolean(true));

        IAttributeList linkAttrs = (IAttributeList)
        								m_topAttributeSet.getAttribute(ViewConstants.LINK_ATTRIBUTESSETTYPE);

        //
        // adds a boolean value at the end of the attribute list to indicate
        // its read only attributeset type.
        //
        linkAttrs.addBooleanItem(new Boolean(true));
    }


	/**
	 * Returns null when the element reports no delta; otherwise the delta is wrapped as a
	 * DeltaView.
	 */
	public IDeltaView doneUpdate() throws ReadOnlyException
	{
		IBasicElement delta = m_viewDirElemnt.doneUpdate();
		if ( delta == null )
		{
			return null;
		}
		return new DeltaView( delta );
	}
	
	public boolean isDirty()
	{
	    return m_viewDirElemnt.isDirty();
	}

	/**
	 * Only checks the name format; the EntityName constructor throws ConfigException for a bad
	 * name.
	 */
	public static void validateFullName(String name) throws ConfigException{
		new EntityName(name);
	}

	/**
	 * A view is valid only when its type is "_MFview", it has a root folder attribute, and its
	 * whole tree passes validate.
	 */
	public static boolean validateView(IDirElement viewElement)
	{
		//check name of the view type
		IElementIdentity i = viewElement.getIdentity();
		if(i.getType().compareTo("_MFview") != 0)
			return false;

		// Check if root folder has the root folder attribute
		IAttributeSet top = viewElement.getAttributes();
		if(!isRootFolder(top))
			return false;

		return validate(top.getAttributes(),top,true);
	}

	private static boolean isRootFolder(IAttributeSet top)
	{
		if(top.getAttribute(ViewConstants.ROOT_FOLDER) == null)
			return false;

		return true;
	}


	/**
	 * The result is threaded through the recursion: once it is false, every later call returns
	 * false at once. Lists may hold only non-numeric, non-binary, non-reference items. Maps may
	 * hold lists only under the two type-list names or ATTRS_VALUES, and an Integer only as
	 * TYPE_ATTR.
	 */
	private static boolean validate(Object collection, Object parent, boolean result)
	{
		if(result == false)
			return false;

		Object item = null;

		if(collection instanceof ArrayList)
		{
			for(int i=0; i<((ArrayList)collection).size(); i++)
			{
				item = ((ArrayList)collection).get(i);
				if(item instanceof Long ||
				   item instanceof Integer ||
				   item instanceof BigDecimal ||
				   item instanceof byte[] ||
				   item instanceof Reference)
				{
					result = false;
					break;
				}
			}
			return result;
		}else if(collection instanceof HashMap)
		{
			Set set = ((HashMap)collection).keySet();
			Iterator i = set.iterator();
			while(i.hasNext())
			{
				String name = (String)i.next();
				item = ((HashMap)collection).get(name);
				if(item instanceof IAttributeList)
				{
					if(name.compareTo(ViewConstants.FOLDER_ATTRIBUTESSETTYPE) == 0 ||
					   name.compareTo(ViewConstants.LINK_ATTRIBUTESSETTYPE) == 0 ||
					   name.compareTo(ViewConstants.ATTRS_VALUES) == 0)
					{
						result = validate(((IAttributeList)item).getItems(),item,result);
					}else
					{
						result = false;
						break;
					}
				}else if(item instanceof IAttributeSet)
				{
					result = validate(((IAttributeSet)item).getAttributes(),item,result);
				}else if(item instanceof Integer)
				{
					if(name.compareTo(ViewConstants.TYPE_ATTR) != 0)
					{
						result = false;
						break;
					}
				}else if(item instanceof Long ||
						 item instanceof Boolean ||
						 item instanceof BigDecimal ||
						 item instanceof byte[] ||
						 item instanceof Reference)
				{
					result = false;
					break;
				}
			}

			return result;
		}else
		{
			return result;
		}
	}

	/**
	 * Create link 
	 */
	public void link(String name, String linkedObjectName, boolean complex) throws ConfigException, ViewException
	{
		EntityName nameE = new EntityName(name);
    	if(nameE.isRoot())
    	{
    		throw new ViewException("Cannot create link to the root");
    	}
 
    	IFolder parentFolder = getParentFolder(nameE);
    	// A null parent means the path goes through a complex link. A complex link there is
    	// rejected; a simple one is silently not created.
    	if(parentFolder == null)
    	{
 
    		//
    		// We haven't created the link because a parent is a complex link.
    		//
  			if (complex) 
  			{
  				throw new ViewException("Nested complexs configurations are not supported.");
  			} 
  			else 
  			{
	        	return;
	        }
    	}
            
		parentFolder.link(nameE.getBaseName(),
				  linkedObjectName, complex);
	}

	/**
	 * Delete view element 
	 */
	public void delete(String name) throws ConfigException, ViewException
	{
    	EntityName nameE = new EntityName(name);
    	if(nameE.isRoot())
    	{
    		throw new ViewException("Cannot delete the root");
    	}
 
    	IFolder parentFolder = getParentFolder(nameE);
    	// A path that goes through a complex link is ignored, and nothing is deleted.
    	if(parentFolder == null) 
    	{ 
	        	return;
        }

    	IViewElement viewElement = 
    			parentFolder.getViewElement(nameE.getBaseName());
    	if(viewElement == null)
    	{
    		throw new ViewException(nameE.getName() + " does not exist.");
    	}
            
		((Folder)parentFolder).deleteViewElement(nameE.getBaseName());
	}

	/**
	 * Create a new folder with the given name.
	 * 
	 * @param path the path of the folder to create.
	 * 
	 * @exception com.bradetec.mf.common.view.ViewException
	 */
	public void createFolder(String path) 
	        throws ViewException, ReadOnlyException, ConfigException
	{
		EntityName pathE = new EntityName(path);
    	if(pathE.isRoot())
    	{
    		throw new ViewException("Cannot create the root");
    	}
 
    	IFolder parentFolder = getParentFolder(pathE);
    	// A folder inside a complex link is silently not created.
    	if(parentFolder == null) 
    	{ 
	        	return;
        }

		parentFolder.createFolder(pathE.getBaseName() );
	}

	/**
	 * Walks every name component except the last. It returns null when the path passes through a
	 * complex link, and throws if a component is missing or is not a folder.
	 */
	private IFolder getParentFolder(EntityName nameE)
									throws ConfigException, ViewException
	{
        IFolder parentFolder = getRootFolder();
        String[] nameComponents = nameE.getNameComponents();
        for(int i=0; i<nameComponents.length-1; ++i)
        {
        	IViewElement viewElement = 
        			parentFolder.getViewElement(nameComponents[i]);
        	if(viewElement == null)
        	{
        		throw new ViewException(nameE.getParent() + " does not exist.");
        	}
        	if(viewElement instanceof ILink && ((ILink)viewElement).isComplex())
        	{
        		return null;
        	}
        	if(viewElement instanceof IFolder == false)
        	{
        		throw new ViewException(nameE.getParent() + " is not a folder.");
        	}
        	parentFolder = (IFolder)viewElement;
        }

        return parentFolder;
	}

	/**
	 * Return the names of the sub-folders/elements contained in the
	 * specified folder.
	 * 
	 * @param folderPath the path of the folder to list.
	 */
	public String[] list(String folderPath) 
	        throws ViewException, ConfigException {
	    //
	    // get the container element
	    //
	    IFolder folder = null;
	    if (new EntityName(folderPath).isRoot()) {
	        folder = getRootFolder();
	    }
	    else {
	        // A path naming a link rather than a folder fails this cast with ClassCastException.
	        folder = (IFolder)getElement(folderPath);
	    }
	    return folder.list();
	}


}
