package com.bradetec.blackbird.http.impl.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HTTPAuthManagerTest {
    @Test
    void challengesSplitBySchemeWithQuotedCommasAndTokens() {
        // Commas inside quotes stay in the value, a scheme name starts the next challenge, and
        // schemes are keyed in lower case.
        Map s = HTTPAuthManager.parseChallenges(
            "Digest realm=\"a, b\", nonce=\"n1\", Basic realm=\"x\", NTLM TlRMTVNTUAACAAAA==");
        Map digest = (Map) ((List) s.get("digest")).get(0);
        assertEquals("a, b", digest.get("realm"));
        assertEquals("n1", digest.get("nonce"));
        assertEquals("x", ((Map) ((List) s.get("basic")).get(0)).get("realm"));
        assertEquals(Map.of("TlRMTVNTUAACAAAA==", ""), ((List) s.get("ntlm")).get(0));
        // A scheme with no parameters still yields one empty map.
        assertTrue(((Map) ((List) HTTPAuthManager.parseChallenges("NTLM").get("ntlm")).get(0)).isEmpty());
    }
}
