/*
 * Stand-in for the LiveView client's connection factory. A URI reaches the in-memory
 * LiveViewServer at its port when its host names this machine.
 */
package com.melnodor.liveview.client;

import com.melnodor.liveview.client.internal.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiveViewConnectionFactory {
    private static final Pattern URI =
            Pattern.compile("(lvs?)://(?:[^@/?]*@)?([^:/?]+)(?::(\\d+))?/?(?:\\?client-info=(.*))?");

    /**
     * Connects to lv://[user[:password]@]host[:port][?client-info=...]; the port defaults to 10080
     * for lv and 10443 for lvs.
     */
    public static LiveViewConnection getConnection(String uri) {
        Matcher m = URI.matcher(uri == null ? "" : uri.trim());
        if (!m.matches()) {
            throw LiveViewExceptionType.INVALID_CONNECT_URI.error("Not a LiveView URI: " + Util.getSanitizedURI(uri));
        }
        String host = m.group(2);
        int port = m.group(3) != null ? Integer.parseInt(m.group(3)) : m.group(1).equals("lvs") ? 10443 : 10080;
        boolean local = host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")
                || host.equalsIgnoreCase(Util.getHostName());
        // Only a host that names this machine can reach a server here, and only the in-memory one
        // registered at that port; the real client connects over the network to any host.
        LiveViewServer server = local ? LiveViewServer.at(port) : null;
        if (server == null) {
            throw LiveViewExceptionType.CONNECTION_FAILED.error("No LiveView server at " + Util.getSanitizedURI(uri));
        }
        return server.connect(uri, m.group(4));
    }

    /**
     * A connection to each server of the config that is up; the flag is taken in the callers' form.
     */
    public static LiveViewMultiConnection getConnection(MultiConnectionConfig config, boolean flag) {
        return new LiveViewMultiConnection(config);
    }
}
