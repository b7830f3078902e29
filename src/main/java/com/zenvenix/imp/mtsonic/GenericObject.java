/*
 * Connects a generic object's byte representation to the server's object table. Reads, in-place
 * writes, allocate-then-write creation and size queries all go through the table, using the
 * location held in the object's reference. An IOException is never thrown to the caller; each one
 * is passed to the server's IOFailure handler instead.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;

import java.io.IOException;

public final class GenericObject extends com.zenvenix.imp.GenericObject
{
        GenericObject(ObjectManager objectManager)
        {
                super(objectManager);
        }

        public void fetch()
        {
                Server sv = (Server) objectManager.sv;
                try
                {
                        // Reads getLength() bytes stored at the reference's location into rep.
                        sv.objectTable.readObject(objRef.getLocation(), rep, getLength());
                }
                catch (IOException e)
                {
                        sv.IOFailure(e);
                }
        }

        protected void serverStore(int transactionCounter)
        {
                Server sv = (Server) objectManager.sv;
                int afTypeCode = objRef.getAFTypeCode();

                try
                {
                        sv.objectTable.writeObject(objRef.getLocation(),
                                                   afTypeCode,
                                                   rep,
                                                   getLength(),
                                                   transactionCounter);
                }
                catch (IOException e)
                {
                        sv.IOFailure(e);
                }
        }

        /**
         * Allocation comes first so that the reference can be repointed at the new offset, keeping
         * its placement, before the bytes are written there. objRef must be a MutatingObjRef for
         * this cast.
         */
        protected void serverCreateFullObject(int transactionCounter)
        {
                Server sv = (Server) objectManager.sv;
                int afTypeCode = objRef.getAFTypeCode();

                try
                {
                        long offset = sv.objectTable.allocateObject(getLength(), afTypeCode, transactionCounter);
                        ((MutatingObjRef) objRef).setObjectId(objRef.getPlacement(), offset);

                        sv.objectTable.writeObject(offset,
                                                   afTypeCode,
                                                   rep,
                                                   getLength(),
                                                   transactionCounter);
                }
                catch (IOException e)
                {
                        sv.IOFailure(e);
                }
        }

        public int serverStorageSize()
        {
                Server sv = (Server) objectManager.sv;
                int length = 0;

                try
                {
                        length = sv.objectTable.getObjectSize(objRef.getLocation());
                }
                catch (IOException e)
                {
                        sv.IOFailure(e);
                }

                // Stays 0 when the size lookup failed and IOFailure returned without throwing.
                return length;
        }
}
