package com.zenvenix.tools;

import java.io.PrintStream;

/**
 *  Holds the object count and total size accumulated for one type name.
 */
public class AccumulatorEntry {
    int totalOfType = 0;
    /**
     * The total is a long, so summing many int sizes does not overflow as soon as an int total
     * would.
     */
    long totalSize = 0;
    String typeName;

    AccumulatorEntry(String name) {
        this.typeName = name;
    }

    /**
     *  Internal method used to count one more object of this type and add its size.
     */
    void Accumulate(int objectSize) {
        totalOfType++;
        totalSize += objectSize;
    }

    /**
     *  Internal method used while formatting the report.
     */
    public static String padLeft(String val, int width) {
        int i;
        // A value at least as wide as width is returned unchanged. That widens the column rather
        // than truncating it. For example, padLeft("42", 5) gives "   42".
        int pad = width - val.length();
        if (pad <= 0) return val;
        StringBuffer pads = new StringBuffer(width);
        for (i=0;i<pad;i++) {
            pads.append(' ');
        }
        pads.append(val);
        return pads.toString();
    }

    /**
     *  Internal method used to report this entry.
     */
    void dump(PrintStream s) {
        // The count is right-aligned in 10 characters and the byte total in 15, followed by two
        // spaces and the name.
        s.println(padLeft(Integer.toString(totalOfType),10) +
                  padLeft(Long.toString(totalSize),15) + "  " +
                  typeName);
    }

}
