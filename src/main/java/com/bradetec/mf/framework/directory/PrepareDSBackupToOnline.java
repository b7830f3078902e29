/*
 * Command-line tool that checks a copied directory service store and rewrites its system records
 * so the copy can be opened as a live store. The constructor works in sequence: it validates the
 * folder layout, reads the version record to detect encryption and check the storage version,
 * removes the lock, open and backup markers, writes a fresh backup_version record, and finally
 * tests the subscribers record. Each record is a pair of serialized objects, identity first and
 * element second. Each object is either a single-entry HashMap or, with a password, that map's
 * encrypted serialized bytes, and the private helpers convert between these forms using
 * m_password.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.agent.PBE;
import com.bradetec.mf.framework.directory.storage.DSEncryptionException;
import com.bradetec.mf.framework.directory.storage.IStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Goes through a copy of a Directory Service storage directory and changes values
 * to make the copy a valid Directory Service storage.
 */
public final class PrepareDSBackupToOnline  
{
    private IStorage m_storage;
    
    /**
     * Set from the optional second argument; null means the store is treated as unencrypted, and
     * every read and write path branches on it.
     */
    private String m_password = null;
    
    /**
     * Runs the PrepareDSBackupToOnline program.
     *
     * @param args              the command-line arguments
     *
     * @exception Exception
     */

    public static void main(String[] args) throws Exception
    {
        // printUsage ends the process with status 1, so with no arguments or "?" the constructor
        // is never reached.
        if (args.length == 0 || args[0].equals("?"))
        {
            printUsage();
        }
        
        // Errors thrown out of the constructor are printed rather than rethrown.
        try {
            new PrepareDSBackupToOnline(args);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Validates the copy and prepares it for use.
     */

    private PrepareDSBackupToOnline(String[] args) throws Exception
    {
        // check we have a valid file
        System.err.println("Validating the directory store...");
        ObjectInputStream objectSin = null;
        // Any argument count other than two leaves m_password null; only args[1] is used as the
        // password.
        if (args.length == 2)
            m_password = args[1];
        File dsDir = new File(args[0]);
        
        if (!dsDir.exists())
        {
            System.err.println(args[0] + " directory does not exist.");
            System.exit(1);
        }
        if (!dsDir.isDirectory())
        {
            System.err.println(args[0] + " is not a directory.");
            System.exit(1);
        }   
        // check the subfolders
        File dataDir = new File(dsDir, "data");
        File dataTrDir = new File(dsDir, "data.tr");
        File trDir = new File(dsDir, "tr");
        
        // A store needs data and data.tr as directories plus a tr entry of either kind; any
        // missing piece ends the run with status 1.
        if (!dataDir.exists()||!dataDir.isDirectory()||
            !dataTrDir.exists()||!dataTrDir.isDirectory()||
            !trDir.exists())
        {
           System.err.println(args[0] + " is not a valid Directory Service store.");
           System.exit(1);         
        }
        
        File systemDir = new File(dataDir, "_MFSystem");
        if (!systemDir.exists()||!systemDir.isDirectory())
        {
           System.err.println(args[0] + " is not a valid Directory Service store.");
           System.exit(1);        
        }
        IElementIdentity versionElementID = null;
        IDirElement versionElement = null;
        // check the version and read the version file
        File versionFile = new File(systemDir, "version");
        try {    
            objectSin = new ObjectInputStream
                       (new BufferedInputStream(new FileInputStream(versionFile)));
            Object obj = objectSin.readObject();
            // The first object's type reveals the format: a byte array means encrypted and a
            // HashMap means plain. A mismatch with whether a password was given is reported before
            // any cast.
            if(m_password == null && obj instanceof byte[]) {
                throw new DSEncryptionException("Storage data is encrypted. Password must be specified.");
            } else if(m_password != null && obj instanceof HashMap){
                throw new DSEncryptionException("Storage data is not encrypted. Invalid password.");
            }
            // Both branches read the identity record first and the element record second, the same
            // order in which backup_version is written below.
            if(m_password == null) {    
                HashMap temp = (HashMap) obj;
                versionElementID = (IElementIdentity)getObject(temp);
                versionElement = (IDirElement)getObject((HashMap)objectSin.readObject());
            } else {
                versionElementID = (IElementIdentity)getObject(readEncryptedData(obj));
                versionElement = (IDirElement)getObject(readEncryptedData(objectSin.readObject()));
            }
            // check version of storage
            IAttributeSet attributes = versionElement.getAttributes();
            Integer dsVersion = (Integer)attributes.getAttribute("VERSION");
            // Only storage version 8 is accepted; any other value, such as 7, prints both numbers
            // and exits with status 1.
            if(dsVersion.intValue() != 8) {
                System.err.println("The directory service storage version mismatches the version of the software.\n"+
                                   "Storage version is: "+dsVersion + ". Software version is: " + 8 + ".");
                System.exit(1);
            }
        }
        catch(Exception e){
            // Any failure reading the version record, including a wrong or missing password, ends
            // the run with status 1.
            System.err.println(e);
            System.exit(1);
        }
        finally {
            if(objectSin != null)
                objectSin.close();
        }
        // check for the backup state markers
        File lockFile = new File(systemDir, "lock");
        File openFile = new File(systemDir, "dsisopen");
        File backupFile = new File(systemDir, "backup_state");

        // A copy is rejected only when it carries a lock or open marker without backup_state; a
        // copy with none of the three markers passes.
        if ((lockFile.exists()||openFile.exists())&& !backupFile.exists())
            {
                System.err.println(args[0] + " is not a valid backup copy instance. The directory Service must be put in a 'backup state' "+
                    "when the copy is created.");
                System.exit(1);            
            }
        
        // destroy the backupcopy markups
        lockFile.delete();
        // All three markers are removed so the copy no longer looks open or in backup; File.delete
        // just returns false for a marker that is absent.
        openFile.delete();
        backupFile.delete();

        System.err.println("...validation complete.");              
        
        // now set the backup version file
        System.err.println("Modifying the backup version...");
        
        File backupVersionFile = new File(systemDir, "backup_version");
        // remove the file
        backupVersionFile.delete();
        
        // recreate the file
        IDirElement backupVersionElement =  ElementFactory.createElement
            ("/_MFSystem/backup_version", "backup_version","2.0");
        IAttributeSet attributes = backupVersionElement.getAttributes();
        // The backup version is the current time in milliseconds, so each run stamps the moment it
        // prepared the copy.
        Long backupVersionTimeStamp = new Long(System.currentTimeMillis());
        attributes.setLongAttribute("BACKUP_VERSION", backupVersionTimeStamp);
        // now create the record
        String name = null;
        try {
            // The key for both records comes from the element's identity name; a failure here is
            // turned into an Error, since nothing can be written without it.
            name = new EntityName(backupVersionElement.getIdentity().getName()).getBaseName();
        }
        catch (Exception e) {
            throw new Error(e.toString());
        }
        ObjectOutputStream objectSout = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(backupVersionFile)));
        // The record is written in the format the version file was found in: two encrypted
        // single-entry maps with a password, two plain ones without.
        if(m_password != null){
            objectSout.writeObject(convertObjectToBytes(name, backupVersionElement.getIdentity()));
            objectSout.writeObject(convertObjectToBytes(name, backupVersionElement));
        } else {
            // Each map is sized for its one entry; readers fetch the value through getObject,
            // which takes the first key.
            HashMap ids = new HashMap(1, 1.0f);
            HashMap elements = new HashMap(1, 1.0f);
    
            ids.put(name, backupVersionElement.getIdentity());
            elements.put(name, backupVersionElement);
    
            objectSout.writeObject(ids);
            objectSout.writeObject(elements);
        }
        objectSout.close();            
        
        // now clear out the subscribers file
        objectSin = null;
        File subscribersFile = new File(systemDir, "subscribers");
        try {
            IElementIdentity subscribersElementID = null;
            IDirElement subscribersElement = null;

            // A subscribers file that is missing, unreadable or cannot be decrypted lands in the
            // catch below and is deleted; a readable one is left in place.
            objectSin = new ObjectInputStream
                       (new BufferedInputStream(new FileInputStream(subscribersFile)));

            if(m_password == null) {    
                subscribersElementID = (IElementIdentity)getObject((HashMap)objectSin.readObject());
                subscribersElement = (IDirElement)getObject((HashMap)objectSin.readObject());
            } else {
                subscribersElementID = (IElementIdentity)getObject(readEncryptedData(objectSin.readObject()));
                subscribersElement = (IDirElement)getObject(readEncryptedData(objectSin.readObject()));
            }
        }
        catch(Exception e){
            // the subscribers file could not be read, so remove it
            subscribersFile.delete();
        }
        finally {
            if(objectSin != null)
                objectSin.close();
        }
        
        System.err.println("...modification complete - " + args[0] + " is ready for use.");
    }
    /**
     * Wraps the object in a one-entry map keyed by name, serializes it and encrypts the bytes with
     * m_password, the reverse of readEncryptedData.
     */
    private byte[] convertObjectToBytes(String name, Object elmntData) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = new ObjectOutputStream(out);

