/*
 * Lays out a 60 by 60 RoundedImageView with 10 pixels of padding around a 40 by 40 bitmap, and
 * captures the rectangle of its rounded-corner mask. The mask must cover the content area, from 10
 * to 50 on each axis, and not the whole view.
 */
package com.torlano.library.tools;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rounded mask falls on the image where the view's padding places it. */
@RunWith(RobolectricTestRunner.class)
public class RoundedImageViewTest {
	@Test
	public void theRoundedMaskFollowsThePadding() {
		RoundedImageView view = new RoundedImageView(RuntimeEnvironment.getApplication());
		view.setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		view.setCornerRadius(8);
		view.setPadding(10, 10, 10, 10);
		int size = View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY);
		view.measure(size, size);
		view.layout(0, 0, 60, 60);
		// A one-element array lets the anonymous canvas store the rectangle it is given.
		RectF[] mask = new RectF[1];
		view.draw(new Canvas(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
				// The rectangle is copied, so that later changes to the passed object cannot alter
				// the value that gets checked.
				mask[0] = new RectF(rect);
			}
		});
		assertEquals(new RectF(10, 10, 50, 50), mask[0]);
	}
}
