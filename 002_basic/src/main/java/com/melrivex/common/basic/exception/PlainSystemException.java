package com.melrivex.common.basic.exception;

/**
 * A system error whose message is the literal text given, with no code to look up.
 */
public class PlainSystemException extends BaseException implements ISystemException {
    private static final long serialVersionUID = 1L;

    public PlainSystemException(String message) {
        super(message);
    }

    /**
     * The cause is kept for the stack trace, and the message is still used as given.
     */
    public PlainSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
