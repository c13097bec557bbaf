/*
 * Clips its children to a rounded rectangle. The radius comes from the corner_radius XML attribute
 * or from setCornerRadius. A Path matching the view's size is rebuilt when the size or radius
 * changes, and dispatchDraw clips to it, so only the children are rounded while the layout's own
 * background is drawn unclipped. A radius of 0 drops the path and turns clipping off.
 */
package com.torlano.library.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torlano.library.R;

/**
 * Custom FrameLayout that is rounded
 */
public class RoundedFrameLayout extends FrameLayout {

    private float cornerRadius;
    private Path path;

    public RoundedFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Reads corner_radius as a dimension in pixels, defaulting to 0. No path is built here
        // because the size is still unknown; onSizeChanged builds it. Recycling returns the array
        // to the system pool.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedFrameLayout);
        if (a != null) {
            cornerRadius = a.getDimension(R.styleable.RoundedFrameLayout_corner_radius, 0);

            a.recycle();
        }
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Before the first layout, getWidth and getHeight are 0 and give an empty path, which
     * onSizeChanged later replaces with one of the real size.
     */
    public void setCornerRadius(float cornerRadius) {
        if (cornerRadius != this.cornerRadius) {
            if (cornerRadius != 0) {
                path = new Path();
                path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
            } else {
                path = null;
            }

        }
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (cornerRadius != 0) {
            path = new Path();
            path.addRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, Path.Direction.CW);
        } else {
            path = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // save and restoreToCount confine the clip to the children's drawing, so anything drawn on
        // the canvas afterwards is not clipped.
        int count = canvas.save();

        if (path != null) {
            canvas.clipPath(path);
        }

        super.dispatchDraw(canvas);

        canvas.restoreToCount(count);
    }
}
