package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

import org.json.JSONObject;

/**
 * Each callback gets a boolean flag and an org.json JSONObject, not a Gson object.
 */
public interface BBSideEngineUIListener {
    void onSendSMSCallback(boolean message, JSONObject locationData);
    void onSendEmailCallback(boolean message, JSONObject locationData);
    void onIncidentCancelCallback(boolean message, JSONObject locationData);
    void onIncidentAlertCallback(boolean message, JSONObject locationData);
}
