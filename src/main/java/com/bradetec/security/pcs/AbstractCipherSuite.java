package com.bradetec.security.pcs;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import progress.message.crypto.KeyGen;
import progress.message.zclient.IMessageProtection;

/**
 * This abstract class defines the skeletal structure for sub-classing in order
 * to define the basis of any pluggable cipher suite.
 * 
 */
public abstract class AbstractCipherSuite implements IPluggableCipherSuite
{
    static final String AES = "AES";
    static final String BLOWFISH = "Blowfish";
    static final String DES = "DES";
    static final String DESEDE = "DESEDE";
    static final String ECB = "ECB";
    //
    //  The following variables are defined to reduce the overhead of calls to
    //  Class.forName.
    //
    private static Class m_mpClass = null;
    private static Class m_pmpClass = null;

    /**
     * The suite handed out last, which serves the callers that name no suite.
     */
    static volatile AbstractCipherSuite s_cipherSuite = null;

    /**
     * The configured cipher suite is Sonic.
     */
    public boolean m_isSonicCipherSuite = false;

    /**
     * The security provider servicing the cipher algorithm.
     */
    public String m_cipherProviderName = null;
    public String m_cipherProviderVersion = null;

    /**
     * The full cipher transformation, i.e. algorithm/mode/padding.
     */
    public String m_cipherTransformation = null;

    /**
     * The cipher algorithm.
     */
    public String m_cipherAlgorithm = null;

    /**
     * The encryption mode is ECB.
     */
    public boolean m_isCipherModeECB = true;

    /**
     * The secret key length in bits.
     */
    public int m_secretKeyLength = 0;

    public int m_encodedSecretKeyLengthInBytes = 0;

    public boolean m_isKeySizeSupplied = false;

    /**
     * The block size, in bytes.
     */
    public int m_blockSize = 0;

    /**
     * The security provider servicing the digest algorithm.
     */
    public String m_digestProviderName = null;
    public String m_digestProviderVersion = null;

    /**
     * The digest algorithm.
     */
    public String m_digestAlgorithm = null;

    public int m_hashLength = 0;

    /**
     * Class constructor
     */
    protected AbstractCipherSuite()
    {
        processSonicCipherSuite();
    }

    protected AbstractCipherSuite(
        String cipherProviderName,
        String cipherProviderVersion,
        String transformation,
        int keySize,
        String digestProviderName,
        String digestProviderVersion,
        String digest)
        throws EInvalidCipherSuiteException

    {
        processPluggableCipherSuite(cipherProviderName, cipherProviderVersion,
            transformation, keySize, digestProviderName, digestProviderVersion,
            digest);
    }

    //
    // Static methods.
    //
    public final static IPluggableCipherSuite getCipherSuiteInstance(CipherSuiteInfo cipherSuiteInfo) throws
        EInvalidCipherSuiteException
    {
        String[] cipherDetails = null;
        String[] digestDetails = null;

        // There is always only one transformation supported in a cipher suite
        cipherDetails = cipherSuiteInfo.getTransformation(0);

        String[] retVal = getTransformationAndKeySize(cipherDetails[2]); // Support for embedded key lengths.
        if (retVal == null || retVal.length == 0 || retVal[0] == null)
            throw new EInvalidCipherSuiteException("Invalid transformation " + cipherDetails[2]);

        String transformation = retVal[0];
        String keySizeStr = retVal[1];

        int keySize = 0;
        if (keySizeStr != null)
            keySize = Integer.parseInt(keySizeStr);

        // There is always only one digest supported in a cipher suite
        digestDetails = cipherSuiteInfo.getDigest(0);

        return getCipherSuiteInstance(
            cipherDetails[0],
            cipherDetails[1],
            transformation,
            keySize,
            digestDetails[0],
            digestDetails[1],
            digestDetails[2]);
    }

