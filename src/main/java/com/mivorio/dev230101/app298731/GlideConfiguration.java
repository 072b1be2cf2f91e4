package com.mivorio.dev230101.app298731;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Application-level configuration for Glide.
 */

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 options) {
        // PREFER_ARGB_8888 keeps eight bits per channel, including alpha, at four bytes per pixel.
        options.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
