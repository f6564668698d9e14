/*
 * Contract for outgoing messages: their JSON body and signature format.
 */
package com.api.dvcqg.payment.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface DVCQGRequest {

    JSONObject getJsonData() throws JSONException;

    String getAuthCodeFormat();
}
