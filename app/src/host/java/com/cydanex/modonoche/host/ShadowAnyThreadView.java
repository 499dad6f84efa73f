package com.cydanex.modonoche.host;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * Lets {@link View#setAnimation} be called from a thread without a looper, as Android does: there
 * the call only keeps the animation for the view's next frame, where Robolectric's shadow starts it
 * on the calling thread's Choreographer. Such a call is handed to the main looper.
 */
@Implements(View.class)
public class ShadowAnyThreadView extends ShadowView {
    @Implementation
    @Override
    protected void setAnimation(Animation animation) {
        // A thread without a looper has no Choreographer of its own. The posted call runs when the
        // main looper next runs, after this method has returned.
        if (Looper.myLooper() == null) {
            new Handler(Looper.getMainLooper()).post(() -> super.setAnimation(animation));
        } else {
            super.setAnimation(animation);
        }
    }
}
