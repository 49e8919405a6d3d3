/*
 * Stand-in for the host's main screen: topTabs are its tabs, and showPageByTabs shows a new tab
 * list. b is a tab: key a, label b and title c.
 */
package com.transsion.subroom.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    public List<b> topTabs = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private void showPageByTabs(List tabs, an.a callback) { topTabs = new ArrayList<>(tabs); }

    public static class b {
        public final String a, b, c;

        public b(String a, String b, String c) { this.a = a; this.b = b; this.c = c; }

        @Override public String toString() { return a; }
    }
}
