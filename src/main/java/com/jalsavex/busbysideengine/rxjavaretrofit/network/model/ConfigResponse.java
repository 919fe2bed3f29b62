package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The response of a successful items/config reply: the partner and the detection settings.
 */
public class ConfigResponse {

    @SerializedName("user")
    @Expose
    private User user;

    @SerializedName("config")
    @Expose
    private Config config;

    public User getUser() {
        return user;
    }

    public Config getConfig() {
        return config;
    }
}
