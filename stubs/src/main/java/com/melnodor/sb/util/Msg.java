/*
 * Stand-in for the StreamBase runtime's message formatting.
 */
package com.melnodor.sb.util;

import java.text.MessageFormat;

public class Msg {
    public static String format(String pattern, Object... args) {
        return MessageFormat.format(pattern, args);
    }
}
