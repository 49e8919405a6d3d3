/*
 * Stand-in for the host's player view: it keeps the player and its controller settings, and
 * holds a subtitle view whose visibility the captions setting drives.
 */
package androidx.media3.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.a0;

public class PlayerView extends FrameLayout {
    public a0 player;
    public boolean useController, showSubtitleButton;
    public int controllerShowTimeoutMs;
    final View subtitles;

    public PlayerView(Context context) {
        super(context);
        setFocusable(true);
        subtitles = new View(context);
        subtitles.setContentDescription("Subtitles");
        addView(subtitles, new LayoutParams(-1, -2));
    }

    public void setPlayer(a0 value) { player = value; }

    public void setUseController(boolean value) { useController = value; }

    public void setControllerShowTimeoutMs(int value) { controllerShowTimeoutMs = value; }

    public void setShowSubtitleButton(boolean value) { showSubtitleButton = value; }

    public View getSubtitleView() { return subtitles; }
}
