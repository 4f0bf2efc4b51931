package com.lanrera.juz.free;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.a_2;

/**
 * Only assigns g; every other setting on the passed object stays untouched.
 */
public class GlideConfiguration implements a {

	@Override
	public final void a(final f_2 context) {
		context.g = a_2.PREFER_ARGB_8888;
	}
}
