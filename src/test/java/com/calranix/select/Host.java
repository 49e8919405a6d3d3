package com.calranix.select;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.transsion.tvdata.bean.BffBaseResp;
import com.transsion.tvdata.bean.BffOperatingItem;
import com.transsion.tvdata.bean.BffOperatingListData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/** The host's side of the hooks, as the host example and the tests play it. */
final class Host {
    /** The host's own home rows: an untyped row of two films and a list row of one series. */
    static BffOperatingListData data() {
        return new Gson().fromJson("{items:[{opId:host_picks,title:'Host picks',subjects:[{subjectType:1},{subjectType:1}]},"
            + "{opId:host_more,title:More,type:TV_OPS_SUBJECT_LIST,subjects:[{subjectType:2}]}]}", BffOperatingListData.class);
    }

    static List<BffOperatingItem> rows(String... rows) {
        List<BffOperatingItem> out = new ArrayList<>();
        for (String row : rows) out.add(new Gson().fromJson(row, BffOperatingItem.class));
        return out;
    }

    /** The host's row holder, which hands NativeCatalog.visible its row through c(). */
    public static final class Holder {
        final Object row;

        Holder(Object row) { this.row = row; }

        public Object c() { return row; }
    }

    /** A view id of the host's, found by name as the hooks find it. */
    static int id(String name) {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** The host's settings screen with the region and privacy rows. */
    static Fragment settings(Activity activity) {
        LinearLayout view = new LinearLayout(activity);
        for (int id : new int[]{Host.id("settingRegionItem"), Host.id("settingPrivacyItem")}) {
            LinearLayout row = new LinearLayout(activity);
            row.setId(id);
            view.addView(row);
            if (id == Host.id("settingPrivacyItem")) {
                TextView text = new TextView(activity);
                text.setId(Host.id("settingPrivacyText"));
                text.setText("Privacy");
                row.addView(text);
            }
        }
        return new Fragment(activity, view);
    }

    /** The host's search page: its search field holding the text, and its collection tabs. */
    static Fragment search(Activity activity, String text) {
        LinearLayout view = new LinearLayout(activity);
        EditText field = new EditText(activity);
        field.setId(Host.id("searchInputEditText"));
        field.setText(text);
        view.addView(field);
        for (int id : new int[]{Host.id("tabTvShow"), Host.id("tabShortTv"), Host.id("tabKids")}) {
            TextView tab = new TextView(activity);
            tab.setId(id);
            view.addView(tab);
        }
        return new Fragment(activity, view);
    }

    interface Call { Object run(Continuation<Object> continuation) throws Exception; }

    /** Calls a suspending hook as a coroutine would and gives what it resumed with. */
    static Object result(Call call) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Object first = call.run(new Continuation<Object>() {
            @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }

            @Override public void resumeWith(Object result) { done.complete(result); }
        });
        if (!String.valueOf(first).equals("COROUTINE_SUSPENDED")) return first;
        return done.get(10, TimeUnit.SECONDS);
    }

    static BffBaseResp<?> answer(Call call) throws Exception { return (BffBaseResp<?>) result(call); }

    static Object kind(String kind, String id, Continuation<Object> continuation) throws Exception {
        switch (kind) {
            case "seasons": return NativeDetail.seasons(id, continuation);
            case "dubs": return NativeDetail.dubs(id, continuation);
            case "captions": return NativeDetail.captions(id, "en", continuation);
            default: return NativeDetail.recs(id, "1", 12, continuation);
        }
    }
}
