/*
 * Records replacing an object's bytes, located by a dbkey, with new bytes, optionally keeping the
 * old bytes for undo. An object may span fragments: the lead flag marks the first fragment, which
 * also carries the class type, and a lead fragment that is not last also carries the object's
 * total length. writeNote emits a variable-length layout that initNote(byte[], int) decodes in the
 * same order. The eleven-argument initNote fills the fields before a write and treats a null old
 * value as no undo data.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class ReplaceNote extends AbstractNote
    implements IObjectsBufferNote, IRedoNoteInfo {

    static final byte   NOTE_TYPE = 10;

    byte[]          m_scratchBuffer = new byte[8];
    long            m_dbkey;
    boolean         m_noUndoData;
    boolean         m_lead;
    boolean         m_last;
    int             m_classType;
    long            m_totalObjectLength;

    byte[]          m_oldValue;
    int             m_oldOffset;
    short           m_oldLength;
    byte[]          m_newValue;
    int             m_newOffset;
    short           m_newLength;

    public String toString()
    {
        return getClass().getName() + " dbk " + m_dbkey + " lead " + m_lead;
    }

    public long getDbkey() {
        return m_dbkey;
    }

    public long getPageNum() {
        return Dbkey.getPageNumber(m_dbkey);
    }

    public byte getSlotNum() {
        return Dbkey.getSlot(m_dbkey);
    }

    /**
     * Callers must check m_lead first, since a non-leading fragment throws Error here.
     */
    long getObjectOldLength() {
        if (!m_lead) {
            throw new Error("Only the leading fragment can return the object's length.");
        }
        //If it is leading and it is the last, it is not an oversized object and so total length is m_oldLength
        if (m_lead && !m_last) {
                return m_totalObjectLength; //This is the length of the object across all fragments
        }
        return m_oldLength;
    }

    public int writeNote(INoteWriter writer) throws IOException {
        writer.write(NOTE_TYPE);
        // The undo flag goes first so a reader knows whether old bytes follow the old length. The
        // old length itself is written even when no old bytes are.
        writer.write((byte)(m_noUndoData ? 1 : 0));

        BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
        writer.write(m_scratchBuffer, 0, 8);

        BitUtil.putShort(m_scratchBuffer, 0, m_oldLength);
        writer.write(m_scratchBuffer, 0, 2);

        if (!m_noUndoData) {
            writer.write(m_oldValue, m_oldOffset, m_oldLength);
        }

        writer.write((byte)(m_lead ? 1 : 0));
        writer.write((byte)(m_last ? 1 : 0));

        // compute length to be returned
        int bytes = 1 + 1 +
            8 + 2 +
            (m_noUndoData ? 0 : m_oldLength) +
            1 + 1;

        BitUtil.putShort(m_scratchBuffer, 0, m_newLength);
        writer.write(m_scratchBuffer, 0, 2);
        bytes += 2;

        writer.write(m_newValue, m_newOffset, m_newLength);
        bytes += m_newLength;

        // Example: a lead-and-last fragment with 10 old and 12 new bytes gives 24 bytes after the
        // undo part and 38 after the new value. The class type brings it to 42, and no total
        // length is added.
        if (m_lead) {
            BitUtil.putInt(m_scratchBuffer, 0, m_classType);
            writer.write(m_scratchBuffer, 0, 4);
            bytes += 4;
        }
        //If it is a leading fragment of an oversize object, then the length is also logged
        if (m_lead && !m_last) {
            BitUtil.putLong(m_scratchBuffer, 0, m_totalObjectLength);
            writer.write(m_scratchBuffer, 0, 8);
            bytes += 8;
        }

        return bytes;
    }

    /**
     * The values are not copied: m_oldValue and m_newValue point into buf at their offsets, so buf
     * must stay unchanged while this note is used. offset points just past the type byte.
     */
    public void initNote(byte[] buf, int offset) {
        int pos = offset;
        m_noUndoData = (buf[pos++] == 1);

        m_dbkey = BitUtil.getLong(buf, pos);
        pos += 8;

        m_oldLength = BitUtil.getShort(buf, pos);
        pos += 2;

        m_oldValue = buf;
        m_oldOffset = pos;
        // With no undo data the old length is still read but nothing is skipped, so the lead flag
        // sits right after the length.
        if (!m_noUndoData) {
            pos += m_oldLength;
        }

        m_lead = (buf[pos++] == 1);
        m_last = (buf[pos++] == 1);

        m_newLength = BitUtil.getShort(buf, pos);
        pos += 2;

        m_newValue = buf;
        m_newOffset = pos;
        pos += m_newLength;

        if (m_lead) {
            m_classType = BitUtil.getInt(buf, pos);
            pos += 4;
        }
        //If it is a leading fragment of an oversize object, then the length is also logged
        if (m_lead && !m_last) {
            m_totalObjectLength = BitUtil.getLong(buf, pos);
            pos += 8;
        }
    }

    void initNote(
        long dbkey,
        boolean lead,
        boolean last,
        int classType,
        long totalSpaceRequired,
        byte[] oldValue,
        int oldOffset,
        short oldLength,
        byte[] newValue,
        int newOffset,
        short newLength) {

        m_dbkey = dbkey;
        m_lead = lead;
        m_last = last;
        m_classType = classType;
        m_totalObjectLength = totalSpaceRequired;

        m_oldValue = oldValue;
        m_oldOffset = oldOffset;
        m_oldLength = oldLength;
        m_newValue = newValue;
        m_newOffset = newOffset;
        m_newLength = newLength;
        // A null old value makes writeNote skip the old bytes while still writing oldLength.
        if (m_oldValue == null) {
            m_noUndoData = true;
        } else {
            m_noUndoData = false;
        }
    }
}
