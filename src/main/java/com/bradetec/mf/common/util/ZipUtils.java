package com.bradetec.mf.common.util;

import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Directory elements sent as compressed bytes (serialized, then gzipped).
 */
public final class ZipUtils
{
    private ZipUtils()
    {
    }

    public static byte[] asZippedBytes(IDirElement[] elements) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
        out.writeObject(elements);
        // Closing finishes the gzip stream; bytes taken before this would not decompress.
        out.close();
        return bytes.toByteArray();
    }

    public static IDirElement[] fromZippedBytes(byte[] zipped) throws IOException, ClassNotFoundException
    {
        // Expects exactly what asZippedBytes writes, a gzipped serialized IDirElement[]. Other
        // content fails with an IOException, a ClassNotFoundException or a ClassCastException.
        ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(zipped)));
        try
        {
            return (IDirElement[]) in.readObject();
        }
        finally
        {
            in.close();
        }
    }
}
