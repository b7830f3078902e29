package com.bradetec.ws.conversation.sts;

/**
 * A WS-SecureConversation security context token: its id, the token itself and when it expires
 * (epoch milliseconds).
 */
public interface SecurityContextToken
{
    public TokenID getTokenID();

    public String getToken();

    public long getExpiration();

    public boolean isExpired();
}
