/*
 * Stores payloads in a tree of nested maps keyed by the path components of an EntityName,
 * lower-cased so lookups ignore case. Inner levels are MapperNode instances and anything else is a
 * leaf payload. getParent is the shared walker: set uses it to create missing levels, while get,
 * removeInternal and rename only follow existing ones. scan flattens a subtree into NamedPayLoad
 * entries; remove and rename delete a subtree through removeInternal, which also prunes ancestors
 * left empty. main is a console demo of these calls.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.INamedPayload;
import com.bradetec.mf.common.config.NameMapperPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class NameMapper
{
    /**
     * Demo sequence: it fills three leaves, then lists, renames, removes and lists again, printing
     * each result.
     */
    public static void main(String[] args) throws Exception
    {
        NameMapper mapper = new NameMapper();
        
        EntityName E1 = new EntityName("/a1/b1/l1");
        EntityName E2 = new EntityName("/a1/b1/l2");
        EntityName E3 = new EntityName("/a1/b2/l3");
        EntityName oldEr = new EntityName("/a1");
        EntityName newEr = new EntityName("/x1");
        
        mapper.set(E1, "V1");
        mapper.set(E2, "V2");
        mapper.set(E3, "V3");
        
        System.out.println(mapper.get(E1));
        System.out.println(mapper.get(E2));
        System.out.println(mapper.get(E3));
        
        {
            NamedPayLoad[] fullList = mapper.scan(new EntityName("/a1/b1"));
            
            for (int i = 0; i < fullList.length; i++)
                System.out.println(fullList[i]);
        
            System.out.println();
        }
        
        {
            // Moving /a1 to /x1 carries the whole b1/b2 subtree, so the printed list shows
            // /x1/b1/l1 V1, /x1/b1/l2 V2 and /x1/b2/l3 V3.
            NamedPayLoad[] fullList = mapper.rename(oldEr,newEr);
            
            for (int i = 0; i < fullList.length; i++)
                System.out.println(fullList[i]);
            
            System.out.println();
        }
        
        // remove returns what scan found before deleting, so index 0 is the entry for the removed
        // leaf.
        System.out.println("REMOVE: " + mapper.remove(new EntityName("/x1/b1/l1"))[0]);
        System.out.println();
        
        {
            NamedPayLoad[] fullList = mapper.scan(new EntityName("/"));
            
            for (int i = 0; i < fullList.length; i++)
                System.out.println(fullList[i]);
            
            System.out.println();
        }
        
        System.out.println("REMOVE: " + mapper.remove(new EntityName("/x1/b1/l2"))[0]);
        System.out.println();
        
        {
            NamedPayLoad[] fullList = mapper.scan(new EntityName("/"));
            
            for (int i = 0; i < fullList.length; i++)
                System.out.println(fullList[i]);
            
            System.out.println();
        }
        
        System.out.println("REMOVE: " + mapper.remove(new EntityName("/x1/b2/l3"))[0]);
        System.out.println();
        
        {
            NamedPayLoad[] fullList = mapper.scan(new EntityName("/"));
            
            for (int i = 0; i < fullList.length; i++)
                System.out.println(fullList[i]);
            
            System.out.println();
        }
        
        E1 = new EntityName("/a1/b1/l1");
        E2 = new EntityName("/a1/b1/l2");
        E3 = new EntityName("/a2/b2/l3");
        
        mapper.set(E1, "V1");
        mapper.set(E2, "V2");
        mapper.set(E3, "V3");
        
        System.out.println(mapper.get(E1));
        System.out.println(mapper.get(E2));
        System.out.println(mapper.get(E3));
        
        System.out.println();
        
        {
            NamedPayLoad[] fullList = mapper.scan(new EntityName("/"));
            
            for (int i = 0; i < fullList.length; i++)
                System.out.println(fullList[i]);
            
            System.out.println();
        }
        
        oldEr = new EntityName("/a1/b1/l1");
        newEr = new EntityName("/a1/b1/x1");
        
        {
            NamedPayLoad[] renamedList = mapper.rename(oldEr,newEr);
            
            for (int i = 0; i < renamedList.length; i++)
                System.out.println("RENAMED: " + renamedList[i]);
            
            System.out.println();
        }
        
        {
            // Removing the inner name /a1/b1 drops both of its leaves, and node a1 is then pruned
            // because it is left empty; /a2 stays.
            NamedPayLoad[] renamedList = mapper.remove(new EntityName("/a1/b1"));
            
            for (int i = 0; i < renamedList.length; i++)
                System.out.println("REMOVED ITEM: " + renamedList[i]);
            
            System.out.println();
        }
        
        {
            NamedPayLoad[] fullList = mapper.scan(new EntityName("/"));
            
            for (int i = 0; i < fullList.length; i++)
                System.out.println("NAME: " + fullList[i].getName() + " PAYLOAD: " + fullList[i].getPayload());
        }
    }
    
    // Impl
    
    MapperNode m_root = new MapperNode();
    
    /**
     * An existing entry under the base name is replaced, even if it is a whole subtree. If a path
     * level already holds a payload, getParent throws NameMapperPathException; for example, with
     * /a1/b1/l1=V1 set, setting /a1/b1/l1/z fails with triedPath "/a1/b1/l1".
     */
    public void set(EntityName name, Object payLoad)
    {
        getParent(name,true).put(name.getBaseName().toLowerCase(), payLoad);
    }
    
    /**
     * For the root this returns the root MapperNode itself, and for an inner name it returns that
     * name's MapperNode rather than a payload. It returns null when a parent level is missing.
     */
    public Object get(EntityName name)
    {
        if (name.isRoot())
            return m_root;
        
        MapperNode parent = getParent(name, false);
        
        if (parent != null)
            return parent.get(name.getBaseName().toLowerCase());
        
        return null;
    }
    
    /**
     * Returns the first payload met while walking from the root, so with /a1/b1/l1=V1 set,
     * /a1/b1/l1/extra yields V1. It returns null if the path runs out or ends on an inner node.
     */
    public Object getPrefix(EntityName name)
    {
        if (name.isRoot())
            return null;
        
        Object currentNode = m_root;
        
        String[] nameComponents = name.getNameComponents();
        
        // iterate through subcontexts
        for (int i = 0; i < nameComponents.length; i++)
        {
            currentNode = ((MapperNode)currentNode).get(nameComponents[i].toLowerCase());
            
            if (currentNode == null)
                break;
                
            if (!(currentNode instanceof MapperNode))
                return currentNode;            
        }
        
        return null;
    }
    
    /**
     * scan runs before deletion so the result lists what was removed; a missing name gives an
     * empty array.
     */
    public NamedPayLoad[] remove(EntityName name)
    {
        NamedPayLoad[] result = scan(name);
        
        removeInternal(name);
                
        return result;
    }
    
    /**
     * Returns the removed payload or subtree node, or null if a parent level is missing.
     */
    private Object removeInternal(EntityName name)
    {
        MapperNode parent = getParent(name,false);
        
        if (parent == null)
            return null;
        
        Object result = parent.remove(name.getBaseName().toLowerCase());
        
        // When the last child goes, the now-empty parent is removed from its own parent in turn.
        // The recursion climbs until the parent name is the root, which is never removed.
        if (parent.size() == 0)
        {
            EntityName parentName = name.getParentEntity();
            
            // don't want prune the root
            if (!parentName.isRoot())
                removeInternal(parentName);
        }
        
        return result;
    }
    
    /**
     * Returns null, with nothing changed, when oldName has no entry. Otherwise the removed object,
     * leaf or subtree, is stored whole under newName.
     */
    public NamedPayLoad[] rename(EntityName oldName, EntityName newName)
    {
        Object renamedObject = removeInternal(oldName);
        
        if (renamedObject == null)
            return null;
        
        set(newName, renamedObject);
        
        return scan(newName);
    }
    
    /**
     * Because get returns the root node for the root name, scanning "/" lists every payload.
     */
    public NamedPayLoad[] scan(EntityName nodeName)
    {
        ArrayList namedPayLoads = new ArrayList();
        
        scan(nodeName, get(nodeName), namedPayLoads);
        
        NamedPayLoad[] result = new NamedPayLoad[ namedPayLoads.size() ];
        
        namedPayLoads.toArray(result);
        
        return result;
    }
    
    /**
     * Depth-first walk: a non-MapperNode is a leaf and becomes one NamedPayLoad. Names below the
     * starting node are built from the stored keys, so those components come back lower-cased.
     * Order follows HashMap iteration, not sorting.
     */
    private void scan(EntityName name, Object nodeObject, ArrayList namedPayLoads)
    {
        if (nodeObject == null)
            return;

        if (!(nodeObject instanceof MapperNode))
        {
            namedPayLoads.add(new NamedPayLoad(name, nodeObject));
        }
        else
        {
            MapperNode node = (MapperNode)nodeObject;
            
            Iterator items = node.entrySet().iterator();
            while (items.hasNext())
            {
                Map.Entry item = (Map.Entry) items.next();
                // key is always a String
                
                String baseName = (String)item.getKey();
                scan(name.createChild(baseName), item.getValue(),namedPayLoads);
            }
        }
    }
    
    /**
     * Walks only the parent components, lower-casing each for lookup. triedPath keeps the caller's
     * spelling for the exception. With ensureExistence false it returns null at the first missing
     * level; with true it creates empty nodes there.
     */
    private MapperNode getParent(EntityName name,boolean ensureExistence)
    {
        String[] parentComponents = name.getParentComponents();
        String triedPath = "";
        
        MapperNode currentDir = m_root;
        
        for (int i = 0; i < parentComponents.length; i++)
        {
            Object nextLevel = currentDir.get(parentComponents[i].toLowerCase());
            triedPath += ("/" + parentComponents[i]);
            
            if (nextLevel != null && !(nextLevel instanceof MapperNode))
                throw new NameMapperPathException(name + " is illegal",triedPath,nextLevel);
            
            MapperNode nextDir = (MapperNode)nextLevel;
            
            if (nextDir == null)
            {
                if (!ensureExistence)
                    return null;
                
                nextDir = new MapperNode();
                currentDir.put(parentComponents[i].toLowerCase(), nextDir);
            }
            currentDir = nextDir;
        }
        
        return currentDir;
    }
    
    /**
     * A dedicated HashMap subclass lets instanceof tell inner levels apart from payloads, even
     * payloads that are plain HashMaps.
     */
    private static final class MapperNode extends HashMap
    {
    }
    
    /**
     * Pairs the EntityName a payload was found under with the payload; getName returns the name's
     * string form.
     */
    public final static class NamedPayLoad implements INamedPayload
    {
        EntityName m_name;
        Object m_payload;
        
        NamedPayLoad(EntityName name, Object payload)
        {
            m_name = name;
            m_payload = payload;
        }
        
        public String toString()
        {
            return m_name + " " + m_payload;
        }

        public String getName()
        {
            return m_name.getName();
        }

        public Object getPayload()
        {
            return m_payload;
        }
    }
}
