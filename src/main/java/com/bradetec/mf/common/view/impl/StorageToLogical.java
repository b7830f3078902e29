/*
 * Keeps an in-memory tree that maps storage entity names to logical names, built from a view of
 * folders and links and queried one name at a time. m_root is a nested HashMap keyed by name
 * component, where each value is a String (the logical name of one element), a HashMap (a deeper
 * directory) or a ComplextConfig (a whole storage directory mapped onto a logical prefix).
 * updateFromView and deleteFromView walk a view recursively and route each link to setElement,
 * setComplex or delete, all of which find the target's parent map through getParentDir.
 * getElementLogicalName walks the same tree to resolve a name, building the answer from the prefix
 * when it passes a complex entry.
 */
package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.view.IFolder;
import com.bradetec.mf.common.view.ILink;
import com.bradetec.mf.common.view.IViewElement;
import com.bradetec.mf.common.view.ViewException;

import java.util.HashMap;
import java.util.Iterator;

public final class StorageToLogical {

	/**
	 * Demonstrates the mapping: elements are set, then overwritten, then a complex directory is
	 * set, replaced and removed, with lookups printed after each stage.
	 */
	public static void main(String[] args) throws Exception {

		StorageToLogical st = new StorageToLogical();

		st.setElement(new EntityName("/a1/b2/E1"), "xE1");
		st.setElement(new EntityName("/a1/b2/E2"), "xE2");
		st.setElement(new EntityName("/a1/b2/E3"), "xE3");
		st.setElement(new EntityName("/a1/b2/c3/E3"), "xcE3");

		HashMap map = st.getMap();
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			String name = (String)iter.next();
			System.out.println("MAP PAIR " + name + " " + map.get(name));
		}

		System.out.println(st.getElementLogicalName(new EntityName("/a1/b2/E1")));
		System.out.println(st.getElementLogicalName(new EntityName("/a1/b2/E2")));
		System.out.println(st.getElementLogicalName(new EntityName("/a1/b2/E3")));
		System.out.println(st.getElementLogicalName(new EntityName("/a1/b2/c3/E3")));


		st.setElement(new EntityName("/a1/b2/E1"), "yE1");
		st.setElement(new EntityName("/a1/b2/E2"), "yE2");
		st.setElement(new EntityName("/a1/b2/E3"), "yE3");
		st.setElement(new EntityName("/a1/b2/c3/E3"), "ycE3");

		System.out.println(st.getElementLogicalName(new EntityName("/a1/b2/E1")));
		System.out.println(st.getElementLogicalName(new EntityName("/a1/b2/E2")));
		System.out.println(st.getElementLogicalName(new EntityName("/a1/b2/E3")));
		System.out.println(st.getElementLogicalName(new EntityName("/a1/b2/c3/E3")));


        // Maps the whole /a1/domains/0 subtree, so the two lookups below print /l/m/n/descriptor
        // and /l/m/n/_MFUsers/udi1.
        st.setComplex(new EntityName("/a1/domains/0"), "/l/m/n");
		System.out.println(st.getElementLogicalName(new EntityName("/a1/domains/0/descriptor")));
		System.out.println(st.getElementLogicalName(new EntityName("/a1/domains/0/_MFUsers/udi1")));

        // The new ComplextConfig replaces the old one under the same key, so the same lookups now
        // start with /r/s.
        st.setComplex(new EntityName("/a1/domains/0"), "/r/s");
		System.out.println(st.getElementLogicalName(new EntityName("/a1/domains/0/descriptor")));
		System.out.println(st.getElementLogicalName(new EntityName("/a1/domains/0/_MFUsers/udi1")));

