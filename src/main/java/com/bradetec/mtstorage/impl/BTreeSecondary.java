/*
 * Each mutating call (create, delete, add, remove) only records its request and arguments; exec
 * runs the request against a BTree opened for that call and returns the shared Status. Recording a
 * second request before exec throws Error. exec clears the pending operation in a finally block
 * even when the work throws, so a new request can always be recorded afterwards. Read methods need
 * no pending state and open a fresh BTree on the given tree page each time. Every write passes
 * m_transactionNum, which setTransNum supplies.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeValueNotFoundException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds one pending create, delete, add or remove request on a secondary
 * B-Tree (keys stored with null values), runs it on exec(), and offers
 * lookups on such trees.
 */
final class BTreeSecondary
{
    /**
     * One instance is reused for every exec result, so a caller's earlier Status is overwritten by
     * the next exec; m_treeDBK is never reset and keeps the last created tree's page after a
     * delete, add or remove.
     */
    static class Status
    {
        long m_treeDBK;
        boolean m_treeModified;
        boolean m_treeCreated;

        public String toString()
        {
            return " treeDBK " + m_treeDBK +
                " treeModified " + m_treeModified +
                " treeCreated " + m_treeCreated;
        }
    }

    /**
     * Manual test: builds a tree, queries and navigates it, deletes it
     * and then exits the VM.
     */
    public void UNIT_TEST() throws IOException
    {
        byte [] value1 = new byte [8];
        value1[0] = 1;
        byte [] value2 = new byte[8];
        value2[0] = 2;

        ArrayList entries = new ArrayList();
        entries.add (value1);
        entries.add (value2);

        // Each request must be followed by exec before the next one is recorded, as the
        // create/exec and add/exec pairs here show.
        create (entries, 0);
        Status status = exec();
        System.out.println ("Created status " + status);

        long treeID = status.m_treeDBK;
        byte [] valueTest = new byte[8];
        valueTest[0] = 1;
        System.out.println ("Contains value 1 " + contains (treeID, valueTest));

        System.out.println ("Contains value null " + contains (treeID, null));

        valueTest = new byte[8];
        valueTest[0] = 4;

        add (treeID, valueTest);
        status = exec();
        System.out.println ("Added status " + status);

        System.out.println ("Contains value 4 " + contains (treeID, valueTest));

        valueTest[0] = 2;
        System.out.println ("Next after 2 " + next (treeID, valueTest)[0]);

        valueTest[0] = 4;
        System.out.println ("Prev before 4 " + prev (treeID, valueTest)[0]);

        valueTest[0] = 2;
        System.out.println ("Prev before 2 " + prev (treeID, valueTest)[0]);

        System.out.println ("first " + first (treeID)[0]);
        System.out.println ("last " + last (treeID)[0]);

        delete (treeID);
        status = exec();
        System.out.println ("DELETED TREE " + status);

        // Ends the whole JVM, so this method is only for standalone runs.
        System.exit (0);
    }

    private static final int NO_OPERATION = 0;
    private static final int CREATE_OPERATION = 1;
    private static final int DELETE_OPERATION = 2;
    private static final int ADD_OPERATION = 3;
    private static final int REMOVE_OPERATION = 4;


    private BTreeAbstractBufferSupply m_bufferSupply;
    private Logger m_logger;
    private long m_transactionNum;
    private int m_operation;
    /**
     * Allocated once in the constructor and returned by every exec except the no-operation case,
     * which returns null.
     */
    private Status m_status;

    private long m_inputTreeDBK;
    /**
     * Stored by create and returned only by getEntryPosition; doCreate does not read it.
     */
    private int m_inputEntryPosition;
    private byte [] m_inputValue;

    private ArrayList m_inputValues;

    BTreeSecondary (BTreeAbstractBufferSupply bufferSupply, Logger logger)
    {
        m_bufferSupply = bufferSupply;
        m_logger = logger;
        m_operation = NO_OPERATION;
        m_status = new Status();
    }

    void setTransNum (long transNum)
    {
        m_transactionNum = transNum;
    }

    long getTransNum ()
    {
        return m_transactionNum;
    }

    BTreeAbstractBufferSupply getBufferSupply()
    {
        return m_bufferSupply;
    }

    Logger getLogger()
    {
        return m_logger;
    }

    /**
     * The list is kept by reference and read only when exec runs, so changes made in between are
     * what get inserted; each element must be a byte[].
     */
    void create (ArrayList byteValues, int entryPosition)
    {
        if (m_operation != NO_OPERATION)
        {
            throw new Error ("BTreeSecondary: Pending request was not executed");
        }

        m_operation = CREATE_OPERATION;

        m_inputValues = byteValues;
        m_inputEntryPosition = entryPosition;
    }

    void delete (long treeDBK)
    {
        if (m_operation != NO_OPERATION)
        {
            throw new Error ("BTreeSecondary: Pending request was not executed");
        }

        m_operation = DELETE_OPERATION;

        m_inputTreeDBK = treeDBK;
    }

