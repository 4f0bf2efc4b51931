/*
 * Records the hardware canvas's maximum bitmap width and height into the shared static
 * TextureLimits fields on the first draw, then turns drawing off so onDraw stops running.
 */
package com.lanrera.juz.free;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, the layout would skip onDraw when it has no background and would never
		// record the limits.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(
		Context context,
		AttributeSet attrs,
		int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& canvas.isHardwareAccelerated()) {
			TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}
		setWillNotDraw(true); // the limits only need to be read on the first draw
	}
}
