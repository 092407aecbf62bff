/*
 * Draws a square outline over a full-size ImageView. The outline is traced clockwise from the top
 * centre for the share of the perimeter given by progress, and the whole-number percentage can be
 * printed in the middle. The setters only store state and invalidate. dispatchDraw rebuilds the
 * path on every draw, after the child image is drawn, so the outline and the text always sit on
 * top of the picture. With opacity on, the image's alpha also follows progress, through
 * applyAlpha, which both setProgress and setOpacity call.
 */
package com.selbetix.app.ui.progress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * An image with a square outline around it that is drawn clockwise from the top centre as the
 * progress (0..100) grows, and optionally the percentage in the middle.
 */
public class SquareProgressBar extends FrameLayout {
    private final ImageView image;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen density, used to turn the stroke width and the percent style's text size from dp into
     * pixels.
     */
    private final float density;
    private double progress;
    private boolean opacity;
    private boolean showProgress;
    /**
     * Style used for the percentage text until setPercentStyle replaces it.
     */
    private PercentStyle percentStyle = new PercentStyle(Paint.Align.CENTER, 20, true);

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        outline.setStyle(Paint.Style.STROKE);
        // The stroke is 6 dp; dispatchDraw insets the path by half of it so the line is not
        // clipped at the view's edges.
        outline.setStrokeWidth(6 * density);
        outline.setColor(0xFF000000);
    }

    public void setImage(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        image.setScaleType(scaleType);
    }

    public void setProgress(double progress) {
        // Values above 100 are kept as given: the outline and alpha cap them at 100, while the
        // text shows the raw value truncated.
        this.progress = progress;
        applyAlpha();
        invalidate();
    }

    public void setColorRGB(int color) {
        outline.setColor(color);
        invalidate();
    }

    /** opacity: the image fades in with the progress; greyscale: the image is shown without colour. */
    public void setOpacity(boolean opacity, boolean greyscale) {
        this.opacity = opacity;
        applyAlpha();
        // A saturation of 0 makes every pixel grey; passing null when greyscale is false removes a
        // filter set by an earlier call.
        ColorMatrix grey = new ColorMatrix();
        grey.setSaturation(0);
        image.setColorFilter(greyscale ? new ColorMatrixColorFilter(grey) : null);
    }

    private void applyAlpha() {
        // Alpha runs from 55 at progress 0 up to 255 at 100; progress 40, for example, gives 55 +
        // 2 * 40 = 135.
        image.setImageAlpha(opacity ? (int) (55 + 2 * Math.min(progress, 100)) : 255);
    }

    public void showProgress(boolean show) {
        showProgress = show;
        invalidate();
    }

    public void setPercentStyle(PercentStyle percentStyle) {
        this.percentStyle = percentStyle;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The image child is drawn first, so the outline and text land on top of it.
        super.dispatchDraw(canvas);
        // Every edge is inset by half the stroke width so the full line width stays inside the
        // view.
        float half = outline.getStrokeWidth() / 2, w = getWidth(), h = getHeight();
        Path square = new Path();
        // The path starts and ends at top centre and runs right, down, left, then up, so the drawn
        // part grows clockwise from there.
        square.moveTo(w / 2, half);
        square.lineTo(w - half, half);
        square.lineTo(w - half, h - half);
        square.lineTo(half, h - half);
        square.lineTo(half, half);
        square.lineTo(w / 2, half);
        PathMeasure measure = new PathMeasure(square, false);
        Path done = new Path();
        // Takes the first progress/100 of the perimeter. On a 100x100 view with a 3 px half-stroke
        // the path is 4 * 94 = 376 px long, so at 50 it draws 188 px: 47 to the top-right corner,
        // 94 down, then 47 left, ending at bottom centre.
        measure.getSegment(0, (float) (measure.getLength() * Math.min(progress, 100) / 100), done, true);
        canvas.drawPath(done, outline);
        if (showProgress) {
            text.setColor(percentStyle.textColor);
            text.setTextSize(percentStyle.textSize * density);
            text.setTextAlign(percentStyle.align);
            // LEFT and RIGHT keep the text four half-strokes (two stroke widths) from the edge;
            // any other alignment is placed at the centre.
            float x = percentStyle.align == Paint.Align.LEFT ? 4 * half
                    : percentStyle.align == Paint.Align.RIGHT ? w - 4 * half : w / 2;
            // Ascent is negative, so shifting the baseline by half of descent + ascent centres the
            // glyphs vertically.
            float y = h / 2 - (text.descent() + text.ascent()) / 2;
            // The cast truncates, so 99.9 is shown as 99.
            canvas.drawText((int) progress + (percentStyle.percentSign ? "%" : ""), x, y, text);
        }
    }
}
