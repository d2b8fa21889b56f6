/*
 * Gives the library's exceptions one common RuntimeException parent; each constructor just passes
 * its message and cause on, so none of them need a throws clause.
 */
package com.melrivex.common.basic.exception;

/**
 * Unchecked base of the library's own exceptions.
 */
public abstract class BaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BaseException() {
    }

    public BaseException(String message) {
        super(message);
    }

    public BaseException(Throwable cause) {
        super(cause);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
