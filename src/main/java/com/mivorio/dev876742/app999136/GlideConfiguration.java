package com.mivorio.dev876742.app999136;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decoded images prefer full 32-bit ARGB_8888 over smaller formats.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
