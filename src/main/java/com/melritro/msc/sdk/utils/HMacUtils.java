/*
 * Computes HMAC-SHA256 digests of UTF-8 text under a UTF-8 secret key and returns them as
 * lowercase hex.
 */
package com.melritro.msc.sdk.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

public class HMacUtils {
    private HMacUtils() {
        throw new IllegalStateException("Utility class");
    }

    private static final String ALGORITHM = "HmacSHA256";
    private static final char[] BASE16_ALPHABETS = "0123456789abcdef".toCharArray();

    /**
     * SneakyThrows lets the checked algorithm and key exceptions escape without a throws clause.
     */
    @SneakyThrows
    public static Mac getMac(String secretKey) {
        Mac mac = Mac.getInstance(ALGORITHM);
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), ALGORITHM));
        return mac;
    }

    public static String digestHex(String secretKey, String data) {
        return encodeHexString(getMac(secretKey).doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A Mac is not thread-safe, but doFinal resets it, so one instance can sign several strings in
     * turn.
     */
    public static String digestHex(Mac mac, String data) {
        return encodeHexString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encodeHexString(byte[] data) {
        int len = data.length;
        // convert to char
        char[] out = new char[len << 1];
        for (int i = 0, j = 0; i < len; i++) {
            // Masking before the unsigned shift avoids sign extension: byte 0xAB gives 0xA0 >>> 4
            // = 10, 'a', then 0x0B gives 'b'.
            out[j++] = BASE16_ALPHABETS[(0xF0 & data[i]) >>> 4];
            out[j++] = BASE16_ALPHABETS[0x0F & data[i]];
        }
        return new String(out);
    }
}
