/*
 * Stand-in for the host's router: c starts a navigation to a route; the navigation keeps its
 * extras and, once p runs it, becomes the last one, so a run can show where the app was sent.
 */
package com.therouter;

import com.therouter.router.Navigator;

public final class TheRouter {
    public static Navigator last;

    public static Navigator c(String route) { return new Navigator(route); }
}
