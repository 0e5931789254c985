/*
 * Glide module that makes image decoding prefer ARGB_8888 bitmaps, which use more memory per pixel
 * for better quality, and registers no extra components.
 */
package com.pelverel.mobilelegendsmp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888); // Prefer higher-quality ARGB_8888 bitmaps
    }

    /**
     * Left empty, so Glide keeps its default loaders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }

}
