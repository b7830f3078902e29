/*
 * Keeps an ordered registry of providers, each with an ordered list of versions, and for each
 * provider-version pair an ordered list of cipher transformations and another of digest names. The
 * setters trim and validate their input, register the provider and version first, and append only
 * values not already present, so insertion order is also priority order. getTransformation and
 * getDigest walk providers, then versions, then entries in that order to pick the Nth entry
 * overall. writeBytes and readBytes turn the whole registry into a marker-delimited text string
 * encoded through StringUtil and back, and readBytes rebuilds entries through the same setters.
 */
package com.bradetec.security.pcs;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import progress.message.util.StringUtil;

/**
 * Nothing here is synchronized, and the getters hand back the internal lists themselves, so
 * callers see and can change live state.
 */
public class CipherSuiteInfo {
    // VERSION 0:
    // Providers
    //      Versions
    //          Ciphers
    //          Digests
    private static final short CURRENT_VERSION = 0;

    /**
     * These markers go before each provider, version, cipher and digest value in the serialized
     * string. The surrounding spaces make each marker a separate whitespace-delimited token, and
     * readBytes compares tokens against the trimmed marker.
     */
    private static final String PROVIDER_HEADER = " $P$ ";
    private static final String VERSION_HEADER  = " $V$ ";
    private static final String CIPHER_HEADER   = " $C$ ";
    private static final String DIGEST_HEADER   = " $D$ ";

    /**
     * String.indexOf returns this value when no further slash is found, and that ends the
     * slash-counting loop in writeBytesWithoutKeySize.
     */
    private static final int LAST_INDEX = -1;

    /**
     * Holds provider names in the order they were first registered, each name once. This order is
     * the outer priority used by getTransformation, getDigest and both write methods.
     */
    private ArrayList   m_providerPriorityList = null;

    private HashMap     m_providerVersionTable = null;      // key: providerName                               -> ArrayList: PriorityList of versions
    /**
     * Keys are the provider name and version joined with no separator. For example, provider "P1"
     * with version "2.0" is stored under "P12.0". The cipher and digest tables share the same
     * keys.
     */
    private HashMap     m_providerCipherTable  = null;      // key: provider name + version                    -> ArrayList: PriorityList of ciphers
    private HashMap     m_providerDigestTable  = null;      // key: provider name + version                    -> ArrayList: PriorityList of digests


    public static final void main(String[] args) {
    }

    /**
     * All four containers start empty and are never replaced, so the null checks in the lookup and
     * write methods never find a null container.
     */
    public CipherSuiteInfo() {
        m_providerPriorityList = new ArrayList();
        m_providerVersionTable = new HashMap();
        m_providerCipherTable  = new HashMap();
        m_providerDigestTable  = new HashMap();
    }

    /**
     * Returns the live internal list, so a caller who changes it also changes this object's
     * priority order.
     */
    public final ArrayList getProviders() {
        return m_providerPriorityList;
    }

    /**
     * Trims both arguments and throws IllegalArgumentException if either is null or blank. A new
     * provider is appended at the end of the priority list. A new version is appended at the end
     * of that provider's version list, and repeats are ignored. Example: setProvider("A","1"),
     * then setProvider("A","2"), then setProvider("A","1") leaves A with versions [1, 2].
     */
    public final void setProvider(String providerName, String providerVersion) {
        if (providerName == null  ||  providerName.trim().length() == 0  ||
            providerVersion == null  ||  providerVersion.trim().length() == 0) {
            throw new IllegalArgumentException("Illegal or inappropriate argument.");
        }

        providerName    = providerName.trim();
        providerVersion = providerVersion.trim();

        if (!m_providerPriorityList.contains(providerName)) {
            m_providerPriorityList.add(providerName);
        }

        // When the provider already has a list, the version is appended in place. The put
        // afterwards stores the same list object again.
        Object obj =  m_providerVersionTable.get(providerName);
        ArrayList list = new ArrayList();
        if (obj != null) {
            list = (ArrayList)obj;
            if (!list.contains(providerVersion)) {
                list.add(providerVersion);
                m_providerVersionTable.put(providerName, list);
            }
        } else {
            list.add(providerVersion);
            m_providerVersionTable.put(providerName, list);
        }
    }   // setProvider()

