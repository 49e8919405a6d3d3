/*
 * Stand-in for the search-bar library's bar: a row holding a navigation icon, a text view and an
 * optional center view, with the corner size of its background. b_2 is the on-load intro
 * listener that j_2 calls at the intro's start (b) and end (a).
 */
package com.google.android.material.search;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchBar extends LinearLayout {
    final j_2 animation;
    final TextView text;
    View center;

    public SearchBar(Context context, j_2 animation, View centerView) {
        super(context);
        this.animation = animation;
        setGravity(Gravity.CENTER_VERTICAL);
        ImageView navigation = new ImageView(context);
        navigation.setContentDescription("Navigate up");
        addView(navigation, new LayoutParams(48, 48));
        text = new TextView(context);
        text.setText("Search");
        addView(text, new LayoutParams(0, -2, 1));
        center = centerView;
        if (center != null) addView(center);
    }

    public TextView getTextView() { return text; }

    public View getCenterView() { return center; }

    public float getCornerSize() { return getHeight() / 2f; }

    public void stopOnLoadAnimation() { animation.K(this); }

    public abstract static class b_2 {
        public void a() { }

        public void b() { }
    }
}
