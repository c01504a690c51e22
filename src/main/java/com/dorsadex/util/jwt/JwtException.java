/*
 * Checked exception that wraps a lower-level failure with a message.
 */
package com.dorsadex.util.jwt;

public class JwtException extends Exception {

    public JwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
