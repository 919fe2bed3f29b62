/*
 * Callback contract the UI implements to learn whether an SMS, email, incident cancel or incident
 * alert action succeeded, along with the JSON reply.
 */
package com.jalsavex.busbysideengine.rxjavaretrofit.network.model;

import org.json.JSONObject;

public interface BBSideEngineUIListener {
    void onSendSMSCallback(boolean status, JSONObject response);
    void onSendEmailCallback(boolean status, JSONObject response);
    void onIncidentCancelCallback(boolean status, JSONObject response);
    void onIncidentAlertCallback(boolean status, JSONObject response);
}
