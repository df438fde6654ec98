package com.jalverel.ceramah.dasad.latif.offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void a(GlideBuilder builder) {
		// Asks Glide to decode images as ARGB_8888 rather than its default format.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}

}
