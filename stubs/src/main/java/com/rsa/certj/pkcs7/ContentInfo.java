// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.pkcs7;

/** A PKCS#7 content; getInstance makes one of a type (1 Data, 2 SignedData). */
public abstract class ContentInfo
{
    public static final int DATA = 1;
    public static final int SIGNED_DATA = 2;

    /** The last two arguments are not used here. */
    public static ContentInfo getInstance(int type, Object unused1, Object unused2) throws PKCS7Exception
    {
        switch (type)
        {
            case DATA: return new Data();
            case SIGNED_DATA: return new SignedData();
            default: throw new PKCS7Exception("Unsupported content type " + type);
        }
    }
}
