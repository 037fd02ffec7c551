package com.soltevo.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Miscellaneous helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Sleeps; an interrupt ends the sleep and is kept on the thread.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String nullSafeString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Compares host names ignoring case; a short name equals its fully qualified form.
     */
    public static boolean hostEquals(String a, String b) {
        return shortName(a).equalsIgnoreCase(shortName(b));
    }

    private static String shortName(String host) {
        int dot = host.indexOf('.');
        return dot > 0 && !Character.isDigit(host.charAt(0)) ? host.substring(0, dot) : host;
    }

    /**
     * The name of this host.
     */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static String reflectiveToString(Object o) {
        return ToStringBuilder.reflectionToString(o);
    }
}
