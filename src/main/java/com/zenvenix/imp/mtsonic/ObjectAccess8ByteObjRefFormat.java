/*
 * Encodes and decodes the 13-byte object-reference format that the server uses inside object
 * bytes. An ordinary reference packs an 8-byte location, a 3-byte type code and a 2-byte element
 * count. Counts too large for two bytes are fetched from the object table instead. The same bytes
 * can also hold an immediate primitive value, an immediate string of up to 8 characters, or a null
 * marker, and the is* predicates tell these forms apart by the leading bytes and a flag bit.
 * Database, segment and cluster ids are not stored in the bytes.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.FatalInternalException;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.ReferenceType;

public final class ObjectAccess8ByteObjRefFormat extends ObjectAccess
{
        /**
         * Byte layout: the top three location bytes sit at 0..2 and the low five at 8..12, with
         * the type code at 3..5 and the count at 6..7. Immediate forms put 0xFF in bytes 0..2, a
         * type byte at 3 and the value in 4..7. Immediate strings set bit 0x80 of byte 4.
         */
        private static final int OIDOffset = 0;
        private static final int OIDOffset2 = 8;
        private static final int OIDMask = 0x00FFFFFF;
        private static final int OIDShift = 8;
        private static final int typeCodeOffset = 3;
        private static final int typeCodeMask = 0x00FFFFFF;
        private static final int typeCodeShift = 8;
        private static final int immStringFlagOffset = 4;
        private static final int immStringFlagMask = 0x80;
        private static final int immTypeCodeOffset = 3;
        private static final int immTypeCodeMask = 0x000000FF;
        private static final int countOffset = 6;
        private static final int countMask = 0x0000FFFF;
        private static final int countShift = 0;
        /**
         * The largest count stored inline; 0xFFFF doubles as the marker meaning the count must be
         * looked up in the object table.
         */
        private static final int countMax = countMask;
        private static final int immValueOffset = 4;

        private static final byte proReferenceSize = 13;
        private static final int immValueWidth = 4;
        private static final int immRefByteOffset = 7;
        private static final int immRefShortOffset = 6;
        private static final int immRefCharOffset = 6;
        private static final int immRefIntOffset = 4;
        private static final int immRefLongOffset = 0;
        private static final int immRefFloatOffset = 4;
        private static final int immRefDoubleOffset = 0;
        private static final int immRefBooleanOffset = 7;
        private static final int MAX_IMM_STRING_LENGTH = 8;

        /**
         * Scratch buffer reused by decodeImmStringRef; each decode overwrites it and then copies
         * the characters into a new String.
         */
        final char[] stringBuffer = new char[MAX_IMM_STRING_LENGTH];
        Server sv;
        byte[] typeSizes;
        /**
         * Consulted only to recover element counts that did not fit in the reference.
         */
        ObjectTable objectTable;

        public void setObjectTable(ObjectTable objectTable)
        {
                this.objectTable = objectTable;
        }

        ObjectAccess8ByteObjRefFormat(Server sv)
        {
                super(sv, true);

                this.sv = sv;

                referenceSize = proReferenceSize;
                // Per-type-code byte sizes; entries not assigned below stay 0.
                typeSizes = new byte[111];
                typeSizes[83] = referenceSize;
                typeSizes[84] = referenceSize;
                typeSizes[79] = referenceSize;
                typeSizes[80] = referenceSize;
                typeSizes[87] = referenceSize;
                typeSizes[91] = referenceSize;

                // Fills indices 75 to 78 from the sizes that ReferenceType reports for 1 to 4.
                for (int i = 1; i <= 4; ++i)
                {
                        ReferenceType rt = ReferenceType.getReferenceType(i);
                        typeSizes[74 + i] = (byte) rt.size();
                }

                typeSizes[98] = 1;
                typeSizes[100] = 2;
                typeSizes[102] = 4;
                typeSizes[104] = 8;

                typeSizes[107] = 1;
                typeSizes[108] = 2;
                typeSizes[109] = 4;
                typeSizes[110] = 8;
        }

        public long decodeObjRefLocation(byte[] oop, int pos)
        {
                return getLong(oop, pos + OIDOffset);
        }

        /**
         * The bytes carry no database id, so every reference decodes to the server's current
         * database; segment and cluster ids always decode as 0.
         */
        public int decodeObjRefDatabaseId(byte[] oop, int pos)
        {
                return sv.currentDatabase.getDatabaseId();
        }

        public int decodeObjRefSegmentId(byte[] oop, int pos)
        {
                return 0;
        }

        public int decodeObjRefClusterId(byte[] oop, int pos)
        {
                return 0;
        }

        public boolean isNull(byte[] oop, int pos)
        {
                // The AND of four bytes is -1 only if each one is 0xFF, which is the pattern
                // encodeNull writes.
                return (oop[pos] & oop[pos + 1] & oop[pos + 2] & oop[pos + 3]) == -1;
        }

        static boolean isObject(int oid)
        {
                return oid != OIDMask;
        }

        /**
         * A reference is immediate when the string flag is set, or when bytes 0..2 are 0xFF and
         * byte 3 is not. Byte 3 being 0xFF as well would make it null.
         */
        public boolean isImmediateObject(byte[] oop, int pos)
        {
                if ((oop[pos + immStringFlagOffset] & immStringFlagMask) != 0)
                {
                        return true;
                }

                return (oop[pos + OIDOffset] & oop[pos + OIDOffset + 1]) == -1 && oop[pos + OIDOffset + 2] == -1 && oop[pos + OIDOffset + 3] != -1;
        }

        public boolean isImmediateString(byte[] oop, int pos)
        {
                // Besides the flag, bytes 0..2 must not all be 0xFF; isImmRefEncodable and the
                // len<3 zeroing in encodeImmStringRef keep them from being so.
                return (oop[pos + OIDOffset] & oop[pos + OIDOffset + 1] & oop[pos + OIDOffset + 2]) != -1 && (oop[pos + immStringFlagOffset] & immStringFlagMask) != 0;
        }

        public int decodeObjRefTypeCode(byte[] oop, int pos)
        {
                // For an immediate reference the type code is the single unsigned byte at 3;
                // otherwise it is the 3-byte value at 3..5.
                return isImmediateObject(oop, pos) ? (decodeByte(oop, pos + typeCodeOffset) & 0xFF) : (decode3ByteInt(oop, pos + typeCodeOffset) & 0xFFFFFF);
        }

        public int decodeObjRefArrayElementCount(byte[] oop, int pos)
        {
                // Counts of 65535 or more are stored as 0xFFFF, so that value sends the lookup to
                // the object table. Example: a count of 70000 is written as 0xFFFF and read back
                // from the table, while a count of 12 decodes directly as 12.
                int c = (decodeShort(oop, pos + countOffset) & 0xFFFF) >>> countShift & countMask;

                if (c == countMask)
                {
                        c = objectTable.getArrayElementCount(decodeObjRefLocation(oop, pos),
                                                             decodeObjRefTypeCode(oop, pos));
                }

                return c;
        }

        /**
         * The value offsets match the encoders: bytes and booleans sit at byte 7, shorts and chars
         * at 6..7, ints and floats at 4..7.
         */
        public byte decodeImmByteRef(byte[] oop, int pos)
        {
                return decodeByte(oop, pos + immRefByteOffset);
        }

        public char decodeImmCharRef(byte[] oop, int pos)
        {
                return decodeChar(oop, pos + immRefCharOffset);
        }

        public short decodeImmShortRef(byte[] oop, int pos)
        {
                return decodeShort(oop, pos + immRefShortOffset);
        }

        public int decodeImmIntegerRef(byte[] oop, int pos)
        {
                return decodeInt(oop, pos + immRefIntOffset);
        }

        /**
         * Throws for any non-null array; 0 is returned only when oop is null.
         */
        public long decodeImmLongRef(byte[] oop, int pos)
        {
                if (oop != null)
                {
                        throw new FatalInternalException("Long immediate values are impossible.");
                }

                return 0;
        }

        public float decodeImmFloatRef(byte[] oop, int pos)
        {
                return decodeFloat(oop, pos + immRefFloatOffset);
        }

        public double decodeImmDoubleRef(byte[] oop, int pos)
        {
                if (oop != null)
                {
                        throw new FatalInternalException("Double immediate values are impossible.");
                }

                return 0;
        }

        public boolean decodeImmBooleanRef(byte[] oop, int pos)
        {
                return decodeBoolean(oop, pos + immRefBooleanOffset);
        }

        protected boolean isImmRefEncodable(int primitiveTypeCode)
        {
                // Only primitive type codes 1 to 6 and 11 to 13 may be stored as immediate values.
                return (primitiveTypeCode >= 1 && primitiveTypeCode <= 6) || (primitiveTypeCode >= 11 && primitiveTypeCode <= 13);
        }

        /**
         * The cases fall through, so a string of length n checks characters n-1 down to 0.
         * Characters are stored as value+1 in one byte: at most 0xFD, so no byte reads 0xFF, which
         * would let bytes 0..2 look like a null or immediate object. The 8th character shares byte
         * 4 with the flag bit, so it must be at most 0x7E. Example: "abc" passes, any string
         * containing U+00FE fails, and any string longer than 8 fails.
         */
        protected boolean isImmRefEncodable(String value)
        {
                switch (value.length())
                {
                        case MAX_IMM_STRING_LENGTH:
                                if (value.charAt(7) >= 0x7f)
                                {
                                        return false;
                                }
                        case 7:
                                if (value.charAt(6) >= 0xfe)
                                {
                                        return false;
                                }
                        case 6:
                                if (value.charAt(5) >= 0xfe)
                                {
                                        return false;
                                }
                        case 5:
                                if (value.charAt(4) >= 0xfe)
                                {
                                        return false;
                                }
                        case 4:
                                if (value.charAt(3) >= 0xfe)
                                {
                                        return false;
                                }
                        case 3:
                                if (value.charAt(2) >= 0xfe)
                                {
                                        return false;
                                }
                        case 2:
                                if (value.charAt(1) >= 0xfe)
                                {
                                        return false;
                                }
                        case 1:
                                if (value.charAt(0) >= 0xfe)
                                {
                                        return false;
                                }
                        case 0:
                                break;

                        default:
                                return false;
                }

                return true;
        }

        public void encodeImmByteRef(byte[] oop, int pos, byte byteValue)
        {
                // Bytes 0..2 become 0xFF and byte 3 takes the per-type code, which
                // isImmediateObject and decodeObjRefTypeCode read back.
                encodeInt(oop, pos, 0x02 | 0xFFFFFF00);
                encodeByte(oop, pos + immRefByteOffset, byteValue);
        }

        public void encodeImmCharRef(byte[] oop, int pos, char charValue)
        {
                encodeInt(oop, pos, 0x0C | 0xFFFFFF00);
                encodeChar(oop, pos + immRefCharOffset, charValue);
        }

        public void encodeImmShortRef(byte[] oop, int pos, short shortValue)
        {
                encodeInt(oop, pos, 0x04 | 0xFFFFFF00);
                encodeShort(oop, pos + immRefShortOffset, shortValue);
        }

        public void encodeImmIntegerRef(byte[] oop, int pos, int intValue)
        {
                encodeInt(oop, pos, 0x06 | 0xFFFFFF00);
                encodeInt(oop, pos + immValueOffset, intValue);
        }

        public void encodeImmLongRef(byte[] oop, int pos, long longValue)
        {
                throw new FatalInternalException("Immediate OOP encoding of a long cannot be supported.");
        }

        public void encodeImmFloatRef(byte[] oop, int pos, float floatValue)
        {
                encodeInt(oop, pos, 0x0D | 0xFFFFFF00);
                encodeFloat(oop, pos + immValueOffset, floatValue);
        }

        public void encodeImmDoubleRef(byte[] oop, int pos, double doublevalue)
        {
                throw new FatalInternalException("Immediate OOP encoding of a long cannot be supported.");
        }

        public void encodeImmBooleanRef(byte[] oop, int pos, boolean booleanValue)
        {
                encodeInt(oop, pos, 0x0B | 0xFFFFFF00);
                encodeBoolean(oop, pos + immRefBooleanOffset, booleanValue);
        }

        public String decodeImmStringRef(byte[] oop, int pos)
        {
                if (!isImmediateString(oop, pos))
                {
                        throw new FatalInternalException("Not an immediate string Ref");
                }

                // XXX Assumes oid is at offset 0

                int i = 0;
                // Characters start at byte 5 and run through 5, 6 and 7, then wrap to bytes 0
                // through 4, so an 8-character string ends at byte 4 under the flag bit.
                int pc = immStringFlagOffset + 1;

                for (; i < MAX_IMM_STRING_LENGTH; ++i, ++pc)
                {
                        // Wrap the char offset if needed
                        if (pc == OIDOffset2)
                        {
                                pc = OIDOffset;
                        }

                        byte c = oop[pos + pc];

                        // If this is the string flag octet, ignore the string flag bit.
                        if (pc == immStringFlagOffset)
                        {
                                c &= ~immStringFlagMask;
                        }

                        // The 0 char is encoded as 1; a 0 octet ends the string.
                        if (c == 0)
                        {
                                break;
                        }

                        // don't sign-extend
                        stringBuffer[i] = (char) (0xFF & (c - 1));
                }

                return new String(stringBuffer, 0, i);
        }

        /**
         * Example with "ab": byte 5 becomes 0x62 and byte 6 becomes 0x63, byte 7 gets the 0
         * terminator, byte 4 gets the 0x80 flag, and byte 0 is zeroed. Decoding then reads 'a' and
         * 'b' and stops at byte 7.
         */
        public void encodeImmStringRef(byte[] oop, int pos, String stringValue)
        {
                final int len = stringValue.length();

                int c = immStringFlagOffset + 1;

                for (int i = 0; i < len; ++i, ++c)
                {
                        // Wrap the char offset if needed
                        if (c == OIDOffset2)
                        {
                                c = OIDOffset;
                        }

                        // The 0 char is encoded as 1.
                        encodeByte(oop, pos + c, (byte) ((byte) stringValue.charAt(i) + 1));
                }

                // An 8-character string fills every slot and gets no terminator; decoding stops
                // after 8 characters.
                if (len < MAX_IMM_STRING_LENGTH)
                {
                        // Wrap the char offset if needed
                        if (c == OIDOffset2)
                        {
                                c = OIDOffset;
                        }

                        encodeByte(oop, pos + c, (byte) 0);
                }

                // Set the imm string flag
                oop[pos + immStringFlagOffset] |= immStringFlagMask;

                // Short strings leave the leading octets untouched; zero the
                // first one so the ref is not taken for a null or immediate object.
                if (len < 3)
                {
                        encodeByte(oop, pos, (byte) 0);
                }
        }

        public void encodeObjRef(byte[] oop, int pos, ObjectReference ref)
        {
                // Counts above countMax are written as countMax, so decodeObjRefArrayElementCount
                // fetches the real count from the object table.
                putLong(oop, pos + OIDOffset, ref.getLocation());
                encode3ByteInt(oop, pos + typeCodeOffset, ref.getAFTypeCode());

                int len = ref.getArrayElementCount();
                if (len > countMax)
                {
                        len = countMax;
                }

                encodeShort(oop, pos + countOffset, (short) len);
        }

        public void encodeNull(byte[] oop, int pos)
        {
                oop[pos++] = (byte) 0xFF;
                oop[pos++] = (byte) 0xFF;
                oop[pos++] = (byte) 0xFF;
                oop[pos] = (byte) 0xFF;
        }

        /**
         * Assembles the location big-endian from bytes 0..2 (highest) and 8..12 (lowest), skipping
         * 3..7, which hold the type code and count. Example: 0x0102030405060708 is stored as 01 02
         * 03 at bytes 0..2 and 04 05 06 07 08 at bytes 8..12.
         */
        private static long getLong(byte[] b, int off)
        {
                return ((b[off + OIDOffset2 + 4] & 0xFFL) << 0) +
                       ((b[off + OIDOffset2 + 3] & 0xFFL) << 8) +
                       ((b[off + OIDOffset2 + 2] & 0xFFL) << 16) +
                       ((b[off + OIDOffset2 + 1] & 0xFFL) << 24) +
                       ((b[off + OIDOffset2] & 0xFFL) << 32) +
                       ((b[off + 2] & 0xFFL) << 40) +
                       ((b[off + 1] & 0xFFL) << 48) +
                       ((b[off] & 0xFFL) << 56);
        }

        private static void putLong(byte[] b, int off, long val)
        {
                b[off + OIDOffset2 + 4] = (byte) (val >>> 0);
                b[off + OIDOffset2 + 3] = (byte) (val >>> 8);
                b[off + OIDOffset2 + 2] = (byte) (val >>> 16);
                b[off + OIDOffset2 + 1] = (byte) (val >>> 24);
                b[off + OIDOffset2] = (byte) (val >>> 32);
                b[off + 2] = (byte) (val >>> 40);
                b[off + 1] = (byte) (val >>> 48);
                b[off] = (byte) (val >>> 56);
        }
}
