package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.load.DecodeFormat;

/** Reads the decode format of the Glide that Glide.get builds from the manifest's modules. */
public final class GlideAccess {

    private GlideAccess() {
    }

    public static DecodeFormat decodeFormat(Context context) {
        // This class sits in Glide's own package so that package-level members are reachable.
        return Glide.get(context).getDecodeFormat();
    }
}
