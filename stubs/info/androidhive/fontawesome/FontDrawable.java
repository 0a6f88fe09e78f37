// Stand-in for the icon-font drawable of the unserved library info.androidhive.fontawesome (no icon font here).
package info.androidhive.fontawesome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Sized like the glyph at the text size (sp); instead of the glyph of stringRes it draws a plain
 * placeholder: a filled circle for a solid icon, a ring for a regular one, in the text colour.
 */
public class FontDrawable extends Drawable {

    private final Context context;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float textSize;

    public FontDrawable(Context context, int stringRes, boolean solid, boolean brand) {
        this.context = context;
        paint.setColor(Color.BLACK);
        paint.setStyle(solid || brand ? Paint.Style.FILL : Paint.Style.STROKE);
        setTextSize(16f);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setTextSize(float sp) {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        paint.setStrokeWidth(Math.max(1f, textSize / 8));
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(textSize);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(textSize);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float r = Math.min(b.width(), b.height()) / 2f - paint.getStrokeWidth();
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.max(r, 1f), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