        // Removing 0 leaves domains empty, so domains is pruned too; a1 keeps b2 and stays, and
        // both lookups then return null.
        st.delete(new EntityName("/a1/domains/0"));
		System.out.println(st.getElementLogicalName(new EntityName("/a1/domains/0/descriptor")));
		System.out.println(st.getElementLogicalName(new EntityName("/a1/domains/0/_MFUsers/udi1")));


    }

    /**
     * Root of the name tree; every directory level is its own HashMap, created on demand by
     * getParentDir.
     */
    private HashMap m_root = new HashMap();

    /**
     * Flattens the tree into a new map from full storage path to logical name.
     */
    HashMap getMap() {
        HashMap map = new HashMap();
        getMap(m_root, "", map);
        return map;
    }
    /**
     * Each level adds "/" plus its key to dirName, so an element E1 under a1 and b2 gets the key
     * /a1/b2/E1.
     */
    private void getMap(HashMap dir, String dirName, HashMap result) {
        for (Iterator iter = dir.keySet().iterator(); iter.hasNext();) {
            String name = (String)iter.next();
            Object value = dir.get(name);
            // Only String and HashMap values are handled, so complex entries do not appear in the
            // flat map.
            if (value instanceof String) {
                result.put(dirName + "/" + name, value);
            }
            else if (value instanceof HashMap) {
                getMap((HashMap)value, dirName + "/" + name, result);
            }
        }

    }



    /**
     * Recurses through the folder, giving each child the path of its folder plus "/" plus its own
     * name.
     */
    public void updateFromView(IFolder folder, String folderName1) throws ViewException {

        try {

            String folderName = folderName1;
            // The root folder passes an empty prefix so its children become /kid rather than
            // //kid.
            if (folderName1.equals("/")) {
                folderName = "";
            }

            String[] kids = folder.list();
            for (int i=0; i<kids.length; i++) {
                String kidsName = folderName + "/" + kids[i];
                IViewElement viewElement = folder.getViewElement(kids[i]);
                if (viewElement instanceof IFolder) {
                    updateFromView((IFolder)viewElement, kidsName);
                }
                else { // ILink
                    String linkedObject = ((ILink)viewElement).getLinkedObjectName();
                    // A complex link maps the parent of the linked object, so the whole storage
                    // directory is tied to the link's logical path.
                    if (((ILink)viewElement).isComplex()) {
                        setComplex(new EntityName(linkedObject).getParentEntity(), kidsName);
                    }
                    else {
                        setElement(new EntityName(linkedObject), kidsName);
                    }
                }
            }

        }
        catch(Exception e) {
            e.printStackTrace();
            // Any failure, including a ViewException from deeper calls, is printed and rethrown as
            // a new ViewException carrying its text.
            throw new ViewException(e.toString());
        }
    }

    /**
     * Undoes updateFromView by deleting the storage names the links point to, choosing the parent
     * entity for complex links in the same way.
     */
    public void deleteFromView(IFolder folder) throws ViewException {

        try {

            String[] kids = folder.list();
            for (int i=0; i<kids.length; i++) {
                IViewElement viewElement = folder.getViewElement(kids[i]);
                if (viewElement instanceof IFolder) {
                    deleteFromView((IFolder)viewElement);
                }
                else { // ILink
                    ILink link = (ILink)viewElement;
                    String linkedObject = link.getLinkedObjectName();
                    if (link.isComplex()) {
                        delete(new EntityName(linkedObject).getParentEntity());
                    }
                    else {
                        delete(new EntityName(linkedObject));
                    }
                }
            }

        }
        catch(Exception e) {
            e.printStackTrace();
            throw new ViewException(e.toString());
        }
    }


    /**
     * forElement is true, so a path that runs through a complex entry yields null and nothing is
     * stored; missing directories are created.
     */
    public void setElement(EntityName elementName, String logicalName) throws ViewException {
        HashMap parentDir = getParentDir(elementName, true, true);

        // if existing logical name, overwrite
        if (parentDir != null) {
            // An existing logical name, or any other entry, under the same base name is replaced.
            parentDir.put(elementName.getBaseName(), logicalName);
        }
    }

    /**
     * forElement is false, so a complex entry above this one raises a ViewException, and a subtree
     * already stored under the base name is dropped.
     */
    public void setComplex(EntityName dirName, String logicalName) throws ViewException {
        HashMap parentDir = getParentDir(dirName, false, true);

        // if existing logical name, overwrite
        parentDir.put(dirName.getBaseName(), new ComplextConfig(logicalName));
    }
        
	
    /**
     * Walks the name one component at a time; a missing component gives null, and a name ending on
     * a directory or complex entry is an error.
     */
    public String getElementLogicalName(EntityName storageName) throws ViewException {
        String[] components = storageName.getNameComponents();
        HashMap currentDir = m_root;
        for (int i=0; i<components.length; i++) {
            Object nextLevel = currentDir.get(components[i]);
            if (nextLevel == null) {
                return null;
            }
            else if (nextLevel instanceof ComplextConfig) {
                // Everything after the complex component is appended to its prefix, so with prefix
                // /l/m/n and remaining components descriptor the result is /l/m/n/descriptor.
                String logicalName = ((ComplextConfig)nextLevel).m_logicalName;

                String subDir = "";
                if (i+1 == components.length) {
                    throw new ViewException(storageName.getName() + " is a complex directory, not an element.");
                }
                for (int j=i+1; j<components.length; j++) {
                    String compName = components[j];
                    // A final component that repeats the complex directory's own name is replaced
                    // by the base name of the logical prefix.
                    if (j+1 == components.length && compName.equals(components[i])) {
                        try {
                            compName = new EntityName(logicalName).getBaseName();
                        }
                        catch(ConfigException e) {
                            e.printStackTrace();
                            throw new Error (e.toString());
                        }
                    }
                    subDir += "/" + compName;
                }
                return logicalName + subDir;
            }
            else if (nextLevel instanceof String) {
                // An element found before the last component means the name tries to pass through
                // an element as if it were a directory.
                if (i+1 == components.length) {
                    return (String) nextLevel;
                }
                throw new ViewException("Not parent directory for " + storageName.getName());
            }
            else if (nextLevel instanceof HashMap) {
                if (i+1 == components.length) {
                    throw new ViewException(storageName.getName() + " is a directory, not an element.");
                }
                currentDir = (HashMap)nextLevel;
            }
        }

        // Only reached when the name has no components, since every other path returns or throws
        // inside the loop.
        throw new Error("Should never get here");
    }






    /**
     * Silently does nothing when the parent directory is missing or lies below a complex entry.
     */
    public void delete(EntityName storageName) throws ViewException {
        HashMap parentDir = getParentDir(storageName, true, false);

		// if existing logical name, delete
		if (parentDir != null) {
			parentDir.remove(storageName.getBaseName());

            // if paren directory all of a sudden becomes empty, remove parent
            if (parentDir.size() == 0) {
                // Pruning walks upward one level per call until a non-empty parent or the root is
                // reached.
                EntityName parentEntity = storageName.getParentEntity();
                if (!parentEntity.isRoot()) {
                    delete(parentEntity);
                }
            }
		}


    }

    /**
     * Marks a storage directory whose contents all map under m_logicalName instead of being listed
     * one by one.
     */
    private class ComplextConfig {
        String m_logicalName;
        ComplextConfig(String logicalName) {
            m_logicalName = logicalName;
        }
    }

	
	/**
     * Traverses down the name space tree until gets to the parent dir of the
     * storage name.<br>
     * ensureExistence if true indicates to make dirs along the way<br>
     * if a complex configuration is met along the way, returns null when
     * forElement is true, otherwise throws exception (nested complex
     * configuration is not supported)<br>
     * returns null if dir not found and ensureExistence is false
	 */
	private HashMap getParentDir(EntityName storageName, boolean forElement, boolean ensureExistence) 
        throws ViewException{

        // Only the parent components are walked, so the entry for the last component is left for
        // the caller to put or remove.
        String[] parentComponents = storageName.getParentComponents();
        HashMap currentDir = m_root;
        for (int i=0; i<parentComponents.length; i++) {
            Object nextLevel = currentDir.get(parentComponents[i]);
            // A complex entry ends the walk here, since nothing is stored below one.
            if (nextLevel != null && nextLevel instanceof ComplextConfig) {
                if (forElement) {
                    return null;
                }
                else {
                    throw new ViewException("Do not support nested complex configuration.");
                }
            }
            else {
                // A missing level is either created as an empty map, when ensureExistence is set,
                // or ends the search with null.
                HashMap nextDir = (HashMap)nextLevel;
                if (nextDir == null) {
                    if (ensureExistence) {
                        nextDir = new HashMap();
                        currentDir.put(parentComponents[i], nextDir);
                    }
                    else {
                        return null;
                    }
                }
                currentDir = nextDir;
            }
        }
	
		// For a single-component name this is m_root itself, as the loop does not run.
		return currentDir;	
	}
}