    void add (long treeDBK, byte [] bytes)
    {
        if (m_operation != NO_OPERATION)
        {
            throw new Error ("BTreeSecondary: Pending request was not executed");
        }

        m_operation = ADD_OPERATION;
        m_inputTreeDBK = treeDBK;
        m_inputValue = bytes;
    }

    void remove (long treeDBK, byte [] bytes)
    {
        if (m_operation != NO_OPERATION)
        {
            throw new Error ("BTreeSecondary: Pending request was not executed");
        }

        m_operation = REMOVE_OPERATION;
        m_inputTreeDBK = treeDBK;
        m_inputValue = bytes;
    }

    Status exec() throws IOException
    {
        // The flags are cleared first so each Status reports only this exec's effect.
        m_status.m_treeCreated = false;
        m_status.m_treeModified = false;
        try
        {
            switch (m_operation)
            {
                case NO_OPERATION: return null;
                case CREATE_OPERATION: return doCreate ();
                case DELETE_OPERATION: return doDelete ();
                case ADD_OPERATION: return doAdd();
                case REMOVE_OPERATION: return doRemove();
                default:
                    throw new Error ("Unknown operation " + m_operation);
            }
        }
        finally
        {
            m_operation = NO_OPERATION;
        }
    }

    private Status doCreate() throws IOException
    {
        // A new tree is built, and each value is inserted as a key with a null value, in list
        // order.
        BTree tree = new BTree (m_logger, null, true, m_bufferSupply, m_transactionNum, 0L);
        int count = m_inputValues.size();
        for (int i = 0; i < count; i++)
        {
            byte [] next = (byte[]) m_inputValues.get (i);
            tree.put (next, null, m_transactionNum, null);
        }
        // The new tree's page number is how callers address the tree afterwards, as UNIT_TEST
        // does.
        m_status.m_treeDBK = tree.getTreeDbk();
        m_status.m_treeCreated = true;
        return m_status;
    }

    int getEntryPosition()
    {
        return m_inputEntryPosition;
    }

    private Status doDelete() throws IOException
    {
        BTree tree = new BTree (m_logger, null, m_inputTreeDBK, m_bufferSupply);
        tree.delete (m_transactionNum);
        m_status.m_treeModified = true;
        return m_status;
    }

    private Status doAdd() throws IOException
    {
        BTree tree = new BTree (m_logger, null, m_inputTreeDBK, m_bufferSupply);
        ArrayList modifications = new ArrayList();
        tree.put (m_inputValue, null, m_transactionNum, modifications);
        m_status.m_treeModified = modifications.size() == 0;
        return m_status;
    }

    private Status doRemove() throws IOException
    {
        BTree tree = new BTree (m_logger, null, m_inputTreeDBK, m_bufferSupply);
        ArrayList modifications = new ArrayList();
        tree.remove (m_inputValue, null, m_transactionNum, modifications);
        m_status.m_treeModified = modifications.size() == 0;
        return m_status;
    }

    byte [] first (long treeDBK) throws IOException
    {
        BTree tree = new BTree (m_logger, null, treeDBK, m_bufferSupply);
        return tree.getFirstKey();
    }

    byte [] last (long treeDBK) throws IOException
    {
        BTree tree = new BTree (m_logger, null, treeDBK, m_bufferSupply);
        return tree.getLastKey();
    }

    boolean contains (long treeDBK, byte [] bytes) throws IOException
    {
        BTree tree = new BTree (m_logger, null, treeDBK, m_bufferSupply);
        // The lookup passes a null value, matching how doCreate and doAdd store keys with null
        // values.
        return tree.contains (bytes, null);
    }

    boolean containsSingleValue (long treeDBK) throws IOException
    {
        BTree tree = new BTree (m_logger, null, treeDBK, m_bufferSupply);
        // An empty tree throws Error; otherwise the result is true only when the second advance
        // ends after the last entry, meaning there was no second entry.
        BTreeIteratorState state = new BTreeIteratorState (treeDBK, false);
        tree.advance (state);

        if (state.getAfterLast()) throw new Error ("containsSingleValue: The tree is empty");

        tree.advance (state);

        return state.getAfterLast();
    }

    byte [] next (long treeDBK, byte [] bytes) throws IOException
    {
        return nextInternal (treeDBK, bytes, false);
    }

    byte [] prev (long treeDBK, byte [] bytes) throws IOException
    {
        return nextInternal (treeDBK, bytes, true);
    }

    byte [] nextInternal (long treeDBK, byte [] bytes, boolean backwards) throws IOException
    {
        BTree tree = new BTree (m_logger, null, treeDBK, m_bufferSupply);
        // The iterator starts from bytes with a null value and moves one step, forward or, for
        // prev, backward; running off either end throws BTreeValueNotFoundException.
        BTreeIteratorState iter = new BTreeIteratorState (treeDBK, bytes, null, backwards);
        tree.advance (iter);

        if (iter.getAfterLast()) throw new BTreeValueNotFoundException();

        return iter.getCurrentKey();
    }
}
