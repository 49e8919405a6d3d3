/*
 * Stand-in for the host's media item: b makes one from an address. A "duration" query value in
 * milliseconds, where the address has one, is the length the player reports; else it is unknown.
 */
package androidx.media3.common;

import android.net.Uri;

public final class t {
    public final String uri;
    public final long duration;

    t(String uri, long duration) { this.uri = uri; this.duration = duration; }

    public static t b(String uri) {
        String length = Uri.parse(uri).getQueryParameter("duration");
        return new t(uri, length == null ? -1 : Long.parseLong(length));
    }
}
