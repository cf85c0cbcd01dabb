/*
 * Unchecked library exception, built from a message or wrapping a cause.
 */
package com.selberix.xep;

public class XEPException extends RuntimeException {

    public XEPException(String message) {
        super(message);
    }

    public XEPException(Throwable cause) {
        super(cause);
    }
}
