package com.bradetec.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Builds in-memory key stores and trust stores from certificate and key files.
 */
public final class KeyStoreHelper
{
    private KeyStoreHelper()
    {
    }

    /**
     * Loads the first key entry of a PKCS#12 file (opened with the password) into a new key
     * store, under the given alias and protected by the same password.
     */
    public static KeyStore keyStoreFromPKCS12(String file, String password, String alias)
        throws IOException, GeneralSecurityException
    {
        // The password must not be null. The same characters open the file and protect the key in
        // the new store.
        char[] pwd = password.toCharArray();
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file))
        {
            p12.load(in, pwd);
        }
        // Only the first key entry in the store's alias order is copied; the certificates and any
        // other keys are left out.
        for (Enumeration e = p12.aliases(); e.hasMoreElements();)
        {
            String a = (String) e.nextElement();
            if (p12.isKeyEntry(a))
                return newKeyStore((PrivateKey) p12.getKey(a, pwd), p12.getCertificateChain(a), pwd, alias);
        }
        throw new GeneralSecurityException("No private key in " + file);
    }

    /**
     * Loads a certificate chain (PKCS#7, or one or more DER/PEM certificates) and a PKCS#8
     * private key, encrypted with the password or not, DER or PEM, into a new key store.
     */
    public static KeyStore keyStoreFromPKCS7AndEncryptedPKCS8(String certFile, String keyFile,
                                                              String password, String alias)
        throws IOException, GeneralSecurityException
    {
        char[] pwd = password.toCharArray();
        Collection certs;
        try (InputStream in = new FileInputStream(certFile))
        {
            certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        if (certs.isEmpty())
            throw new GeneralSecurityException("No certificate in " + certFile);
        Certificate[] chain = (Certificate[]) certs.toArray(new Certificate[certs.size()]);
        // The key file may be PEM or raw DER.
        byte[] der = readDER(Files.readAllBytes(new File(keyFile).toPath()));
        PKCS8EncodedKeySpec spec;
        try
        {
            // This constructor throws IOException when the bytes are not an
            // EncryptedPrivateKeyInfo structure, which triggers the unencrypted fallback. A wrong
            // password fails later, as a GeneralSecurityException.
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            SecretKeyFactory skf = SecretKeyFactory.getInstance(info.getAlgName());
            spec = info.getKeySpec(skf.generateSecret(new PBEKeySpec(pwd)));
        }
        catch (IOException notEncrypted)
        {
            spec = new PKCS8EncodedKeySpec(der);
        }
        // The key algorithm comes from the first certificate, so the chain must start with the
        // certificate for this key.
        String keyAlg = chain[0].getPublicKey().getAlgorithm();
        PrivateKey key = KeyFactory.getInstance(keyAlg).generatePrivate(spec);
        return newKeyStore(key, chain, pwd, alias);
    }

    /**
     * Reads every certificate in a directory (files that hold none are skipped), or in a single
     * file. Null for a null name.
     */
    public static X509Certificate[] loadCertificatesFromDirectory(String directory)
        throws IOException
    {
        if (directory == null)
            return null;
        File dir = new File(directory);
        if (!dir.exists())
            throw new IOException("No such certificate directory or file: " + directory);
        File[] files = dir.isDirectory() ? dir.listFiles() : new File[] { dir };
        // Sorting by pathname keeps the certificate order, and so the trust store aliases, the
        // same from run to run.
        Arrays.sort(files);
        List result = new ArrayList();
        for (int i = 0; i < files.length; i++)
        {
            // Subdirectories are skipped; the search does not recurse.
            if (!files[i].isFile())
                continue;
            try (InputStream in = new FileInputStream(files[i]))
            {
                result.addAll(CertificateFactory.getInstance("X.509").generateCertificates(in));
            }
            catch (GeneralSecurityException e)
            {
                // not a certificate file
            }
        }
        return (X509Certificate[]) result.toArray(new X509Certificate[result.size()]);
    }

    /**
     * A trust store holding the certificates as trusted entries named aliasPrefix (default
     * "ca") and a number; null for null certificates.
     */
    public static KeyStore trustStoreFromCertificates(X509Certificate[] certs, String aliasPrefix)
        throws IOException, GeneralSecurityException
    {
        if (certs == null)
            return null;
        // With the default prefix, the entries are named ca0, ca1, and so on, in array order.
        String prefix = aliasPrefix == null ? "ca" : aliasPrefix;
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // A key store must be loaded before entries can be set; loading with null creates an empty
        // store.
        ks.load(null, null);
        for (int i = 0; i < certs.length; i++)
            ks.setCertificateEntry(prefix + i, certs[i]);
        return ks;
    }

    private static KeyStore newKeyStore(Key key, Certificate[] chain, char[] pwd, String alias)
        throws IOException, GeneralSecurityException
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry(alias, key, pwd, chain);
        return ks;
    }

    /** The DER bytes of a PEM block ("-----BEGIN ...") or the bytes themselves. */
    private static byte[] readDER(byte[] data)
    {
        // ISO-8859-1 maps every byte to one char, so binary DER survives and string indexes match
        // byte offsets.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int begin = text.indexOf("-----BEGIN");
        if (begin < 0)
            return data;
        // Decoding starts after the BEGIN line and expects an END marker; only the first PEM block
        // is used. The MIME decoder skips the line breaks.
        int start = text.indexOf('\n', begin) + 1;
        int end = text.indexOf("-----END", start);
        return Base64.getMimeDecoder().decode(text.substring(start, end));
    }
}
