/*
 * Stand-in for the sign-in service's login screen, which Sign out starts by class name: it only
 * shows that this is the sign-in screen.
 */
package com.moviebox.panel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LoginActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView text = new TextView(this);
        text.setText("Sign in (the sign-in service's screen)");
        setContentView(text);
    }
}
