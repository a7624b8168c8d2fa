package com.peltabex.misharirashid.surahdanterjemahan;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {

    /**
     * Apply options to the given builder.
     *
     * @param builder The builder to apply options to.
     */
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Prefer 32-bit ARGB_8888 bitmaps, which use more memory but give better colour quality.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
