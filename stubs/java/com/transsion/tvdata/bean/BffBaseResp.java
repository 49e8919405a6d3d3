/* Stand-in for the host's response wrapper: code, message and the payload. */
package com.transsion.tvdata.bean;

public class BffBaseResp<T> {
    public final int code;
    public final String message;
    public final T data;

    public BffBaseResp(int code, String message, T data) { this.code = code; this.message = message; this.data = data; }

    @Override public String toString() { return "BffBaseResp(" + code + ", \"" + message + "\", " + new com.google.gson.Gson().toJson(data) + ")"; }
}
