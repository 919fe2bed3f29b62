package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One element of the incidents/v2 reply: "ok" when the rider rode on.
 */
public class SideMlResponse {

    @SerializedName("result")
    @Expose
    private String result;

    public String getResult() {
        return result;
    }
}
