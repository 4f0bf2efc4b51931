/*
 * A RecyclerView that drops its adapter once it is detached from the window; the constructors only
 * pass their arguments through.
 */
package com.lanrera.juz.free;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(final Context context) {
		super(context);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// True also removes and recycles the current child views instead of keeping them.
		swapAdapter(null, true);
	}
}
