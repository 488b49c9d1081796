package com.taltadex.kidzoon.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as the sign-in answer gives it: the user's data and access token. The app
 * keeps tokenRefreshtime (ms) itself, the moment the token expires.
 */
public class User {
    @Expose
    @SerializedName("data")
    private Data data;

    @Expose
    @SerializedName("access_token")
    private String access_token;

    @Expose
    @SerializedName("expires_in")
    private String expires_in;

    private long tokenRefreshtime;

    public Data getData() { return data; }

    public void setData(Data data) { this.data = data; }

    public String getAccess_token() { return access_token; }

    public void setAccess_token(String access_token) { this.access_token = access_token; }

    public String getExpires_in() { return expires_in; }

    public long getTokenRefreshtime() { return tokenRefreshtime; }

    public void setTokenRefreshtime(long tokenRefreshtime) { this.tokenRefreshtime = tokenRefreshtime; }
}
