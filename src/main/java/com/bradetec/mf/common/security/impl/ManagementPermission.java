package com.bradetec.mf.common.security.impl;

import com.bradetec.mf.common.security.IManagementPermission;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Specifies a management permission for a principal: the principal,
 * its type, the permission scope and the permission bits.
 */
public class ManagementPermission implements IManagementPermission, Serializable {    
    //  Version UID
    private static final long   serialVersionUID = 8192287077613976467L;
    
    //  Serialization
    private static final short  m_serialVersion = 0;
    
    private String              m_principal;
    private short               m_principalType;
    private int                 m_scope;
    private int                 m_permissions;
    
    /**
     * Constructor for a management permission with the given principal
     * and principalType.  Scope and Permissions are both set to Zero.
     * 
     * @param       principal   
     *              Specified principal for this permission.
     * 
     * @param       principalType   
     *              Specified principal type for this permission.                        
     */
    public ManagementPermission(String principal, short principalType) {
        // Delegates so the range and bit-pair checks in the full constructor still apply; zero
        // passes both.
        this(principal, principalType, 0, 0);
    }
    
    /**
     * Constructor for a management permission with the given properties.
     * 
     * @param       principal   
     *              Specified principal for this permission.
     * 
     * @param       principalType   
     *              Specified principal type for this permission.
     *              
     * @param       scope
     *              Specified scope for this permission.
     * 
     * @param       permissions
     *              Specified set of permissions for this permission.              
     */
    public ManagementPermission(String principal, short principalType, int scope, int permissions) {
        m_principal = principal;
        m_principalType = principalType;
        // Setters rather than direct assignment, so a negative scope or conflicting permission
        // bits fail here with IllegalArgumentException.
        setScope(scope);
        setPermissions(permissions);
    }

    /**
     * @see com.bradetec.mf.common.security.IManagementPermission#getPrincipal()
     */
    public String getPrincipal() {
        return m_principal;
    }
    
    /**
     * @see com.bradetec.mf.common.security.IManagementPermission#getPrincipalType()
     */
    public short getPrincipalType() {
        return m_principalType;
    }
    
    /**
     * @see com.bradetec.mf.common.security.IManagementPermission#getScope()
     */
    public int getScope() {
        return m_scope;
    }
    
    /**
     * @see com.bradetec.mf.common.security.IManagementPermission#setScope(int)
     */
    public void setScope(int scope) {
        // Zero is accepted; any negative scope is rejected and the old value is kept.
        if (0 <= scope) {
            m_scope = scope;
        }
        else {
            throw new IllegalArgumentException("Permission scope must be >= 0");
        }
        
    }
    
    /**
     * @see com.bradetec.mf.common.security.IManagementPermission#getPermissions()
     */
    public int getPermissions() {
        return m_permissions;
    }

    /**
     * This method provides error checking of the permissions parameter.  It
     * guarantees that this parameter can only have bits on (1) where each
     * two adjacent bits (2n and 2n+1) can not both be on, meaning that each
     * action can be either denied or allowed but not both.
     * 
     * @see com.bradetec.mf.common.security.IManagementPermission#setPermissions(int)
     */
    public void setPermissions(int permissions) {

        // Negative values are rejected first, which also keeps the sign bit out of the pair scan
        // below.
        if (0 <= permissions) {
           
            //  Check each pair of adjacent bits' bit values
            // to assure no pair of bits at offset 2*n and 2*n+1
            // are both true
            int columnIndex = 0;            
            // A working copy is shifted so the stored value itself is never altered.
            int copyPermission = permissions;
            // Do-while runs at least once, so zero passes after one pass with both bits false.
            do {
                boolean firstBit = false;
                boolean secondBit = false;
        
                //  Determine if bit at 0 offset is on or off
                int temp = (( copyPermission >> 1 ) << 1);
                // Shifting right then left clears the lowest bit; the difference is 1 only when
                // that bit was set.
                if (copyPermission - temp > 0) {
                    firstBit = true;
                }
        
                //  shift bits over one to the right, and do the same for the
                // next bit ( the bit originally at 1 offset now at 0 offset)
                copyPermission >>= 1;

                temp = (( copyPermission >> 1) << 1);
                if (copyPermission - temp > 0) {
                    secondBit = true;
                }
        
                //  Check if pair of adjacent bits are both true. If so, throw exception
                // otherwise, shift over for next set of adjacent bits
                if (firstBit && secondBit) {
                    // The message names the two bit values in conflict; for 12 (bits 4 and 8) it
                    // reports [4 + 8], while 9 (bits 1 and 8) passes.
                    throw new IllegalArgumentException("Permission value is invalid;"
                            + " it contains conflicting allow and deny bits ["
                            + (int)Math.pow(2,columnIndex) + " + "
                            + (int)Math.pow(2, columnIndex + 1) + ']');
                }
            
                // The second shift moves on to the next pair, so pairs are always aligned at even
                // offsets.
                copyPermission >>= 1;
                columnIndex += 2;
            } while (0 < copyPermission);
            
            // Stored only after every pair has been checked, so a rejected value never replaces
            // the old one.
            m_permissions = permissions;
        }
        else {
            throw new IllegalArgumentException("Permissions value must be >= 0");
        }
    }
    
