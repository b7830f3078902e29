package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Matches a change of an element against its registered handlers and collects the notifications
 * to make. Handlers of deleted items are told itemDeleted and dropped from the tree; handlers of
 * changed items are told itemModified with the new value, or with the nested delta of a changed
 * set or list.
 */
final class ProcessDeltaNotifications
{
    private ProcessDeltaNotifications()
    {
    }

    private static final class Notification
    {
        final IAttributeChangeHandler m_handler;
        final boolean m_deleted;
        final Object m_value;

        Notification(IAttributeChangeHandler handler, boolean deleted, Object value)
        {
            m_handler = handler;
            m_deleted = deleted;
            m_value = value;
        }
    }

    /**
     * The element was deleted: every handler is told itemDeleted.
     */
    static void handleElementDeletion(AttributeAssociationTree tree, ArrayList notifications)
    {
        // Notifications are gathered before clear, while the handlers are still reachable through
        // the tree.
        addDeleted(tree.getRoot(), notifications);
        tree.clear();
    }

    /**
     * The element's top-level set was replaced by a whole new set.
     */
    static void processDelta(IAttributeSet attributes, AttributeAssociationTree tree, ArrayList notifications)
    {
        processValue(tree, tree.getRoot(), attributes, notifications);
    }

    /**
     * The element's top-level set was changed by delta.
     */
    static void processDelta(IDeltaAttributeSet delta, AttributeAssociationTree tree, ArrayList notifications)
    {
        processSetDelta(tree, tree.getRoot(), delta, notifications);
    }

    static void doNotifications(ArrayList notifications)
    {
        // Handlers are called in the order gathered, so a parent's notification comes before those
        // of its children.
        for (int i = 0; i < notifications.size(); i++)
        {
            Notification notification = (Notification) notifications.get(i);
            if (notification.m_deleted)
                notification.m_handler.itemDeleted();
            else
                notification.m_handler.itemModified(notification.m_value);
        }
    }

    private static void addModified(AttributeAssociationTree.Node node, Object value, ArrayList notifications)
    {
        // A node without a handler only carries the path to deeper handlers and gets no
        // notification.
        if (node.getPayload() != null)
            notifications.add(new Notification((IAttributeChangeHandler) node.getPayload(), false, value));
    }

    private static void addDeleted(AttributeAssociationTree.Node node, ArrayList notifications)
    {
        if (node.getPayload() != null)
            notifications.add(new Notification((IAttributeChangeHandler) node.getPayload(), true, null));
        Iterator children = node.getChildren().values().iterator();
        while (children.hasNext())
            addDeleted((AttributeAssociationTree.Node) children.next(), notifications);
    }

    private static void deleteBranch(AttributeAssociationTree tree, AttributeAssociationTree.Node parent, Object key,
                                     ArrayList notifications)
    {
        // The branch is read before removeBranch, since its handlers are no longer reachable
        // afterwards.
        addDeleted((AttributeAssociationTree.Node) parent.getChildren().get(key), notifications);
        tree.removeBranch(parent, key);
    }

    private static void processSetDelta(AttributeAssociationTree tree, AttributeAssociationTree.Node node,
                                        IDeltaAttributeSet delta, ArrayList notifications)
    {
        // The set's own handler gets the whole delta; its children then get the parts that concern
        // them.
        addModified(node, delta, notifications);
        HashSet deleted = new HashSet(Arrays.asList(delta.getDeletedAttributesNames()));
        // Keys are copied first because deleteBranch removes children during the loop; iterating
        // the live key set could fail.
        Object[] keys = node.getChildren().keySet().toArray();
        for (int i = 0; i < keys.length; i++)
        {
            AttributeAssociationTree.Node child = (AttributeAssociationTree.Node) node.getChildren().get(keys[i]);
            if (!(keys[i] instanceof String))
            {
                // a position cannot name an attribute of a set
                continue;
            }
            String name = (String) keys[i];
            if (deleted.contains(name))
            {
                deleteBranch(tree, node, name, notifications);
                continue;
            }
            Object value;
            try
            {
                // NotModifiedAttException means the attribute is unchanged, so its handlers get
                // nothing.
                value = delta.getNewValue(name);
            }
            catch (NotModifiedAttException e)
            {
                continue;
            }
            if (value instanceof IDeltaAttributeSet)
                processSetDelta(tree, child, (IDeltaAttributeSet) value, notifications);
            else if (value instanceof IDeltaAttributeList)
                processListDelta(tree, child, (IDeltaAttributeList) value, notifications);
            else
                processValue(tree, child, value, notifications);
        }
    }

    private static void processListDelta(AttributeAssociationTree tree, AttributeAssociationTree.Node node,
                                         IDeltaAttributeList delta, ArrayList notifications)
    {
        addModified(node, delta, notifications);
        // Positions are boxed to Integer below so they match the tree's position keys.
        int[] deletedItems = delta.getDeletedItemNumbers();
        HashSet deleted = new HashSet();
        for (int i = 0; i < deletedItems.length; i++)
            deleted.add(new Integer(deletedItems[i]));
        Map modified = delta.getModifiedItems();
        Object[] keys = node.getChildren().keySet().toArray();
        for (int i = 0; i < keys.length; i++)
        {
            AttributeAssociationTree.Node child = (AttributeAssociationTree.Node) node.getChildren().get(keys[i]);
            if (deleted.contains(keys[i]))
            {
                deleteBranch(tree, node, keys[i], notifications);
                continue;
            }
            Object value = modified.get(keys[i]);
            // No entry means the item at that position is unchanged.
            if (value == null)
                continue;
            if (value instanceof IDeltaAttributeSet)
                processSetDelta(tree, child, (IDeltaAttributeSet) value, notifications);
            else if (value instanceof IDeltaAttributeList)
                processListDelta(tree, child, (IDeltaAttributeList) value, notifications);
            else
                processValue(tree, child, value, notifications);
        }
    }

    /**
     * The item at node now holds the whole value; handlers below it follow the value's content.
     */
    private static void processValue(AttributeAssociationTree tree, AttributeAssociationTree.Node node, Object value,
                                     ArrayList notifications)
    {
        addModified(node, value, notifications);
        Object[] keys = node.getChildren().keySet().toArray();
        for (int i = 0; i < keys.length; i++)
        {
            AttributeAssociationTree.Node child = (AttributeAssociationTree.Node) node.getChildren().get(keys[i]);
            Object childValue = null;
            // A child key of the wrong kind, a position under a set or a name under a list, finds
            // no value and its branch is deleted.
            if (value instanceof IAttributeSet && keys[i] instanceof String)
                childValue = ((IAttributeSet) value).getAttribute((String) keys[i]);
            else if (value instanceof IAttributeList && keys[i] instanceof Integer)
            {
                int position = ((Integer) keys[i]).intValue();
                // A position past the end of the new list, e.g. 5 in a list of 3 items, counts as
                // removed.
                if (position < ((IAttributeList) value).getCount())
                    childValue = ((IAttributeList) value).getItem(position);
            }
            // A missing value deletes the branch with itemDeleted; a present one is followed down
            // recursively.
            if (childValue == null)
                deleteBranch(tree, node, keys[i], notifications);
            else
                processValue(tree, child, childValue, notifications);
        }
    }
}