    /**
     * Returns null for a null or blank name or for an unknown provider. Otherwise it returns the
     * live version list.
     */
    public final ArrayList getProviderVersions(String providerName) {
        if (providerName == null  ||  providerName.trim().length() == 0) {
            return null;
        }

        ArrayList list = null;
        providerName = providerName.trim();

        Object obj =  m_providerVersionTable.get(providerName);
        if (obj != null) {
            list = (ArrayList)obj;
        }

        return list;
    }   // getProviderVersions()

    /**
     * Null or blank arguments throw IllegalArgumentException before anything changes. The
     * transformation is added to the pair's list only if it is not already there.
     */
    public final void setCipherInfo(String providerName, String providerVersion, String transformation) throws IllegalArgumentException {
        if (providerName == null  ||  providerName.trim().length() == 0  ||
            providerVersion == null  ||  providerVersion.trim().length() == 0  ||
            transformation == null  || transformation.trim().length() == 0) {
            throw new IllegalArgumentException("Illegal or inappropriate argument.");
        }

        providerName    = providerName.trim();
        providerVersion = providerVersion.trim();
        transformation  = transformation.trim();

        // Registering the provider and version first means any provider that has ciphers is also
        // in the priority list and version table, which is where getTransformation and writeBytes
        // start their walks.
        setProvider(providerName, providerVersion);
        String key = providerName + providerVersion;
        Object obj =  m_providerCipherTable.get(key);
        ArrayList list = new ArrayList();

        if (obj != null) {
            list = (ArrayList)obj;
            if (!list.contains(transformation)) {
                list.add(transformation);
                m_providerCipherTable.put(key, list);
            }
        } else {
            list.add(transformation);
            m_providerCipherTable.put(key, list);
        }
    }   // setCipherInfo()

    /**
     * Returns null for a null or blank argument or for an unregistered pair. Otherwise it returns
     * the live list in insertion order.
     */
    public final ArrayList getCipherInfo(String providerName, String providerVersion) {
        if (providerName == null  ||  providerName.trim().length() == 0  ||
            providerVersion == null  ||  providerVersion.trim().length() == 0) {
            return null;
        }

        ArrayList list = null;

        providerName    = providerName.trim();
        providerVersion = providerVersion.trim();

        String key = providerName + providerVersion;
        Object obj =  m_providerCipherTable.get(key);
        if (obj != null) {
            list = (ArrayList)obj;
        }

        return list;
    }   // getCipherInfo()

    /**
     * Counts each non-null transformation across providers in priority order, then their versions
     * in order, then the ciphers in order. It returns {provider, version, transformation} for the
     * entry whose zero-based count equals priority. Example: provider A version 1 with ciphers [X,
     * Y] and provider B version 1 with [Z]. Priority 0 gives A/1/X, priority 2 gives B/1/Z, and
     * priority 3 or any negative priority gives null.
     */
    public final String[] getTransformation(int priority) {
        String[] transformation = null;
        if (m_providerPriorityList == null  ||
            m_providerVersionTable == null  ||
            m_providerCipherTable == null) {
            return null;
        }

        String providerName = null;
        String providerVersion = null;
        String transform = null;
        // Starts at -1 so that the first entry found becomes 0 after the increment.
        int p = -1;
        int i = 0;

        for(i = 0; i < m_providerPriorityList.size(); i++) {
            providerName = (String)m_providerPriorityList.get(i);
            if (providerName == null) {
                continue;
            }
            // Providers without a version list, and versions without a cipher list, add nothing to
            // the count.
            Object obj =  m_providerVersionTable.get(providerName);
            if (obj == null) {
                continue;
            }
            ArrayList versionList = (ArrayList)obj;
            for(int j = 0; j < versionList.size(); j++) {
                providerVersion = (String)versionList.get(j);
                if (providerVersion == null) {
                    continue;
                }
                ArrayList list = getCipherInfo(providerName, providerVersion);
                if (list == null) {
                    continue;
                }
                for (int k = 0; k < list.size(); k++) {
                    transform = (String)list.get(k);
                    if (transform == null) {
                        continue;
                    }
                    // The counter advances only for non-null entries, so nulls do not use up a
                    // priority slot.
                    p++;
                    if (p == priority) {
                        transformation = new String[3];
                        transformation[0] = providerName;
                        transformation[1] = providerVersion;
                        transformation[2] = transform;
                        return transformation;
                    }
                }   // end 4 loop
            }   // end 3 loop
        }   // end 2 loop

        return null;
    }   // getTransformation()