    /**
     * Write a legacy version of this object to the given object output stream.
     * In this implementation, we write the fields in the following order:
     * 1.   number of properties
     * 2.   serialVersion prop name
     * 3.   serialVersion prop value
     * 4.   prinicpal prop name
     * 5.   principal prop value
     *      principalType prop name and value
     * 6.   scope prop name
     * 7.   scope prop value
     * 8.   permissions prop name
     * 9.   permissions prop value
     * 
     * @param       stream
     *              The ObjectOutputStream to write to.
     *              
     * @throws      java.io.IOException
     *              if an I/O Exception occurs                            
     */
    private void writeObject(ObjectOutputStream stream) throws java.io.IOException {
        
        //  A number of properties to write out for this object.        
        final int propertyCount = 5;
        
        //  Write out the number of properties for this object
        stream.writeInt(propertyCount);
        
        //  First field is serialVersion
        stream.writeUTF("serialVersion");
        // Written as a named property so readObject can pick its decoding by version before
        // reading the other fields.
        stream.writeObject(new Short(m_serialVersion));
        
        //  Second field is principal
        stream.writeUTF("principal");
        stream.writeObject(m_principal);

        stream.writeUTF("principalType");
        stream.writeObject(new Short(m_principalType));

        //  Third field is scope
        stream.writeUTF("scope");
        stream.writeObject(new Integer(m_scope));
        
        //  Fourth field is permissions
        stream.writeUTF("permissions");
        stream.writeObject(new Integer(m_permissions));
    }

    /** 
     * Read the object from the supplied stream using a version-neutral
     * algorithm.  The object fields are read in this order:
     * 1.   count of number of properties
     * for each property:    
     *      a.  Field Name
     *      b.  Field Value
     *
     * @param       stream
     *              The ObjectInputStream to read from.
     *              
     * @throws      java.io.IOException
     *              if an I/O Exception occurs
     * @throws      java.lang.ClassNotFoundException
     *              if a cast to a class not found                               
     */
    private void readObject(ObjectInputStream stream)
    throws java.io.IOException, java.lang.ClassNotFoundException {

        // Properties are read as name/value pairs into a map, so their order in the stream does
        // not matter.
        int objectAttributeCount = stream.readInt();
        
        //  Read the properties into a new HashMap.
        HashMap objectAttributes = new HashMap(objectAttributeCount);
        for (int index = 0; index < objectAttributeCount; ++index) {
            objectAttributes.put(stream.readUTF(), stream.readObject());
        }
        
        //  Extract the serialization version so that other fields can be extracted appropriately.
        short version = ((Short) objectAttributes.get("serialVersion")).shortValue();
        
        // Every version, known or not, is decoded the version-0 way.
        switch (version) {
            case 0 :
            
            //  Fall-through in order to grab any possible code for version 0 first
            default :
            
            //  Extract field "principal"
            try {
                // Each field is read in its own try, so a missing or wrongly typed value leaves
                // only that field at its default.
                m_principal = (String) objectAttributes.get("principal");
            } catch (Exception e) {
            }
            try {
                m_principalType = ((Short) objectAttributes.get("principalType")).shortValue();
            } catch (Exception e) {
            }

            //  Extract field "scope"
            try {
                // A missing scope gives a null unboxing that is caught, leaving the field zero;
                // readObject does not re-run the setter checks.
                m_scope = ((Integer) objectAttributes.get("scope")).intValue();
            } catch (Exception e) {
            }

            //  Extract field "permissions"
            try {            
                m_permissions = ((Integer) objectAttributes.get("permissions")).intValue();
            } catch (Exception e) {
            }
        }        
    }  
}
