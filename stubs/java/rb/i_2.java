/*
 * Stand-in for the search-bar library's shaped background: a rounded rectangle that keeps the
 * corner size, elevation and interpolation it is set to, the corners shrinking as the
 * interpolation falls.
 */
package rb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class i_2 extends Drawable {
    public float cornerSize, elevation, interpolation = 1f;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static i_2 m(Context context) {
        i_2 drawable = new i_2();
        drawable.paint.setColor(0xff2b2930);
        return drawable;
    }

    public void a0(float value) { cornerSize = value; invalidateSelf(); }

    public void c0(float value) { elevation = value; invalidateSelf(); }

    public void e0(float value) { interpolation = value; invalidateSelf(); }

    @Override public void draw(Canvas canvas) {
        float radius = cornerSize * interpolation;
        canvas.drawRoundRect(new RectF(getBounds()), radius, radius, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
