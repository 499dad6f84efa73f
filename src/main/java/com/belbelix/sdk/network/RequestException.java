package com.belbelix.sdk.network;

/**
 * A request that the server refused; sending it again would not help.
 */
public class RequestException extends Exception {
    /**
     * Not an IOException, so a catch of IOException does not take it.
     */
    public RequestException(final String message) {
        super(message);
    }
}
