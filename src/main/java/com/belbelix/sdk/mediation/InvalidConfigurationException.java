package com.belbelix.sdk.mediation;

/**
 * Thrown when the app is not set up as the SDK needs, for example a component missing from the
 * manifest.
 */
public class InvalidConfigurationException extends Exception {
    /**
     * Checked exception, so callers must catch or declare it.
     */
    public InvalidConfigurationException(final String message) {
        super(message);
    }
}
