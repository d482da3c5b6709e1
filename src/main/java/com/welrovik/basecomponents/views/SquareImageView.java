/*
 * An image view that can force its measured size to a square. After normal measurement, onMeasure
 * takes the measured width and height. Depending on the siv_orientation attribute, it uses the
 * width, the height, their average or the smaller of the two for both sides. It also ignores
 * recycled bitmaps passed to setImageBitmap.
 */
package com.welrovik.basecomponents.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.welrovik.basecomponents.R;

public class SquareImageView extends AppCompatImageView {

    /**
     * Values matched against the siv_orientation attribute; NONE keeps the normal measurement.
     */
    private final int NONE = -1;
    private final int BY_WIDTH = 0;
    private final int BY_HEIGHT = 1;
    private final int BY_AVERAGE = 2;
    private final int BY_MIN_VALUE = 3;

    private int height;
    private int width;
    /**
     * BY_WIDTH applies only with the one-argument constructor; initialize replaces it with the
     * attribute, which defaults to NONE when unset.
     */
    private int orientation = BY_WIDTH;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SquareImageView);
        orientation = a.getInt(R.styleable.SquareImageView_siv_orientation, NONE);
        a.recycle();

        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        height = getMeasuredHeight();
        width = getMeasuredWidth();

        if (orientation == NONE)
            return;

        // An attribute value outside 0 to 3 matches no case, so the superclass measurement stands.
        switch (orientation) {
            case BY_WIDTH:
                setMeasuredDimension(width, width);
                break;
            case BY_HEIGHT:
                setMeasuredDimension(height, height);
                break;
            case BY_AVERAGE:
                // For example, 300 by 200 gives (300 + 200) * 0.5 = 250 for both sides; odd sums
                // are cut down, so 301 by 200 also gives 250.
                setMeasuredDimension((int) ((height + width) * 0.5f),
                        (int) ((height + width) * 0.5f));
                break;
            case BY_MIN_VALUE:
                // For example, 300 by 200 becomes 200 by 200.
                setMeasuredDimension(Math.min(width, height), Math.min(width, height));
                break;
        }
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        // A recycled bitmap is dropped and the current image kept, since drawing it would fail;
        // null still passes through and clears the image.
        if (bmp != null && bmp.isRecycled()) return;
        super.setImageBitmap(bmp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {
            /* Do Nothing */
        }
    }
}
