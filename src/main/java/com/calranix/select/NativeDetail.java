/*
 * Serves detail-screen data for ids of the form ms_tmdb_movie_N or ms_tmdb_tv_N. Every public
 * entry point funnels into request, which runs response on a shared three-thread pool and returns
 * the coroutine suspended marker at once. The worker later hands its result to the continuation
 * through SelectBridge.resume. response loads metadata once and shapes it into the JSON for the
 * requested kind. That JSON is converted by SelectBridge.gson into the named bean class and
 * wrapped in a BffBaseResp with code 0 and an empty message. Any failure becomes a kotlin Result
 * failure carrying an IOException with a user-facing message.
 */
package com.calranix.select;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeDetail {
    /**
     * One pool shared by every request, so at most three lookups run at the same time and the rest
     * wait in its queue.
     */
    static final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Only ids that match this pattern are served: "ms_tmdb_tv_1399" passes, while "ms_tmdb_tv_",
     * "ms_tmdb_person_5" and null fail.
     */
    public static boolean handles(String id){return id != null && id.matches("ms_tmdb_(movie|tv)_[0-9]+");}
    /**
     * Any id that does not start with the tv prefix counts as a movie, so callers should check
     * handles first.
     */
    static String type(String id){return id.startsWith("ms_tmdb_tv_") ? "tv" : "movie";}
    /**
     * Parses the digits after the last underscore, giving 1399 for "ms_tmdb_tv_1399"; a
     * non-matching id or one beyond int range throws NumberFormatException.
     */
    static int number(String id){return Integer.parseInt(id.substring(id.lastIndexOf('_') + 1));}

    static JSONObject metadata(String id)throws Exception{
        // SelectData is initialised with the bridge context before each lookup, so the call works
        // whichever entry point reaches it first.
        SelectData.init(SelectBridge.context);
        try{
            return SelectData.cached("native_detail",SelectData.object("id",number(id),"type",type(id))).getJSONObject("detail");
        }catch(Exception fallback){
            // Fall back to the title saved when it was opened, with season data looked up separately.
            String stored=SelectData.prefs().getString("native_title:"+id,"");
            // With nothing stored, the original lookup error is rethrown, so the caller sees that
            // failure rather than a JSON parse error.
            if(stored.isEmpty())throw fallback;
            JSONObject object=new JSONObject(stored);
            if(type(id).equals("tv")){
                // The stored title JSON has no season or episode totals for shows, so they are
                // fetched and summed: seasons of 10 and 8 episodes give number_of_episodes 18. If
                // this lookup fails, its exception propagates.
                JSONArray seasons=SelectData.cached("seasons",SelectData.object("id",number(id))).getJSONArray("items");
                object.put("seasons",seasons);
                int total=0;
                for(int i=0;i<seasons.length();i++)total+=seasons.getJSONObject(i).optInt("episode_count");
                object.put("number_of_episodes",total);
            }
            return object;
        }
    }
    /**
     * An empty path or the literal text "null", which a JSON null yields through optString, gives
     * an empty url; the 780x439 size is fixed either way.
     */
    static JSONObject image(String path){return SelectData.object("url",path.isEmpty()||path.equals("null")?"":"https://image.tmdb.org/t/p/w780"+path,"width",780,"height",439);}
    static JSONObject subject(String id,JSONObject tmdb)throws Exception{
        // Genre names are joined with ", ", so two genres give "Drama, Crime"; a missing genres
        // array leaves an empty string.
        JSONArray genres=tmdb.optJSONArray("genres");String names="";
        for(int i=0;genres!=null&&i<genres.length();i++)names+=(i==0?"":", ")+genres.getJSONObject(i).optString("name");
        // Each field falls back from its movie key to its show key (title to name, release_date to
        // first_air_date). Runtime minutes become seconds, with a 45-minute default giving 2700.
        // subjectType is 2 for tv and 1 otherwise.
        return SelectData.object("subjectId",id,"title",tmdb.optString("title",tmdb.optString("name")),"description",tmdb.optString("overview"),"subjectType",type(id).equals("tv")?2:1,"releaseDate",tmdb.optString("release_date",tmdb.optString("first_air_date")),"genre",names,"imdbRatingValue",String.valueOf(tmdb.optDouble("vote_average")),"duration",tmdb.optInt("runtime",45)*60,"hasResource",true,"hasStream",true,"isVip",false,"totalEpisode",type(id).equals("tv")?tmdb.optInt("number_of_episodes",1):1,"currentEpisode",1,"cover",NativeCatalog.image(tmdb.optString("poster_path").isEmpty()||tmdb.optString("poster_path").equals("null")?"":"https://image.tmdb.org/t/p/w342"+tmdb.optString("poster_path"),342,513),"staffList",new JSONArray(),"tags",new JSONArray(),"ops","","area","US","countryName","","corner","","updateStatus","");
    }
    static JSONArray seasons(JSONObject tmdb,String type)throws Exception{
        // Movies, and shows without a seasons array, yield an empty list.
        JSONArray out=new JSONArray();if(type.equals("movie"))return out;
        JSONArray seasons=tmdb.optJSONArray("seasons");
        if(seasons==null)return out;
        for(int i=0;i<seasons.length();i++){
            JSONObject item=seasons.getJSONObject(i);
            int number=item.optInt("season_number");
            int total=item.optInt("episode_count");
            // Season 0 and seasons with no episodes are skipped. A 3-episode season lists allEp
            // [1,2,3] with a single 1080 resolution covering all three.
            if(number<1||total<1)continue;
            JSONArray episodes=new JSONArray();
            for(int ep=1;ep<=total;ep++)episodes.put(ep);
            out.put(SelectData.object("se",number,"maxEp",total,"allEp",episodes,"resolutions",new JSONArray().put(SelectData.object("resolution","1080","epNum",total))));
        }
        return out;
    }

    static JSONObject info(String id,Integer season,Integer episode)throws Exception{
        // Uses the top-level imdb_id; when that is empty or "null", it tries external_ids and ends
        // as "" if neither has one.
        JSONObject tmdb=metadata(id);String imdb=tmdb.optString("imdb_id");if(imdb.isEmpty()||imdb.equals("null"))imdb=tmdb.optJSONObject("external_ids")==null?"":tmdb.getJSONObject("external_ids").optString("imdb_id");
        // Season and episode default to 1 and are raised to at least 1, so 0 or -2 become 1.
        return SelectData.object("subject_id",id,"title",tmdb.optString("title",tmdb.optString("name")),"type",type(id),"year",tmdb.optString("release_date",tmdb.optString("first_air_date")),"imdb_id",imdb,"season",season==null?1:Math.max(1,season),"episode",episode==null?1:Math.max(1,episode));
    }

    static Object response(String id,String request,String page,int size,Integer season,Integer startEpisode,Integer endEpisode)throws Exception{
        // Metadata is loaded before the branch, so every request kind fails in the same way when
        // the title cannot be found.
        JSONObject tmdb=metadata(id);JSONObject data;String wrapper;
        if(request.equals("detail")){data=subject(id,tmdb);wrapper="BffSubjectInfo";}
        else if(request.equals("seasons")){data=SelectData.object("subjectId",id,"subjectType",type(id).equals("tv")?2:1,"seasons",seasons(tmdb,type(id)));wrapper="BffSeasonInfoData";}
        else if(request.equals("resources")){
            int se=season==null?1:Math.max(1,season);
            int total=1;
            // total stays 1 for movies and for a season number the show does not list.
            if(type(id).equals("tv")){JSONArray seasons=seasons(tmdb,"tv");for(int i=0;i<seasons.length();i++)if(seasons.getJSONObject(i).optInt("se")==se)total=seasons.getJSONObject(i).optInt("maxEp");}
            // A page that does not parse falls back to 1. The size is capped to 1..100, and 0 or a
            // negative size means 20.
            int number=1;try{number=Math.max(1,Integer.parseInt(page));}catch(Exception ignored){}
            int count=Math.max(1,Math.min(100,size<=0?20:size));
            // An explicit start episode overrides paging. Otherwise page "2" with size 20 begins
            // at episode 21.
            int begin=startEpisode!=null&&startEpisode>0?Math.max(1,startEpisode):(number-1)*count+1;
            // On a 50-episode season, page 2 ends at 40, so hasMore is true and nextPage is "3".
            // On page 3, last is clipped to 50. A movie on page 2 gets begin 21 past last 1 and an
            // empty list.
            int last=Math.min(total,endEpisode!=null&&endEpisode>0?endEpisode:begin+count-1);
            JSONArray items=new JSONArray();
            // resourceId joins id, season and episode with colons, as in "ms_tmdb_tv_1399:2:5";
            // the link fields stay empty.
            for(int ep=begin;ep<=last;ep++){items.put(SelectData.object("resourceId",id+":"+se+":"+ep,"title",type(id).equals("tv")?"Episode "+ep:tmdb.optString("title"),"se",se,"season",se,"ep",ep,"episode",ep,"duration",tmdb.optInt("runtime",45)*60,"resolution","1080","linkType","mp4","resourceLink","","size","","source","Mainstream Server","codecName","h264","postId","","captions",new JSONArray()));}
            data=SelectData.object("subjectId",id,"subjectType",type(id).equals("tv")?2:1,"subjectTitle",tmdb.optString("title",tmdb.optString("name")),"items",items,"pager",SelectData.object("page",String.valueOf(number),"perPage",count,"totalCount",total,"hasMore",last<total,"nextPage",last<total?String.valueOf(number+1):""),"resolution",1080,"totalEpisode",total,"cover",image(tmdb.optString("poster_path")),"duration",tmdb.optInt("runtime",45)*60,"collectionResolutions",new JSONArray().put(SelectData.object("resolution",1080,"epNum",total,"averageSize","","averageSizeH265","")));wrapper="BffSubjectResourceData";
        }else if(request.equals("captions")){
            data=SelectData.object("captions",new JSONArray());wrapper="BffCaptionsData";
        }else if(request.equals("dubs")){data=SelectData.object("items",new JSONArray());wrapper="BffDubInfoData";}
        else{
            JSONArray items=new JSONArray();
            JSONObject recommendations=tmdb.optJSONObject("recommendations");
            JSONArray results=recommendations==null?null:recommendations.optJSONArray("results");
            // Keeps at most the first 12 recommendations and drops those flagged adult. Each one
            // gets an id built with the current title's type.
            for(int i=0;results!=null&&i<Math.min(12,results.length());i++){JSONObject item=results.getJSONObject(i);if(!item.optBoolean("adult"))items.put(subject("ms_tmdb_"+type(id)+"_"+item.optInt("id"),item));}
            data=SelectData.object("items",items,"pager",SelectData.object("hasMore",false,"totalCount",items.length(),"page","1","perPage",20));wrapper="BffDetailRecData";
        }
        // The bean classes are looked up by name at runtime, so a renamed class makes this throw,
        // and that surfaces as the failure result.
        Object payload=SelectBridge.gson(data,"com.transsion.tvdata.bean."+wrapper);
        Class<?> response=Class.forName("com.transsion.tvdata.bean.BffBaseResp");
        return response.getConstructor(int.class,String.class,Object.class).newInstance(0,"",payload);
    }
    public static Object request(String id,String type,String page,int size,Integer season,Integer first,Integer last,Object continuation)throws Exception{
        // Any Throwable from response is replaced by a Result failure with a fixed message; errors
        // thrown while resuming are ignored.
        io.execute(()->{Object result;try{result=response(id,type,page,size,season,first,last);}catch(Throwable error){try{Class<?> failure=Class.forName("kotlin.Result$Failure");result=failure.getConstructor(Throwable.class).newInstance(new IOException("Title information could not load. Please try again."));}catch(Exception ignored){return;}}try{SelectBridge.resume(continuation,result);}catch(Exception ignored){}});
        Class<?> singletons=Class.forName("kotlin.coroutines.intrinsics.CoroutineSingletons");
        // Returning COROUTINE_SUSPENDED tells the calling coroutine to wait until the worker
        // resumes it.
        return singletons.getField("COROUTINE_SUSPENDED").get(null);
    }
    /**
     * Each wrapper fixes the request kind, using page "1" and size 20 wherever the caller supplies
     * none.
     */
    public static Object detail(String id,Object continuation)throws Exception{return request(id,"detail","1",20,null,null,null,continuation);}
    public static Object seasons(String id,Object continuation)throws Exception{return request(id,"seasons","1",20,null,null,null,continuation);}
    public static Object resources(String id,String page,int size,Integer season,Integer first,Integer last,String area,Integer seBegin,Object continuation)throws Exception{return request(id,"resources",page,size,season,first,last,continuation);}
    public static Object dubs(String id,Object continuation)throws Exception{return request(id,"dubs","1",20,null,null,null,continuation);}
    public static Object captions(String id,String language,Object continuation)throws Exception{return request(id,"captions","1",20,null,null,null,continuation);}
    public static Object recs(String id,String page,int size,Object continuation)throws Exception{return request(id,"recs",page,size,null,null,null,continuation);}
}
