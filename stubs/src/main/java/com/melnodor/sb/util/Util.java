/*
 * Stand-in for the StreamBase runtime's small utilities: system properties, strings, sleeping.
 */
package com.melnodor.sb.util;

public class Util {
    public static String getSystemProperty(String name) {
        return System.getProperty(name);
    }

    public static String getSystemProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static int getIntSystemProperty(String name, int defaultValue) {
        String value = System.getProperty(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static long getLongSystemProperty(String name, long defaultValue) {
        String value = System.getProperty(name);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Sleeps; an interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
