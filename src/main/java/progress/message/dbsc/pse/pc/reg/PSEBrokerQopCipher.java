package progress.message.dbsc.pse.pc.reg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

/**
 * The cipher and digest of the broker's quality of protection.
 */
@SuppressWarnings("serial")
public class PSEBrokerQopCipher implements IPersistent
{
    private String _CipherProviderName;
    private String _CipherProviderVersion;
    private String _CipherTransformation;
    private String _DigestProviderName;
    private String _DigestProviderVersion;
    private String _DigestAlgorithm;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    /**
     * Leaves all six names null; a caller sets them one at a time through the setters.
     */
    public PSEBrokerQopCipher()
    {
    }

    /** Makes an empty instance; the store fills it through initializeContents. */
    public PSEBrokerQopCipher(ClassInfo info)
    {
    }

    public String getCipherProviderName()
    {
        // A negative state byte means the fields are not loaded yet; every getter fetches before
        // reading.
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _CipherProviderName;
    }

    public void setCipherProviderName(String v)
    {
        // The object is marked dirty before the field changes, as in every setter here, so the
        // store writes the new value back. All values are strings and may be null.
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _CipherProviderName = v;
    }

    public String getCipherProviderVersion()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _CipherProviderVersion;
    }

    public void setCipherProviderVersion(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _CipherProviderVersion = v;
    }

    public String getCipherTransformation()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _CipherTransformation;
    }

    public void setCipherTransformation(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _CipherTransformation = v;
    }

    public String getDigestProviderName()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _DigestProviderName;
    }

    public void setDigestProviderName(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _DigestProviderName = v;
    }

    public String getDigestProviderVersion()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _DigestProviderVersion;
    }

    public void setDigestProviderVersion(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _DigestProviderVersion = v;
    }

    public String getDigestAlgorithm()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _DigestAlgorithm;
    }

    public void setDigestAlgorithm(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _DigestAlgorithm = v;
    }


    /**
     * Fields 1 to 6 are all strings. Their numbers must stay the same here and in flushContents,
     * or stored values read back under the wrong names; for example, a cipher transformation would
     * be read as a provider name.
     */
    public void initializeContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        _CipherProviderName = gen_obj.getStringField(1, ci);
        _CipherProviderVersion = gen_obj.getStringField(2, ci);
        _CipherTransformation = gen_obj.getStringField(3, ci);
        _DigestProviderName = gen_obj.getStringField(4, ci);
        _DigestProviderVersion = gen_obj.getStringField(5, ci);
        _DigestAlgorithm = gen_obj.getStringField(6, ci);
    }

    public void flushContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        gen_obj.setStringField(1, _CipherProviderName, ci);
        gen_obj.setStringField(2, _CipherProviderVersion, ci);
        gen_obj.setStringField(3, _CipherTransformation, ci);
        gen_obj.setStringField(4, _DigestProviderName, ci);
        gen_obj.setStringField(5, _DigestProviderVersion, ci);
        gen_obj.setStringField(6, _DigestAlgorithm, ci);
    }

    /**
     * Resets all six names to null, the state of a new instance.
     */
    public void clearContents()
    {
        _CipherProviderName = null;
        _CipherProviderVersion = null;
        _CipherTransformation = null;
        _DigestProviderName = null;
        _DigestProviderVersion = null;
        _DigestAlgorithm = null;
    }

    public void ODIsetState(byte objectState)
    {
        this.ODIObjectState = objectState;
    }

    public byte ODIgetState()
    {
        return this.ODIObjectState;
    }

    public void ODIsetRef(ObjectReference ref)
    {
        this.ODIref = ref;
    }

    public ObjectReference ODIgetRef()
    {
        return this.ODIref;
    }

    /**
     * Looked up once for the class and shared by initializeContents and flushContents.
     */
    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(PSEBrokerQopCipher.class);
}
