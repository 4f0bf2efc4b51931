package com.lanrera.juz.free;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Only sets the decode format; every other setting on the passed object stays untouched.
 */
public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(final Context appContext, final GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(final Context context, final Glide glide) {
	}
}
