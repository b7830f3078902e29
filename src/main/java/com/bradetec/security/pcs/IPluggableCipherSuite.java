package com.bradetec.security.pcs;

/**
 * A cipher suite for message protection: the cipher transformation with its key length and block
 * size, and the digest with its hash length. The broker hands its suite to the client in the
 * connect handshake (getCipherSuiteInfo); both ends build their message protection from it.
 */
public interface IPluggableCipherSuite
{
    public CipherSuiteInfo getCipherSuiteInfo();

    public String getCipherTransformation();

    public String getCipherAlgorithm();

    public String getDigestAlgorithm();

    /** The secret key length in bits. */
    public int getSecretKeyLength();

    /**
     * The number of bytes keygen copies from the front of the key material, so that material must
     * hold at least this many bytes.
     */
    public int getEncodedSecretKeyLengthInBytes();

    /** The cipher's block size in bytes. */
    public int getBlockSize();

    /**
     * The digest output size in bytes. The MAC pads are 64 minus this long, so it must not exceed
     * 64.
     */
    public int getHashLength();

    /** Whether this is the default suite (DES with MD5), served by progress.message.crypto.MessageProtection. */
    public boolean isSonicCipherSuite();
}
