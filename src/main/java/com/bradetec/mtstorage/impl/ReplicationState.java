package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Persists a storage's replication state in its storage directory.
 *
 */

public final class ReplicationState
{

    /** Replication file name */
    private static final String REPLICATION_STATE_FILE_NAME_1 = "replication_state";
   
    /** Backup file for replication state */
    private static final String REPLICATION_STATE_FILE_NAME_2 = "replication_state_2";
   
    /** Default state to return if the storage directory does not exist */
    private short m_defaultState;
   
   
    /**
     * Construct object with default state.
     * @param defaultState
     */
    ReplicationState(short defaultState)
    {
        m_defaultState = defaultState;
    }
   
   
    /**
     * Store the current replication state for the named storage.
     * 
     * @param storageLocation
     * @param state
     * @throws IOException if an io failure occurs
     */
    public void setPersistentReplicationState(final String storageLocation, final short state) 
        throws IOException
    {
        // if the directory does not exist then return default behavior which is to not keep track of
        // a persistent state
        File storage = new File(storageLocation);
        if (!storage.exists()) {
            return;
        }
   
        File primaryStateFile = new File(storage, REPLICATION_STATE_FILE_NAME_1);
        File secondaryStateFile = new File(storage, REPLICATION_STATE_FILE_NAME_2);
   
        // Writes the older or unreadable of the two files so a valid copy stays on disk if this
        // write fails partway.
        File upToDateFile = nextStateFileToWrite(primaryStateFile, secondaryStateFile); 
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(upToDateFile));
        out.writeObject(new Short(state));
        out.close();
       
        // now the other state file is now outdated, remove it
        if (upToDateFile == primaryStateFile) {
            // Once the new file is closed the other copy is stale; deleting it leaves one file,
            // which the next call reads as the current state.
            secondaryStateFile.delete();
        }
        else {
            primaryStateFile.delete();
        }
    }
   
   
    /**
     * Retrieve the current replication state for the named storage. If no replication state
     * is stored in the data directory, this is a possible corruption.
     * 
     * @param storageLocation
     * @return the persistent replication state of the storage
     * @throws IOException if there is no replication state and the caller expected to find one.
     */
    public short getPersistentReplicationState(final String storageLocation) throws IOException
    {
        // if the directory does not exist then return default behavior which is to not keep track of
        // a persistent state
        File storage = new File(storageLocation);
        if (!storage.exists()) {
            return m_defaultState;
        }
       
        File primaryStateFile = new File(storage, REPLICATION_STATE_FILE_NAME_1);
        File secondaryStateFile = new File(storage, REPLICATION_STATE_FILE_NAME_2);
       
        // After a normal set only one file exists, and the file to write next is the missing one,
        // so the other one holds the current state.
        File upToDate = nextStateFileToWrite(primaryStateFile, secondaryStateFile); 
        File outDated;
        if (upToDate == primaryStateFile) {
            outDated = secondaryStateFile;
        }
        else {
            outDated = primaryStateFile;
        }

        // A null means neither a readable file nor a missing directory, which is treated as
        // corruption.
        Short state = getStateFromFile(outDated);
        if (state == null) {
            // no replication state, if this is expected, then throw an exception           
            throw new IOException("Storage corruption: No replication state for " + storageLocation);
        }
        return state.shortValue();
    }
   
   
    /**
     * Retrieves the Replication state from an existing file.
     * 
     * @param downToDateFile
     * @return the replication state, or null if the file is missing or unreadable
     */
    private Short getStateFromFile(File downToDateFile)
    {
        ObjectInputStream in = null;
        FileInputStream fIn = null;
       
        Short state = null;
        try {
            if (!downToDateFile.exists()) {
                // nothing to do
                return null;
            }
           
            fIn = new FileInputStream(downToDateFile);
            in = new ObjectInputStream(fIn);
            state = (Short) in.readObject();
        } catch (Exception e) {
            // something went wrong, treat the state as missing
            state = null;
        }
        finally {
            // Closing the object stream also closes fIn; fIn is closed directly only when the
            // object stream was never built.
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e1) {
                    // ignore
                }
            }
            else if (fIn != null) {
                try {
                    fIn.close();
                }
                catch (Exception e2) {
                    // ignore
                }               
            }
        }
       
        return state;
    }
   
   
    /**
     * Determines the appropriate state file to update, based on the following rules:
     * 
     * If neither exists then return the primary file. If only one exists, return the other one.
     * If both exist and both can be read, return the least recently modified one; if one of them
     * cannot be read, delete and return that one.
     * 
     * @param primaryFile
     * @param secondaryFile
     * @return the state file to update
     */
    private File nextStateFileToWrite(File primaryFile, File secondaryFile)
    {
        File stateFile;
       
        boolean primaryExists = primaryFile.exists();
        boolean secondaryExists = secondaryFile.exists();
        if (!primaryExists && !secondaryExists) {
            stateFile = primaryFile;
        }
        else if (primaryExists && secondaryExists) {
           
            // first, try and load state.  if either is unreadable, reuse that file
            Short s1 = null;
            Short s2 = null;
           
            // read states
            s1 = getStateFromFile(primaryFile);
            s2 = getStateFromFile(secondaryFile);
           
            File corruptFile = null;
            // With both unreadable the primary is chosen and deleted.
            if (s1 == null || s2 == null) {
                if (s1 != null) {
                    // state 1 is valid, take the other one even if it was updated
                    // more recently
                    corruptFile = secondaryFile;
                }
                else {
                    corruptFile = primaryFile;
                }
                // The unreadable file is deleted before it is returned for rewriting.
                corruptFile.delete();
                stateFile = corruptFile;
            }
            else {        
               
                // take the oldest file to update
                if (primaryFile.lastModified() > secondaryFile.lastModified()) {
                    stateFile = secondaryFile;
                }
                else {
                    stateFile = primaryFile;
                }
            }
        }
        else {
            // one exists, take the non-existing file
            if (primaryExists) {
                stateFile = secondaryFile;
            }
            else {
                stateFile = primaryFile;
            }
        }
       
        return stateFile;
    }

}
