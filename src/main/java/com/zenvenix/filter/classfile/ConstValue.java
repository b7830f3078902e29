package com.zenvenix.filter.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/** A numeric constant of the constant pool: Integer, Float, Long or Double. */
public class ConstValue extends ConstBasic {
    private final int tag;
    private final Number value;

    /**
     * Tag 3, 4, 5 or 6; read entries hold an Integer, Float, Long or Double to match.
     */
    ConstValue(int tag, Number value) {
        this.tag = tag;
        this.value = value;
    }

    public Number value() {
        return value;
    }

    int tag() {
        return tag;
    }

    /**
     * Long and double entries take two pool slots.
     */
    boolean isWide() {
        return tag == 5 || tag == 6;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        switch (tag) {
        case 3: out.writeInt(value.intValue()); break;
        case 4: out.writeFloat(value.floatValue()); break;
        case 5: out.writeLong(value.longValue()); break;
        // Reached by tag 6, double.
        default: out.writeDouble(value.doubleValue()); break;
        }
    }

    String key() {
        // Bits, so that -0.0 and NaN values stay apart.
        long bits = (tag == 4) ? Float.floatToRawIntBits(value.floatValue())
                : (tag == 6) ? Double.doubleToRawLongBits(value.doubleValue()) : value.longValue();
        // The tag keeps int 1 and long 1 apart, as both give bits 1.
        return "N" + tag + ":" + bits;
    }
}
