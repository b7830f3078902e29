package com.bradetec.ws.security.processingResult;

import com.bradetec.ws.security.action.Encryption;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.apache.ws.security.WSSecurityEngineResult;

/**
 * One decrypted xenc:EncryptedKey or xenc:ReferenceList of the wsse:Security header: the elements
 * that were encrypted.
 */
public class EncryptionResult extends PartsResult {

    public EncryptionResult(WSSecurityEngineResult result) {
        // The data references of the decrypted elements. PartsResult drops any entry that is not a
        // WSDataRef or has no name.
        super((List) result.get(WSSecurityEngineResult.TAG_DATA_REF_URIS));
    }

    /**
     * True when every part the encryption action requires was encrypted.
     */
    public boolean validate(Encryption enc, MessageContext mc, ValidationStatus status) {
        // An action with no parts requires nothing, so validate then returns true.
        QName[] required = enc.getParts() == null ? new QName[0] : enc.getParts().getPartsAsQNames();
        return checkParts(required, status, "encrypted");
    }
}
