package com.torlano.library.tools;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rounded corners fall on the image where the view's padding places it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedImageViewTest {
	@Test
	public void theRoundedMaskFollowsThePadding() {
		RoundedImageView view = new RoundedImageView(RuntimeEnvironment.getApplication());
		Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		view.setImageBitmap(image);
		view.setCornerRadius(8);
		view.setPadding(10, 10, 10, 10);
		int size = View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY);
		view.measure(size, size);
		view.layout(0, 0, 60, 60);
		Bitmap drawn = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		assertEquals(Color.RED, drawn.getPixel(45, 45));
		assertEquals(Color.RED, drawn.getPixel(30, 30));
		assertEquals(0, Color.alpha(drawn.getPixel(10, 10)));
	}
}
