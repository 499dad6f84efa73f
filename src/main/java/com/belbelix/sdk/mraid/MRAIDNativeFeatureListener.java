package com.belbelix.sdk.mraid;

/**
 * Hears the device features that an {@link MRAIDView}'s creative asks for.
 */
public interface MRAIDNativeFeatureListener {
    /**
     * Arguments may be null when the creative omits them; tel and sms get the full URL, scheme
     * included.
     */
    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String parameters);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureSendSms(String url);
}
