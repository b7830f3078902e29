package com.bradetec.ws.security.processingResult;

import java.util.Vector;

/**
 * The results of processing one wsse:Security header: the actor it was addressed to and the
 * SignatureResult, EncryptionResult, TimestampResult and SupportingTokenResult objects found.
 */
public class ProcessingResult {

    private String m_actor;
    private Vector m_results;

    /**
     * The vector is stored as given, not copied. Changes made to it by the caller show here.
     */
    public ProcessingResult(String actor, Vector results) {
        m_actor = actor;
        m_results = results;
    }

    public String getActor() {
        return m_actor;
    }

    public Vector getResults() {
        return m_results;
    }
}
