/*
 * Checks that HMacUtils.digestHex gives the same lowercase hex digest whether it is handed the key
 * string or a Mac that getMac built from that key.
 */
package com.melritro.msc.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HMacUtilsTest {

    @Test
    void digestsRfc4231TestCase2WithKeyOrMac() {
        String expected = "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843";

        assertEquals(expected, HMacUtils.digestHex("Jefe", "what do ya want for nothing?"));
        assertEquals(expected, HMacUtils.digestHex(HMacUtils.getMac("Jefe"), "what do ya want for nothing?"));
    }
}
