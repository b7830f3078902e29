package com.bradetec.blackbird.http.impl.client.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class NTLMTest {
    @Test
    void md4MatchesTheRfcVectors() {
        // Empty input, a short input, and an 80-byte input that spans more than one 64-byte block.
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", HexFormat.of().formatHex(NTLM.MD4.digest(new byte[0])));
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", HexFormat.of().formatHex(NTLM.MD4.digest("abc".getBytes())));
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", HexFormat.of().formatHex(NTLM.MD4.digest(
            "12345678901234567890123456789012345678901234567890123456789012345678901234567890".getBytes())));
    }
}
