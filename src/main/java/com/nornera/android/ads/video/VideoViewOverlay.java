/*
 * Draws the controls over a playing video ad: a countdown/skip button, a mute toggle and, when
 * banner content is given, a call-to-action banner with icon, title and description. initialize
 * must run before anything else; it inflates the layout, wires the buttons and the player
 * listener, and builds the show and hide counters. It reports onReady once the layout is built and
 * the banner icon, if any, has loaded. Showing and hiding animate the controls together, and each
 * direction has an OperationsCounter that waits for one animation event per control before marking
 * the overlay shown or hidden through OverlayCallbacks. Playback start shows the overlay, progress
 * hides it 3000 position units after it was shown, a tap toggles it, and volume changes update the
 * mute icon.
 */
package com.nornera.android.ads.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.VisibleForTesting;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.R;
import com.nornera.android.ads.core.AdsErrorConfig;
import com.nornera.android.ads.private_.AdsServiceLocator;
import com.nornera.android.ads.private_.VideoBanner;
import com.nornera.android.ads.util.ImageViewDownloadManager;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.log.ErrorNotifier;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.ImageHelper;
import com.nornera.android.core.util.OperationsCounter;
import com.nornera.android.core.util.Validator;

public class VideoViewOverlay extends FrameLayout
{

    // ******************************************************
    // Fields
    // ******************************************************

