/*
 * Stand-in for SimpleCropView's com.isseiaoki.simplecropview.CropImageView, which no registry here
 * serves; compiled with the app. Only the members that CropActivity calls: an ImageView that draws,
 * over the shown bitmap, a crop frame of the custom ratio, as large as fits and centred, which the
 * user can drag within the bitmap; the frame in bitmap pixels, and that area of the bitmap.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    /** How the guide lines show; NOT_SHOW is the only mode here, so none are drawn. */
    public enum ShowMode { NOT_SHOW }

    private final Paint paint = new Paint();
    private final RectF frame = new RectF(); // in bitmap pixels
    private Bitmap bitmap;
    private int ratioX = 1;
    private int ratioY = 1;
    private boolean cropEnabled = true;
    private float handleSize;
    private float touchPadding;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density());
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        fitFrame();
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
        invalidate();
    }

    public void setHandleSizeInDp(int dp) {
        handleSize = dp * density();
        invalidate();
    }

    public void setTouchPaddingInDp(int dp) {
        touchPadding = dp * density();
    }

    public void setGuideShowMode(ShowMode mode) {
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        fitFrame();
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    public RectF getActualCropRect() {
        return new RectF(frame);
    }

    public Bitmap getCroppedBitmap() {
        Rect r = new Rect();
        frame.round(r);
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    private void fitFrame() {
        if (bitmap == null) return;
        float scale = Math.min((float) bitmap.getWidth() / ratioX, (float) bitmap.getHeight() / ratioY);
        float left = (bitmap.getWidth() - ratioX * scale) / 2;
        float top = (bitmap.getHeight() - ratioY * scale) / 2;
        frame.set(left, top, left + ratioX * scale, top + ratioY * scale);
        invalidate();
    }

    private RectF frameInView() {
        RectF r = new RectF();
        getImageMatrix().mapRect(r, frame);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || !cropEnabled) return;
        RectF r = frameInView();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(r, paint);
        paint.setStyle(Paint.Style.FILL);
        for (float x : new float[]{r.left, r.right}) {
            for (float y : new float[]{r.top, r.bottom}) {
                canvas.drawRect(x - handleSize, y - handleSize, x + handleSize, y + handleSize, paint);
            }
        }
    }

    /**
     * In this stub a touch only moves the whole frame, clamped inside the bitmap; the corner
     * handles drawn in onDraw do not resize it, unlike SimpleCropView, where dragging a handle or
     * edge resizes the frame while keeping the set ratio.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !cropEnabled) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            RectF r = frameInView();
            r.inset(-touchPadding, -touchPadding);
            dragging = r.contains(event.getX(), event.getY());
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging) {
            float scale = getImageMatrix().mapRadius(1); // view pixels per bitmap pixel
            float dx = (event.getX() - lastX) / scale;
            float dy = (event.getY() - lastY) / scale;
            frame.offset(Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right)),
                    Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom)));
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return dragging;
    }
}
