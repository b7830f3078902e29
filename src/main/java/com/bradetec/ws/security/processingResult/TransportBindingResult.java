/*
 * Works out whether the current message travelled over http or https and which cipher suite it
 * used, then checks a transport binding action's policy against those facts. The constructor reads
 * the inbound handler URL first and falls back to the outbound transport URL to set the protocol,
 * and it maps the cipher suite property to a standardized suite name when one is present. validate
 * walks a chain of checks, and each failing step stores a message in the shared status field and
 * logs it. A successful validate call leaves any earlier status message in place, so the status is
 * meaningful only after a false result.
 */
package com.bradetec.ws.security.processingResult;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.security.action.TransportBindingAction;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.policy.model.HttpsToken;
import com.bradetec.ws.security.policy.model.SonicAlgorithmSuiteUtils;
import com.bradetec.ws.security.policy.model.TransportToken;
import com.bradetec.wsp.PolicyException;

import org.apache.axis.MessageContext;
import org.apache.ws.security.policy.model.AlgorithmSuite;

/**
 *  TransportBindingResult holds security transport processing state / result details.
 */
public class TransportBindingResult {

    /**
     * Stays null when the message context carries no cipher suite property or the mapping finds no
     * name, and validate then fails whenever suite checking is on.
     */
    private String m_algorithmSuiteUsed_standardized = null;  // use WS-known suite name if available or src WS name
    private String m_protocol = null;
    /**
     * Either the protocol is set to "http" or "https" or a PolicyException is thrown, so a
     * constructed object always has a non-null m_protocol.
     */
    public TransportBindingResult(MessageContext mc) throws PolicyException {
        DebugObjects.getHandlerDebug().debug("TransportBindingResult: checking message context for properties");
        String inboundUrl ;
        // The inbound URL takes precedence; the outbound URL is consulted only when the inbound
        // one is null.
        if ((inboundUrl = HandlerUtils.evaluateInboundHandlerURL(mc)) != null) {
            if (HttpHelper.isHttps(inboundUrl)){
                m_protocol = "https";
            } else {
                m_protocol = "http";
            }
        } else {
            String outboundUrl ;
            if ((outboundUrl = HandlerUtils.evaluateOutboundTransportURL(mc)) != null) {
                if (HttpHelper.isHttps(outboundUrl)){
                    m_protocol = "https";
                } else {
                    m_protocol = "http";
                }
            } else {
                throw new PolicyException("Unable to determine the actual protocol that the current message uses.");
            }
        }
        // The raw cipher suite name is read from this message context property and converted to
        // the same naming scheme that validate uses for the expected suite.
        String cipherSuiteUsed = (String) mc.getProperty("X-HTTPS-WS-BindingCipherSuite");
        if (cipherSuiteUsed != null){
            m_algorithmSuiteUsed_standardized = SonicAlgorithmSuiteUtils.getWSAlgorithmSuiteName(cipherSuiteUsed);
        }
    } // TransportBindingResult


/**
     *  Determine if transport binding action is valid according to service's security policy and the current state
     *  of the message context properties and machine context.
     *
     * @param transport TransportBindingAction
     * @return boolean: true=valid false=invalid
     */
    public boolean validate(TransportBindingAction transport) {
         // Every failing branch sets the status message and logs it before returning false; only
         // the two success branches leave the status untouched.
         boolean status = false;
         // if not defined don't process
         if (transport == null) {
            setStatus("TransportBindingResult: TransportBinding unable to validate undefined TransportBinding action");
            DebugObjects.getHandlerDebug().debug(getStatus());
            status = false;
        } else {
            // Actions whose token type is anything other than the transport binding QName fail
            // with the same message as a null action.
            if (transport.getTokenType().equals(WSSPConstants.QN_TRANSPORT_BINDING)) {
                try {
                    TransportToken transportToken = transport.getTransportToken();    // sanity check only
                    if (transportToken != null) {
                        HttpsToken httpsToken = transport.getHttpsTokenToken(); // sanity check only
                        if (httpsToken != null) {
                            // The comparison ignores case, so "HTTPS" would pass as well, and any
                            // non-https protocol fails the binding.
                            if (m_protocol.equalsIgnoreCase("https")) {
                                // When this global switch is off, https alone satisfies the
                                // binding and no algorithm suite is compared.
                                if (HttpHelper.ENABLE_TRANSPORTBINDING_SUITE_CHECKING) {
                                        AlgorithmSuite expectedSuite = transport.getAlgorithmSuite();
                                   
                                     // Both sides are now standardized names, so for example a
                                     // used suite "basic256" matches an expected "Basic256"
                                     // through equalsIgnoreCase.
                                     String expectedStandardSuiteName = SonicAlgorithmSuiteUtils.getAlgorithmSuiteName(expectedSuite);   
                                    // A missing name on either side counts as a failure rather
                                    // than a pass.
                                    if (m_algorithmSuiteUsed_standardized == null || expectedStandardSuiteName == null) {
                                        setStatus("TransportBindingResult: TransportBinding unable to verify suite suite used = " +
                                                m_algorithmSuiteUsed_standardized + " suite expected = " + expectedStandardSuiteName);
                                        DebugObjects.getHandlerDebug().debug(getStatus());
                                        status = false;
                                    } else if (m_algorithmSuiteUsed_standardized.equalsIgnoreCase(expectedStandardSuiteName)) {
                                        status = true;
                                    } else {
                                        setStatus("TransportBindingResult: TransportBinding AlgorithmSuite mismatch  suite used = " +
                                                m_algorithmSuiteUsed_standardized + " suite expected = " + expectedStandardSuiteName);
                                        DebugObjects.getHandlerDebug().debug(getStatus());
                                        status = false;
                                    }
                                } else {
                                    // no suite check
                                    status = true;
                                }
                            } else {
                                    setStatus("TransportBindingResult: TransportBinding requires HTTPS, configuration trying to use HTTP instead");
                                    DebugObjects.getHandlerDebug().debug(getStatus());
                                    status = false;
                                }
                        } else {
                            setStatus("TransportBindingResult: TransportBinding to find associated HttpsToken");
                            DebugObjects.getHandlerDebug().debug(getStatus());
                            status = false;
                        }
                    } else {
                        setStatus("TransportBindingResult: TransportBinding to find associated TokenToken, policy not correctly defined.");
                        DebugObjects.getHandlerDebug().debug(getStatus());
                        status = false;
                    }
                } catch (PolicyException e) {
                    setStatus(e.getMessage());
                    DebugObjects.getHandlerDebug().debug(getStatus());
                    status = false;
                }
            } else {
                // didn't pass parameter correctly
                setStatus("TransportBindingResult: TransportBinding unable to validate undefined TransportBinding action");
                DebugObjects.getHandlerDebug().debug(getStatus());
                status = false;
            }
        }
        return status;
    }


    // if status is non-null then it is only valid untill the next status update
    private String m_status = null;

    /**
     * Overwrites any earlier message, so only the most recent failure is kept.
     */
    public void setStatus(String err) {
        m_status = err;
    }

    /**
     * Returns null only if no failure has been recorded since construction.
     */
    public String getStatus() {
        return m_status;
    }

}