    /**
     * Follows the same rules as setCipherInfo: validate and trim, register the provider and
     * version, then append the digest if it is new. This writes to the digest table.
     */
    public final void setDigestInfo(String providerName, String providerVersion, String digest) throws IllegalArgumentException {
        if (providerName == null  ||  providerName.trim().length() == 0  ||
            providerVersion == null  ||  providerVersion.trim().length() == 0  ||
            digest == null  ||  digest.trim().length() == 0) {
            throw new IllegalArgumentException("Illegal or inappropriate argument.");
        }
        providerName    = providerName.trim();
        providerVersion = providerVersion.trim();
        digest = digest.trim();

        setProvider(providerName, providerVersion);
        String key = providerName + providerVersion;
        Object obj =  m_providerDigestTable.get(key);
        ArrayList list = new ArrayList();

        if (obj != null) {
            list = (ArrayList)obj;
            if (!list.contains(digest)) {
                list.add(digest);
                m_providerDigestTable.put(key, list);
            }
        } else {
            list.add(digest);
            m_providerDigestTable.put(key, list);
        }
    }   // setDigestInfo()

    /**
     * Returns null for a null or blank argument or for an unknown pair. Otherwise it returns the
     * live digest list.
     */
    public final ArrayList getDigestInfo(String providerName, String providerVersion) {
        if (providerName == null  ||  providerName.trim().length() == 0  ||
            providerVersion == null  ||  providerVersion.trim().length() == 0) {
            return null;
        }
        ArrayList list = null;

        providerName    = providerName.trim();
        providerVersion = providerVersion.trim();

        String key = providerName + providerVersion;
        Object obj =  m_providerDigestTable.get(key);
        if (obj != null) {
            list = (ArrayList)obj;
        }
        return list;
    }   // getDigestInfo()

    /**
     * Makes the same walk as getTransformation over the digest table. The zero-based priority
     * picks the Nth non-null digest across providers, versions and digests in order, and the
     * result is {provider, version, digest}. It returns null when priority is negative or past the
     * last digest.
     */
    public final String[] getDigest(int priority) {
        String[] digestInfo = null;
        if (m_providerPriorityList == null  ||
            m_providerVersionTable == null  ||
            m_providerDigestTable == null) {
            return null;
        }
        String providerName = null;
        String providerVersion = null;
        String digest = null;
        int p = -1;
        int i = 0;

        for(i = 0; i < m_providerPriorityList.size(); i++) {
            providerName = (String)m_providerPriorityList.get(i);
            if (providerName == null) {
                continue;
            }
            Object obj =  m_providerVersionTable.get(providerName);
            if (obj == null) {
                continue;
            }
            ArrayList versionList = (ArrayList)obj;
            for(int j = 0; j < versionList.size(); j++) {
                providerVersion = (String)versionList.get(j);
                if (providerVersion == null) {
                    continue;
                }
                ArrayList list = getDigestInfo(providerName, providerVersion);
                if (list == null) {
                    continue;
                }
                for (int k = 0; k < list.size(); k++) {
                    digest = (String)list.get(k);
                    if (digest == null) {
                        continue;
                    }
                    p++;
                    if (p == priority) {
                        digestInfo = new String[3];
                        digestInfo[0] = providerName;
                        digestInfo[1] = providerVersion;
                        digestInfo[2] = digest;
                        return digestInfo;
                    }
                }   // end 4 loop
            }   // end 3 loop
        }   // end 2 loop

        return null;
    }   // getDigest()

