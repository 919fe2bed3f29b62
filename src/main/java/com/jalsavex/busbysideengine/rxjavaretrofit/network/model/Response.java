/*
 * Reply wrapper that adds a success flag and an untyped payload to BaseResponse.
 */
package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

import com.google.gson.annotations.SerializedName;

public class Response extends BaseResponse{




    @SerializedName("success")
    boolean success;

    /**
     * Because this is typed Object, Gson turns a JSON object into a map and an array into a list,
     * so callers must cast the payload.
     */
    @SerializedName("response")
     Object response;


    public Object getResponse() {
        return response;
    }


    public boolean isSuccess() {
        return success;
    }


}
