package com.pelverel.mobilelegendsmp3;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Holds no state. Each call only sets the decode preference on the builder it receives.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888; // Prefer higher-quality ARGB_8888 bitmaps
    }

}
