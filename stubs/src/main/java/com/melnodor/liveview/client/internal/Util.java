/*
 * Stand-in for the LiveView client's internal helpers.
 */
package com.melnodor.liveview.client.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Util {
    /**
     * This machine's host name, or localhost when it has none.
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * The URI without its password: lv://user:secret@host becomes lv://user@host.
     */
    public static String getSanitizedURI(String uri) {
        return uri == null ? null : uri.replaceFirst("(://[^:@/]*):[^@/]*@", "$1@");
    }
}