    public static IPluggableCipherSuite getCipherSuiteInstance(
        String cipherProviderName,
        String cipherProviderVersion,
        String transformation,
        int keySize,
        String digestProviderName,
        String digestProviderVersion,
        String digest)
        throws EInvalidCipherSuiteException
    {
        //
        // The Sonic Cipher Suite can be referenced through the same mechanism
        // as pluggable cipher suites.
        //

        if ((cipherProviderName != null)
            && (cipherProviderName.equalsIgnoreCase("SonicSoftware"))
            && ((cipherProviderVersion != null)
                && cipherProviderVersion.equalsIgnoreCase("1.0"))
            && (transformation != null) && (transformation.equalsIgnoreCase(DES))
            && (digestProviderName != null)
            && (digestProviderName.equalsIgnoreCase("SonicSoftware"))
            && ((digestProviderVersion != null)
                && digestProviderVersion.equalsIgnoreCase("1.0"))
            && (digest != null) && digest.equalsIgnoreCase("MD5"))
        {
            return SonicCipherSuite.getInstance();
        }
        else
        {
            return PluggableCipherSuite.getInstance(
                cipherProviderName,
                cipherProviderVersion,
                transformation,
                keySize,
                digestProviderName,
                digestProviderVersion,
                digest);
        }
    }

    //
    // Private methods
    //
    private final void processPluggableCipherSuite(
        String cipherProviderName,
        String cipherProviderVersion,
        String transformation,
        int keySize,
        String digestProviderName,
        String digestProviderVersion,
        String digest)
        throws EInvalidCipherSuiteException
    {
        Provider cipherProvider = null;
        Provider digestProvider = null;

        // a suite built after another one in this JVM must not keep that one's flags
        m_isSonicCipherSuite = false;
        m_isCipherModeECB = true;
        m_isKeySizeSupplied = false;

        // If we are given a valid provider then get it, otherwise
        // get the default provider.
        if ((cipherProviderName != null
            && cipherProviderName.trim().length() != 0)
            && (cipherProviderVersion != null
                && cipherProviderVersion.trim().length() != 0)
            && (digestProviderName != null
                && digestProviderName.trim().length() != 0)
            && (digestProviderVersion != null
                && digestProviderVersion.trim().length() != 0))
        {
            Provider[] providers = Security.getProviders();

            if (providers != null || providers.length > 0)
            {
                for (int i = 0; i < providers.length; i++)
                {
                    Provider provider = providers[i];
                    double version = Double.parseDouble(cipherProviderVersion);

                    // During a match we walk all the Providers that are installed
                    // to find a match on name and version.
                    if (provider != null
                        && version == provider.getVersion()
                        && provider.getName().equalsIgnoreCase(
                            cipherProviderName))
                    {
                        cipherProvider = provider;
                    }

                    version = Double.parseDouble(digestProviderVersion);

                    // During a match we walk all the Providers that are installed
                    // to find a match on name and version.
                    if (provider != null
                        && version == provider.getVersion()
                        && provider.getName().equalsIgnoreCase(
                            digestProviderName))
                    {
                        digestProvider = provider;
                    }

                    if (cipherProvider != null && digestProvider != null)
                    {
                        break;
                    }
                }
            }
        }

        generateCipherInformation(cipherProvider, transformation);
        generateKeyInformation(transformation, keySize);
        generateDigestInformation(digestProvider, digest);
    }

    private final void processSonicCipherSuite()
    {
        m_isSonicCipherSuite = true;
        m_isCipherModeECB = true;
        m_isKeySizeSupplied = false;

        m_cipherProviderName = "SonicSoftware";
        m_cipherProviderVersion = "1.0";
        m_cipherTransformation = DES;
        m_cipherAlgorithm = DES;
        m_secretKeyLength = SonicCipherSuite.KEY_LENGTH_IN_BITS;
        m_encodedSecretKeyLengthInBytes = 8;
        m_blockSize = 8;

        m_digestProviderName = "SonicSoftware";
        m_digestProviderVersion = "1.0";
        m_digestAlgorithm = "MD5";
        m_hashLength = 16;
    }

