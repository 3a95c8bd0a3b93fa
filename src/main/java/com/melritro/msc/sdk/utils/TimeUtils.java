/*
 * Reads the system clock as epoch milliseconds or whole epoch seconds.
 */
package com.melritro.msc.sdk.utils;

public class TimeUtils {

    public static long currentTimeSeconds() {
        // Integer division truncates: 1999 ms gives 1 s.
        return currentTimeMillis() / 1000;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private TimeUtils() {
        throw new IllegalStateException("Utility class");
    }
}
