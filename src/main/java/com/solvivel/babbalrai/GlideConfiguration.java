package com.solvivel.babbalrai;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide prefer ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
