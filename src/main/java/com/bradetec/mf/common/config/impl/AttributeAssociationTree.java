package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.query.AttributeName;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Payloads (attribute change handlers) of one element, kept in a tree that follows the
 * components of their attribute names: the root stands for the element's top-level set, a child
 * for a named attribute (String) or a list position (Integer).
 */
final class AttributeAssociationTree
{
    /**
     * remove prunes a node once it holds neither a payload nor children.
     */
    static final class Node
    {
        Object m_payload;
        /**
         * Insertion order is kept, so children are walked in the order they were first added.
         */
        final LinkedHashMap m_children = new LinkedHashMap();

        Object getPayload()
        {
            return m_payload;
        }

        /**
         * Child key (String or Integer) to Node.
         */
        LinkedHashMap getChildren()
        {
            return m_children;
        }
    }

    private final Node m_root = new Node();
    /**
     * Count of payloads, kept in step by insertPayload, removePayload, removeBranch and clear.
     */
    private int m_size;

    Node getRoot()
    {
        return m_root;
    }

    /**
     * The number of payloads in the tree.
     */
    int size()
    {
        return m_size;
    }

    /**
     * Stores payload at name, replacing a payload already there.
     */
    void insertPayload(AttributeName name, Object payload)
    {
        // Missing nodes along the path are created; a name with no components stores at the root.
        Node node = m_root;
        for (int i = 0; i < name.getComponentCount(); i++)
        {
            Object key = name.getComponent(i);
            Node child = (Node) node.m_children.get(key);
            if (child == null)
            {
                child = new Node();
                node.m_children.put(key, child);
            }
            node = child;
        }
        // Only a first payload at this node is counted; replacing one leaves m_size as it is.
        if (node.m_payload == null)
            m_size++;
        node.m_payload = payload;
    }

    /**
     * Removes the payload at name, and the branch nodes left empty.
     */
    void removePayload(AttributeName name)
    {
        if (remove(m_root, name, 0))
            m_size--;
    }

    private boolean remove(Node node, AttributeName name, int level)
    {
        // Reports whether a payload was there, so m_size drops only for a real removal.
        if (level == name.getComponentCount())
        {
            boolean had = node.m_payload != null;
            node.m_payload = null;
            return had;
        }
        Object key = name.getComponent(level);
        Node child = (Node) node.m_children.get(key);
        if (child == null)
            return false;
        boolean removed = remove(child, name, level + 1);
        // The child is dropped once it is empty, so emptied branches do not pile up.
        if (child.m_payload == null && child.m_children.isEmpty())
            node.m_children.remove(key);
        return removed;
    }

    /**
     * Removes the whole branch under key of node, and returns the number of payloads removed.
     */
    int removeBranch(Node node, Object key)
    {
        // Unlike removePayload, this does not prune node when it is left empty.
        Node child = (Node) node.m_children.remove(key);
        if (child == null)
            return 0;
        int count = countPayloads(child);
        m_size -= count;
        return count;
    }

    /**
     * Removes every payload.
     */
    void clear()
    {
        m_root.m_payload = null;
        m_root.m_children.clear();
        m_size = 0;
    }

    private static int countPayloads(Node node)
    {
        int count = node.m_payload != null ? 1 : 0;
        Iterator children = node.m_children.values().iterator();
        while (children.hasNext())
            count += countPayloads((Node) children.next());
        return count;
    }
}
