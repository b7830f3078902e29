package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.http.IHTTPMessage;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The messages of a pipeline, oldest first.
 */
public final class HTTPMessageQueue
{
    /**
     * Holds only what addMessage adds, so the IHTTPMessage casts in the getters hold.
     */
    private final LinkedList m_messages = new LinkedList();

    public void addMessage(IHTTPMessage message) { m_messages.addLast(message); }

    /**
     * getFirst, getLast and removeFirst throw NoSuchElementException on an empty queue, so check
     * isEmtpy first.
     */
    public IHTTPMessage getFirst() { return (IHTTPMessage) m_messages.getFirst(); }

    public IHTTPMessage getLast() { return (IHTTPMessage) m_messages.getLast(); }

    public IHTTPMessage removeFirst() { return (IHTTPMessage) m_messages.removeFirst(); }

    public boolean isEmtpy() { return m_messages.isEmpty(); }

    public int size() { return m_messages.size(); }

    public Iterator iterator() { return m_messages.iterator(); }

    public String toString() { return m_messages.toString(); }
}
