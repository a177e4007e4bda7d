/*
 * Draws one of nine stroked line icons, picked by the constant passed to the constructor, inside
 * the largest square that fits centered in the view. The constructor fixes the icon and sets round
 * caps and joins on the paint, and setTint stores a color and requests a redraw. onDraw rebuilds
 * every shape on each pass from fractions of the square's side, so an icon scales with whatever
 * size the layout gives it. The paint and path are fields shared by all passes, which is why each
 * pass resets them before drawing, and an icon value that matches no constant draws nothing.
 */
package wiki.rouge.phonemarkethelper;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Icon selectors compared in onDraw's if-else chain; the constructor does not check the value it
 * is given.
 */
final class AppIconView extends View {
    static final int TAG = 1;
    static final int TREND = 2;
    static final int CALCULATOR = 3;
    static final int RECORDS = 4;
    static final int SETTINGS = 5;
    static final int BACK = 6;
    static final int MORE = 7;
    static final int SEARCH = 8;
    static final int CAMERA = 9;

    private final int icon;
    /**
     * One paint is reused for outlines and for filled dots, because some icons switch it to FILL
     * partway through a draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int tint = AppUi.TEXT;

    AppIconView(Activity activity, int icon) {
        super(activity);
        this.icon = icon;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Only stores the color; onDraw applies it to the paint, and invalidate schedules that pass.
     */
    void setTint(int tint) {
        this.tint = tint;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Width 120 and height 80 give size 80, left 20 and top 0, centering an 80-pixel square
        // horizontally.
        float size = Math.min(width, height);
        float left = (width - size) / 2F;
        float top = (height - size) / 2F;
        paint.setColor(tint);
        // The stroke is 8.5% of the side with a floor of 2 pixels: a side of 80 gives 6.8, a side
        // of 20 gives 1.7, raised to 2.
        paint.setStrokeWidth(Math.max(2F, size * 0.085F));
        // Resets to STROKE because TAG, CALCULATOR and MORE leave the paint in FILL after their
        // previous draw.
        paint.setStyle(Paint.Style.STROKE);
        // The path is a field, so segments from the previous pass must be cleared before new
        // points are added.
        path.reset();
        if (icon == TAG) {
            path.moveTo(left + size * 0.18F, top + size * 0.24F);
            path.lineTo(left + size * 0.58F, top + size * 0.24F);
            path.lineTo(left + size * 0.86F, top + size * 0.52F);
            path.lineTo(left + size * 0.52F, top + size * 0.86F);
            path.lineTo(left + size * 0.18F, top + size * 0.52F);
            path.close();
            canvas.drawPath(path, paint);
            // The hole dot is filled after the outline is stroked, so the style change does not
            // affect the outline.
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(left + size * 0.38F, top + size * 0.43F, size * 0.07F, paint);
        } else if (icon == TREND) {
            canvas.drawLine(left + size * 0.20F, top + size * 0.78F, left + size * 0.20F, top + size * 0.60F, paint);
            canvas.drawLine(left + size * 0.43F, top + size * 0.78F, left + size * 0.43F, top + size * 0.48F, paint);
            canvas.drawLine(left + size * 0.66F, top + size * 0.78F, left + size * 0.66F, top + size * 0.34F, paint);
            path.moveTo(left + size * 0.17F, top + size * 0.48F);
            path.lineTo(left + size * 0.39F, top + size * 0.30F);
            path.lineTo(left + size * 0.55F, top + size * 0.41F);
            path.lineTo(left + size * 0.82F, top + size * 0.17F);
            canvas.drawPath(path, paint);
            // The arrowhead starts as its own path so it is not joined to the end of the trend
            // line.
            path.reset();
            path.moveTo(left + size * 0.66F, top + size * 0.18F);
            path.lineTo(left + size * 0.82F, top + size * 0.17F);
            path.lineTo(left + size * 0.81F, top + size * 0.33F);
            canvas.drawPath(path, paint);
        } else if (icon == CALCULATOR) {
            RectF body = new RectF(left + size * 0.23F, top + size * 0.12F, left + size * 0.77F, top + size * 0.88F);
            canvas.drawRoundRect(body, size * 0.08F, size * 0.08F, paint);
            canvas.drawRoundRect(new RectF(left + size * 0.33F, top + size * 0.24F,
                    left + size * 0.67F, top + size * 0.38F), size * 0.025F, size * 0.025F, paint);
            paint.setStyle(Paint.Style.FILL);
            // A 2 by 2 grid of key dots with centers at 0.38 and 0.62 across and 0.56 and 0.74
            // down.
            for (int row = 0; row < 2; row++) {
                for (int column = 0; column < 2; column++) {
                    canvas.drawCircle(left + size * (0.38F + column * 0.24F),
                            top + size * (0.56F + row * 0.18F), size * 0.045F, paint);
                }
            }
        } else if (icon == RECORDS) {
            canvas.drawRoundRect(new RectF(left + size * 0.22F, top + size * 0.20F,
                    left + size * 0.78F, top + size * 0.88F), size * 0.06F, size * 0.06F, paint);
            canvas.drawRoundRect(new RectF(left + size * 0.37F, top + size * 0.12F,
                    left + size * 0.63F, top + size * 0.30F), size * 0.04F, size * 0.04F, paint);
            canvas.drawLine(left + size * 0.36F, top + size * 0.49F, left + size * 0.65F,
                    top + size * 0.49F, paint);
            canvas.drawLine(left + size * 0.36F, top + size * 0.66F, left + size * 0.65F,
                    top + size * 0.66F, paint);
        } else if (icon == SETTINGS) {
            canvas.drawCircle(left + size * 0.50F, top + size * 0.50F, size * 0.20F, paint);
            canvas.drawCircle(left + size * 0.50F, top + size * 0.50F, size * 0.07F, paint);
            for (int i = 0; i < 8; i++) {
                // The angle steps by a quarter of pi, or 45 degrees, giving eight spokes evenly
                // around the ring.
                double angle = Math.PI * i / 4D;
                // Each spoke runs radially from 0.26 to 0.36 of the side, outside the ring of
                // radius 0.20.
                float innerX = left + size * (0.50F + 0.26F * (float) Math.cos(angle));
                float innerY = top + size * (0.50F + 0.26F * (float) Math.sin(angle));
                float outerX = left + size * (0.50F + 0.36F * (float) Math.cos(angle));
                float outerY = top + size * (0.50F + 0.36F * (float) Math.sin(angle));
                canvas.drawLine(innerX, innerY, outerX, outerY, paint);
            }
        } else if (icon == BACK) {
            path.moveTo(left + size * 0.65F, top + size * 0.18F);
            path.lineTo(left + size * 0.34F, top + size * 0.50F);
            path.lineTo(left + size * 0.65F, top + size * 0.82F);
            canvas.drawPath(path, paint);
        } else if (icon == MORE) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(left + size * 0.50F, top + size * 0.25F, size * 0.07F, paint);
            canvas.drawCircle(left + size * 0.50F, top + size * 0.50F, size * 0.07F, paint);
            canvas.drawCircle(left + size * 0.50F, top + size * 0.75F, size * 0.07F, paint);
        } else if (icon == SEARCH) {
            canvas.drawCircle(left + size * 0.43F, top + size * 0.42F, size * 0.24F, paint);
            canvas.drawLine(left + size * 0.61F, top + size * 0.61F, left + size * 0.82F,
                    top + size * 0.82F, paint);
        } else if (icon == CAMERA) {
            canvas.drawRoundRect(new RectF(left + size * 0.12F, top + size * 0.30F,
                    left + size * 0.88F, top + size * 0.82F), size * 0.08F, size * 0.08F, paint);
            // The top bump is left open; its ends sit on the body's top edge at y 0.30, so that
            // edge closes it.
            path.moveTo(left + size * 0.30F, top + size * 0.30F);
            path.lineTo(left + size * 0.38F, top + size * 0.18F);
            path.lineTo(left + size * 0.62F, top + size * 0.18F);
            path.lineTo(left + size * 0.70F, top + size * 0.30F);
            canvas.drawPath(path, paint);
            canvas.drawCircle(left + size * 0.50F, top + size * 0.55F, size * 0.15F, paint);
        }
    }
}
