/*
 * Shows a bitmap with a movable, resizable crop frame and reports that frame in bitmap pixels. The
 * frame is stored as fractions of the bitmap. Drawing and touch handling each recompute where
 * FIT_CENTER puts the picture (imageRect), turn the fractions into view coordinates (viewFrame),
 * and, after a drag, write the edited view rectangle back as fractions (setViewFrame). A new
 * drawable, a new mode or a new ratio always passes through resetFrame, so any earlier frame is
 * dropped.
 */
package com.welrovik.ultralabtools.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Shows a bitmap fit-centre with a crop frame over it. The frame is moved by dragging inside it and
 * resized by dragging its corners; a fixed ratio keeps its aspect. The frame is kept as fractions
 * of the bitmap, so getActualCropRect does not depend on the view size.
 */
public class CropImageView extends AppCompatImageView {

    /**
     * RATIO_FREE lets corner drags give any shape, while RATIO_CUSTOM holds the frame to
     * ratioX:ratioY both at reset and while resizing.
     */
    public enum CropMode {
        RATIO_FREE,
        RATIO_CUSTOM
    }

    /**
     * Touch states for one gesture: NONE means no drag is in progress, MOVE shifts the whole
     * frame, and CORNER resizes it about anchorX/anchorY.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int CORNER = 2;

    /**
     * Null when the drawable is not a BitmapDrawable; drawing the frame, touch handling and
     * getActualCropRect then all fall back to doing nothing or returning an empty rectangle.
     */
    private Bitmap bitmap;
    private CropMode cropMode = CropMode.RATIO_FREE;
    /**
     * The ratio is read only in RATIO_CUSTOM mode; the 1:1 default applies until setCustomRatio is
     * called.
     */
    private int ratioX = 1;
    private int ratioY = 1;
    /** Frame as fractions of the bitmap: left, top, right, bottom in 0..1. */
    private final RectF frame = new RectF(0, 0, 1, 1);
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Converts dp sizes (stroke width, handle radius, touch slop, minimum frame) to pixels.
     */
    private final float density = getResources().getDisplayMetrics().density;

