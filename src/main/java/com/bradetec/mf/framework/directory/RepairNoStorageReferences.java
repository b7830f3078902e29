/*
 * Walks a directory tree, or a given list of elements, and strips the "/NO_STORAGE:" prefix from
 * every Reference found anywhere in an element's attributes. The folder walk lists a folder's
 * elements, maps each storage name to its logical name, and loads that element. It then recurses
 * into subfolders. For each element, a recursive scan of nested attribute sets and lists finds the
 * prefixed references and replaces them. The element is written back as a delta only when
 * something changed. The service passed in is cast between IDirectoryFileSystemService and
 * IDirectoryAdminService, so it must implement both.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class RepairNoStorageReferences
{
   
    /**
     * Each exclusion entry is matched as a substring of a folder path, and a match skips that
     * folder together with its whole subtree.
     */
    public static void repairReferences(IDirectoryFileSystemService ds, String[] exclusionList)
        throws Exception
    {
        fixReferences((IDirectoryAdminService)ds, "/", exclusionList);
    }
    
    public static void repairReferences(IDirectoryFileSystemService ds)
        throws Exception
    {
        fixReferences((IDirectoryAdminService)ds, "/", new String[0]);
    }
    
    public static void repairReferences(IDirectoryFileSystemService ds, String directoryName)
        throws Exception
    {
        fixReferences((IDirectoryAdminService)ds, directoryName, new String[0]);
    }
    
    /**
     * Names are loaded as given, with no storage-to-logical mapping and no exclusion or
     * "/_MFSystem" check. An exception from loading or updating ends the loop, and elements
     * already handled stay written.
     */
    public static void repairReferences(IDirectoryFileSystemService ds, ArrayList elementNameList)
        throws Exception
    {
        for (int i = 0; i < elementNameList.size(); i++)
        {
            fixReferences(ds, ds.getFSElement((String)elementNameList.get(i), true));
        }
    }
    
//////////////////////// PRIVATE /////////////////////////////////////////

    private static void fixReferences(IDirectoryAdminService ds, String dirName, String[] exclusionList)
        throws Exception
    {
        // This is an exact string comparison, so only a folder named exactly "/_MFSystem" is
        // skipped along with its subtree.
        if (dirName.equals("/_MFSystem"))
        {
            return;
        }
        for (int i = 0; i < exclusionList.length; i++)
        {
            // Because this is a substring test, an entry "tmp" also excludes "/a/tmp2" and
            // "/tmp/x".
            if (dirName.indexOf(exclusionList[i]) != -1)
            {
                return;
            }
        }
        IElementIdentity[] elements = ds.listElements(dirName);
        for (int i = 0; i < elements.length; i++)
        {
            // listElements yields storage names, so each is mapped to a logical name first; an
            // element that fails to load comes back null and is skipped silently.
            IDirElement element = getLogicalElement((IDirectoryFileSystemService)ds, elements[i].getName());
            if (element != null)
            {
                fixReferences((IDirectoryFileSystemService)ds, element);
            }
        }
 
        // Elements of a folder are handled before its subfolders, giving a depth-first walk.
        IDirIdentity[] directories = ds.listDirectories(dirName);
        for (int i = 0; i < directories.length; i++)
        {
            fixReferences(ds, directories[i].getName(), exclusionList);
        }
    }

    private static IDirElement getLogicalElement(IDirectoryFileSystemService ds, String storageName)
    {
        try
        {
            // Any exception from the mapping or the load is swallowed here, so one bad element
            // does not stop the walk.
            return ds.getFSElement(ds.storageToLogical(storageName), true);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    private static void fixReferences(IDirectoryFileSystemService ds, IDirElement element)
        throws Exception
    {
        // The element is written back only when the scan reports at least one replaced reference.
        if (fixReferences(element.getAttributes()))
        {
            ds.updateFSElement((IDeltaDirElement)element.doneUpdate());
        }
    }
    
    /**
     * Returns true if this set, or any set or list nested in it, had a reference replaced.
     */
    static boolean fixReferences(IAttributeSet attSet)
        throws Exception
    {
        boolean needFix = false;
        HashMap map = attSet.getAttributes();
        Set keys = map.keySet();
        Iterator iter = keys.iterator();
        // Matching keys are collected and replaced after the scan rather than inside it, so the
        // set is never written to while its keys are being iterated.
        ArrayList targetList = new ArrayList();
        while(iter.hasNext())
        {
            String key = (String)iter.next();
            Object value = map.get(key);
            if (value instanceof IAttributeSet)
            {
                if (fixReferences((IAttributeSet)value))
                {
                    needFix = true;
                }
            }
            else if (value instanceof IAttributeList)
            {
                if (fixReferences((IAttributeList)value))
                {
                    needFix = true;
                }
            }
            else if (value instanceof Reference)
            {
                // For example, a reference to "/NO_STORAGE:/a/b" is queued here and later becomes
                // a reference to "/a/b".
                if (((Reference)value).getElementName().startsWith("/NO_STORAGE:"))
                {
                    targetList.add(key);
                }
            }
        }
        for (int i = 0; i < targetList.size(); i++)
        {
            needFix = true;
            String key = (String)targetList.get(i);
            Reference newRef = removeNoStorageLabel((Reference)attSet.getAttribute(key));
            attSet.setReferenceAttribute(key, newRef);
        }
        return needFix;
    }
    
    private static Reference removeNoStorageLabel(Reference ref)
        throws Exception
    {
        String oldRefValue = ref.getElementName();
        // Only the element name is carried over into the new Reference, minus the twelve-character
        // prefix.
        return new Reference(oldRefValue.substring("/NO_STORAGE:".length()));
    }
    
    /**
     * Same two-pass scheme as for attribute sets, but matching positions are recorded as Integer
     * indexes instead of keys.
     */
    private static boolean fixReferences(IAttributeList attList)
        throws Exception
    {
        ArrayList targetList = new ArrayList();
        boolean needFix = false;
        for (int i = 0; i < attList.getCount(); i++)
        {
            Object value = attList.getItem(i);
            if (value instanceof IAttributeSet)
            {
                if (fixReferences((IAttributeSet)value))
                {
                    needFix = true;
                }
            }
            else if (value instanceof IAttributeList)
            {
                if (fixReferences((IAttributeList)value))
                {
                    needFix = true;
                }
            }
            else if (value instanceof Reference)
            {
                if (((Reference)value).getElementName().startsWith("/NO_STORAGE:"))
                {
                    targetList.add(new Integer(i));
                }
            }
        }
        for (int i = 0; i < targetList.size(); i++)
        {
            needFix = true;
            int position = ((Integer)targetList.get(i)).intValue();
            Reference newRef = removeNoStorageLabel((Reference)attList.getItem(position));
            // Replacement happens in place at the same index, so positions recorded in the first
            // pass remain valid.
            attList.setNewReferenceItem(position, newRef);
        }
        return needFix;
    }
}
