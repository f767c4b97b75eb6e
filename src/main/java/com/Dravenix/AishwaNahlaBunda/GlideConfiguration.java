package com.Dravenix.AishwaNahlaBunda;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Only the decode format is set on the builder handed in.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 mBuilder) {
        // Decode images as ARGB_8888
        mBuilder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
