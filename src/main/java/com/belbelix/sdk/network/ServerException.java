package com.belbelix.sdk.network;

import java.io.IOException;

/**
 * The ad server answered with an error.
 */
public class ServerException extends IOException {
    /**
     * An IOException, so the Loader reports it as a load error.
     */
    public ServerException(final String message) {
        super(message);
    }
}