    /**
     * Returns false if any exception escapes deleteProvider and true otherwise. After a successful
     * run, all four containers are empty.
     */
    public final boolean deleteProviders() {
        try {
            if (m_providerPriorityList != null) {
                // The loop walks a copy because deleteProvider removes names from the live list.
                // An index loop over the live list would skip every other provider.
                ArrayList providerList = (ArrayList)m_providerPriorityList.clone();
                String providerName = null;
                for (int i = 0; i < providerList.size(); i++) {
                    providerName = (String)providerList.get(i);
                    deleteProvider(providerName);
                }
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }   // deleteProviders()

    /**
     * Removes the provider from the priority list, its version list, and the cipher and digest
     * entries of each of its versions. A null or blank name returns false. An unknown name changes
     * nothing and returns true.
     */
    public final boolean deleteProvider(String providerName) {
        if (providerName == null  ||  providerName.trim().length() == 0) {
            return false;
        }
        try {
            providerName = providerName.trim();
            ArrayList providerList = (ArrayList)m_providerPriorityList.clone();
            if (providerList.contains(providerName)) {
                // The versions are read from a shallow copy of the version table. The loop then
                // removes each pair key from the cipher and digest tables before the provider's
                // own version entry is dropped.
                HashMap table = (HashMap)m_providerVersionTable.clone();
                Object obj =  table.get(providerName);
                if (obj != null) {
                    ArrayList list = (ArrayList)obj;
                    String version = null;
                    String key = null;
                    for (int i = 0; i < list.size(); i++) {
                        version = (String)list.get(i);
                        key = providerName + version;
                        m_providerCipherTable.remove(key);
                        m_providerDigestTable.remove(key);
                    }
                    m_providerVersionTable.remove(providerName);
                }
                m_providerPriorityList.remove(providerName);
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }   // deleteProvider()

    /**
     * Removes the provider name from the priority list. If the given version is among the
     * provider's versions, it also drops that pair's cipher and digest entries. Null or blank
     * arguments return false; otherwise the method returns true unless an exception occurs.
     */
    public final boolean deleteProvider(String providerName, String providerVersion) {
        if (providerName == null  ||  providerName.trim().length() == 0  ||
            providerVersion == null  ||  providerVersion.trim().length() == 0) {
            return false;
        }
        try {
            providerName    = providerName.trim();
            providerVersion = providerVersion.trim();

            if (m_providerPriorityList.contains(providerName)) {
                m_providerPriorityList.remove(providerName);
                Object obj =  m_providerVersionTable.get(providerName);
                if (obj != null) {
                    ArrayList list = (ArrayList)obj;
                    if (list.contains(providerVersion)) {
                        String key = providerName + providerVersion;
                        m_providerCipherTable.remove(key);
                        m_providerDigestTable.remove(key);
                    }
                }
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }   // deleteProvider()

    /**
     * Writes this CipherSuiteInfo object to a UTF byte buffer.
     * @exception   IOException
     * @exception   UTFDataFormatException
     **/
    public final byte[] writeBytes() throws IOException, UTFDataFormatException {
        StringBuffer stringBuffer = new StringBuffer();

        // The format version number is written first, before any marker. readBytes parses the text
        // before the first provider marker as this short.
        stringBuffer.append(CURRENT_VERSION);

        // Each provider writes " $P$ name", then each of its versions " $V$ ver", followed by that
        // pair's ciphers as " $C$ c" and its digests as " $D$ d". Example: provider A, version 1,
        // cipher X and digest Y produce "0 $P$ A $V$ 1 $C$ X $D$ Y".
        for (int i = 0; i < m_providerPriorityList.size(); i++) {
            String providerName = (String)m_providerPriorityList.get(i);

            stringBuffer.append(PROVIDER_HEADER);
            stringBuffer.append(providerName);

            if (m_providerVersionTable.containsKey(providerName)) {
                Object obj =  m_providerVersionTable.get(providerName);
                if (obj == null) {
                    continue;
                }
                ArrayList list = (ArrayList)obj;
                for (int j = 0; j < list.size(); j++) {
                    String version = (String)list.get(j);
                    if (version == null) {
                        continue;
                    }

                    stringBuffer.append(VERSION_HEADER);
                    stringBuffer.append(version);

                    String versionKey = providerName + version;

                    // Ciphers are written before digests for each version. A pair with neither
                    // writes only its version marker and value.
                    if (m_providerCipherTable.containsKey(versionKey)) {
                        obj =  m_providerCipherTable.get(versionKey);

                        if (obj != null) {
                            ArrayList cipherList = (ArrayList)obj;
                            for (int k = 0; k < cipherList.size(); k++) {
                                String cipherTransformation = (String)cipherList.get(k);
                                if (cipherTransformation == null) {
                                    continue;
                                }

                                stringBuffer.append(CIPHER_HEADER);
                                stringBuffer.append(cipherTransformation);
                            }   // End 5-loop
                        }
                    }   // End if

                    if (m_providerDigestTable.containsKey(versionKey)) {
                        obj =  m_providerDigestTable.get(versionKey);

                        if (obj == null) {
                            continue;
                        }

                        ArrayList digestList = (ArrayList)obj;
                        for (int k = 0; k < digestList.size(); k++) {
                            String digest = (String)digestList.get(k);
                            if (digest == null) {
                                continue;
                            }

                            stringBuffer.append(DIGEST_HEADER);
                            stringBuffer.append(digest);
                        }   // End 5-loop
                    }   // End if
                }   // End 4-loop
            }   // End if
        }   // End 2-loop

        // readBytes turns the bytes back into the string with StringUtil.UTFToString.
        return StringUtil.stringToUTF(stringBuffer.toString());
    }   // writeBytes()

    /**
     * Writes this CipherSuiteInfo object to a UTF byte buffer, dropping the key size
     * from cipher transformations of the form algorithm/mode/padding/keySize.
     * @exception   IOException
     * @exception   UTFDataFormatException
     **/
    public final byte[] writeBytesWithoutKeySize() throws IOException, UTFDataFormatException {
        // Produces the same layout as writeBytes. The difference is that a cipher transformation
        // with exactly three counted slashes loses its last slash and everything after it.
        StringBuffer stringBuffer = new StringBuffer();

        stringBuffer.append(CURRENT_VERSION);

        for (int i = 0; i < m_providerPriorityList.size(); i++) {
            String providerName = (String)m_providerPriorityList.get(i);

            stringBuffer.append(PROVIDER_HEADER);
            stringBuffer.append(providerName);

            if (m_providerVersionTable.containsKey(providerName)) {
                Object obj =  m_providerVersionTable.get(providerName);
                if (obj == null) {
                    continue;
                }
                ArrayList list = (ArrayList)obj;
                for (int j = 0; j < list.size(); j++) {
                    String version = (String)list.get(j);
                    if (version == null) {
                        continue;
                    }

                    stringBuffer.append(VERSION_HEADER);
                    stringBuffer.append(version);

                    String versionKey = providerName + version;

                    if (m_providerCipherTable.containsKey(versionKey)) {
                        obj =  m_providerCipherTable.get(versionKey);

                        if (obj != null) {
                            ArrayList cipherList = (ArrayList)obj;
                            for (int k = 0; k < cipherList.size(); k++) {
                                String cipherTransformation = (String)cipherList.get(k);
                                if (cipherTransformation == null) {
                                    continue;
                                }

                                stringBuffer.append(CIPHER_HEADER);

                                String transformation = cipherTransformation;
                                String transformationWithoutSize = transformation;
                                int countSlash = 0;
                                int index = 0;

                                // Searches from index + 1 each time. Because index starts at 0, a
                                // slash at position 0 is never counted. Example:
                                // "AES/CBC/PKCS5Padding/128" counts three slashes and is written
                                // as "AES/CBC/PKCS5Padding". "AES/CBC/PKCS5Padding" counts two and
                                // is written unchanged.
                                while(index != LAST_INDEX) {
                                    index = cipherTransformation.indexOf('/', index + 1);
                                    if (index != LAST_INDEX) {
                                        countSlash++;
                                    }
                                }
                                // Any other slash count leaves the transformation exactly as
                                // stored.
                                if (countSlash == 3) {
                                    int last = transformation.lastIndexOf('/');
                                    transformationWithoutSize = transformation.substring(0, last);
                                }
                                stringBuffer.append(transformationWithoutSize);
                            }   // End 5-loop
                        }
                    }   // End if

                    if (m_providerDigestTable.containsKey(versionKey)) {
                        obj =  m_providerDigestTable.get(versionKey);

                        if (obj == null) {
                            continue;
                        }

                        ArrayList digestList = (ArrayList)obj;
                        for (int k = 0; k < digestList.size(); k++) {
                            String digest = (String)digestList.get(k);
                            if (digest == null) {
                                continue;
                            }

                            stringBuffer.append(DIGEST_HEADER);
                            stringBuffer.append(digest);
                        }   // End 5-loop
                    }   // End if
                }   // End 4-loop
            }   // End if
        }   // End 2-loop

        return StringUtil.stringToUTF(stringBuffer.toString());
    }   // writeBytesWithoutKeySize()

    /**
     * Reads this CipherSuiteInfo object from a UTF byte buffer.
     * @param buffer                        UTF buffer
     * @exception IOException               exception
     * @exception UTFDataFormatException    exception
     **/
    public final void readBytes(byte[] buffer) throws IOException, UTFDataFormatException, IllegalArgumentException {
        // Null or empty input throws IllegalArgumentException. Parsed entries are added to what
        // this object already holds through the same setters, so existing entries are kept and
        // duplicates are ignored.
        if (buffer == null  ||  buffer.length == 0) {
            throw new IllegalArgumentException("Illegal or inappropriate argument.");
        }
        String str = StringUtil.UTFToString(buffer, 0);

        // The text before the first provider marker is taken as the format version and selects the
        // parsing branch below.
        int index = str.indexOf(PROVIDER_HEADER, 0);
        String token = str.substring(0, index);
        short version = Short.parseShort(token);

        boolean providerFound = false;
        boolean versionFound = false;
        boolean cipherFound = false;
        boolean digestFound = false;

        String providerName = null;
        String providerVersion = null;
        String cipherTransformation = null;
        String digest = null;

        // Splitting on whitespace makes each marker and each value its own token, so each value is
        // exactly the one token that follows its marker.
        StringTokenizer strTokens = new StringTokenizer(str.substring(index, str.length()));

        switch (version) {
            case 0:
                // Parse as a Version 0 buffer
                while (strTokens.hasMoreTokens()) {
                    // A flag set by a marker makes the next token that marker's value. The flags
                    // are checked before the markers, so a value token equal to a marker is still
                    // taken as a value.
                    token = strTokens.nextToken().trim();
                    if (providerFound == true) {
                        providerName = token;
                        providerFound = false;
                        continue;
                    }
                    if (versionFound == true) {
                        providerVersion = token;
                        // A provider is registered only once both its name and a version have been
                        // read, so a provider marker with no version after it adds nothing.
                        if (providerName != null  &&  providerVersion != null) {
                            setProvider(providerName, providerVersion);
                        }
                        versionFound = false;
                        continue;
                    }
                    // Each cipher or digest is filed under the most recent provider and version
                    // tokens. Because of the clearing done by the markers below, a cipher that
                    // appears before any version is dropped.
                    if (cipherFound == true) {
                        cipherTransformation = token;
                        if (providerName != null  &&  providerVersion != null  &&  cipherTransformation != null) {
                            setCipherInfo(providerName, providerVersion, cipherTransformation);
                        }
                        cipherTransformation = null;
                        cipherFound = false;
                        continue;
                    }
                    if (digestFound == true) {
                        digest = token;
                        if (providerName != null  &&  providerVersion != null  &&  digest != null) {
                            setDigestInfo(providerName, providerVersion, digest);
                        }
                        digest = null;
                        digestFound = false;
                        continue;
                    }
                    // A provider marker clears the current name and version, and a version marker
                    // clears the version. This keeps values from being attached to a provider or
                    // version from an earlier section.
                    if (token.equals(PROVIDER_HEADER.trim())) {
                        providerFound = true;
                        providerName = providerVersion = cipherTransformation = digest = null;
                        continue;
                    }
                    if (token.equals(VERSION_HEADER.trim())) {
                        versionFound = true;
                        providerVersion = cipherTransformation = digest = null;
                        continue;
                    }
                    // Cipher and digest markers leave the current provider and version in place,
                    // so several ciphers and digests in a row all belong to the same pair.
                    if (token.equals(CIPHER_HEADER.trim())) {
                        cipherFound = true;
                        cipherTransformation = digest = null;
                        continue;
                    }
                    if (token.equals(DIGEST_HEADER.trim())) {
                        digestFound = true;
                        cipherTransformation = digest = null;
                        continue;
                    }
                }
                break;
            default:
                // Unrecognized version -> throw a IllegalArgumentException
                throw new IllegalArgumentException("Illegal or inappropriate argument.");
        }   // switch
    }   // readBytes()

    public final String verbose() {
        StringBuffer sb = new StringBuffer();
        return null;
    }   // verbose()
}   // class CipherSuiteInfo
