/*
 * Stand-in for the StreamBase runtime's SSQLException: text that does not parse.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;

public class SSQLException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public SSQLException(String message) {
        super(message);
    }
}
