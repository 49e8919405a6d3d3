/*
 * The link to the panel and to the host's objects: request posts one action with the signed-in
 * token to the panel whose address sign-in stored, field reads and writes a named field up the
 * class hierarchy, gson fills a named bean class from JSON, and resume hands a result to a kotlin
 * continuation. workers and imageWorkers are the pools that ProviderActivity runs on.
 */
package com.calranix.select;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SelectBridge {
    static final ExecutorService workers = Executors.newFixedThreadPool(3);
    static final ExecutorService imageWorkers = Executors.newFixedThreadPool(4);
    static final Gson json = new Gson();
    static Context context;

    static void init(Context value) { context = value.getApplicationContext(); }

    /**
     * The panel's address and the token are the "server" and "token" entries of the mb_panel
     * preferences; an answer with an "error" text throws it.
     */
    static JSONObject request(String action, JSONObject parameters) throws Exception {
        SharedPreferences panel = context.getSharedPreferences("mb_panel", Context.MODE_PRIVATE);
        String server = panel.getString("server", "");
        if (server.isEmpty()) throw new IOException("The panel is not set up. Please sign in again.");
        JSONObject body = new JSONObject().put("action", action).put("token", panel.getString("token", "")).put("parameters", parameters);
        HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
        try {
            connection.setConnectTimeout(8000); connection.setReadTimeout(20000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); }
            InputStream input = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new IOException("The panel answered " + connection.getResponseCode() + ".");
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream stream = input) { byte[] buffer = new byte[8192]; int count; while ((count = stream.read(buffer)) != -1) text.write(buffer, 0, count); }
            JSONObject answer = new JSONObject(text.toString("UTF-8"));
            String error = answer.optString("error");
            if (!error.isEmpty()) throw new IOException(error);
            if (connection.getResponseCode() >= 400) throw new IOException("The panel answered " + connection.getResponseCode() + ".");
            return answer;
        } finally { connection.disconnect(); }
    }

    static Field find(Object target, String name) throws NoSuchFieldException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try { Field found = type.getDeclaredField(name); found.setAccessible(true); return found; } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    static Object field(Object target, String name) throws Exception { return find(target, name).get(target); }

    static void field(Object target, String name, Object value) throws Exception { find(target, name).set(target, value); }

    static Object gson(JSONObject value, String className) throws Exception { return json.fromJson(value.toString(), Class.forName(className)); }

    static void resume(Object continuation, Object result) throws Exception {
        Class.forName("kotlin.coroutines.Continuation").getMethod("resumeWith", Object.class).invoke(continuation, result);
    }
}
