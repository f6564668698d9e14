/*
 * Static helpers that read the access key and endpoint from a configuration map by their Constants
 * keys, through XParamUtils.getString.
 */
package com.api.mono.model;

import com.api.mono.constant.Constants;
import com.inet.xportal.web.util.XParamUtils;

import java.util.Map;

public class MoMoAttribute {

    public static final String getAccessKey(Map<String, String> map) { return XParamUtils.getString(map, Constants.SERVICE_ACCESS_KEY);  }

    public static final String getEndPoint(Map<String, String> map) { return XParamUtils.getString(map, Constants.SERVICE_ENDPOINT); }
}
