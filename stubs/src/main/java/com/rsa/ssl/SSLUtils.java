// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import com.rsa.certj.cert.X509Certificate;

/** Reads keys and certificates from files. */
public final class SSLUtils
{
    private SSLUtils()
    {
    }

    /** The bytes of a key file (PEM or DER). */
    public static byte[] loadKey(String file) throws SSLException
    {
        try
        {
            return Files.readAllBytes(new File(file).toPath());
        }
        catch (IOException e)
        {
            throw new SSLException("Unable to read the key file " + file + ": " + e.getMessage());
        }
    }

    /** One certificate (PEM or DER) from a file. */
    public static X509Certificate loadCertificate(String file) throws SSLException
    {
        try
        {
            return new X509Certificate(Files.readAllBytes(new File(file).toPath()), 0, 0);
        }
        catch (Exception e)
        {
            throw new SSLException("Unable to read the certificate " + file + ": " + e.getMessage());
        }
    }

    /** Every file of the directory that holds a certificate. */
    public static X509Certificate[] loadCertificateDirectory(String directory) throws SSLException
    {
        File[] files = new File(directory).listFiles();
        if (files == null)
            throw new SSLException("Not a directory: " + directory);
        Arrays.sort(files);
        List certs = new ArrayList();
        for (int i = 0; i < files.length; i++)
        {
            if (!files[i].isFile())
                continue;
            try
            {
                certs.add(loadCertificate(files[i].getPath()));
            }
            catch (SSLException e)
            {
                // not a certificate
            }
        }
        return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
    }

    /** The DER bytes of the first PEM block, or the bytes themselves when there is none. */
    static byte[] fromPEM(byte[] data)
    {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int begin = text.indexOf("-----BEGIN");
        if (begin < 0)
            return data;
        int start = text.indexOf('\n', begin) + 1;
        return Base64.getMimeDecoder().decode(text.substring(start, text.indexOf("-----END", start)));
    }
}
