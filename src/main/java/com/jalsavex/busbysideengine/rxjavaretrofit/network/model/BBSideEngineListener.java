package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

import com.jalsavex.busbysideengine.Constants;

import org.json.JSONObject;

/**
 * Implemented by the host app to hear of each engine operation and its result.
 */
public interface BBSideEngineListener {
    void onSideEngineCallback(boolean status, Constants.BBSideOperation type, JSONObject payload);
}