    private final void generateCipherInformation(Provider cipherProvider, String transformation) throws
        EInvalidCipherSuiteException
    {
        Cipher cipher = null;

        // Construct a Cipher using an algorithm and an (optional) Provider
        try
        {
            if (cipherProvider == null)
                cipher = Cipher.getInstance(transformation); // Get the best Provider that serves this algorithm.
            else
                cipher = Cipher.getInstance(transformation, cipherProvider); // Get the specific Provider that serves this algorithm.
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new EInvalidCipherSuiteException(
                transformation + ": " + ex.getMessage());
        }
        catch (GeneralSecurityException ex)
        {
            throw new EInvalidCipherSuiteException(ex.getMessage());
        }

        Provider provider = cipher.getProvider();

        m_cipherProviderName = provider.getName();
        m_cipherProviderVersion = Double.toString(provider.getVersion());
        m_cipherTransformation = transformation;

        int pos = 0;
        if ((pos = m_cipherTransformation.indexOf("/")) != -1)
        {
            m_cipherAlgorithm = m_cipherTransformation.substring(0, pos);

            if (m_cipherTransformation.indexOf("/", pos + 1) != -1)
            {
                String cipherMode =
                    m_cipherTransformation.substring(
                        pos + 1,
                        m_cipherTransformation.indexOf("/", pos + 1));

                if (cipherMode != null
                    && !cipherMode.equalsIgnoreCase(ECB))
                    m_isCipherModeECB = false;
            }
        }
        else
        {
            m_cipherAlgorithm = m_cipherTransformation;
        }

        m_blockSize = cipher.getBlockSize();

        if (m_blockSize == 0)
            throw new EInvalidCipherSuiteException(
                "Unable to generate the appropriate block size: "
                    + m_blockSize
                    + " using "
                    + m_cipherProviderName
                    + ". "
                    + m_cipherProviderVersion);
    }

    private final void generateKeyInformation(
        String algorithm,
        int keySize)
        throws EInvalidCipherSuiteException
    {

        if (keySize != 0)
        {
            m_isKeySizeSupplied = true;
            m_secretKeyLength = keySize;
        }

        //
        //  We need to fix up the algorithm for cases where we use things like
        //  AES/CBC/PKCS7Padding, since KeyGenerator won't accept those as
        //  parameters to getInstance.
        //
        int pos = 0;
        if ((pos = algorithm.indexOf("/")) != -1)
        {
            algorithm = algorithm.substring(0, pos);
        }

        //
        //  Get a KeyGenerator for the specified algorithm, initialized with
        //  the specified key length.
        //
        try
        {
            KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
            if (keySize != 0)
                kgen.init(keySize);

            //
            //  Now generate the key.
            //  Then determine how long the encoded key actually is.
            //
            SecretKey skey = kgen.generateKey();
            byte[] raw = skey.getEncoded();

            m_encodedSecretKeyLengthInBytes = raw.length;
            if (keySize == 0)
                m_secretKeyLength = raw.length * 8;
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new EInvalidCipherSuiteException(
                algorithm + ": " + ex.getMessage());
        }
        catch (NullPointerException ex)
        {
            throw new EInvalidCipherSuiteException(
                algorithm + ": " + ex.getMessage());
        }

        if (m_secretKeyLength == 0)
            throw new EInvalidCipherSuiteException(
                "Unable to generate the appropriate secret key length: "
                    + m_secretKeyLength
                    + " using "
                    + m_cipherProviderName
                    + ". "
                    + m_cipherProviderVersion);
    }

