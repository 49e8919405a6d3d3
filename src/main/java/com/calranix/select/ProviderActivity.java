/*
 * Shows a fullscreen, TV-style title catalog for one provider and plays a chosen title in a
 * VideoView. catalog builds the grid screen and asks SelectBridge for a page of titles on a worker
 * thread. A title button leads to play, either directly or through the episode dialog, and play
 * then fetches links and calls showPlayer. Every screen is rebuilt from scratch by base. The
 * fields type, page, links, selected and playing are shared between screens, and the background
 * callbacks only touch them through runOnUiThread.
 */
package com.calranix.select;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderActivity extends Activity {
    /**
     * links is the current list of playable link objects, and selected indexes into it; showPlayer
     * needs both set, with links non-empty.
     */
    VideoView video; LinearLayout root, bar; GridLayout grid; TextView status; JSONArray links;
    int selected = 0; boolean stopped;
    /**
     * type is either "movie" or "tv" and page starts at 1. playing keeps the last provider_play
     * request so that moreLinks can repeat it.
     */
    String provider, type = "movie"; int page = 1; JSONObject playing;

    @Override public void onCreate(Bundle b){
        super.onCreate(b);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The intent must carry a "provider" extra, because catalog calls toUpperCase on it.
        SelectBridge.init(this); provider=getIntent().getStringExtra("provider"); catalog();
    }
    /**
     * Text is dark on the gold gradient when the button is focused or pressed, and light on the
     * dark base otherwise, so D-pad focus stays visible.
     */
    Button button(String s, View.OnClickListener c){Button x=new Button(this);x.setText(s);
        x.setTextColor(new android.content.res.ColorStateList(new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{}}, new int[]{0xFF211604, 0xFF211604, 0xFFF3CD73}));
        android.graphics.drawable.StateListDrawable d=new android.graphics.drawable.StateListDrawable();
        android.graphics.drawable.GradientDrawable focus = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFF7DC90, 0xFFD6A748});
        focus.setCornerRadius(12);
        android.graphics.drawable.GradientDrawable base = new android.graphics.drawable.GradientDrawable();
        base.setColor(0xFF19140D);
        base.setCornerRadius(12);
        base.setStroke(2, 0xFF80602A);
        // A StateListDrawable uses the first state that matches, so the empty default state has to
        // be added last.
        d.addState(new int[]{android.R.attr.state_focused}, focus);
        d.addState(new int[]{android.R.attr.state_pressed}, focus);
        d.addState(new int[]{}, base);
        x.setBackground(d); x.setFocusable(true); x.setOnClickListener(c); return x;}
    /**
     * Replaces the whole content view, so any earlier screen and its views are dropped.
     */
    void base(){root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(28,16,28,16);root.setBackgroundColor(0xFF080705);setContentView(root);} 
    /**
     * Setting video to null tells onBackPressed and onPause that no player is on screen.
     */
    void catalog(){video=null;base(); bar=new LinearLayout(this);root.addView(bar);bar.addView(button("‹ Back",v->finish()));
        TextView t=new TextView(this);t.setText("  Mainstream Select · "+provider.toUpperCase());t.setTextSize(21);t.setTextColor(Color.WHITE);bar.addView(t);
        bar.addView(button("Movies",v->{type="movie";page=1;catalog();})); bar.addView(button("TV Shows",v->{type="tv";page=1;catalog();}));
        status=new TextView(this);status.setTextColor(Color.WHITE);status.setText("Loading titles…");root.addView(status);
        ScrollView s=new ScrollView(this);grid=new GridLayout(this);grid.setColumnCount(5);s.addView(grid);root.addView(s,new LinearLayout.LayoutParams(-1,0,1));
        // Previous is clamped at page 1, so pressing it on page 1 just reloads page 1.
        LinearLayout nav=new LinearLayout(this);root.addView(nav);nav.addView(button("Previous",v->{page=Math.max(1,page-1);catalog();}));
        nav.addView(button("Next page",v->{page++;catalog();}));
        // The response is dropped if type or page changed while it loaded. For example, pressing
        // Next twice from page 1 drops the page-2 reply, because page is 3 by then.
        final String loadingType=type; final int loadingPage=page;
        SelectBridge.workers.execute(()->{try{JSONArray r=SelectBridge.request("catalog",new JSONObject().put("provider",provider).put("type",loadingType).put("page",loadingPage)).getJSONArray("results");
            runOnUiThread(()->{if(isFinishing()||!type.equals(loadingType)||page!=loadingPage)return;status.setText("Page "+page+" · US availability · TMDB / JustWatch");
            // Each result becomes a card with a 152×180 poster above a title button; the label
            // uses "title" and falls back to "name".
            for(int i=0;i<r.length();i++){JSONObject m=r.optJSONObject(i);LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(5,8,5,8);ImageView poster=new ImageView(this);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // TV titles ask for a season and episode first, while movies play as season 1,
                    // episode 1.
                    card.addView(poster,new LinearLayout.LayoutParams(152,180)); card.addView(button(m.optString("title",m.optString("name")),v->{if(type.equals("tv"))episode(m);else play(m,1,1);}),new LinearLayout.LayoutParams(152,60));grid.addView(card);
                    // Posters load on their own pool with 5 s connect and 7 s read timeouts. An
                    // empty or "null" path is skipped, and any failure leaves the poster blank.
                    String path=m.optString("poster_path");if(!path.isEmpty()&&!path.equals("null"))SelectBridge.imageWorkers.execute(()->{try{HttpURLConnection c=(HttpURLConnection)new URL("https://image.tmdb.org/t/p/w342"+path).openConnection();c.setConnectTimeout(5000);c.setReadTimeout(7000);try{Bitmap bmp=BitmapFactory.decodeStream(c.getInputStream());runOnUiThread(()->poster.setImageBitmap(bmp));}finally{c.disconnect();}}catch(Exception ignored){}});}
            });}catch(Exception e){runOnUiThread(()->status.setText(e.getMessage()));}});
    }
    /**
     * The number input type makes both fields numeric. Values below 1 become 1, and empty or
     * non-numeric text makes parseInt throw, which shows the toast instead.
     */
    void episode(JSONObject show){LinearLayout f=new LinearLayout(this);f.setOrientation(LinearLayout.VERTICAL);EditText s=new EditText(this),e=new EditText(this);s.setInputType(InputType.TYPE_CLASS_NUMBER);e.setInputType(InputType.TYPE_CLASS_NUMBER);s.setHint("Season");e.setHint("Episode");s.setText("1");e.setText("1");f.addView(s);f.addView(e);new AlertDialog.Builder(this).setTitle("Choose season and episode").setView(f)
        .setPositiveButton("Play",(d,w)->{try{play(show,Math.max(1,Integer.parseInt(s.getText().toString())),Math.max(1,Integer.parseInt(e.getText().toString())));}catch(Exception x){Toast.makeText(this,"Enter a season and episode number.",Toast.LENGTH_LONG).show();}}).setNegativeButton("Cancel",null).show();}
    void play(JSONObject m,int season,int episode){
        // Start with a single link; the Links picker can request more.
        JSONObject req; try{req=new JSONObject().put("id",m.getInt("id")).put("type",type).put("season",season).put("episode",episode).put("limit",1);}catch(Exception x){return;}playing=req;status.setText("Loading…");SelectBridge.workers.execute(()->{try{JSONArray links=SelectBridge.request("provider_play",req).getJSONArray("links");if(links.length()==0)throw new java.io.IOException("No links available for this title.");runOnUiThread(()->{this.links=links;selected=0;showPlayer();});}catch(Exception e){runOnUiThread(()->status.setText(e.getMessage()));}});
    }
    void showPlayer(){base();video=new VideoView(this);root.addView(video,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout nav=new LinearLayout(this);root.addView(nav);nav.addView(button("‹ Titles",v->{video.stopPlayback();catalog();}));nav.addView(button("Links",v->moreLinks()));
        MediaController c=new MediaController(this);c.setAnchorView(video);video.setMediaController(c);video.setOnPreparedListener(p->video.start());
        // On an error the player moves on to the next link. Once the list runs out it shows a
        // toast, and returning true marks the error as handled.
        video.setOnErrorListener((p,w,x)->{if(++selected<links.length())video.setVideoURI(Uri.parse(links.optJSONObject(selected).optString("file")));else Toast.makeText(this,"This link could not play. Open Links to try another.",Toast.LENGTH_LONG).show();return true;});
        video.setVideoURI(Uri.parse(links.optJSONObject(selected).optString("file")));video.requestFocus();}
    /**
     * The request is copied through toString so that raising limit to 5 leaves playing unchanged.
     * The links are dropped if this player has left the screen while they loaded.
     */
    void moreLinks(){ProgressDialog pd=ProgressDialog.show(this,"Links","Loading available links…",true,true);VideoView shown=video;SelectBridge.workers.execute(()->{try{JSONObject req=new JSONObject(playing.toString());req.put("limit",5);JSONArray all=SelectBridge.request("provider_play",req).getJSONArray("links");
        runOnUiThread(()->{pd.dismiss();if(video!=shown)return;links=all;String[] x=new String[all.length()];for(int i=0;i<x.length;i++)x[i]="Direct Mainstream Server Link "+(i+1);
        // The current position is read before switching, so the new link resumes at the same
        // point.
        new AlertDialog.Builder(this).setTitle("Mainstream Server Links").setItems(x,(d,i)->{selected=i;int p=video.getCurrentPosition();video.setVideoURI(Uri.parse(links.optJSONObject(i).optString("file")));video.seekTo(p);video.start();}).setNegativeButton("Close",null).show();});
    }catch(Exception e){runOnUiThread(()->{pd.dismiss();Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();});}});}
    /**
     * Inside the player, Back stops playback and returns to the catalog instead of closing the
     * activity.
     */
    @Override public void onBackPressed(){if(video!=null){video.stopPlayback();catalog();}else super.onBackPressed();}
    @Override public void onDestroy(){stopped=true;if(video!=null)video.stopPlayback();super.onDestroy();}
    @Override public void onPause(){super.onPause();if(video!=null)video.pause();}
}
