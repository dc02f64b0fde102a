/*
 * Plugs into Glide's startup configuration to change only the decode format, leaving Glide's
 * default components in place.
 */
package com.solvivel.babbalrai;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide prefer ARGB_8888 when decoding images.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel, so images keep alpha and full colour at twice the
        // memory of RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Registers nothing, so Glide keeps its own loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