    private final void generateDigestInformation(
        Provider digestProvider,
        String digest)
        throws EInvalidCipherSuiteException
    {
        MessageDigest md = null;

        try
        {
            if (digestProvider == null)
                md = MessageDigest.getInstance(digest);
            else
                md = MessageDigest.getInstance(digest, digestProvider);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new EInvalidCipherSuiteException(
                digest + ": " + ex.getMessage());
        }
        catch (GeneralSecurityException ex)
        {
            throw new EInvalidCipherSuiteException(ex.getMessage());
        }

        Provider provider = md.getProvider();

        m_digestProviderName = provider.getName();
        m_digestProviderVersion = Double.toString(provider.getVersion());
        m_hashLength = md.getDigestLength();
        m_digestAlgorithm = digest;
    }

    public static final Cipher getNewCipherInstance(String transformation) throws
        EInvalidCipherSuiteException
    {
        Cipher cipher = null;

        // Generate a new instance of Cipher using the configured parameters.
        try
        {
            cipher = Cipher.getInstance(transformation);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new EInvalidCipherSuiteException(transformation
                + ": " + ex.getMessage());
        }
        catch (GeneralSecurityException ex)
        {
            throw new EInvalidCipherSuiteException(ex.getMessage());
        }
        return cipher;
    }

    public static final MessageDigest getNewMessageDigestInstance(String algorithm) throws
        EInvalidCipherSuiteException
    {
        MessageDigest md = null;

        // Generate a new instance of MessageDigest using the configured parameters.
        try
        {
            md = MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new EInvalidCipherSuiteException(
                algorithm + ": " + ex.getMessage());
        }
        return md;
    }

    /**
     * Returns a new instance of <code>IMessageProtection</code>.
     * 
     * @return a new instance of IMessageProtection
     */
    public static final IMessageProtection getNewMessageProtectionInstance()
        throws
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException
    {
        IMessageProtection mp = null;

        try
        {
            //
            // If we are using the default Sonic Cipher Suite then lets use the
            // Sonic implementation of Message Protection otherwise lets use the
            // pluggable implementation of Message Protection.
            //
            if (s_cipherSuite != null && s_cipherSuite.m_isSonicCipherSuite)
            {
                if (m_mpClass == null)
                    m_mpClass =
                        Class.forName("progress.message.crypto.MessageProtection");
                mp = (IMessageProtection)m_mpClass.newInstance();
            }
            else
            {
                if (m_pmpClass == null)
                    m_pmpClass =
                        Class.forName(
                            "com.bradetec.security.pcs.PluggableMessageProtection");
                mp = (IMessageProtection)m_pmpClass.newInstance();
            }
        }
        catch (ClassNotFoundException ex)
        {
            throw ex;
        }
        catch (IllegalAccessException ex)
        {
            throw ex;
        }
        catch (InstantiationException ex)
        {
            throw ex;
        }

        return mp;
    }

    /**
     * Returns a new instance of <code>IMessageProtection</code>.
     * 
     * @return a new instance of IMessageProtection
     */
    public static final IMessageProtection getNewMessageProtectionInstance(
        IPluggableCipherSuite pcs)
        throws
            ClassNotFoundException,
            IllegalAccessException,
            InstantiationException,
            EInvalidCipherSuiteException
    {
        IMessageProtection mp = null;

        try
        {
            //
            // If we are using the default Sonic Cipher Suite then lets use the
            // Sonic implementation of Message Protection otherwise lets use the
            // pluggable implementation of Message Protection.
            //
            if (pcs.isSonicCipherSuite())
            {
                if (m_mpClass == null)
                    m_mpClass =
                        Class.forName("progress.message.crypto.MessageProtection");
                mp = (IMessageProtection)m_mpClass.newInstance();
            }
            else
            {
                mp = new PluggableMessageProtection(pcs);
            }
        }
        catch (ClassNotFoundException ex)
        {
            throw ex;
        }
        catch (IllegalAccessException ex)
        {
            throw ex;
        }
        catch (InstantiationException ex)
        {
            throw ex;
        }
        catch (EInvalidCipherSuiteException ex)
        {
            throw ex;
        }

        return mp;
    }

