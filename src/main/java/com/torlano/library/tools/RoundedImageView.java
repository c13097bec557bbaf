/*
 * An ImageView that clips a bitmap image to rounded corners. It draws an opaque rounded rectangle
 * into an offscreen layer, then lets the normal ImageView drawing composite the bitmap over it
 * with SRC_IN, so only pixels inside the mask remain. The radius comes from the corner_radius XML
 * attribute or from setCornerRadius. A radius of zero or less, or a drawable that is not a
 * BitmapDrawable, falls back to plain ImageView drawing.
 */
package com.torlano.library.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.torlano.library.R;

public class RoundedImageView extends AppCompatImageView {
    /**
     * Radius in pixels, because getDimension converts the XML dimension. It stays 0 in the
     * one-argument constructor until setCornerRadius is called, which leaves rounding off.
     */
    private float mCornerRadius;
    private final PorterDuffXfermode porterDuffXfermode;
    private final RectF rectF;

    public RoundedImageView(Context context) {
        super(context);
        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        rectF = new RectF();
    }

    public RoundedImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.RoundedImageView);
        if (a != null) {
            mCornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0.0f);
            a.recycle();
        }
        porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        rectF = new RectF();
    }

    /**
     * Only stores the value and does not invalidate, so it takes effect on the next draw.
     */
    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || mCornerRadius <= 0.0f) {
            super.onDraw(canvas);
            return;
        }
        // The drawable's own paint is used for the mask and for the image, so switching its
        // xfermode changes how super.onDraw draws the bitmap.
        Paint paint = ((BitmapDrawable) drawable).getPaint();
        Rect bounds = drawable.getBounds();
        rectF.set(bounds);
        // Maps the drawable bounds through the image matrix and the padding, so the mask matches
        // where the image lands after scaling.
        getImageMatrix().mapRect(rectF);
        // ImageView draws its content shifted by the padding, so the mask is shifted the same way.
        rectF.offset(getPaddingLeft(), getPaddingTop());
        // An offscreen layer limited to the image area keeps SRC_IN from compositing against the
        // view background already on the canvas.
        int saveLayer = canvas.saveLayer(rectF, null, Canvas.ALL_SAVE_FLAG);
        paint.setAntiAlias(true);
        // Clears the layer to fully transparent, so only the rounded mask carries alpha for SRC_IN
        // to keep.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF000000);
        // Draw the rounded mask, then the image through it with SRC_IN
        canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);
        Xfermode xfermode = paint.getXfermode();
        paint.setXfermode(porterDuffXfermode);
        super.onDraw(canvas);
        // Restores the previous xfermode so the drawable's shared paint is not left in SRC_IN for
        // later draws.
        paint.setXfermode(xfermode);
        // Restoring the layer composites the masked image back onto the canvas.
        canvas.restoreToCount(saveLayer);
    }
}
