/*
 * Shows one catalog action as a paged grid of posters. The constructor builds the status text,
 * GridView and retry button, shows the layout and loads page 1. load fetches a page on
 * SelectData.metadata; on the UI thread it drops duplicates, appends the rest to items and
 * refreshes. A new page loads when scrolling comes within five items of the end, or when a page
 * leaves the visible area unfilled. getView builds or reuses a Card sized from PosterLayout
 * values, which fitPosters recomputes when the grid's size changes.
 */
package com.calranix.select;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogGrid extends BaseAdapter implements AbsListView.OnScrollListener {
    final SelectCatalogActivity activity;
    final String action;
    /**
     * width, height, posterWidth and posterHeight are dp values from PosterLayout, converted with
     * activity.dp wherever they are used.
     */
    int height;
    /**
     * Last grid size in pixels handled by fitPosters; 0 until the first layout.
     */
    int lastHeight;
    int lastWidth;
    /**
     * Stops overlapping page requests; it is set and cleared only on the UI thread.
     */
    boolean loading;
    /**
     * Becomes false once a response has no more pages or page 500 has been loaded.
     */
    boolean more = true;
    int page = 1;
    int posterHeight;
    int posterWidth;
    final JSONObject request;
    final Button retry;
    final TextView status;
    final GridView grid;
    int width;
    final ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Keys of the form media_type:id for every item added, shared by all pages.
     */
    final Set<String> seen = new HashSet<>();

    /**
     * View holder, stored as the tag of its root so that recycled cells can be rebound.
     */
    static final class Card {
        FrameLayout frame;
        ImageView image;
        LinearLayout root;
        TextView title;
        TextView year;
    }

    CatalogGrid(SelectCatalogActivity activity, String title, String action, JSONObject request, boolean push) {
        this.activity = activity;
        this.action = action;
        this.request = request;
        LinearLayout layout = activity.gridShell(title);
        if (action.equals("collection")) {
            activity.providerHeader(layout, request.optString("key"), title);
        }
        this.status = activity.text("Loading titles…", 14, SelectCatalogActivity.MUTED);
        layout.addView(this.status);
        this.grid = new GridView(activity);
        int screenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density);
        // Initial dp sizes come from the screen minus 64 and 120, e.g. 1920x1080 px at density 2
        // gives 896 and 420. They apply until fitPosters sees the real grid size.
        PosterLayout initialPoster = new PosterLayout(screenWidth - 64, (int) ((activity.getResources().getDisplayMetrics().heightPixels / activity.getResources().getDisplayMetrics().density) - 120.0f));
        this.width = initialPoster.width;
        this.height = initialPoster.height;
        this.posterWidth = initialPoster.posterWidth;
        this.posterHeight = initialPoster.posterHeight;
        // The column count is fixed at 8; computed sizes only change the column width.
        this.grid.setNumColumns(8);
        this.grid.setColumnWidth(activity.dp(this.width));
        this.grid.setHorizontalSpacing(activity.dp(10.0f));
        this.grid.setVerticalSpacing(activity.dp(10.0f));
        // Columns widen to fill the row.
        this.grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        this.grid.setClipToPadding(false);
        this.grid.setPadding(activity.dp(4.0f), activity.dp(4.0f), activity.dp(4.0f), activity.dp(4.0f));
        // A transparent selector, because each card's posterFocus background shows the focus
        // instead.
        this.grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        this.grid.setDrawSelectorOnTop(false);
        this.grid.setAdapter(this);
        // The new size is passed in pixels.
        this.grid.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitPosters(right - left, bottom - top));
        this.grid.setOnScrollListener(this);
        this.grid.setOnItemClickListener((parent, clickView, position, id) -> {
            JSONObject selected = this.items.get(position);
            if (selected.optString("media_type").equals("year")) {
                // The collection key joins year_media (default "tv"), "_year_" and the id, e.g.
                // "movie_year_7".
                activity.collection(selected.optString("year_media", "tv") + "_year_" + selected.optInt("id"), selected.optString("title"), 1);
            } else {
                activity.choose(selected);
            }
        });
        this.grid.setOnItemLongClickListener((parent, clickView, position, id) -> {
            activity.options(this.items.get(position));
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        // Zero height with weight 1 gives the grid all the space left over.
        layout.addView(this.grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        this.retry = activity.button("Retry loading more", view -> load());
        this.retry.setVisibility(View.GONE);
        layout.addView(this.retry);
        if (push) {
            activity.push(layout);
        } else {
            activity.display(layout);
        }
        load();
    }

    // Recomputes the poster sizes when the grid's measured size changes
    void fitPosters(int width, int height) {
        // Zero sizes and repeated layouts at the same size are ignored, so notifyDataSetChanged
        // runs only on a real change.
        if (width > 0 && height > 0) {
            if (this.lastWidth != width || this.lastHeight != height) {
                this.lastWidth = width;
                this.lastHeight = height;
                float density = this.activity.getResources().getDisplayMetrics().density;
                // Pixels are divided by density so that PosterLayout receives dp, as in the
                // constructor.
                PosterLayout poster = new PosterLayout((int) (width / density), (int) (height / density));
                this.width = poster.width;
                this.height = poster.height;
                this.posterWidth = poster.posterWidth;
                this.posterHeight = poster.posterHeight;
                this.grid.setNumColumns(8);
                this.grid.setColumnWidth(this.activity.dp(this.width));
                // Rebinds every visible cell so that getView applies the new sizes.
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        Card card;
        // A recycled view is reused only if its tag holds a Card.
        if ((recycledView instanceof LinearLayout) && (recycledView.getTag() instanceof Card)) {
            card = (Card) recycledView.getTag();
        } else {
            card = new Card();
            card.root = new LinearLayout(this.activity);
            card.root.setOrientation(LinearLayout.VERTICAL);
            card.root.setGravity(Gravity.CENTER_HORIZONTAL);
            card.root.setPadding(this.activity.dp(3.0f), this.activity.dp(3.0f), this.activity.dp(3.0f), this.activity.dp(3.0f));
            card.root.setBackgroundColor(Color.TRANSPARENT);
            card.frame = new FrameLayout(this.activity);
            // Lets the frame take the cell's selected and focused state, so the posterFocus
            // background can react to it.
            card.frame.setDuplicateParentStateEnabled(true);
            card.frame.setBackground(posterFocus());
            card.frame.setPadding(this.activity.dp(3.0f), this.activity.dp(3.0f), this.activity.dp(3.0f), this.activity.dp(3.0f));
            card.root.addView(card.frame, new LinearLayout.LayoutParams(this.activity.dp(this.posterWidth), this.activity.dp(this.posterHeight)));
            card.image = new ImageView(this.activity);
            card.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.frame.addView(card.image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            card.year = this.activity.text("", 24, SelectCatalogActivity.GOLD);
            card.year.setGravity(Gravity.CENTER);
            card.year.setVisibility(View.GONE);
            card.frame.addView(card.year, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            card.title = this.activity.text("", 14, Color.WHITE);
            card.title.setDuplicateParentStateEnabled(true);
            // The first color is used in the selected state and the second in every other state.
            card.title.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[0]}, new int[]{SelectCatalogActivity.GOLD, 0xffeeeeee}));
            card.title.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            card.title.setMaxLines(2);
            card.title.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.activity.dp(34.0f));
            titleParams.topMargin = this.activity.dp(4.0f);
            card.root.addView(card.title, titleParams);
            card.root.setTag(card);
        }
        // Sizes are set on every bind, recycled cards included, because fitPosters may have
        // changed them since the card was built.
        card.root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.activity.dp(this.height)));
        card.frame.setLayoutParams(new LinearLayout.LayoutParams(this.activity.dp(this.posterWidth), this.activity.dp(this.posterHeight)));
        JSONObject item = this.items.get(position);
        card.title.setText(this.activity.title(item));
        // Year entries show their title in place of a poster
        boolean isYear = item.optString("media_type").equals("year");
        // A year card shows only the large centered text; its image and title are hidden.
        card.year.setText(isYear ? this.activity.title(item) : "");
        card.year.setVisibility(isYear ? View.VISIBLE : View.GONE);
        card.image.setVisibility(isYear ? View.GONE : View.VISIBLE);
        card.title.setVisibility(isYear ? View.GONE : View.VISIBLE);
        card.root.setContentDescription(this.activity.title(item));
        String poster = item.optString("poster_path");
        // An empty or literal "null" poster_path falls back to the item's image field; otherwise
        // the path is appended to a fixed image base.
        SelectData.image(card.image, (poster.isEmpty() || poster.equals("null")) ? item.optString("image") : "https://image.tmdb.org/t/p/w342" + poster, this.activity.dp(this.posterWidth));
        return card.root;
    }

    Drawable posterFocus() {
        StateListDrawable states = new StateListDrawable();
        int[] stateAttrs = {android.R.attr.state_selected, android.R.attr.state_activated, android.R.attr.state_focused};
        for (int stateAttr : stateAttrs) {
            states.addState(new int[]{stateAttr}, this.activity.shape(0, SelectCatalogActivity.GOLD));
        }
        // The empty state set goes last because StateListDrawable uses the first matching entry,
        // so it only applies when none of the three states is set.
        states.addState(new int[0], this.activity.shape(0, 0));
        return states;
    }

    void load() {
        // At most one request runs at a time; calls while one is loading, after the last page or
        // after the activity is gone do nothing.
        if (!this.loading && this.more && this.activity.alive) {
            this.loading = true;
            this.retry.setVisibility(View.GONE);
            // Captured so that the result is tied to the page that was asked for.
            final int requestedPage = this.page;
            SelectData.metadata.execute(() -> {
                try {
                    // A copy made through toString, so the shared request never gets a page field.
                    JSONObject requestWithPage = new JSONObject(this.request.toString());
                    requestWithPage.put("page", requestedPage);
                    JSONObject response = SelectData.cached(this.action, requestWithPage);
                    JSONArray values = response.optJSONArray("items");
                    ArrayList<JSONObject> pageItems = new ArrayList<>();
                    if (values != null) {
                        for (int i = 0; i < values.length(); i++) {
                            JSONObject item = values.optJSONObject(i);
                            if (item != null) {
                                pageItems.add(item);
                            }
                        }
                    }
                    // Reads hasMore, falls back to has_more, and then to false.
                    boolean hasMore = response.optBoolean("hasMore", response.optBoolean("has_more", false));
                    this.activity.runOnUiThread(() -> {
                        // Cleared even when the activity is gone, so loading never stays stuck.
                        this.loading = false;
                        if (this.activity.alive) {
                            // Skip titles already shown from earlier pages
                            for (JSONObject item : pageItems) {
                                String identity = item.optString("media_type") + ":" + item.optString("id");
                                if (this.seen.add(identity)) {
                                    this.items.add(item);
                                }
                            }
                            this.page = requestedPage + 1;
                            // E.g. requestedPage 500 with hasMore true still sets more to false.
                            this.more = hasMore && requestedPage < 500;
                            notifyDataSetChanged();
                            this.status.setText(this.items.isEmpty() ? "No titles available right now." : this.more ? "Scroll for more titles" : "All available titles loaded");
                            // Only the first page moves focus to the first poster, so later pages
                            // do not take focus away from the user's place.
                            if (requestedPage == 1 && !this.items.isEmpty()) {
                                this.grid.requestFocus();
                                this.grid.setSelection(0);
                            }
                            // If the new items still end within five of the last visible position,
                            // the next page is fetched at once, because no scroll event may arrive
                            // to do it.
                            if (this.more && this.grid.getLastVisiblePosition() >= this.items.size() - 5) {
                                load();
                            }
                        }
                    });
                } catch (Exception failure) {
                    this.activity.runOnUiThread(() -> {
                        this.loading = false;
                        if (this.activity.alive) {
                            // Items already loaded stay; the message differs between an empty grid
                            // and a partial one, and the retry button calls load again.
                            this.status.setText(this.items.isEmpty() ? this.activity.message(failure) : this.items.size() + " titles loaded · could not load more");
                            this.retry.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int first, int visible, int total) {
        // E.g. total 40, first 30 and visible 6 gives 36 ≥ 35, so a load starts; load ignores the
        // call while a request is in flight.
        if (total > 0 && first + visible >= total - 5) {
            load();
        }
    }
}
