/*
 * Stand-in for the StreamBase runtime's TypecheckException: an operator's configuration is refused.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.StreamBaseException;

public class TypecheckException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TypecheckException(String message) {
        super(message);
    }

    public TypecheckException(Throwable cause) {
        super(cause);
    }

    public TypecheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