    private int touchMode = NONE;
    /** Fixed corner while a corner is dragged, in view coordinates. */
    private float anchorX, anchorY;
    /**
     * Previous touch point; MOVE turns the difference from it into the frame offset.
     */
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
        // The translucent black covers the picture outside the frame, and the white stroke and
        // dots mark the frame and its corners.
        dimPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(2 * density);
        cornerPaint.setColor(0xFFFFFFFF);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // This method can already run from the superclass constructor, for example to set a src
        // drawable from XML.
        bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        super.setImageDrawable(drawable);
        // Fields are initialised only after the superclass constructor returns, so frame is still
        // null during that early call; resetting is skipped then and happens on later calls.
        if (frame != null) resetFrame();
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        // Changing the mode always discards the current frame in favour of the default for the new
        // mode.
        resetFrame();
    }

    public void setCustomRatio(int x, int y) {
        ratioX = x;
        ratioY = y;
        // Switching to RATIO_CUSTOM goes through setCropMode, which recentres the frame in the new
        // ratio.
        setCropMode(CropMode.RATIO_CUSTOM);
    }

    /**
     * The crop frame in the pixels of the shown bitmap; empty when no bitmap is shown.
     */
    public RectF getActualCropRect() {
        if (bitmap == null) return new RectF();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Scales each fraction by the bitmap size; for example, fractions 0.25..0.75 across a
        // 900-pixel-wide bitmap give 225..675.
        return new RectF(frame.left * w, frame.top * h, frame.right * w, frame.bottom * h);
    }

    /** Free mode takes the whole image; a ratio takes the largest centred frame of that ratio. */
    private void resetFrame() {
        frame.set(0, 0, 1, 1);
        if (cropMode == CropMode.RATIO_CUSTOM && bitmap != null) {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            float fw = 1, fh = 1;
            // If the picture is wider than the ratio, the frame uses the full height and a part of
            // the width. For example, 900x300 at 1:1 gives 3 > 1, so fw = 300*1/1/900 = 1/3, and
            // the frame spans 1/3..2/3 across.
            if (w / h > (float) ratioX / ratioY) {
                fw = h * ratioX / ratioY / w;
            } else {
                // Pictures narrower than the ratio keep the full width and take a part of the
                // height instead: 300x600 at 1:1 gives fh = 0.5, so the frame spans 0.25..0.75
                // down.
                fh = w * ratioY / ratioX / h;
            }
            frame.set((1 - fw) / 2, (1 - fh) / 2, (1 + fw) / 2, (1 + fh) / 2);
        }
        invalidate();
    }

    /** Where the bitmap is drawn, as FIT_CENTER places it. */
    private RectF imageRect() {
        // Available area inside the padding. The smaller of the two scales makes the whole bitmap
        // fit; for example, a 720x1280 view with a 900x300 bitmap gives scale 0.8, a 720x240
        // picture, and a top edge of 520.
        float aw = getWidth() - getPaddingLeft() - getPaddingRight();
        float ah = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(aw / bitmap.getWidth(), ah / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float l = getPaddingLeft() + (aw - w) / 2;
        float t = getPaddingTop() + (ah - h) / 2;
        return new RectF(l, t, l + w, t + h);
    }

    /**
     * Maps the stored fractions onto the picture's rectangle on screen; setViewFrame is its
     * inverse.
     */
    private RectF viewFrame(RectF img) {
        return new RectF(img.left + frame.left * img.width(), img.top + frame.top * img.height(),
                img.left + frame.right * img.width(), img.top + frame.bottom * img.height());
    }

    private void setViewFrame(RectF img, RectF f) {
        // Stores a view-space rectangle back as fractions of the picture, so the frame keeps its
        // place in the bitmap if the view is later resized.
        frame.set((f.left - img.left) / img.width(), (f.top - img.top) / img.height(),
                (f.right - img.left) / img.width(), (f.bottom - img.top) / img.height());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // imageRect divides by the view and bitmap sizes, so nothing is drawn until there is a
        // bitmap and a layout.
        if (bitmap == null || getWidth() == 0) return;
        RectF img = imageRect();
        RectF f = viewFrame(img);
        // Four dim bands around the frame. The top and bottom bands span the full width, while the
        // left and right bands cover only the frame's height, so the bands never overlap and
        // double the dimming.
        canvas.drawRect(img.left, img.top, img.right, f.top, dimPaint);
        canvas.drawRect(img.left, f.bottom, img.right, img.bottom, dimPaint);
        canvas.drawRect(img.left, f.top, f.left, f.bottom, dimPaint);
        canvas.drawRect(f.right, f.top, img.right, f.bottom, dimPaint);
        canvas.drawRect(f, framePaint);
        // Corner handles have a 5dp radius.
        float r = 5 * density;
        canvas.drawCircle(f.left, f.top, r, cornerPaint);
        canvas.drawCircle(f.right, f.top, r, cornerPaint);
        canvas.drawCircle(f.left, f.bottom, r, cornerPaint);
        canvas.drawCircle(f.right, f.bottom, r, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here lets touches fall through to other views when there is no bitmap or
        // no layout yet.
        if (bitmap == null || getWidth() == 0) return false;
        RectF img = imageRect();
        RectF f = viewFrame(img);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press within 24dp of a corner on both axes grabs that corner; corners win over
                // moving the frame.
                float slop = 24 * density;
                touchMode = NONE;
                float[] xs = {f.left, f.right};
                float[] ys = {f.top, f.bottom};
                // The outer loop stops on the first hit. The anchor is the diagonally opposite
                // corner (index 1 - i, 1 - j), which stays fixed during the resize.
                for (int i = 0; i < 2 && touchMode == NONE; i++) {
                    for (int j = 0; j < 2; j++) {
                        if (Math.abs(x - xs[i]) < slop && Math.abs(y - ys[j]) < slop) {
                            touchMode = CORNER;
                            anchorX = xs[1 - i];
                            anchorY = ys[1 - j];
                            break;
                        }
                    }
                }
                if (touchMode == NONE && f.contains(x, y)) touchMode = MOVE;
                // A press outside both the frame and its corners is not consumed, so the rest of
                // the gesture is not delivered here.
                if (touchMode == NONE) return false;
                lastX = x;
                lastY = y;
                // Keeps a scrolling parent from taking over the gesture while the frame is
                // dragged.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MOVE) {
                    // The offset is clamped between the gaps to the picture edges, so the frame
                    // never leaves the picture; for example, a 2000-pixel drag to the right stops
                    // with the frame's right edge on the picture's right edge.
                    float dx = Math.max(img.left - f.left, Math.min(img.right - f.right, x - lastX));
                    float dy = Math.max(img.top - f.top, Math.min(img.bottom - f.bottom, y - lastY));
                    f.offset(dx, dy);
                    setViewFrame(img, f);
                } else if (touchMode == CORNER) {
                    // The finger position is clamped to the picture, so a corner cannot be pulled
                    // outside it.
                    resizeTo(img, Math.max(img.left, Math.min(img.right, x)),
                            Math.max(img.top, Math.min(img.bottom, y)));
                }
                // The last point is updated even when the move was clamped, so dragging back
                // starts to move the frame at once.
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = NONE;
                return true;
        }
        // Any other action is consumed only while a drag is in progress.
        return touchMode != NONE;
    }

    /** Moves the dragged corner to (x, y) with the opposite corner fixed. */
    private void resizeTo(RectF img, float x, float y) {
        // Size of the rectangle between the anchor and the finger.
        float w = Math.abs(x - anchorX);
        float h = Math.abs(y - anchorY);
        if (cropMode == CropMode.RATIO_CUSTOM) {
            float ratio = (float) ratioX / ratioY;
            // In ratio mode the longer side is shrunk to match the shorter one; for example, w =
            // 200 and h = 150 at 1:1 become 150x150.
            if (w / h > ratio) w = h * ratio;
            else h = w / ratio;
        }
        // The minimum size is 48dp, or a quarter of the picture's shorter side if that is smaller.
        // A move that would go below it is ignored entirely, so the frame keeps its last valid
        // size.
        float min = Math.min(48 * density, Math.min(img.width(), img.height()) / 4);
        if (w < min || h < min) return;
        // Places the rectangle on whichever side of the anchor the finger is on, so dragging any
        // of the four corners works the same way.
        float l = x < anchorX ? anchorX - w : anchorX;
        float t = y < anchorY ? anchorY - h : anchorY;
        setViewFrame(img, new RectF(l, t, l + w, t + h));
    }
}
