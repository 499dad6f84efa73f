/*
 * Compound view that inflates its own layout into a vertical LinearLayout and binds one native
 * ad's assets to it in setData. Text assets are set as given. Each image asset hides its view when
 * the bitmap is null, so an absent icon or image takes no space. Only the call-to-action view is
 * made clickable, and it hands the click to the ad.
 */
package com.cydanex.modonoche.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelix.sdk.nativeassets.NativeAssetsAd;
import com.belbelix.sdk.nativeassets.model.NativeAssets;
import com.cydanex.modonoche.R;

/**
 * Lays out a native ad's assets: icon, title, text, image and call to action, which opens it.
 */
public class NativeAd extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView textView;
    private final ImageView imageView;
    private final ImageView adChoiceIconView;
    private final TextView callToActionView;

    public NativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true adds the inflated views as children of this layout, so the finds below
        // search them.
        LayoutInflater.from(context).inflate(R.layout.native_ad, this, true);
        iconView = (ImageView) findViewById(R.id.nativeAdIcon);
        titleView = (TextView) findViewById(R.id.nativeAdTitle);
        textView = (TextView) findViewById(R.id.nativeAdText);
        imageView = (ImageView) findViewById(R.id.nativeAdImage);
        adChoiceIconView = (ImageView) findViewById(R.id.nativeAdChoiceIcon);
        callToActionView = (TextView) findViewById(R.id.nativeAdCallToAction);
    }

    /**
     * May be called again with a new ad; the click listener is replaced, so clicks always reach
     * the latest ad.
     */
    public void setData(final NativeAssetsAd ad, NativeAssets assets) {
        titleView.setText(assets.getTitle());
        textView.setText(assets.getText());
        callToActionView.setText(assets.getCallToAction());
        show(iconView, assets.getIcon());
        show(imageView, assets.getImage());
        show(adChoiceIconView, assets.getAdChoiceIcon());
        callToActionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.handleClick();
            }
        });
    }

    private static void show(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
        // GONE rather than INVISIBLE, so a missing image leaves no gap.
        view.setVisibility(bitmap == null ? GONE : VISIBLE);
    }
}