        HashMap data = new HashMap(1, 1.0f);
        data.put(name, elmntData);
        objectOut.writeObject(data);

        byte[] encBytes = PBE.encrypt(out.toByteArray(),m_password);
        out.close();
        return encBytes;        
    }
    
    private HashMap readEncryptedData(Object input) throws Exception {
        // A plain map here means the store is unencrypted while a password was given, so the read
        // is refused instead of failing in the byte-array cast.
        if(input instanceof HashMap){
            throw new DSEncryptionException("Could not backup the Directory Storage because of a wrong or missing encryption password.");
        }
        byte[] bytes = PBE.decrypt((byte[])input,m_password);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        ObjectInputStream object = new ObjectInputStream(in);
        return (HashMap) object.readObject();        
    }

    /**
     * Returns the value of the first key, since each record holds one entry; an empty map makes
     * next throw NoSuchElementException.
     */
    private Object getObject(HashMap map) {
        Iterator keyIterator = map.keySet().iterator();
        return map.get(keyIterator.next());
    }

    
    private static void printUsage() 
    {
        System.err.println();
        System.err.println("Usage: com.bradetec.mf.framework.directory.storage.PrepareDSBackupToOnline <ds-directory> [<password>]");
        System.err.println();
        System.err.println("Where: <ds-directory>       the name of the directory that contains the backup copy."
                           +" Required.");
        System.err.println("Where: <password>           the password used to encrypt the"
                           +" Directory Service storage.");
        System.exit(1);
    }

}
