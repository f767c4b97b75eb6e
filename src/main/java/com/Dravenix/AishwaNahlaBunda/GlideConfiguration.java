/*
 * Glide module that sets the preferred bitmap decode format while Glide is being built, and
 * registers no extra components.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its standard component registrations.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
