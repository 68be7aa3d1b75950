/*
 * Configures Glide through its module hooks so that decoded images prefer 32-bit ARGB_8888 over
 * lower-memory formats; no extra components are registered.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as 32-bit ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
