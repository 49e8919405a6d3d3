/*
 * An ImageView that remembers its url and width and, when category is 0 or more, draws an "18+"
 * placeholder while it has no drawable. A failed load reaches failed(), which asks the repairs
 * pool for adult_category_image through SelectData.cached and reconfigures the view on the main
 * thread with the returned url.
 */
package com.calranix.select;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import org.json.JSONObject;

public final class SelectImage extends ImageView {
    String url = "";
    int width = 240;
    int category = -1;
    /**
     * Set on the first repair and never cleared here, so each view attempts at most one repair.
     */
    boolean repairing;

    public SelectImage(Context context) { super(context); }

    void configure(String value, int requestedWidth) {
        url = value == null ? "" : value;
        // The width is raised to at least 1.
        width = Math.max(1, requestedWidth);
        if (url.isEmpty()) {
            setImageDrawable(null);
            // An empty url on a view with a category goes straight to repair.
            if (category >= 0) failed();
            return;
        }
        SelectData.imageNow(this, url, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The placeholder is drawn only when a category is set and no image is showing.
        if (category < 0 || getDrawable() != null) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xffedc76c);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24 * getResources().getDisplayMetrics().density);
        canvas.drawText("18+", getWidth() / 2f, getHeight() / 2f, paint);
    }

    void failed() {
        if (category < 0 || repairing) return;
        repairing = true;
        SelectData.repairs.execute(() -> {
            try {
                JSONObject response = SelectData.cached("adult_category_image", SelectData.object("category_id", category));
                String repaired = response.optString("image");
                // An empty or unchanged url is ignored, so a repair never reloads the image that
                // just failed.
                if (!repaired.isEmpty() && !repaired.equals(url)) SelectData.main.post(() -> configure(repaired, width));
            } catch (Exception ignored) { }
        });
    }
}
