/*
 * Pairs core native ad data with an optional parsed VAST tag that holds raw XML and a VastModel.
 * AdDataBuilder holds one builder for the core data and one for the tag, and can be seeded from an
 * existing instance through newBuilder() so a copy can be changed. In build() the core data is
 * built first and its VAST XML is pushed into the tag builder. Only then is the tag built, and it
 * comes out null when it has neither a model nor non-empty XML.
 */
package com.belbelix.sdk.nativead.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.nativeassets.model.VastTag;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

public class AdData {

    @NonNull
    public final NativeAdData.AdData coreAdData;
    @Nullable
    public final ParsedVastTag vastTag;

    private AdData(@NonNull NativeAdData.AdData coreAdData, @Nullable ParsedVastTag vastTag) {
        this.coreAdData = coreAdData;
        this.vastTag = vastTag;
    }

    @Nullable
    public VastMediaModel getMediaModel() {
        VastModel vastModel = getVastModel();
        // Null when there is no tag, or when the tag carries only XML and no model.
        return vastModel != null ? vastModel.mediaModel : null;
    }

    @Deprecated
    @Nullable
    public VastModel getVastModel() {
        return vastTag != null ? vastTag.vastModel : null;
    }

    @NonNull
    public AdDataBuilder newBuilder() {
        return new AdDataBuilder(this);
    }

    public static class AdDataBuilder {
        @NonNull
        private final NativeAdData.AdData.Builder coreBuilder;
        @NonNull
        private ParsedVastTag.ParsedVastTagBuilder tagBuilder;

        public AdDataBuilder() {
            coreBuilder = new NativeAdData.AdData.Builder();
            tagBuilder = new ParsedVastTag.ParsedVastTagBuilder();
        }

        public AdDataBuilder(@NonNull AdData origin) {
            coreBuilder = origin.coreAdData.newBuilder();
            // An origin without a tag still gets an empty tag builder, so updateVastTag() and
            // build() never need a null check.
            tagBuilder = origin.vastTag == null ? new ParsedVastTag.ParsedVastTagBuilder() : origin.vastTag.toBuilder();
        }

        public AdDataBuilder(@NonNull NativeAdData.AdData origin) {
            coreBuilder = origin.newBuilder();
            tagBuilder = new ParsedVastTag.ParsedVastTagBuilder();
        }

        @NonNull
        public AdDataBuilder updateVastTag(@NonNull NativeAdData.Setter<ParsedVastTag.ParsedVastTagBuilder> setter) {
            // The setter's return value replaces the stored builder, which is why this field is
            // not final; a setter must return a builder, not null.
            tagBuilder = setter.set(tagBuilder);
            return this;
        }

        @NonNull
        public AdData build() {
            // Core data is built first because its VAST XML overrides any XML set through
            // updateVastTag(). For example, core XML "A" with builder XML "B" yields a tag with
            // "A". When the core has no VAST tag, the builder's XML is kept.
            NativeAdData.AdData coreAdData = coreBuilder.build();

            // The vast tag XML is taken from the core ad data when it has one.
            if (coreAdData.vastTag != null) {
                tagBuilder.setXml(coreAdData.vastTag.xml);
            }

            // tagBuilder.build() can return null, which leaves vastTag null on the result.
            return new AdData(coreAdData, tagBuilder.build());
        }

    }

    public static class ParsedVastTag implements VastTag {

        @Nullable
        public final String xml;
        @Nullable
        public final VastModel vastModel;

        private ParsedVastTag(@Nullable String xml, @Nullable VastModel vast) {
            this.xml = xml;
            this.vastModel = vast;
        }

        @Nullable
        @Override
        public String getXml() {
            return this.xml;
        }

        @NonNull
        public ParsedVastTagBuilder toBuilder() {
            return new ParsedVastTagBuilder(this);
        }

        public static class ParsedVastTagBuilder {

            @Nullable
            private String xml;
            @Nullable
            private VastModel.Builder vastBuilder;

            public ParsedVastTagBuilder() {

            }

            public ParsedVastTagBuilder(@NonNull ParsedVastTag origin) {
                xml = origin.xml;
                // The model is held as a builder so that later update() calls can keep editing it;
                // an origin with no model leaves it null.
                vastBuilder = origin.vastModel == null ? null : origin.vastModel.newBuilder();
            }

            @NonNull
            public ParsedVastTagBuilder setXml(@Nullable String xml) {
                this.xml = xml;
                return this;
            }

            @NonNull
            public ParsedVastTagBuilder setVastModel(@Nullable VastModel vast) {
                // Passing null clears any model set earlier, so build() may then return null if
                // the XML is empty too.
                this.vastBuilder = vast == null ? null : vast.newBuilder();
                return this;
            }

            @NonNull
            public ParsedVastTagBuilder update(@NonNull VastModel.Setter<VastModel.Builder> setter) {
                // The model builder is created on first use, so update() works without a prior
                // setVastModel(). After any update(), build() returns a tag even when the XML is
                // empty.
                if (vastBuilder == null) vastBuilder = new VastModel.Builder();
                vastBuilder = setter.set(vastBuilder);
                return this;
            }

            /**
             * This is filtering function for any vastTag data.
             */
            @Nullable
            public ParsedVastTag build() {
                // neither xml nor a vast model is present, so this vastTag is invalid.
                if (vastBuilder == null && TextUtils.isEmpty(xml)) return null;

                // Reached when a model builder exists or the XML is non-empty; with only a model
                // present, the XML may still be null or empty.
                return new ParsedVastTag(xml, vastBuilder == null ? null : vastBuilder.build());
            }

        }

    }
}
