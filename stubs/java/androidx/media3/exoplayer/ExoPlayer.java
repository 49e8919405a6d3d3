/*
 * Stand-in for the host's player implementation: its builder b, made with a Context, gives the
 * player with h.
 */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.a0;

public class ExoPlayer extends a0 {
    public static final class b {
        public b(Context context) { }

        public ExoPlayer h() { return new ExoPlayer(); }
    }
}
