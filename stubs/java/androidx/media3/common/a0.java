/*
 * Stand-in for the host's player: it decodes and draws nothing. It keeps the media item it was
 * given (f0), whether it plays (l, pause), and a position that moves with the clock while it plays
 * and jumps on seekTo (f); its duration is the media item's, or unknown (-1). k reports the error
 * that a run gives it in `error`, else null.
 */
package androidx.media3.common;

import android.os.SystemClock;

public class a0 {
    public t item;
    public boolean playing, prepared, released;
    public Exception error;
    long position, since;

    public Exception k() { return error; }

    public void l(boolean play) {
        position = f();
        since = SystemClock.uptimeMillis();
        playing = play && !released;
    }

    public void pause() { l(false); }

    public void f0(t value) { item = value; position = 0; }

    public void prepare() { prepared = true; }

    public void seekTo(long value) { position = value; since = SystemClock.uptimeMillis(); }

    public long f() { return playing ? position + SystemClock.uptimeMillis() - since : position; }

    public long getDuration() { return item == null ? -1 : item.duration; }

    public void release() { l(false); released = true; }
}
