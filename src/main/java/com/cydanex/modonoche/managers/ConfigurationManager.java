package com.cydanex.modonoche.managers;

import android.support.annotation.VisibleForTesting;

/**
 * The app's own configuration: whether the user has premium, which hides the ads.
 */
public class ConfigurationManager {
    /**
     * One instance, built eagerly and shared by all callers.
     */
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private final PremiumConfiguration premiumConfiguration = new PremiumConfiguration();

    public static ConfigurationManager instance() {
        return INSTANCE;
    }

    public PremiumConfiguration getPremiumConfiguration() {
        return premiumConfiguration;
    }

    /**
     * The premium purchase state. This build sells no premium, so it stays off.
     */
    public static class PremiumConfiguration {
        /**
         * Volatile, so a change on one thread is seen on the others. It is false until it is set.
         */
        private volatile boolean premiumEnabled;

        public boolean isPremiumEnabled() {
            return premiumEnabled;
        }

        /**
         * Tests set this directly and reset it to false afterwards, because the singleton outlives
         * each test.
         */
        @VisibleForTesting
        public void setPremiumEnabled(boolean premiumEnabled) {
            this.premiumEnabled = premiumEnabled;
        }
    }
}