    private static final String LOG_TAG = Logger.makeTag(VideoViewOverlay.class);

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public View bannerView;
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public VideoCountdownButton countdownButton;
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public ImageView muteButton;
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public VideoPlayer player;
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE) public VideoPlayer.Listener playerListener;
    /**
     * Drives the mute icon; it is set from hasSound in initialize, by the mute button and by
     * player volume changes.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public boolean muted;

    /**
     * A do-nothing default keeps callbacks non-null before initialize swaps in the caller's
     * instance.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public OverlayCallbacks callbacks = new OverlayCallbacks();

    /**
     * Number of controls animated on each show or hide: two for the countdown and mute buttons,
     * plus one when a banner exists. Both counters re-arm to this value each time they finish.
     */
    private int pendingOperations;

    private VideoBanner adContent;

    /**
     * Both flags are set and checked under the overlay's monitor, so the later of initialize and
     * the first icon callback sees both true.
     */
    private boolean layoutReady;
    private boolean bannerReady;

    private OperationsCounter showCounter;
    private OperationsCounter hideCounter;
    /**
     * Set while the fade-out runs, so a second hideOverlay call before it ends does nothing.
     */
    private boolean overlayHiding;

    private ErrorNotifier errorNotifier;
    /**
     * Last position reported by the player; it feeds autoHideTime and returns to 0 when playback
     * resets.
     */
    private int playbackPosition;
    /**
     * Becomes true only after every show animation has started, and false as soon as hiding begins
     * rather than when it ends.
     */
    private boolean overlayShown;

    /**
     * The overlay auto-hides at the position it was shown at plus 3000. For example, an overlay
     * shown at 12000 hides at the first progress report of 15000 or more.
     */
    private int autoHideTime;

    // ******************************************************
    // Constructors
    // ******************************************************

    public VideoViewOverlay(Context context)
    {
        super(context);
    }

    public VideoViewOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VideoViewOverlay(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    // ******************************************************
    // Initialize Methods
    // ******************************************************

    public void initialize(
            final int videoDuration,
            boolean hasSound,
            int autoDismissTime,
            VideoBanner adContent,
            final VideoPlayer player,
            OverlayCallbacks callbacks)
    {
        // Inflate main layout
        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout holds both a landscape and a portrait banner; only the one matching the
        // current orientation is filled and animated.
        addView(inflater.inflate(R.layout.ilm_video_overlay, null));

        // Add pending operations according to not null content
        if (adContent != null)
        {
            this.adContent = adContent;
            bannerView = getCurrentOrientationBanner();
            setupBanner(bannerView, this.adContent);
            // The banner counts as a third animated control, so show and hide wait for its
            // animation too.
            pendingOperations++;
        }

        // Setup stuff
        this.callbacks = callbacks;
        this.player = player;
        this.errorNotifier = AdsServiceLocator.getErrorNotifier();
        // Needs player assigned first, because the listener is registered on it at once.
        setupPlayerListener();
        // Set before the mute button is built, so its first icon already matches whether the video
        // has sound.
        muted = !hasSound;
        setupCountdownButton(videoDuration, player, autoDismissTime);
        setupMuteButton();
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (overlayShown)
                    {
                        hideOverlay();
                    }
                    else
                    {
                        showOverlay();
                    }
                }
                catch (Throwable e)
                {
                    errorNotifier.notifyError(LOG_TAG, e, AdsErrorConfig.DEFAULT);
                    callbacks.onError(AdError.INTERNAL_ERROR);
                }
            }
        });
        // Must run after the banner, countdown and mute setup, because the counters take
        // pendingOperations as it stands at this point.
        setupOperationCounters();

        // With no banner this fires onReady at once. With a banner, onReady fires from whichever
        // of this block and the icon callback runs second.
        synchronized (this)
        {
            layoutReady = true;
            maybeNotifyReady();
        }
    }

    /**
     * Each counter needs one finishOperation per animated control. When that count is reached it
     * re-arms itself with pendingOperations for the next cycle, then marks the overlay shown or
     * hidden.
     */
    private void setupOperationCounters()
    {
        showCounter = new OperationsCounter()
        {
            @Override
            protected void onOperationsFinished()
            {
                setAmountOfOperations(pendingOperations);
                markOverlayShown();
            }
        };
        showCounter.setAmountOfOperations(pendingOperations);
        hideCounter = new OperationsCounter()
        {
            @Override
            protected void onOperationsFinished()
            {
                setAmountOfOperations(pendingOperations);
                markOverlayHidden();
            }
        };
        hideCounter.setAmountOfOperations(pendingOperations);
    }

    private void setupCountdownButton(final int videoDuration, final VideoPlayer player, int autoDismissTime)
    {
        countdownButton = (VideoCountdownButton) findViewById(R.id.ilm_video_countdown_button);
        // The button gets the player and auto-dismiss time and follows playback on its own; its
        // click only asks the callbacks to skip.
        countdownButton.setup(videoDuration, player, autoDismissTime);
        countdownButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    callbacks.onSkip();
                }
                catch (Throwable e)
                {
                    errorNotifier.notifyError(LOG_TAG, e, AdsErrorConfig.DEFAULT);
                    callbacks.onError(AdError.INTERNAL_ERROR);
                }
            }
        });
        pendingOperations++;
    }

    private void setupMuteButton()
    {
        muteButton = (ImageView) findViewById(R.id.ilm_video_overlay_mute_button);
        muteButton.setImageResource(getMuteButtonResId());
        muteButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Flips the icon first, then reports the new state. Only this button reports
                    // mute changes; player volume changes update the icon alone.
                    setMute(!muted);
                    callbacks.onMuteChanged(muted);
                }
                catch (Throwable e)
                {
                    errorNotifier.notifyError(LOG_TAG, e, AdsErrorConfig.DEFAULT);
                    callbacks.onError(AdError.INTERNAL_ERROR);
                }
            }
        });
        pendingOperations++;
    }

    private void setMute(boolean isMuted)
    {
        muted = isMuted;
        muteButton.setImageResource(getMuteButtonResId());
    }

    private void maybeNotifyReady()
    {
        if (layoutReady && isBannerLoaded())
        {
            callbacks.onReady();
        }
    }

    // True when there is no banner, or when the banner icon has finished loading
    private boolean isBannerLoaded()
    {
        return (bannerView != null) == bannerReady;
    }

    public void refreshBanner()
    {
        updateBannerOrientation();
    }

    /**
     * Hides a shown overlay, then switches to the banner view for the current orientation and
     * fills it again, which parks it off-screen and reloads its icon.
     */
    private void updateBannerOrientation()
    {
        if (overlayShown)
        {
            hideOverlay();
        }
        if (bannerView != null)
        {
            bannerView = getCurrentOrientationBanner();
            setupBanner(bannerView, adContent);
        }
    }

    private View getCurrentOrientationBanner()
    {
        return (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE)
                ? findViewById(R.id.ilm_video_banner_landscape)
                : findViewById(R.id.ilm_video_banner_portrait);
    }

    /**
     * Fills the banner from the ad content and parks it hidden, at alpha 0 and moved down by its
     * own height, so showOverlay can slide it up to translation 0.
     */
    public void setupBanner(View banner, VideoBanner adContent)
    {
        final TextView callToAction = (TextView) banner.findViewById(R.id.ilm_video_banner_call_to_action);
        callToAction.setText(adContent.getCallToAction());
        callToAction.setEnabled(true);
        // Dims the button background to 60% while pressed and restores it on release or cancel;
        // for example, alpha 255 becomes 153 and returns to 255. Returning false leaves the event
        // unconsumed, so the click listener still fires.
        callToAction.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                try
                {
                    Drawable d = callToAction.getBackground();
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // Drawable.getAlpha exists only from API 19, so older devices get no
                            // press feedback.
                            if (Validator.isAboveOrEqualsToAndroid19())
                            {
                                d.setAlpha((int) (d.getAlpha() * 0.6));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (Validator.isAboveOrEqualsToAndroid19())
                            {
                                d.setAlpha((int) (d.getAlpha() / 0.6));
                            }
                            break;
                    }
                }
                catch (Throwable t)
                {
                    errorNotifier.notifyError(LOG_TAG, t, AdsErrorConfig.DEFAULT);
                }
                return false;
            }
        });
        callToAction.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    callbacks.onCallToAction("call_to_action");
                }
                catch (Throwable t)
                {
                    // Unlike the button and overlay clicks, a failure here is only logged through
                    // the error notifier and never passed to callbacks.onError.
                    errorNotifier.notifyError(LOG_TAG, t, AdsErrorConfig.DEFAULT);
                }
            }
        });

        ImageView icon = (ImageView) banner.findViewById(R.id.ilm_video_banner_icon);
        loadBannerIcon(icon, callToAction, adContent.getIconUrl());

        TextView title = (TextView) banner.findViewById(R.id.ilm_video_banner_title);
        title.setText(adContent.getTitle());

        TextView description = (TextView) banner.findViewById(R.id.ilm_video_banner_description);
        description.setText(adContent.getDescription());

        banner.setAlpha(0);
        // A banner not yet laid out reports height 0, so its measured height is used for the
        // offset instead.
        if (banner.getHeight() == 0)
        {
            banner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            banner.setTranslationY(banner.getMeasuredHeight());
        }
        else
        {
            banner.setTranslationY(banner.getHeight());
        }
    }

    @VisibleForTesting
    public void loadBannerIcon(final ImageView icon, final TextView callToAction,
                               String imageUrl)
    {
        ImageViewDownloadManager
                .with(getContext())
                .load(imageUrl)
                .listener(new RequestListener<Void>()
                {
                    @Override
                    public void onRequestFinished(Void output)
                    {
                        // The downloaded image is read back from the icon view as a bitmap, and
                        // its dominant color tints the call-to-action background.
                        Bitmap sourceBitmap = ((BitmapDrawable)icon.getDrawable()).getBitmap();
                        int dominantColor = ImageHelper.getDominantColor(sourceBitmap);
                        Drawable backgroundDrawable;

                        // Newer devices tint a theme-aware drawable with setTint; older ones apply
                        // the color with a SRC color filter and the older background setter.
                        if (Validator.isAboveOrEqualsToAndroid22())
                        {
                            backgroundDrawable = getResources().getDrawable(
                                    R.drawable.rounded_rectangle_button, null);
                            backgroundDrawable.setTint(dominantColor);
                            callToAction.setBackground(backgroundDrawable);
                        }
                        else
                        {
                            backgroundDrawable = getResources().getDrawable(
                                    R.drawable.rounded_rectangle_button);
                            backgroundDrawable.setColorFilter(dominantColor, PorterDuff.Mode.SRC);
                            callToAction.setBackgroundDrawable(backgroundDrawable);
                        }

                        // The text color is chosen to contrast with the tint so the label stays
                        // readable.
                        int contrastingColor = ImageHelper.getContrastingColor(dominantColor);
                        callToAction.setTextColor(contrastingColor);

                        // This check keeps icon reloads after an orientation refresh from firing
                        // onReady again.
                        if (!bannerReady)
                        {
                            synchronized (VideoViewOverlay.this)
                            {
                                bannerReady = true;
                                maybeNotifyReady();
                            }
                        }
                    }

                    @Override
                    public void onRequestFailed(final NorneRaException exception)
                    {
                        // A failed icon load leaves bannerReady false, so onReady never fires and
                        // this error is reported instead.
                        callbacks.onError(AdError.INVALID_RESOURCE);
                    }
                })
                .into(icon);
    }

    private void setupPlayerListener()
    {
        playerListener = new VideoPlayer.Listener()
        {
            @Override
            public void onProgress(int position)
            {
                playbackPosition = position;
                // Auto-hide is checked only while the overlay is fully shown.
                if (overlayShown && playbackPosition >= autoHideTime)
                {
                    hideOverlay();
                }
            }

            @Override
            public void onPlaybackStarted()
            {
                // Playback start is what first reveals the controls.
                showOverlay();
            }

            @Override
            public void onPlaybackReset()
            {
                playbackPosition = 0;
            }

            @Override
            public void onVolumeChanged(int currentVolume)
            {
                // A volume of zero or less shows the muted icon, and any positive volume shows the
                // unmuted one.
                if (currentVolume <= 0)
                {
                    setMute(true);
                }
                else
                {
                    setMute(false);
                }
            }
        };
        player.setListener(playerListener);
    }

    @DrawableRes
    private int getMuteButtonResId()
    {
        return muted
                ? R.drawable.ilm_mute_button
                : R.drawable.ilm_volume_button;
    }

    // ******************************************************
    // Private Methods
    // ******************************************************

    private void showOverlay()
    {
        // Each fade-in reports to the show counter when it starts, not when it ends, so the
        // overlay counts as shown once every animation is under way.
        if (!overlayShown)
        {
            countdownButton.animate().setDuration(500L)
                    .alpha(1.0F)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                            countdownButton.setVisibility(View.VISIBLE);
                            showCounter.finishOperation();
                        }
                    }).start();

            muteButton.animate().setDuration(500L)
                    .alpha(1.0F)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                            muteButton.setVisibility(View.VISIBLE);
                            showCounter.finishOperation();
                        }
                    }).start();

            // The banner slides up from its parked offset while fading in. It is counted only when
            // present, which matches pendingOperations.
            if (bannerView != null)
            {
                bannerView.animate().setDuration(500L)
                        .translationY(0)
                        .alpha(1.0F)
                        .setListener(new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationStart(Animator animator)
                            {
                                bannerView.setVisibility(View.VISIBLE);
                                showCounter.finishOperation();
                            }
                        }).start();

            }
        }
    }

    private void hideOverlay()
    {
        // Repeat calls are blocked until markOverlayHidden clears the flag after every fade-out
        // has ended.
        if (!overlayHiding)
        {
            overlayHiding = true;
            countdownButton.animate().setDuration(500L)
                    .alpha(0.0F)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            countdownButton.setVisibility(View.GONE);
                            hideCounter.finishOperation();
                        }
                    }).start();

            muteButton.animate().setDuration(500L)
                    .alpha(0.0F)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            muteButton.setVisibility(View.GONE);
                            hideCounter.finishOperation();
                        }
                    }).start();

            if (bannerView != null)
            {
                bannerView.animate().setDuration(500L)
                        .translationY(bannerView.getHeight())
                        .alpha(0.0F)
                        .setListener(new AnimatorListenerAdapter()
                        {
                            @Override
                            public void onAnimationEnd(Animator animator)
                            {
                                bannerView.setVisibility(View.INVISIBLE);
                                hideCounter.finishOperation();
                            }
                        }).start();
            }

            // Cleared at once, so onProgress stops checking auto-hide and a tap during the
            // fade-out calls showOverlay.
            overlayShown = false;
        }
    }

    private void markOverlayShown()
    {
        overlayShown = true;
        autoHideTime = playbackPosition + 3000;
        callbacks.onShown();
    }

    private void markOverlayHidden()
    {
        // Clearing the flag lets the next hideOverlay call run.
        overlayHiding = false;
        callbacks.onHidden();
    }

    // ******************************************************
    // Other Classes
    // ******************************************************

    static class OverlayCallbacks
    {

        /**
         * Called once the layout is built and any banner icon has loaded.
         */
        void onReady()
        {

        }

        /**
         * Receives the fixed name call_to_action when the banner button is clicked.
         */
        void onCallToAction(String s)
        {

        }

        /**
         * Receives the new state after a mute button click.
         */
        void onMuteChanged(boolean muted)
        {

        }

        void onSkip()
        {

        }

        /**
         * Receives INTERNAL_ERROR for failures in control clicks and INVALID_RESOURCE when the
         * banner icon fails to load.
         */
        void onError(AdError error)
        {

        }

        /**
         * Fired once every show animation has started.
         */
        void onShown()
        {
        }

        /**
         * Fired once every hide animation has ended.
         */
        void onHidden()
        {
        }
    }

}