    //
    // IPluggableCipherSuite Implementation
    //

    public CipherSuiteInfo getCipherSuiteInfo()
    {
        CipherSuiteInfo cipherSuiteInfo = new CipherSuiteInfo();

        if (m_isKeySizeSupplied)
        {
            cipherSuiteInfo.setCipherInfo(
                m_cipherProviderName,
                m_cipherProviderVersion,
                m_cipherTransformation + "/" + m_secretKeyLength);
        }
        else
        {
            cipherSuiteInfo.setCipherInfo(
                m_cipherProviderName,
                m_cipherProviderVersion,
                m_cipherTransformation);
        }

        cipherSuiteInfo.setDigestInfo(
            m_digestProviderName,
            m_digestProviderVersion,
            m_digestAlgorithm);

        return cipherSuiteInfo;
    }

    public String getCipherTransformation()
    {
        return m_cipherTransformation;
    }

    public String getCipherAlgorithm()
    {
        return m_cipherAlgorithm;
    }

    public String getDigestAlgorithm()
    {
        return m_digestAlgorithm;
    }

    public int getSecretKeyLength()
    {
        return m_secretKeyLength;
    }

    public int getEncodedSecretKeyLengthInBytes()
    {
        return m_encodedSecretKeyLengthInBytes;
    }

    public int getBlockSize()
    {
        return m_blockSize;
    }

    public int getHashLength()
    {
        return m_hashLength;
    }

    /**
     * Returns true if the configured cipher suite is the default Sonic
     * Cipher Suite.
     */
    final public boolean isSonicCipherSuite()
    {
        return m_isSonicCipherSuite;
    }

    /**
     * Returns true if the encryption mode of the configured cipher suite is
     * ECB.
     * 
     */
    public final boolean isCipherModeECB()
    {
        return m_isCipherModeECB;
    }

    public final AlgorithmParameterSpec getAlgorithmParameterSpec(
        byte[] key,
        int offset,
        int len)
    {
        byte[] ivBytes = new byte[m_blockSize];
        byte[] iv =
            KeyGen.getIV(
                key
            );

        if (iv.length >= ivBytes.length)
            System.arraycopy(iv, 0, ivBytes, 0, ivBytes.length);
        else
        {
            System.arraycopy(iv, 0, ivBytes, 0, iv.length);

            for (int i = iv.length; i < ivBytes.length; i++)
            {
                ivBytes[i] = '0';
            }
        }

        AlgorithmParameterSpec apSpec =
            new IvParameterSpec(ivBytes, 0, ivBytes.length);

        return apSpec;
    }

    public static final String[] getTransformationAndKeySize(String rawTransformation)
    //
    //  Function:   Returns a string array which has the cipher in the first
    //              element and the key length in the second element.  The
    //              key length element will be null if no length is encoded in the cipher
    //              string.
    //
    {
        String text = rawTransformation;
        String cipher = text;
        String keySizeStr = null; // May be null, which means no key size was encoded.
        int keySize = 0;

        int pos = 0;
        int count = 0;

        while (pos != -1)
        {
            pos = text.indexOf("/", pos + 1);
            if (pos != -1)
                count++;
        }

        if (count == 3)
        {
            cipher = text.substring(0, text.lastIndexOf("/"));
            text = text.substring(text.lastIndexOf("/") + 1, text.length());

            if (text != null)
            {
                try
                {
                    keySize = Integer.parseInt(text);
                    keySizeStr = text;
                }
                catch (NumberFormatException ex)
                {
                    // Return null to indicate this is a broken cipher string.
                    return null;
                }
            }
        }

        //  If we get here, we return the cipher string and the possible key size string.
        String[] retVal = new String[2];

        retVal[0] = cipher;
        retVal[1] = keySizeStr;

        return retVal;
    }
}
