/*
 * Builds a full-screen, remote-friendly catalog browser entirely in code: a top navigation bar of
 * tabs over a host frame whose single child is swapped for each screen. A browse configuration is
 * loaded once in the background, and each of the home, movie and series tabs is built from it into
 * a cached Page of horizontal rows. A row fetches its titles only when scrolled near the viewport.
 * Background work runs on SelectData.metadata and comes back through runOnUiThread, guarded by the
 * alive flag and, for the configuration, by a generation counter so that late results are dropped.
 * Sub-screens such as grids, search and adult listings are pushed onto a back stack of detached
 * views that onBackPressed pops before leaving the tab or exiting.
 */
package com.calranix.select;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SelectCatalogActivity extends Activity {
    static final int BLACK=0xff080808, GOLD=0xffedc76c, MUTED=0xffbfb8a9;
    /**
     * tab names the selected navigation entry and picks the Page shown by show(). config stays
     * null until loadConfig succeeds, and show() keeps reloading it until then. alive turns false
     * in onDestroy so that queued UI callbacks stop touching views.
     */
    String tab="home"; JSONObject config; boolean alive=true;
    LinearLayout root,nav; FrameLayout host;
    /**
     * pages caches one built Page per tab, in insertion order, so returning to a tab keeps its
     * loaded rows and scroll position. It is cleared whenever a new configuration arrives. h runs
     * on the main thread and also carries the debounced hero updates, using the Page as the
     * message token.
     */
    final Handler h=new Handler(Looper.getMainLooper()); final LinkedHashMap<String,Page> pages=new LinkedHashMap<>();
    /**
     * back holds screens detached by push(), newest first. generation is bumped by each loadConfig
     * call, and only the callback whose captured value still matches may apply its result.
     */
    final ArrayDeque<View> back=new ArrayDeque<>(); int generation;
    /**
     * One browse screen: the hero artwork, title and overview at the top, the vertical body of
     * rows, and heroSet, which makes the first loaded row fill the hero only once.
     */
    static final class Page{ImageView artwork; LinearLayout body; boolean heroSet; TextView overview; ScrollView scroll; TextView title; ArrayList<Row> rows=new ArrayList<>();}
    /**
     * loading stops scan() from starting a second fetch while one is in flight. loaded stays true
     * after a failure too, so only the Retry button, which clears it, fetches again.
     */
    static final class Row{String key; LinearLayout box,tiles; TextView message; boolean loaded,loading;}
    /**
     * Callback that receives the next page number for a paged grid.
     */
    interface Paging{void go(int page);}
    /**
     * Converts dp to whole pixels, rounding half up; at density 1.5, dp(10) is 15 + 0.5, which
     * truncates to 15.
     */
    int dp(float v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}
    /**
     * With a native_mode extra the activity opens straight into one screen and hides the tab bar:
     * a collection, a genre list (genre id 28 when the extra is absent), the adult categories, or
     * a season picker for the series passed as JSON, finishing if that JSON cannot be parsed.
     * Without the extra it loads the browse configuration. build() must run first because every
     * mode uses nav and host.
     */
    @Override public void onCreate(Bundle s){super.onCreate(s);getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);SelectData.init(this);String mode=getIntent().getStringExtra("native_mode");build();if(mode!=null){nav.setVisibility(View.GONE);if(mode.equals("collection"))collection(getIntent().getStringExtra("collection"),getIntent().getStringExtra("collection_title"),1);else if(mode.equals("genre"))genreList(getIntent().getIntExtra("genre_id",28),getIntent().getStringExtra("genre_title"),getIntent().getStringExtra("genre_query"),1,true);else if(mode.equals("adult")){tab="adult";adultCategories();}else if(mode.equals("series")){display(new FrameLayout(this));try{seasons(new JSONObject(getIntent().getStringExtra("item")));}catch(Exception e){finish();}}}else loadConfig();}
    TextView text(String s,int sp,int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setIncludeFontPadding(false);return t;}
    GradientDrawable shape(int fill,int stroke){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(7));if(stroke!=0)d.setStroke(dp(2),stroke);return d;}
    /**
     * The states are matched in order, so a view that is both focused and pressed shows the
     * focused look. The empty state list is the default frame.
     */
    StateListDrawable focusBackground(){StateListDrawable s=new StateListDrawable();s.addState(new int[]{android.R.attr.state_focused},shape(0xff382b11,GOLD));s.addState(new int[]{android.R.attr.state_pressed},shape(0xff554017,GOLD));s.addState(new int[]{},shape(0xff171511,0xff403724));return s;}
    Button button(String s,View.OnClickListener c){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextSize(14);b.setTextColor(GOLD);b.setBackground(focusBackground());b.setFocusable(true);b.setMinimumHeight(0);b.setMinimumWidth(0);b.setPadding(dp(12),dp(7),dp(12),dp(7));b.setOnClickListener(c);return b;}
    /**
     * Lays out the root as a fixed 48dp tab bar above host, which takes all remaining height
     * through its weight of 1.
     */
    void build(){root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(BLACK);root.setPadding(dp(24),dp(14),dp(24),dp(10));setContentView(root);nav=new LinearLayout(this);nav.setGravity(Gravity.CENTER_VERTICAL);root.addView(nav,new LinearLayout.LayoutParams(-1,dp(48)));host=new FrameLayout(this);root.addView(host,new LinearLayout.LayoutParams(-1,0,1));navigation();}
    /**
     * Rebuilds the tab buttons from scratch so the Adult tab appears only while the "adult"
     * preference is on, and the current tab is marked selected and drawn in white. Settings calls
     * this again after toggling that preference.
     */
    void navigation(){nav.removeAllViews();TextView mark=text("MAINSTREAM SELECT",18,GOLD);mark.setTypeface(null,Typeface.BOLD);nav.addView(mark,new LinearLayout.LayoutParams(dp(195),-2));String[] tabs=SelectData.prefs().getBoolean("adult",false)?new String[]{"home","movie","tv","watchlist","adult","search","settings"}:new String[]{"home","movie","tv","watchlist","search","settings"};for(String t:tabs){Button b=button(t.equals("home")?"Home":t.equals("movie")?"Movies":t.equals("tv")?"Series":t.equals("watchlist")?"My List":t.equals("adult")?"Adult":t.equals("search")?"Search":"Settings",v->show(t));b.setSelected(tab.equals(t));if(tab.equals(t))b.setTextColor(Color.WHITE);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,dp(36));p.setMargins(dp(3),0,dp(3),0);nav.addView(b,p);}}
    /**
     * Switching tabs always empties the back stack. Settings, search, adult and My List are
     * rebuilt on each visit, while feed tabs reuse their cached Page. The scan is posted so it
     * runs after layout, once row positions are known.
     */
    void show(String t){if(!alive)return;tab=t;back.clear();navigation();if(t.equals("settings")){settings();return;}if(t.equals("search")){search(false);return;}if(t.equals("adult")){adultCategories();return;}if(t.equals("watchlist")){savedList();return;}if(config==null){loadConfig();return;}Page p=pages.get(t);if(p==null){p=feed(t);pages.put(t,p);}display(p.scroll);Page ready=p;h.post(()->scan(ready));}
    /**
     * Replaces the host content without remembering it; only push() keeps the old screen for Back.
     */
    void display(View v){host.removeAllViews();host.addView(v,new FrameLayout.LayoutParams(-1,-1));}
    /**
     * Detaches the current screen onto the back stack before showing v, so onBackPressed can
     * restore it intact.
     */
    void push(View v){if(host.getChildCount()>0)back.push(host.getChildAt(0));display(v);}
    /**
     * The browse config must report a revision of at least 20000, or the loader throws and shows
     * that message with a retry button. On success the Page cache is dropped and the current tab
     * is shown again. Callbacks from an older call fail the generation check and do nothing.
     */
    void loadConfig(){int g=++generation;LinearLayout busy=new LinearLayout(this);busy.setOrientation(LinearLayout.VERTICAL);TextView t=text("Loading your catalog…",20,GOLD);busy.addView(t);display(busy);SelectData.metadata.execute(()->{try{SelectData.migrateHistory();JSONObject result=SelectData.cached("browse_config",new JSONObject());if(result.optInt("revision")<20000)throw new Exception("Upload the included Mainstream Select panel update first.");runOnUiThread(()->{if(alive&&g==generation){config=result;pages.clear();show(tab);}});}catch(Exception e){runOnUiThread(()->{if(alive&&g==generation){t.setText("The catalog could not load. "+message(e));busy.addView(button("Try again",v->loadConfig()));}});}});}
    /**
     * Reports the innermost cause's message, so wrapped exceptions show their underlying text,
     * with a generic line when that message is null.
     */
    String message(Exception e){Throwable t=e;while(t.getCause()!=null)t=t.getCause();String s=t.getMessage();return s==null?"Please try again.":s;}
    /**
     * Body children, in order: the hero frame at index 0; on home only, an optional Continue
     * Watching row followed by the network and company rows; then one lazily loaded row per spec
     * in config[type]. A scroll listener on the ScrollView calls scan() so rows load as they
     * approach the viewport.
     */
    Page feed(String type){Page page=new Page();page.scroll=new ScrollView(this);page.scroll.setFillViewport(true);page.scroll.setSmoothScrollingEnabled(true);page.scroll.setClipToPadding(false);page.body=new LinearLayout(this);page.body.setOrientation(LinearLayout.VERTICAL);page.scroll.addView(page.body,new FrameLayout.LayoutParams(-1,-2));FrameLayout hero=new FrameLayout(this);page.body.addView(hero,new LinearLayout.LayoutParams(-1,dp(160)));page.artwork=new SelectImage(this);page.artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);hero.addView(page.artwork,new FrameLayout.LayoutParams(dp(500),-1,Gravity.RIGHT));View fade=new View(this);fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{BLACK,BLACK,0x00080808}));hero.addView(fade,new FrameLayout.LayoutParams(-1,-1));LinearLayout copy=new LinearLayout(this);copy.setOrientation(LinearLayout.VERTICAL);copy.setPadding(dp(8),dp(10),dp(15),dp(8));hero.addView(copy,new FrameLayout.LayoutParams(dp(455),-1,Gravity.LEFT));page.title=text("Mainstream Select",25,Color.WHITE);page.title.setTypeface(null,Typeface.BOLD);page.title.setMaxLines(1);page.title.setEllipsize(TextUtils.TruncateAt.END);copy.addView(page.title);page.overview=text("Choose something to watch.",14,MUTED);page.overview.setMaxLines(4);page.overview.setEllipsize(TextUtils.TruncateAt.END);LinearLayout.LayoutParams op=new LinearLayout.LayoutParams(-1,-2);op.topMargin=dp(12);copy.addView(page.overview,op);if(type.equals("home")){JSONArray continueItems=SelectData.saved("history");if(continueItems.length()>0)addStatic(page,"Continue Watching",continueItems,false);addBrands(page,"Popular Networks",config.optJSONArray("networks"),true);addBrands(page,"Popular Companies",config.optJSONArray("companies"),false);}JSONArray list=config.optJSONArray(type);if(list!=null)for(int i=0;i<list.length();i++){JSONObject spec=list.optJSONObject(i);if(spec!=null)addRow(page,spec);}page.scroll.getViewTreeObserver().addOnScrollChangedListener(()->scan(page));return page;}
    void heading(LinearLayout parent,String text){TextView v=text(text,19,Color.WHITE);v.setTypeface(null,Typeface.BOLD);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.setMargins(dp(6),dp(17),0,dp(8));parent.addView(v,p);}
    /**
     * Adds a horizontal scroller of the given height in dp to parent and returns its inner
     * container, which is where callers put their tiles.
     */
    LinearLayout horizontal(LinearLayout parent,int height){HorizontalScrollView scroller=new HorizontalScrollView(this);scroller.setHorizontalScrollBarEnabled(false);scroller.setSmoothScrollingEnabled(true);scroller.setClipToPadding(false);scroller.setPadding(dp(3),dp(3),dp(3),dp(3));LinearLayout tiles=new LinearLayout(this);tiles.setGravity(Gravity.CENTER_VERTICAL);scroller.addView(tiles,new FrameLayout.LayoutParams(-2,-1));parent.addView(scroller,new LinearLayout.LayoutParams(-1,dp(height)));return tiles;}
    /**
     * Each brand's key joins its source_ids with "|", for example ids 12 and 345 give
     * network_12|345, and falls back to its plain id when the list is empty. A logo request is
     * made only when logo_path is present; otherwise the tile shows just the name.
     */
    void addBrands(Page page,String label,JSONArray items,boolean network){heading(page.body,label);LinearLayout tiles=horizontal(page.body,100);if(items==null)return;for(int i=0;i<items.length();i++){JSONObject brand=items.optJSONObject(i);if(brand==null)continue;String ids="";JSONArray values=brand.optJSONArray("source_ids");if(values!=null)for(int j=0;j<values.length();j++)ids+=(j==0?"":"|")+values.optString(j);if(ids.isEmpty())ids=brand.optString("id");String key=(network?"network_":"company_")+ids;String name=brand.optString("name");FrameLayout tile=new FrameLayout(this);tile.setBackground(focusBackground());tile.setFocusable(true);tile.setContentDescription(name);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(186),dp(88));p.setMargins(dp(5),dp(3),dp(5),dp(3));tiles.addView(tile,p);LinearLayout face=new LinearLayout(this);face.setOrientation(LinearLayout.VERTICAL);face.setGravity(Gravity.CENTER);face.setPadding(dp(8),dp(8),dp(8),dp(8));face.setBackground(shape(0xfff7f3e9,0));FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(-1,-1);fp.setMargins(dp(4),dp(4),dp(4),dp(4));tile.addView(face,fp);ImageView logo=new SelectImage(this);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);face.addView(logo,new LinearLayout.LayoutParams(-1,0,1));TextView caption=text(name,12,0xff211b0d);caption.setGravity(Gravity.CENTER);face.addView(caption);String logoPath=brand.optString("logo_path");if(!logoPath.isEmpty())SelectData.image(logo,"https://image.tmdb.org/t/p/w300"+logoPath,dp(165));tile.setOnClickListener(v->collection(key,name,1));}}
    /**
     * Shows at most the first 10 items, plus a View all button that opens the whole array in a
     * local grid when there are more. The continue_row tag lets onActivityResult find and replace
     * this row.
     */
    void addStatic(Page page,String label,JSONArray source,boolean people){LinearLayout held=new LinearLayout(this);held.setOrientation(LinearLayout.VERTICAL);if(label.equals("Continue Watching"))held.setTag("continue_row");page.body.addView(held);heading(held,label);LinearLayout tiles=horizontal(held,187);for(int i=0;i<Math.min(source.length(),10);i++){JSONObject item=source.optJSONObject(i);if(item!=null)tile(tiles,item,page,116,177);}if(source.length()>10)tiles.addView(button("View all",v->localGrid(label,source)));}
    /**
     * Adds only a placeholder message; the tiles are fetched later by loadRow when scan() finds
     * the row near the viewport.
     */
    void addRow(Page page,JSONObject spec){Row row=new Row();row.key=spec.optString("key");row.box=new LinearLayout(this);row.box.setOrientation(LinearLayout.VERTICAL);page.body.addView(row.box);heading(row.box,spec.optString("title"));row.tiles=horizontal(row.box,187);row.message=text("Loading titles…",14,MUTED);row.message.setPadding(dp(12),0,0,0);row.tiles.addView(row.message,new LinearLayout.LayoutParams(dp(260),-2));page.rows.add(row);}
    // Starts loading rows that are on screen or close to it.
    void scan(Page page){if(!alive||page.scroll.getParent()==null)return;int top=page.scroll.getScrollY(),bottom=top+page.scroll.getHeight()+dp(280);for(Row row:page.rows)if(!row.loaded&&!row.loading&&row.box.getTop()<bottom&&row.box.getBottom()>top-dp(100))loadRow(page,row);}
    /**
     * Fetches page 1 of the row's collection key in the background, then replaces the placeholder
     * with up to 10 tiles and a View all button. The first row on a page that loads with items
     * sets the hero from its first item. On failure the row is marked loaded and shows a button
     * that clears loaded and loads again.
     */
    void loadRow(Page page,Row row){row.loading=true;SelectData.metadata.execute(()->{try{JSONArray source=SelectData.cached("collection",SelectData.object("key",row.key,"page",1)).optJSONArray("items");runOnUiThread(()->{if(!alive)return;row.loading=false;row.loaded=true;row.tiles.removeAllViews();if(source==null||source.length()==0){row.tiles.addView(text("No titles available right now.",14,MUTED));return;}for(int i=0;i<Math.min(source.length(),10);i++){JSONObject item=source.optJSONObject(i);if(item!=null)tile(row.tiles,item,page,116,177);}row.tiles.addView(button("View all  ›",v->collection(row.key,rowTitle(row.key),1)),new LinearLayout.LayoutParams(dp(130),dp(72)));if(!page.heroSet){page.heroSet=true;hero(page,source.optJSONObject(0));}});}catch(Exception e){runOnUiThread(()->{if(!alive)return;row.loading=false;row.loaded=true;row.tiles.removeAllViews();row.tiles.addView(button("Could not load · Retry",v->{row.loaded=false;loadRow(page,row);}));});}});}
    /**
     * Looks up the display title for a row key across the home, movie and tv specs, returning
     * "Titles" when there is no config or no match.
     */
    String rowTitle(String key){if(config==null)return"Titles";for(String t:new String[]{"home","movie","tv"}){JSONArray values=config.optJSONArray(t);if(values!=null)for(int i=0;i<values.length();i++){JSONObject row=values.optJSONObject(i);if(row!=null&&key.equals(row.optString("key")))return row.optString("title");}}return"Titles";}
    /**
     * An empty backdrop path is passed on as an empty URL rather than skipped, so the artwork call
     * still happens for every hero update.
     */
    void hero(Page page,JSONObject item){if(item==null)return;page.title.setText(title(item));page.overview.setText(item.optString("overview",""));String backdrop=item.optString("backdrop_path");SelectData.image(page.artwork,backdrop.isEmpty()?"":"https://image.tmdb.org/t/p/w780"+backdrop,dp(500));}
    /**
     * Prefers "title", then "name", then "Untitled".
     */
    String title(JSONObject item){return item.optString("title",item.optString("name","Untitled"));}
    /**
     * Year tiles have no poster and their label fills the tile. Other tiles use poster_path when
     * it is set and not the text "null", and otherwise the item's image field. Progress is
     * position*100/duration, so 1800 of 3600 shows 50; it shows 0 when the duration is missing.
     * Clicks open a year collection, an adult list or choose(). Only ordinary titles get the
     * options menu through long press or MENU. On feed pages, focus updates the hero after 140 ms,
     * and each newer focus cancels the pending one.
     */
    void tile(LinearLayout row,JSONObject item,Page page,int width,int height){LinearLayout tile=new LinearLayout(this);tile.setOrientation(LinearLayout.VERTICAL);tile.setFocusable(true);tile.setBackground(focusBackground());tile.setPadding(dp(4),dp(4),dp(4),dp(4));tile.setContentDescription(title(item));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(width),dp(height));p.setMargins(dp(5),dp(3),dp(5),dp(3));row.addView(tile,p);boolean year=item.optString("media_type").equals("year");if(!year){SelectImage poster=new SelectImage(this);if(item.optString("media_type").equals("adult_category"))poster.category=item.optInt("id",-1);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);poster.setBackgroundColor(0xff24211b);tile.addView(poster,new LinearLayout.LayoutParams(-1,0,1));String path=item.optString("poster_path"),thumb=item.optString("image");SelectData.image(poster,path.isEmpty()||path.equals("null")?thumb:"https://image.tmdb.org/t/p/w185"+path,dp(width));}TextView word=text(title(item),13,Color.WHITE);word.setGravity(Gravity.CENTER_VERTICAL);word.setMaxLines(2);word.setEllipsize(TextUtils.TruncateAt.END);tile.addView(word,new LinearLayout.LayoutParams(-1,year?-1:dp(35)));long position=item.optLong("position");if(position>0){ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setMax(100);long total=item.optLong("duration");bar.setProgress(total>0?(int)(position*100/total):0);bar.setProgressTintList(ColorStateList.valueOf(GOLD));tile.addView(bar,new LinearLayout.LayoutParams(-1,dp(3)));}tile.setOnClickListener(v->{if(year)collection(item.optString("year_media","tv")+"_year_"+item.optInt("id"),"Top "+(item.optString("year_media").equals("movie")?"Movies ":"Series ")+item.optInt("id"),1);else if(item.optString("media_type").equals("adult_category"))adultList(item.optInt("id"),title(item),"",freshPage(item.optInt("id")),true);else choose(item);});if(!year&&!item.optString("media_type").equals("adult_category")&&!item.optString("media_type").equals("adult")){tile.setOnLongClickListener(v->{options(item);return true;});tile.setOnKeyListener((v,k,e)->{if(k==KeyEvent.KEYCODE_MENU){if(e.getAction()==KeyEvent.ACTION_UP)options(item);return true;}return false;});}if(page!=null)tile.setOnFocusChangeListener((v,f)->{if(f){h.removeCallbacksAndMessages(page);h.postAtTime(()->{if(alive&&v.hasFocus())hero(page,item);},page,SystemClock.uptimeMillis()+140);}});}
    /**
     * The header bar is child 0 of the shell with the Back button at index 0 and the section label
     * at index 1; providerHeader depends on that layout when it swaps the label for a logo.
     */
    LinearLayout gridShell(String section){LinearLayout shell=new LinearLayout(this);shell.setOrientation(LinearLayout.VERTICAL);LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);shell.addView(bar);bar.addView(button("‹ Back",v->onBackPressed()));TextView label=text("   "+section,21,GOLD);label.setMaxLines(1);label.setEllipsize(TextUtils.TruncateAt.END);bar.addView(label,new LinearLayout.LayoutParams(0,-2,1));return shell;}
    // Replaces the header title with the bundled network logo when the key names a known network.
    void providerHeader(LinearLayout shell,String key,String fallback){try{if(key==null||!key.startsWith("network_"))return;String id=key.substring(8).split("\\|")[0];JSONArray networks=NativeCatalog.asset("select_brands.json").getJSONArray("networks");JSONObject match=null;for(int i=0;i<networks.length();i++){JSONObject brand=networks.getJSONObject(i);boolean found=brand.optString("id").equals(id);JSONArray ids=brand.optJSONArray("source_ids");if(ids!=null)for(int j=0;j<ids.length();j++)if(ids.optString(j).equals(id))found=true;if(found){match=brand;break;}}if(match==null)return;String asset="select_brand_network_"+match.optString("id")+".png";ImageView logo=new ImageView(this);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);logo.setContentDescription(match.optString("name",fallback));logo.setPadding(dp(8),dp(4),dp(8),dp(4));logo.setBackground(shape(0xffe2e2e2,0));Bitmap cached=NativeCatalog.providerArt.get(asset);if(cached!=null)logo.setImageBitmap(cached);else try(InputStream stream=getAssets().open(asset)){logo.setImageDrawable(Drawable.createFromStream(stream,asset));}LinearLayout bar=(LinearLayout)shell.getChildAt(0);bar.removeViewAt(1);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(120),dp(36));p.leftMargin=dp(12);bar.addView(logo,p);}catch(Exception ignored){}}
    /**
     * Only the first page is pushed onto the back stack; later pages replace the current screen.
     */
    void collection(String key,String section,int page){requestGrid(section,"collection",SelectData.object("key",key,"page",page),page,next->collection(key,section,next),page==1);}
    /**
     * The section label gets the query appended when one is given, for example "Action · war", and
     * a null query is sent as an empty string.
     */
    void genreList(int id,String name,String query,int page,boolean push){requestGrid(name+(query==null||query.isEmpty()?"":" · "+query),"genre_catalog",SelectData.object("genre",id,"query",query==null?"":query,"page",page),page,next->genreList(id,name,query,next,false),push);}
    /**
     * Builds a CatalogGrid with the section label, command, payload and push flag.
     */
    void requestGrid(String section,String command,JSONObject payload,int page,Paging more,boolean push){new CatalogGrid(this,section,command,payload,push);}
    /**
     * Columns come from the screen width in dp minus 64, clamped to 3–7 at 130dp each. A 1920px
     * screen at density 2 gives 896, which makes 6 columns of 139dp tiles that are 215dp tall.
     * Grid tiles get no Page, so they never drive a hero. The first tile is focused after layout
     * if nothing in the grid has focus.
     */
    void fillGrid(FrameLayout target,JSONArray items){ScrollView scroll=new ScrollView(this);scroll.setSmoothScrollingEnabled(true);LinearLayout grid=new LinearLayout(this);grid.setOrientation(LinearLayout.VERTICAL);scroll.addView(grid);int usable=(int)(getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density)-64,columns=Math.max(3,Math.min(7,usable/130)),width=Math.max(95,usable/columns-10);LinearLayout row=null;for(int i=0;i<items.length();i++){if(i%columns==0){row=new LinearLayout(this);grid.addView(row);}JSONObject item=items.optJSONObject(i);if(item!=null)tile(row,item,null,width,Math.min(235,(int)(width*1.55)));}target.removeAllViews();target.addView(scroll);h.post(()->{if(grid.findFocus()==null&&grid.getChildCount()>0&&grid.getChildAt(0) instanceof LinearLayout&&((LinearLayout)grid.getChildAt(0)).getChildCount()>0)((LinearLayout)grid.getChildAt(0)).getChildAt(0).requestFocus();});}
    /**
     * Shows an already loaded array as a pushed grid, with no network request.
     */
    void localGrid(String section,JSONArray items){LinearLayout shell=gridShell(section);FrameLayout grid=new FrameLayout(this);shell.addView(grid,new LinearLayout.LayoutParams(-1,0,1));fillGrid(grid,items);push(shell);}
    /**
     * Reads the saved watchlist each time, so changes made from the options dialog show after the
     * rebuild in options().
     */
    void savedList(){LinearLayout shell=gridShell("My List");JSONArray items=SelectData.saved("watchlist");if(items.length()==0)shell.addView(text("Add titles from the title options to save them here.",17,MUTED));else{FrameLayout grid=new FrameLayout(this);shell.addView(grid,new LinearLayout.LayoutParams(-1,0,1));fillGrid(grid,items);}display(shell);}
    /**
     * Collections open as a franchise collection grid, adult items go to launch(), and everything
     * else goes to the detail screen.
     */
    void choose(JSONObject item){if(item.optString("media_type").equals("collection"))collection("franchise_"+item.optInt("id"),title(item),1);else if(item.optString("media_type").equals("adult"))launch(item);else NativeUi.detail(this,item);}
    /**
     * The list toggle is always the last label. With saved history, index 0 resumes from the saved
     * entry. Any other play choice starts over from a copy of the item with "position" removed, so
     * the original object keeps its progress. Rebuilding My List right after a toggle keeps that
     * tab current.
     */
    void options(JSONObject item){if(item.optString("media_type").equals("collection"))choose(item);else if(item.optString("media_type").equals("adult")){launch(item);return;}else{JSONObject saved=SelectData.history(item);String[] labels=saved==null?new String[]{"Play",SelectData.listed(item)?"Remove from My List":"Add to My List"}:new String[]{"Continue watching","Play from beginning",SelectData.listed(item)?"Remove from My List":"Add to My List"};new AlertDialog.Builder(this).setTitle(title(item)).setItems(labels,(d,i)->{if(i==labels.length-1){SelectData.toggleList(item);Toast.makeText(this,SelectData.listed(item)?"Added to My List":"Removed from My List",Toast.LENGTH_SHORT).show();if(tab.equals("watchlist"))savedList();}else if(saved!=null&&i==0)launch(saved);else try{JSONObject fresh=new JSONObject(item.toString());fresh.remove("position");launch(fresh);}catch(Exception ignored){}}).setNegativeButton("Cancel",null).show();}}
    /**
     * Seasons numbered 0 or lower are left out of the picker. Errors reach the user through
     * toast(), which itself moves to the UI thread.
     */
    void seasons(JSONObject series){Toast.makeText(this,"Loading seasons…",Toast.LENGTH_SHORT).show();SelectData.metadata.execute(()->{try{JSONArray list=SelectData.cached("seasons",SelectData.object("id",series.optInt("id"))).getJSONArray("items");ArrayList<JSONObject> choices=new ArrayList<>();for(int i=0;i<list.length();i++){JSONObject season=list.optJSONObject(i);if(season!=null&&season.optInt("season_number")>0)choices.add(season);}String[] names=new String[choices.size()];for(int i=0;i<names.length;i++)names[i]=choices.get(i).optString("name");runOnUiThread(()->{if(!alive)return;if(names.length==0)Toast.makeText(this,"No seasons available.",Toast.LENGTH_LONG).show();else new AlertDialog.Builder(this).setTitle("Choose season").setItems(names,(d,i)->episodes(series,choices.get(i).optInt("season_number"))).setNegativeButton("Cancel",null).show();});}catch(Exception e){toast(message(e));}});}
    /**
     * Names each choice "Episode N · title". The chosen episode is launched as a copy of the
     * series with season and episode added, leaving the series object unchanged.
     */
    void episodes(JSONObject series,int season){SelectData.metadata.execute(()->{try{JSONArray list=SelectData.cached("episodes",SelectData.object("id",series.optInt("id"),"season",season)).getJSONArray("items");String[] names=new String[list.length()];for(int i=0;i<names.length;i++)names[i]="Episode "+list.optJSONObject(i).optInt("episode_number")+" · "+list.optJSONObject(i).optString("name");runOnUiThread(()->{if(!alive)return;new AlertDialog.Builder(this).setTitle("Choose episode").setItems(names,(d,i)->{try{JSONObject one=new JSONObject(series.toString());one.put("season",season).put("episode",list.optJSONObject(i).optInt("episode_number"));launch(one);}catch(Exception ignored){}}).setNegativeButton("Cancel",null).show();});}catch(Exception e){toast(message(e));}});}
    /**
     * Holds the view that had focus when the player was started, so focus can return to it
     * afterwards.
     */
    View playingReturn;
    /**
     * Only items whose media_type is "adult" open the player, with request code 21, which
     * onActivityResult checks; all other items go to the detail screen instead.
     */
    void launch(JSONObject item){if(!item.optString("media_type").equals("adult")){NativeUi.detail(this,item);return;}playingReturn=getCurrentFocus();Intent intent=new Intent(this,SelectPlayerActivity.class);intent.putExtra("item",item.toString());startActivityForResult(intent,21);}void toast(String message){runOnUiThread(()->{if(alive)Toast.makeText(this,message,Toast.LENGTH_LONG).show();});}
    /**
     * Toggling the adult preference rebuilds the tab bar at once, so the Adult tab appears or
     * disappears without restarting. The captions label re-reads the preference right after
     * apply(), which updates the in-memory value immediately.
     */
    void settings(){LinearLayout shell=gridShell("Settings");TextView version=text("Mainstream Select 2.0.10",17,MUTED);version.setPadding(dp(8),dp(20),0,dp(20));shell.addView(version);Button adult=button("Adult section: "+(SelectData.prefs().getBoolean("adult",false)?"On":"Off"),v->{boolean value=!SelectData.prefs().getBoolean("adult",false);SelectData.prefs().edit().putBoolean("adult",value).apply();((Button)v).setText("Adult section: "+(value?"On":"Off"));navigation();});shell.addView(adult,new LinearLayout.LayoutParams(dp(350),dp(52)));TextView adultHelp=text("Show or hide Adult in the menu.",14,MUTED);adultHelp.setPadding(dp(8),dp(8),0,dp(18));shell.addView(adultHelp);Button captions=button("Captions: "+(SelectData.prefs().getBoolean("captions",false)?"On":"Off"),v->{SelectData.prefs().edit().putBoolean("captions",!SelectData.prefs().getBoolean("captions",false)).apply();((Button)v).setText("Captions: "+(SelectData.prefs().getBoolean("captions",false)?"On":"Off"));});shell.addView(captions,new LinearLayout.LayoutParams(dp(350),dp(52)));TextView help=text("Uses available subtitle tracks. Captions are off by default.",14,MUTED);help.setPadding(dp(8),dp(8),0,dp(18));shell.addView(help);Button signOut=button("Sign out",v->new AlertDialog.Builder(this).setTitle("Sign out?").setPositiveButton("Sign out",(d,i)->signOut()).setNegativeButton("Cancel",null).show());shell.addView(signOut,new LinearLayout.LayoutParams(dp(350),dp(52)));display(shell);}
    /**
     * The logout request runs in the background and its failure is ignored, so the local token,
     * expiry and account key are cleared either way. The login screen is started by class name in
     * a fresh task that replaces this one.
     */
    void signOut(){SelectData.metadata.execute(()->{try{SelectData.call("logout",new JSONObject());}catch(Exception ignored){}runOnUiThread(()->{getSharedPreferences("mb_panel",MODE_PRIVATE).edit().remove("token").remove("expires").remove("account_key").apply();try{Intent i=new Intent(this,Class.forName("com.moviebox.panel.LoginActivity"));i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);startActivity(i);finish();}catch(Exception e){toast("Please reopen the app.");}});});}
    /**
     * Blank queries do nothing, and the keyboard is hidden before searching. The keyboard's action
     * key, or a hardware Enter once as it goes down, clicks the Search button. Adult search is
     * pushed so Back returns to the category screen; the normal search screen is a tab and
     * replaces the content.
     */
    void search(boolean adult){LinearLayout shell=gridShell(adult?"Search Adult":"Search movies and series");EditText input=new EditText(this);input.setSingleLine(true);input.setTextColor(Color.WHITE);input.setHintTextColor(MUTED);input.setHint("Enter a title");input.setBackground(shape(0xff1d1911,0xff80632d));shell.addView(input,new LinearLayout.LayoutParams(dp(500),dp(48)));Button go=button("Search",v->{String query=input.getText().toString().trim();if(query.isEmpty())return;((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(),0);if(adult)adultList(0,"Search results",query,0,true);else searchResults(query,1,true);});shell.addView(go,new LinearLayout.LayoutParams(dp(180),dp(44)));input.setOnEditorActionListener((v,a,e)->{if(e==null||e.getAction()==KeyEvent.ACTION_DOWN)go.performClick();return true;});if(adult)push(shell);else display(shell);}
    void searchResults(String query,int page,boolean push){requestGrid("Search: "+query,"search",SelectData.object("query",query,"page",page),page,next->searchResults(query,next,false),push);}
    /**
     * Falls back to home when the adult preference is off. Each loaded category is tagged
     * adult_category, so its tile opens adultList instead of the detail screen.
     */
    void adultCategories(){if(!SelectData.prefs().getBoolean("adult",false)){show("home");return;}LinearLayout shell=gridShell("Adult");Button find=button("Search titles",v->search(true));shell.addView(find);TextView status=text("Loading categories…",15,MUTED);shell.addView(status);FrameLayout grid=new FrameLayout(this);shell.addView(grid,new LinearLayout.LayoutParams(-1,0,1));display(shell);SelectData.metadata.execute(()->{try{JSONArray source=SelectData.cached("adult_categories",new JSONObject()).getJSONArray("items");for(int i=0;i<source.length();i++)source.optJSONObject(i).put("media_type","adult_category");runOnUiThread(()->{if(!alive)return;status.setText("Choose a category");adultCategoryPage(shell,grid,source,0);});}catch(Exception e){runOnUiThread(()->{if(alive){status.setText(message(e));shell.addView(button("Retry",v->adultCategories()));}});}});}
    /**
     * Pages the categories 20 at a time and replaces the previous controls, which are found by
     * their tag. With 45 categories, page 1 shows items 20–39 with both buttons, and page 2 shows
     * 40–44 with only Previous.
     */
    void adultCategoryPage(LinearLayout shell,FrameLayout grid,JSONArray source,int pageIndex){JSONArray page=new JSONArray();for(int i=pageIndex*20;i<Math.min(source.length(),pageIndex*20+20);i++)page.put(source.optJSONObject(i));fillGrid(grid,page);View old=shell.findViewWithTag("adultPages");if(old!=null)shell.removeView(old);LinearLayout controls=new LinearLayout(this);controls.setTag("adultPages");shell.addView(controls);if(pageIndex>0)controls.addView(button("Previous",v->adultCategoryPage(shell,grid,source,pageIndex-1)));if((pageIndex+1)*20<source.length())controls.addView(button("More categories",v->adultCategoryPage(shell,grid,source,pageIndex+1)));}
    /**
     * Moves forward 1 to 3 pages from the last one stored for this category, wrapping modulo 6,
     * and saves the result. After page 4 a step of 3 gives 7 % 6 = 1; with nothing stored, -1
     * yields 0–2.
     */
    int freshPage(int category){String key="adult_page_"+category;SharedPreferences prefs=SelectData.prefs();int last=prefs.getInt(key,-1);int page=(last+1+new Random().nextInt(3))%6;prefs.edit().putInt(key,page).apply();return page;}
    /**
     * If a later page returns nothing, page 0 is requested instead. Items are tagged adult and
     * shuffled. The label and pager use the page number the result reports, falling back to the
     * requested one. More titles needs has_more and a served page below 100. Paging buttons
     * replace the screen rather than stacking it.
     */
    void adultList(int category,String section,String query,int page,boolean push){if(!SelectData.prefs().getBoolean("adult",false))return;LinearLayout shell=gridShell(section);TextView status=text("Loading…",14,MUTED);shell.addView(status);FrameLayout grid=new FrameLayout(this);shell.addView(grid,new LinearLayout.LayoutParams(-1,0,1));LinearLayout pager=new LinearLayout(this);shell.addView(pager);if(push)push(shell);else display(shell);SelectData.metadata.execute(()->{try{JSONObject payload=SelectData.object("category_id",category,"query",query,"page",page);JSONObject result=SelectData.cached("adult_list",payload);JSONArray source=result.optJSONArray("items");if((source==null||source.length()==0)&&page>0){payload.put("page",0);result=SelectData.cached("adult_list",payload);source=result.optJSONArray("items");}if(source==null)source=new JSONArray();ArrayList<JSONObject> values=new ArrayList<>();for(int i=0;i<source.length();i++){JSONObject item=source.optJSONObject(i);item.put("media_type","adult");values.add(item);}Collections.shuffle(values);JSONArray shuffled=new JSONArray();for(JSONObject item:values)shuffled.put(item);int served=result.optInt("page",page);JSONObject finalResult=result;runOnUiThread(()->{if(!alive)return;status.setText(shuffled.length()==0?"No titles available.":"Page "+(served+1));fillGrid(grid,shuffled);if(served>0)pager.addView(button("Previous",v->adultList(category,section,query,served-1,false)));if(finalResult.optBoolean("has_more",false)&&served<100)pager.addView(button("More titles",v->adultList(category,section,query,served+1,false)));});}catch(Exception e){runOnUiThread(()->{if(alive){status.setText(message(e));pager.addView(button("Retry",v->adultList(category,section,query,page,false)));}});}});}
    /**
     * After the player returns, only the home Continue Watching row is rebuilt from saved history.
     * It is moved to index 1, just below the hero, because addStatic appends at the end. The
     * scroll position and the earlier focus are restored after layout.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request!=21)return;Page home=pages.get("home");if(home==null)return;int y=home.scroll.getScrollY();View oldContinue=home.body.findViewWithTag("continue_row");if(oldContinue!=null)home.body.removeView(oldContinue);JSONArray items=SelectData.saved("history");if(items.length()>0){addStatic(home,"Continue Watching",items,false);View added=home.body.findViewWithTag("continue_row");home.body.removeView(added);home.body.addView(added,1);}h.post(()->{home.scroll.scrollTo(0,y);if(playingReturn!=null&&playingReturn.isAttachedToWindow())playingReturn.requestFocus();});}
    /**
     * Back first pops a pushed screen. A native_mode launch then finishes, any tab other than home
     * returns to home, and only on home does Back ask before exiting.
     */
    @Override public void onBackPressed(){if(!back.isEmpty()){display(back.pop());return;}if(getIntent().hasExtra("native_mode")){finish();return;}if(!tab.equals("home")){show("home");return;}new AlertDialog.Builder(this).setTitle("Exit Mainstream Select?").setPositiveButton("Exit",(d,i)->finish()).setNegativeButton("Stay",null).show();}
    /**
     * Clearing alive makes pending background results ignore this activity, and removing all
     * handler messages drops queued hero updates and scans.
     */
    @Override public void onDestroy(){alive=false;h.removeCallbacksAndMessages(null);pages.clear();back.clear();super.onDestroy();}
}
