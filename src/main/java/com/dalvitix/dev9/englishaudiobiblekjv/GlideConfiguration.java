package com.dalvitix.dev9.englishaudiobiblekjv;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Decode images as 32-bit ARGB_8888
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
