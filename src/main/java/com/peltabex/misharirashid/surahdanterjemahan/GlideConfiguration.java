package com.peltabex.misharirashid.surahdanterjemahan;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    /**
     * Apply options to the given builder.
     *
     * @param builder The builder to apply options to.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer 32-bit ARGB_8888 bitmaps, which use more memory but give better colour quality.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
