/*
 * Stand-in for the host router's navigation: u and s put text and number extras, p opens it.
 */
package com.therouter.router;

import android.content.Context;

import com.therouter.TheRouter;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Navigator {
    public final String route;
    public final Map<String, Object> extras = new LinkedHashMap<>();

    public Navigator(String route) { this.route = route; }

    public Navigator u(String key, String value) { extras.put(key, value); return this; }

    public Navigator s(String key, int value) { extras.put(key, value); return this; }

    public void p(Context context, wf.c callback) { TheRouter.last = this; }

    @Override public String toString() { return route + " " + extras; }
}
