/* Stand-in for the host's fragment: a plain object with a context and a view. */
package androidx.fragment.app;

import android.content.Context;
import android.view.View;

public class Fragment {
    Context context;
    View view;

    public Fragment() { }

    public Fragment(Context context, View view) { this.context = context; this.view = view; }

    public Context getContext() { return context; }

    public View getView() { return view; }
}
