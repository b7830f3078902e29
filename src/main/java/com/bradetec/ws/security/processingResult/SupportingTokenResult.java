package com.bradetec.ws.security.processingResult;

import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.policy.WSSPConstants;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSUsernameTokenPrincipal;

/**
 * The wsse:UsernameToken of the wsse:Security header, as received (not yet authenticated).
 */
public class SupportingTokenResult {

    private String m_username;
    private String m_password;
    private String m_nonce;
    private String m_createdTime;
    private boolean m_passwordDigest;

    /**
     * The values are copied out of the principal once, at construction. Later changes to the
     * principal are not seen here.
     */
    public SupportingTokenResult(WSUsernameTokenPrincipal principal) {
        m_username = principal.getName();
        m_password = principal.getPassword();
        m_nonce = principal.getNonce();
        m_createdTime = principal.getCreatedTime();
        m_passwordDigest = principal.isPasswordDigest();
    }

    public String getUsername() {
        return m_username;
    }

    public void setUsername(String username) {
        m_username = username;
    }

    public String getPassword() {
        return m_password;
    }

    public void setPassword(String password) {
        m_password = password;
    }

    public String getNonce() {
        return m_nonce;
    }

    public String getCreatedTime() {
        return m_createdTime;
    }

    public boolean isPasswordDigest() {
        return m_passwordDigest;
    }

    /**
     * True when this token is the username token the supporting token action asks for: its
     * password type (if the action names one) and subject name (if any, matched by the action's
     * MatchType).
     */
    public boolean validate(SupportingToken action) {
        if (action == null) {
            return false;
        }
        // A null token type accepts this username token, and any other type rejects it.
        if (action.getTokenType() != null && !action.getTokenType().equals(WSSPConstants.QN_TOKENTYPE_USERNAME)) {
            return false;
        }
        QName pwType = action.getPasswordType();
        if (pwType != null) {
            // The password type is matched only by the end of its local name, so any namespace
            // passes. A type that ends in neither suffix accepts both plain and digest passwords.
            String t = pwType.getLocalPart();
            if (t.endsWith("PasswordDigest") && !m_passwordDigest) {
                return false;
            }
            if (t.endsWith("PasswordText") && m_passwordDigest) {
                return false;
            }
        }
        String subject = action.getSubjectName();
        // An empty subject name counts as none, so any username passes.
        if (subject != null && subject.length() > 0) {
            if (m_username == null) {
                return false;
            }
            // EXACT compares the whole string. REGEXP must match the whole username, as
            // String.matches does. Any other or null match type falls back to a prefix match, so
            // "adm" accepts "admin".
            QName match = action.getSubjectNameMatchType();
            if (WSSPConstants.QN_MATCHTYPE_EXACT.equals(match)) {
                return m_username.equals(subject);
            } else if (WSSPConstants.QN_MATCHTYPE_REGEXP.equals(match)) {
                return m_username.matches(subject);
            }
            return m_username.startsWith(subject);
        }
        return true;
    }
}
